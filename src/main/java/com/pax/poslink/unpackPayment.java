package com.pax.poslink;

/**
 * Fills a PaymentResponse from a payment reply (T01, T03, ... T15). The reply's items are:
 * 0 command, 1 version, 2 result code, 3 result text, 4 host, 5 transaction type, 6 amount,
 * 7 account, 8 trace, 9 AVS, 10 commercial, 11 MOTO/e-commerce, 12 additional; groups hold
 * US-separated sub-fields laid out as in a report's transaction record.
 */
class unpackPayment {
    private static final int HOST = 4;
    private static final int AMOUNT = 6;
    private static final int ACCOUNT = 7;
    private static final int TRACE = 8;
    private static final int AVS = 9;
    private static final int ADDITIONAL = 12;

    /** Names of the additional fields in ExtData; any other keeps its own name. */
    private static final String[][] EXTDATA_NAMES = {{"TABLE", "TableNum"}, {"GUEST", "GuestNum"},
            {"TICKET", "TicketNum"}, {"DISAMT", "DisamtNum"}, {"CHGAMT", "ChgamtNum"},
            {"SIGNSTATUS", "SignStatusNum"}, {"FPS", "FPSOffline"}, {"FPSSIGN", "FPSSignStatusNum"},
            {"FPSRECEIPT", "FPSReceiptModeNum"}, {"REPORTSTATUS", "ReportStatusNum"}, {"TOKEN", "Token"}};

    /**
     * Kept for sub(); each unpack call replaces it.
     */
    private String[] items;

    /** Returns 0, or -1 when the reply is not a payment reply. */
    public int unpack(int command, String[] items, PaymentResponse response, int tenderType) {
        // Only odd command numbers up to 15 are accepted; even or larger ones, and replies with
        // under four items, are rejected.
        if (items.length < 4 || command % 2 == 0 || command > 15) {
            return -1;
        }
        this.items = items;
        StringBuilder raw = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            // Items are rejoined with FS (0x1C) to rebuild the raw reply text.
            raw.append(i == 0 ? "" : "\u001c").append(items[i]);
        }
        response.RawResponse = raw.toString();
        response.ResultCode = items[2];
        response.ResultTxt = items[3];
        response.HostResponse = sub(HOST, 0);
        response.Message = sub(HOST, 1);
        response.AuthCode = sub(HOST, 2);
        response.HostCode = sub(HOST, 3);
        response.ApprovedAmount = sub(AMOUNT, 0);
        response.RemainingBalance = sub(AMOUNT, 6);
        response.ExtraBalance = sub(AMOUNT, 7);
        response.BogusAccountNum = sub(ACCOUNT, 0);
        response.CardType = cardType(sub(ACCOUNT, 6));
        response.CvResponse = sub(ACCOUNT, 8);
        response.RefNum = sub(TRACE, 0);
        response.Timestamp = sub(TRACE, 2);
        response.AvsResponse = sub(AVS, 0);
        StringBuilder extData = new StringBuilder();
        // Pairs are US-separated NAME=value; a pair with no '=', or one starting with '=', is
        // dropped. TABLE=5 becomes <TableNum>5</TableNum>.
        for (String pair : sub(ADDITIONAL, -1).split("\u001f")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                String name = pair.substring(0, equals);
                for (String[] known : EXTDATA_NAMES) {
                    if (known[0].equals(name)) {
                        name = known[1];
                    }
                }
                extData.append('<').append(name).append('>').append(pair.substring(equals + 1))
                        .append("</").append(name).append('>');
            }
        }
        response.ExtData = extData.toString();
        return 0;
    }

    /** Sub-field index of the item at position (the whole item for -1); "" when absent. */
    private String sub(int position, int index) {
        // A short reply gives "" for missing items, so replies with fewer items still unpack.
        if (position >= items.length) {
            return "";
        }
        if (index < 0) {
            return items[position];
        }
        // split drops trailing empty strings, so an empty last sub-field also reads as "".
        String[] fields = items[position].split("\u001f");
        return index < fields.length ? fields[index] : "";
    }

    /** The card type's name for its terminal code (1-based; 99 is the last). */
    private static String cardType(String code) {
        try {
            int i = Integer.parseInt(code);
            // Codes 1 to 9 map by position, so 9 gives OTHER, the same as 99; any other number, or
            // text that is not a number, gives "".
            if (i >= 1 && i <= common.slCardType.length) {
                return common.slCardType[i - 1];
            } else if (i == 99) {
                return common.slCardType[common.slCardType.length - 1];
            }
        } catch (NumberFormatException e) {
            // no card type
        }
        return "";
    }
}
