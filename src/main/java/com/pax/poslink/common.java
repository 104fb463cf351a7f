package com.pax.poslink;

/**
 * Shared helpers and tables of the terminal protocol: the LRC, ExtData lookups, and the name and
 * code tables that the requests, the packers and the unpackers index.
 */
class common {

    /** The orders of the item formats are fixed: the unpackers switch on these ordinals. */
    enum TRANSFER {
        COPY, ACCTNUM, CARDTYPE, BALANCE, AMOUNT, TEXT, USS, REPORTTOTAL, TIMESTAMP, EDCTYPE, PAYMENTTYPE
    }

    /** Payment transaction types; the index is the terminal's code (slPayment reads it back). */
    static String[] slTrans = {"UNKNOWN", "SALE", "RETURN", "AUTH", "POSTAUTH", "FORCED", "ADJUST",
            "WITHDRAWAL", "ACTIVATE", "ISSUE", "RELOAD", "CASHOUT", "DEACTIVATE", "REPLACE", "MERGE",
            "REPORTLOST", "VOID"};

    /**
     * The same array, not a copy: a change to either table shows in both.
     */
    static String[] slPayment = slTrans;

    /** Tender types of a payment; EDCMap gives each its request command. */
    static String[] slTrend = {"UNKNOWN", "CREDIT", "DEBIT", "CHECK", "EBT_FOODSTAMP", "EBT_CASHBENEFIT",
            "GIFT", "LOYALTY", "CASH", "EBT"};

    /**
     * Keyed by the 1-based slTrend index; CREDIT is "1" (T00), and EBT_FOODSTAMP, EBT_CASHBENEFIT
     * and EBT all share T04.
     */
    static String[][] EDCMap = {{"1", "T00"}, {"2", "T02"}, {"3", "T12"}, {"4", "T04"}, {"5", "T04"},
            {"6", "T06"}, {"7", "T08"}, {"8", "T10"}, {"9", "T04"}};

    /** EDC types of manage, batch and report requests, and the terminal's code of each. */
    static String[] slTrend_x = {"ALL", "CREDIT", "DEBIT", "CHECK", "EBT", "GIFT", "LOYALTY", "CASH"};

    /**
     * Matches slTrend_x by position: CHECK (index 3) is "07", and EBT (index 4) is "03".
     */
    static String[] slEDCpax2tgate_X = {"00", "01", "02", "07", "03", "04", "05", "06"};

    /** Card types (1-based terminal codes; code 99 is the last entry). */
    static String[] slCardType = {"VISA", "MASTERCARD", "AMEX", "DISCOVER", "DINERCLUB", "ENROUTE", "JCB",
            "REVOLUTIONCARD", "OTHER"};

    /**
     * Matches slCardType by position: VISA is "01", OTHER is "99".
     */
    static String[] slCardpax2tgate = {"01", "02", "03", "04", "05", "06", "07", "08", "99"};

    /** Manage, batch and report types; their maps are keyed by the 1-based type. */
    static String[] slManageTrans = {"INIT", "GETVARIABLE", "SETVARIABLE", "SHOWDIALOG", "GETSIGNATURE",
            "SHOWMESSAGE", "CLEARMESSAGE", "UPLOADFILE", "DOSIGNATURE", "DELETEIMAGE", "SHOWTHANKYOU",
            "RESET", "GETPINBLOCK", "INPUTACCOUNT", "RESETMSR", "INPUTTEXT", "CHECKFILE", "AUTHORIZECARD",
            "COMPLETEONLINEEMV", "REMOVECARD", "GETEMVTLVDATA", "SETEMVTLVDATA", "INPUTACCOUNTWITHEMV",
            "COMPLETECONTACTLESSEMV"};

    /**
     * Codes are not evenly spaced: A12 is followed by A18, and A32 by A36.
     */
    static String[][] ManageMap = {{"1", "A00"}, {"2", "A02"}, {"3", "A04"}, {"4", "A06"}, {"5", "A08"},
            {"6", "A10"}, {"7", "A12"}, {"8", "A18"}, {"9", "A20"}, {"10", "A22"}, {"11", "A24"},
            {"12", "A26"}, {"13", "A28"}, {"14", "A30"}, {"15", "A32"}, {"16", "A36"}, {"17", "A38"},
            {"18", "A40"}, {"19", "A42"}, {"20", "A44"}, {"21", "A46"}, {"22", "A48"}, {"23", "A50"},
            {"24", "A52"}};

    static String[] slBatchTrans = {"BATCHCLOSE", "FORCEBATCHCLOSE", "BATCHCLEAR", "PURGEBATCH"};

    static String[][] BatchMap = {{"1", "B00"}, {"2", "B02"}, {"3", "B04"}, {"4", "B06"}};

    static String[] slReportTrans = {"LOCALTOTALREPORT", "LOCALDETAILREPORT", "LOCALFAILEDREPORT",
            "HOSTREPORT", "HISTORYREPORT"};

    static String[][] ReportMap = {{"1", "R00"}, {"2", "R02"}, {"3", "R04"}, {"4", "R06"}, {"5", "R08"}};

    /** XOR of every char: the LRC of a frame, taken from after STX through ETX. */
    static char lrc(String s) {
        char lrc = 0;
        for (int i = 0; i < s.length(); i++) {
            // For example, "AB" gives 0x41 ^ 0x42 = 0x03.
            lrc ^= s.charAt(i);
        }
        return lrc;
    }

    /** Whether a whole received frame (STX ... ETX LRC) ends with the LRC of its body. */
    static boolean checkLrc(String msg) {
        // Needs at least STX, one body char and the LRC; the checked part runs from after STX up
        // to the char before the LRC, so it includes ETX.
        return msg.length() >= 3 && lrc(msg.substring(1, msg.length() - 1)) == msg.charAt(msg.length() - 1);
    }

    /** The text of the element tagName in extData; "" when it is absent or empty. */
    static String readFromExt(String extData, String tagName) {
        if (extData == null) {
            return "";
        }
        int start = extData.indexOf("<" + tagName + ">");
        int end = extData.indexOf("</" + tagName + ">");
        // Either tag missing, or the closing tag before the opening one, counts as absent; only
        // the first occurrence is read.
        if (start < 0 || end < start) {
            return "";
        }
        // Skips "<", the name and ">": for tag "A" the text starts 3 chars after start.
        return extData.substring(start + tagName.length() + 2, end);
    }

    /** The terminal's code of the transaction type at index (of slTrans); "" for none. */
    static String getPayType(int index) {
        // Two digits, zero-padded: SALE (1) gives "01"; UNKNOWN (0) and out-of-range indexes give
        // "".
        return index >= 1 && index < slTrans.length ? String.format("%02d", index) : "";
    }
}
