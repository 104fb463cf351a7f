/*
 * Turns one report response, already split into its top-level items, into a ReportResponse. Single
 * values such as the result code and host data are set on the response's fields. Descriptive items
 * become an ExtData XML fragment. Totals per transaction type become a TransTotal XML fragment,
 * and are also summed into one count and one amount per payment kind. unpack first places the
 * items into 25 numbered slots through the pax_report row picked by the command, then splits each
 * slot into sub-fields. It then walks report_pax_tgate, whose rows each say which slot and
 * sub-field to read, how to convert the value and where it goes. Row order matters: the totals
 * rows read resp.EDCType, which the earlier EDCType row has just written.
 */
package com.pax.poslink;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds the two tables that drive unpack and the conversions they name. slItemNames, the
 * REPORTPAXTGATE constants and the NAME column of report_pax_tgate share one numbering. Position k
 * in slItemNames is the XML element name for item k, and setResponseValue matches the same k
 * against the REPORTPAXTGATE constants, so the three must be edited together.
 */
class unpackReport {
    /**
     * Column indexes into each report_pax_tgate row. NAME holds the item number, which
     * setResponseValue uses to pick a response field and getItemName uses to pick an element name.
     * It equals the row's position in the table for rows 0 to 140, while the last row carries 144.
     */
    private static final int NAME = 0;
    /**
     * Column naming the slot (0 to 24) the row reads from, an index into both the slot array and
     * its split sub-fields. A negative value makes unpack log a program error and return -1.
     */
    private static final int CLASSES = 1;
    /**
     * Column naming the sub-field inside that slot. -1 means the whole slot text is taken. An
     * index past the end of the split reads as an empty string, not an error.
     */
    private static final int SUB = 2;
    /**
     * Column choosing the case in unpack's format switch. The stored numbers are common.TRANSFER
     * ordinals, so reordering that enum changes which case each row takes, and a number with no
     * case ends unpack with -1.
     */
    private static final int FORMAT = 3;
    /**
     * Column choosing where a value goes. 0 writes it to a ReportResponse field through
     * setResponseValue, even when it is empty. 1 emits it as an XML element, and only when it is
     * non-empty.
     */
    private static final int EXTDATA = 4;
    /**
     * Column that switches a row on or off. Rows with 0, such as the void count and amount rows of
     * every payment kind, are skipped before any read, so they add nothing to TransTotal or to the
     * per-kind sums.
     */
    private static final int USED = 5;
    /**
     * For the fallback case and the timestamp case, the slot holding the alternate value. For the
     * report-totals case, the group position in the '&'-separated totals data: 0 for Credit, 1
     * Debit, 2 EBT, 3 Gift, 4 Loyalty, 5 Cash, 6 Check.
     */
    private static final int BACKUP1 = 6;
    /**
     * For the fallback case and the timestamp case, the sub-field index of the alternate value.
     * For the report-totals case, the EDC number the row belongs to, in getEdcInt's numbering:
     * Credit 1, Debit 2, Check 3, EBT 4, Gift 5, Loyalty 6, Cash 7.
     */
    private static final int BACKUP2 = 7;
    /**
     * Element names indexed by item number. getItemName returns them trimmed, so each entry's
     * position must equal its REPORTPAXTGATE constant. The summing in unpack branches on
     * substrings of these names (Credit, Debit, EBT, Gift, Loyalty, Cash, Check, Count, Amount,
     * Return and others), so renaming an entry can move it to another sum or change its sign.
     */
    static String[] slItemNames = {"ResultCode", "ResultTxt",
            "EDCType",
            "CreditSaleCount", "CreditSaleAmount",
            "CreditForcedCount", "CreditForcedAmount", "CreditReturnCount",
            "CreditReturnAmount", "CreditAuthCount", "CreditAuthAmount",
            "CreditPostAuthCount", "CreditPostAuthAmount", "CreditVoidCount",
            "CreditVoidAmount", "DebitSaleCount", "DebitSaleAmount",
            "DebitReturnCount", "DebitReturnAmount", "EBTSaleCount",
            "EBTSaleAmount", "EBTReturnCount", "EBTReturnAmount",
            "EBTWithdrawalCount", "EBTWithdrawalAmount", "EBTVoidCount",
            "EBTVoidAmount", "GiftSaleCount", "GiftSaleAmount", "GiftAuthCount",
            "GiftAuthAmount", "GiftPostAuthCount", "GiftPostAuthAmount",
            "GiftActivateCount", "GiftActivateAmount", "GiftIssueCount",
            "GiftIssueAmount", "GiftReloadCount", "GiftReloadAmount",
            "GiftReturnCount",
            "GiftReturnAmount", "GiftForcedCount", "GiftForcedAmount",
            "GiftCashoutCount", "GiftCashoutAmount", "GiftDeactivateCount",
            "GiftDeactivateAmount", "GiftVoidCount", "GiftVoidAmount",
            "GiftAdjustCount", "GiftAdjustAmount",
            "LoyaltyRedeemCount", "LoyaltyRedeemAmount", "LoyaltyIssueCount",
            "LoyaltyIssueAmount", "LoyaltyReloadCount", "LoyaltyReloadAmount",
            "LoyaltyReturnCount", "LoyaltyReturnAmount", "LoyaltyForcedCount",
            "LoyaltyForcedAmount", "LoyaltyActivateCount",
            "LoyaltyActivateAmount", "LoyaltyDectivateCount",
            "LoyaltyDeactivateAmount", "LoyaltyVoidCount", "LoyaltyVoidAmount",
            "CashSaleCount",
            "CashSaleAmount", "CashReturnCount", "CashReturnAmount",
            "CashVoidCount",
            "CashVoidAmount",
            "CheckSaleCount", "CheckSaleAmount", "CheckAdjustCount",
            "CheckAdjustAmount", "CheckVoidCount", "CheckVoidAmount",
            "TotalRecord", "RecordNumber",
            "PaymentType", "OrigPaymentType", "HostTraceNum",
            "BatchNum", "AuthCode", "HostCode",
            "HostResponse", "Message", "ApprovedAmount",
            "RemainingBalance", "ExtraBalance",
            "BogusAccountNum", "CardType", "CvResponse",
            "RefNum", "ECRRefNum",
            "Timestamp", "ClerkID", "ShiftID",
            "ReportType", "CreditCount", "CreditAmount",
            "DebitCount", "DebitAmount", "EBTCount",
            "EBTAmount", "GiftCount", "GiftAmount",
            "LoyaltyCount", "LoyaltyAmount",
            "CashCount", "CashAmount", "CHECKCount",
            "CHECKAmount", "PLEntryMode", "PLNameOnCard",
            "PLCardPresent", "PLZip",
            "PLPONumber", "PLCustCode", "AmountDue",
            "TipAmount", "CashBackAmount",
            "MerchantFee", "TaxAmount", "ExpDate",
            "EBTType",
            "VoucherNum", "NewAccountNo", "CVVMessage",
            "CheckSaleType", "CheckRoutingNum",
            "CheckNum", "CheckType", "CheckIDType",
            "CheckIDValue", "Birth", "PhoneNum",
            "TaxExempt", "TaxExemptID",
            "TableNum", "GuestNum", "TicketNum", "Line"
    };
    /**
     * Named copy of the 25 slots, replaced by a new instance at the start of every unpack call.
     * unpack reads its local arrays, not this object, when it builds the response.
     */
    private REPORTPAX_struct m_reportpax = null;
    // maps each response item position of a command to a field index (-1 = not mapped)
    static int[][] pax_report =
            {
                    //REPORT_TOTALS 0
                    {
                            -1,
                    },

                    //REPORT_EDC 1
                    {
                            0,
                            1,
                            2,
                            3,
                            4,
                            5,
                    },

                    //REPORT_DETAIL 2
                    {
                            -1,
                    },

                    //REPORT_TIP 3
                    {
                            0,
                            1,
                            2,
                            3,
                            6,
                            7,
                            8,
                            4,
                            9,
                            10,
                            11,
                            12,
                            13,
                            14,
                            15,
                            16,
                            17,
                    },

                    //REPORT_NUMBER 4
                    {
                            -1,
                    },

                    //REPORT_EODTOTALS 5
                    {
                            0,
                            1,
                            2,
                            3,
                            8,
                            4,
                            9,
                            11,
                            12,
                            13,
                    },

                    //REPORT_EODDETAIL 6
                    {
                            -1,
                    },

                    //REPORT_PNREODTOTALS 7
                    {
                            0,
                            1,
                            2,
                            3,
                            18,
                            19,
                            20,
                            21,
                    },

                    //REPORT_CLOSEBATCH_TOTALS 8
                    {
                            -1,
                    },

                    //REPORT_CLOSEBATCH_DETAIL 9
                    {
                            0,
                            1,
                            2,
                            3,
                            22,
                            23,
                            21,
                            24,
                    },
            };
    // columns: NAME, CLASSES, SUB, FORMAT, EXTDATA, USED, BACKUP1, BACKUP2
    static int[][] report_pax_tgate =
            {
                    //ResultCode
                    {0, 2, -1, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //ResultTxt
                    {1, 3, -1, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //EDCType
                    {2, 4, -1, common.TRANSFER.EDCTYPE.ordinal(), 0, 1, -1, -1},
                    //Credit totals
                    {3, 5, 0, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
                    {4, 5, 1, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
                    {5, 5, 2, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
                    {6, 5, 3, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
                    {7, 5, 4, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
                    {8, 5, 5, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
                    {9, 5, 6, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
                    {10, 5, 7, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
                    {11, 5, 8, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
                    {12, 5, 9, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 0, 1},
                    {13, 5, 10, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 0, 1},
                    {14, 5, 11, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 0, 1},
                    //Debit totals
                    {15, 5, 0, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 1, 2},
                    {16, 5, 1, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 1, 2},
                    {17, 5, 2, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 1, 2},
                    {18, 5, 3, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 1, 2},
                    //EBT totals
                    {19, 5, 0, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
                    {20, 5, 1, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
                    {21, 5, 2, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
                    {22, 5, 3, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
                    {23, 5, 4, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
                    {24, 5, 5, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 2, 4},
                    {25, 5, 6, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 2, 4},
                    {26, 5, 7, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 2, 4},
                    //Gift totals
                    {27, 5, 0, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {28, 5, 1, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {29, 5, 2, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {30, 5, 3, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {31, 5, 4, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {32, 5, 5, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {33, 5, 6, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {34, 5, 7, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {35, 5, 8, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {36, 5, 9, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {37, 5, 10, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {38, 5, 11, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {39, 5, 12, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {40, 5, 13, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {41, 5, 14, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {42, 5, 15, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {43, 5, 16, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {44, 5, 17, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {45, 5, 18, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {46, 5, 19, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {47, 5, 20, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 3, 5},
                    {48, 5, 21, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 3, 5},
                    {49, 5, 20, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    {50, 5, 21, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 3, 5},
                    //Loyalty totals
                    {51, 5, 0, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
                    {52, 5, 1, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
                    {53, 5, 2, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
                    {54, 5, 3, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
                    {55, 5, 4, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
                    {56, 5, 5, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
                    {57, 5, 6, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
                    {58, 5, 7, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
                    {59, 5, 8, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
                    {60, 5, 9, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
                    {61, 5, 10, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
                    {62, 5, 11, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
                    {63, 5, 12, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
                    {64, 5, 13, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 4, 6},
                    {65, 5, 14, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 4, 6},
                    {66, 5, 15, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 4, 6},
                    //Cash totals
                    {67, 5, 0, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 5, 7},
                    {68, 5, 1, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 5, 7},
                    {69, 5, 2, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 5, 7},
                    {70, 5, 3, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 5, 7},
                    {71, 5, 4, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 5, 7},
                    {72, 5, 5, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 5, 7},
                    //Check totals
                    {73, 5, 0, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 6, 3},
                    {74, 5, 1, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 6, 3},
                    {75, 5, 2, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 6, 3},
                    {76, 5, 3, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 1, 6, 3},
                    {77, 5, 4, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 6, 3},
                    {78, 5, 5, common.TRANSFER.REPORTTOTAL.ordinal(), 1, 0, 6, 3},

                    //TotalRecord
                    {79, 6, -1, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //RecordNumber
                    {80, 7, -1, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //PaymentType
                    {81, 9, -1, common.TRANSFER.PAYMENTTYPE.ordinal(), 0, 1, -1, -1},
                    //OrigPaymentType
                    {82, 10, -1, common.TRANSFER.PAYMENTTYPE.ordinal(), 0, 1, -1, -1},
                    //HostTraceNum
                    {83, 8, 4, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //BatchNum
                    {84, 8, 5, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //AuthCode
                    {85, 8, 2, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //HostCode
                    {86, 8, 3, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //HostResponse
                    {87, 8, 0, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //Message
                    {88, 8, 1, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //ApprovedAmount
                    {89, 11, 0, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //RemainingBalance
                    {90, 11, 6, common.TRANSFER.BALANCE.ordinal(), 0, 1, -1, -1},
                    //ExtraBalance
                    {91, 11, 7, common.TRANSFER.BALANCE.ordinal(), 0, 1, -1, -1},
                    //BogusAccountNum
                    {92, 12, 0, common.TRANSFER.ACCTNUM.ordinal(), 0, 1, 16, 2},
                    //CardType
                    {93, 12, 6, common.TRANSFER.CARDTYPE.ordinal(), 0, 1, -1, -1},
                    //CvResponse
                    {94, 12, 8, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //RefNum
                    {95, 13, 0, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //ECRRefNum
                    {96, 13, 1, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //Timestamp
                    {97, 21, -1, common.TRANSFER.TIMESTAMP.ordinal(), 0, 1, 13, 2},
                    //ClerkID
                    {98, 14, 0, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //ShiftID
                    {99, 14, 1, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //ReportType
                    {100, 20, -1, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //CreditCount
                    {101, 22, 0, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //CreditAmount
                    {102, 23, 0, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //DebitCount
                    {103, 22, 1, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //DebitAmount
                    {104, 23, 1, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //EBTCount
                    {105, 22, 2, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //EBTAmount
                    {106, 23, 2, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //GiftCount
                    {107, 22, 3, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //GiftAmount
                    {108, 23, 3, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //LoyaltyCount
                    {109, 22, 4, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //LoyaltyAmount
                    {110, 23, 4, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //CashCount
                    {111, 22, 5, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //CashAmount
                    {112, 23, 5, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //CHECKCount
                    {113, 22, 6, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},
                    //CHECKAmount
                    {114, 23, 6, common.TRANSFER.COPY.ordinal(), 0, 1, -1, -1},

                    //extra
                    //PLEntryMode
                    {115, 12, 1, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //PLNameOnCard
                    {116, 12, 7, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //PLCardPresent
                    {117, 12, 10, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //PLZip
                    {118, 16, 9, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //PLPONumber
                    {119, 15, 0, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //PLCustCode
                    {120, 15, 1, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //AmountDue
                    {121, 11, 1, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //TipAmount
                    {122, 11, 2, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //CashBackAmount
                    {123, 11, 3, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //MerchantFee
                    {124, 11, 4, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //TaxAmount
                    {125, 11, 5, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //ExpDate
                    {126, 12, 2, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //EBTType
                    {127, 12, 3, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //VoucherNum
                    {128, 12, 4, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //NewAccountNo
                    {129, 12, 5, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //CVVMessage
                    {130, 12, 9, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //CheckSaleType
                    {131, 16, 0, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //CheckRoutingNum
                    {132, 16, 1, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //CheckNum
                    {133, 16, 3, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //CheckType
                    {134, 16, 4, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //CheckIDType
                    {135, 16, 5, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //CheckIDValue
                    {136, 16, 6, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //Birth
                    {137, 16, 7, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //PhoneNum
                    {138, 16, 8, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //TaxExempt
                    {139, 15, 2, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //TaxExemptID
                    {140, 15, 3, common.TRANSFER.COPY.ordinal(), 1, 1, -1, -1},
                    //uss data
                    //Line
                    {144, 19, -1, common.TRANSFER.USS.ordinal(), 1, 1, -1, -1},

            };

    /**
     * One String per top-level slot, declared in slot order: command is slot 0, EDCtype 4,
     * totalData 5, Amounts 11, traces 13, additional 17, lineMsg 19, timestamp 21, TotalCount 22,
     * TotalAmount 23 and batch 24. The constructor sets every field to an empty string so none
     * starts null.
     */
    class REPORTPAX_struct {
        public String command;
        public String version;
        public String responseCode;
        public String responseMsg;
        public String EDCtype;
        public String totalData;
        public String totalRecord;
        public String recordNumber;
        public String hosts;
        public String transactionType;
        public String origTransactionType;
        public String Amounts;
        public String Accounts;
        public String traces;
        public String cashier;
        public String commercial;
        public String check;
        public String additional;
        public String linenumber;
        public String lineMsg;
        public String report;
        public String timestamp;
        public String TotalCount;
        public String TotalAmount;
        public String batch;
        public REPORTPAX_struct() {
            command = "";
            version = "";
            responseCode = "";
            responseMsg = "";
            EDCtype = "";
            totalData = "";
            totalRecord = "";
            recordNumber = "";
            hosts = "";
            transactionType = "";
            origTransactionType = "";
            Amounts = "";
            Accounts = "";
            traces = "";
            cashier = "";
            commercial = "";
            check = "";
            additional = "";
            linenumber = "";
            lineMsg = "";
            report = "";
            timestamp = "";
            TotalCount = "";
            TotalAmount = "";
            batch = "";
        }
    }

    /**
     * Item numbers used as the case labels in setResponseValue and stored in the NAME column of
     * report_pax_tgate. They are compile-time constants, which lets a switch use them. 141 to 143
     * have no table row; the extra-data loop in unpack creates TableNum, GuestNum and TicketNum
     * elements by name instead.
     */
    class REPORTPAXTGATE {
        static final int ResultCode = 0;
        static final int ResultTxt = 1;
        static final int EDCType = 2;
        static final int CreditSaleCount = 3;
        static final int CreditSaleAmount = 4;
        static final int CreditForcedCount = 5;
        static final int CreditForcedAmount = 6;
        static final int CreditReturnCount = 7;
        static final int CreditReturnAmount = 8;
        static final int CreditAuthCount = 9;
        static final int CreditAuthAmount = 10;
        static final int CreditPostAuthCount = 11;
        static final int CreditPostAuthAmount = 12;
        static final int CreditVoidCount = 13;
        static final int CreditVoidAmount = 14;
        static final int DebitSaleCount = 15;
        static final int DebitSaleAmount = 16;
        static final int DebitReturnCount = 17;
        static final int DebitReturnAmount = 18;
        static final int EBTSaleCount = 19;
        static final int EBTSaleAmount = 20;
        static final int EBTReturnCount = 21;
        static final int EBTReturnAmount = 22;
        static final int EBTWithdrawalCount = 23;
        static final int EBTWithdrawalAmount = 24;
        static final int EBTVoidCount = 25;
        static final int EBTVoidAmount = 26;
        static final int GiftSaleCount = 27;
        static final int GiftSaleAmount = 28;
        static final int GiftAuthCount = 29;
        static final int GiftAuthAmount = 30;
        static final int GiftPostAuthCount = 31;
        static final int GiftPostAuthAmount = 32;
        static final int GiftActivateCount = 33;
        static final int GiftActivateAmount = 34;
        static final int GiftIssueCount = 35;
        static final int GiftIssueAmount = 36;
        static final int GiftReloadCount = 37;
        static final int GiftReloadAmount = 38;
        static final int GiftReturnCount = 39;
        static final int GiftReturnAmount = 40;
        static final int GiftForcedCount = 41;
        static final int GiftForcedAmount = 42;
        static final int GiftCashoutCount = 43;
        static final int GiftCashoutAmount = 44;
        static final int GiftDeactivateCount = 45;
        static final int GiftDeactivateAmount = 46;
        static final int GiftVoidCount = 47;
        static final int GiftVoidAmount = 48;
        static final int GiftAdjustCount = 49;
        static final int GiftAdjustAmount = 50;
        static final int LoyaltyRedeemCount = 51;
        static final int LoyaltyRedeemAmount = 52;
        static final int LoyaltyIssueCount = 53;
        static final int LoyaltyIssueAmount = 54;
        static final int LoyaltyReloadCount = 55;
        static final int LoyaltyReloadAmount = 56;
        static final int LoyaltyReturnCount = 57;
        static final int LoyaltyReturnAmount = 58;
        static final int LoyaltyForcedCount = 59;
        static final int LoyaltyForcedAmount = 60;
        static final int LoyaltyActivateCount = 61;
        static final int LoyaltyActivateAmount = 62;
        static final int LoyaltyDectivateCount = 63;
        static final int LoyaltyDeactivateAmount = 64;
        static final int LoyaltyVoidCount = 65;
        static final int LoyaltyVoidAmount = 66;
        static final int CashSaleCount = 67;
        static final int CashSaleAmount = 68;
        static final int CashReturnCount = 69;
        static final int CashReturnAmount = 70;
        static final int CashVoidCount = 71;
        static final int CashVoidAmount = 72;
        static final int CheckSaleCount = 73;
        static final int CheckSaleAmount = 74;
        static final int CheckAdjustCount = 75;
        static final int CheckAdjustAmount = 76;
        static final int CheckVoidCount = 77;
        static final int CheckVoidAmount = 78;

        /**
         * From here the numbers continue past the totals per transaction type. 101 to 114 are the
         * combined count and amount per payment kind: they are first copied from slots 22 and 23
         * and may then be overwritten by the sums unpack computes.
         */
        static final int TotalRecord = 79;
        static final int RecordNumber = 80;
        static final int PaymentType = 81;
        static final int OrigPaymentType = 82;
        static final int HostTraceNum = 83;
        static final int BatchNum = 84;
        static final int AuthCode = 85;
        static final int HostCode = 86;
        static final int HostResponse = 87;
        static final int Message = 88;
        static final int ApprovedAmount = 89;
        static final int RemainingBalance = 90;
        static final int ExtraBalance = 91;
        static final int BogusAccountNum = 92;
        static final int CardType = 93;
        static final int CvResponse = 94;
        static final int RefNum = 95;
        static final int ECRRefNum = 96;
        static final int Timestamp = 97;
        static final int ClerkID = 98;
        static final int ShiftID = 99;
        static final int ReportType = 100;
        static final int CreditCount = 101;
        static final int CreditAmount = 102;
        static final int DebitCount = 103;
        static final int DebitAmount = 104;
        static final int EBTCount = 105;
        static final int EBTAmount = 106;
        static final int GiftCount = 107;
        static final int GiftAmount = 108;
        static final int LoyaltyCount = 109;
        static final int LoyaltyAmount = 110;
        static final int CashCount = 111;
        static final int CashAmount = 112;
        static final int CHECKCount = 113;
        static final int CHECKAmount = 114;

        /**
         * PLEntryMode through TaxExemptID have EXTDATA 1 rows, so they appear only as ExtData
         * elements named after the item, never as ReportResponse fields.
         */
        static final int PLEntryMode = 115;
        static final int PLNameOnCard = 116;
        static final int PLCardPresent = 117;
        static final int PLZip = 118;
        static final int PLPONumber = 119;
        static final int PLCustCode = 120;
        static final int AmountDue = 121;
        static final int TipAmount = 122;
        static final int CashBackAmount = 123;
        static final int MerchantFee = 124;
        static final int TaxAmount = 125;
        static final int ExpDate = 126;
        static final int EBTType = 127;
        static final int VoucherNum = 128;
        static final int NewAccountNo = 129;
        static final int CVVMessage = 130;
        static final int CheckSaleType = 131;
        static final int CheckRoutingNum = 132;
        static final int CheckNum = 133;
        static final int CheckType = 134;
        static final int CheckIDType = 135;
        static final int CheckIDValue = 136;
        static final int Birth = 137;
        static final int PhoneNum = 138;
        static final int TaxExempt = 139;
        static final int TaxExemptID = 140;

        /**
         * These three numbers have names in slItemNames but no table row.
         */
        static final int TableNum = 141;
        static final int GuestNum = 142;
        static final int TicketNum = 143;
        static final int Line = 144;
    }

    /**
     * Fills resp from one response and returns 0, or -1 when a rule is broken. iCommand picks the
     * pax_report row, 0 to 9 by the row labels. items are the response's top-level items in order.
     * requestEDC is an EDC number in getEdcInt's numbering, used for totals only when the response
     * itself names no EDC type. On a -1 return resp may already hold values from rows handled
     * before the failure, because fields are written as the table is walked.
     */
    public int unpack(int iCommand, String[] items, ReportResponse resp, int requestEDC) {
        // A fresh struct each call, so nothing from an earlier response remains in it.
        m_reportpax = new REPORTPAX_struct();
        // Slots in REPORTPAX_struct order. Each starts empty, so a slot the command does not fill
        // reads as "" instead of null and splits into a single empty sub-field.
        String[] fileds = new String[25];
        for (int i = 0; i < 25; i++) {
            fileds[i] = "";
        }
        Log log = new Log();
        // The longest pax_report row, REPORT_TIP, maps 17 items, so a response with more items is
        // rejected before the row is indexed.
        if (items.length > 17) {
            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "unpackReport response error,fields len > 17");
            return -1;
        }
        int i, j;
        for (i = 0; i < items.length; i++) {
            // Item i goes to the slot named at position i of the command's row. For REPORT_EDC the
            // row is 0 to 5, so the items map straight across. For REPORT_CLOSEBATCH_DETAIL, items
            // 4 to 7 land in slots 22, 23, 21 and 24: TotalCount, TotalAmount, timestamp and
            // batch.
            j = pax_report[iCommand][i];
            // A -1 entry drops the item, and the upper bound keeps every write inside the 25
            // slots.
            if (j >= 0 && j <= 24)
                fileds[j] = items[i];
        }
        // Mirrors the slots one for one into the named copy.
        m_reportpax.command = fileds[0];
        m_reportpax.version = fileds[1];
        m_reportpax.responseCode = fileds[2];
        m_reportpax.responseMsg = fileds[3];
        m_reportpax.EDCtype = fileds[4];
        m_reportpax.totalData = fileds[5];
        m_reportpax.totalRecord = fileds[6];
        m_reportpax.recordNumber = fileds[7];
        m_reportpax.hosts = fileds[8];
        m_reportpax.transactionType = fileds[9];
        m_reportpax.origTransactionType = fileds[10];
        m_reportpax.Amounts = fileds[11];
        m_reportpax.Accounts = fileds[12];
        m_reportpax.traces = fileds[13];
        m_reportpax.cashier = fileds[14];
        m_reportpax.commercial = fileds[15];
        m_reportpax.check = fileds[16];
        m_reportpax.additional = fileds[17];
        m_reportpax.linenumber = fileds[18];
        m_reportpax.lineMsg = fileds[19];
        m_reportpax.report = fileds[20];
        m_reportpax.timestamp = fileds[21];
        m_reportpax.TotalCount = fileds[22];
        m_reportpax.TotalAmount = fileds[23];
        m_reportpax.batch = fileds[24];
        // One sub-field array per slot, addressed by the CLASSES and SUB columns and by the backup
        // columns.
        String[][] subitems = new String[25][];
        // sub fields are separated by the 0x1f unit separator
        String sep = "";
        // String.split takes a regular expression. Neither the unit separator nor '=' has a
        // special meaning there, so both split literally.
        sep += (char) 0x1f;
        String sep2 = "=";
        for (i = 0; i < 25; i++) {
            // Slot 5 (totals data) and slots 22 and 23 (combined counts and amounts) are
            // '='-lists. For example, slot 22 "3=1=0" gives CreditCount "3" and DebitCount "1"
            // from sub-fields 0 and 1. split drops trailing empty strings, so "3=1=" yields only
            // two sub-fields, and later indexes read as empty.
            if (i == 22 || i == 23 || i == 5)
            {
                subitems[i] = fileds[i].split(sep2);
            } else {
                subitems[i] = fileds[i].split(sep);
            }
        }
        //create message
        DocumentBuilderFactory factory = null;
        DocumentBuilder builder = null;
        Document document = null;
        try {
            // This document collects every ExtData element: non-total extra items, Line entries
            // and additional name=value pairs.
            factory = DocumentBuilderFactory.newInstance();
            builder = factory.newDocumentBuilder();
            document = builder.newDocument();
        } catch (ParserConfigurationException e) {
            Log.exceptionLog(e.getMessage());
        }

        // The root only wraps the children. Its tags are cut off again after serialization, so
        // resp.ExtData holds just the child elements.
        Element root = document.createElement("ExtData");
        document.appendChild(root);
        //create transaction totals
        factory = null;
        builder = null;
        // A second document, so the totals per transaction type serialize on their own into
        // resp.TransTotal.
        Document tdocument = null;
        try {
            factory = DocumentBuilderFactory.newInstance();
            builder = factory.newDocumentBuilder();
            tdocument = builder.newDocument();
        } catch (ParserConfigurationException e) {
            Log.exceptionLog(e.getMessage());
        }

        Element troot = tdocument.createElement("TransTotal");
        tdocument.appendChild(troot);
        String backValue;
        int pos;
        // Receives getEdcInt's number for resp.EDCType inside the report-totals case.
        int iEdc;
        //payment total
        int creditCount = 0;
        // Each payment kind gets a running count, a signed amount and a flag. The flag stays -1
        // until a total of that kind is emitted, and only flagged kinds overwrite resp's combined
        // fields at the end.
        int creditAmount = 0;
        int creditFlag = -1;
        int debitCount = 0;
        int debitAmount = 0;
        int debitFlag = -1;
        int EBTCount = 0;
        int EBTAmount = 0;
        int EBTFlag = -1;
        int GiftCount = 0;
        int GiftAmount = 0;
        int GiftFlag = -1;
        int LoyaltyCount = 0;
        int LoyaltyAmount = 0;
        int LoyaltyFlag = -1;
        int CashCount = 0;
        int CashAmount = 0;
        int CashFlag = -1;
        int CHECKCount = 0;
        int CHECKAmount = 0;
        int CHECKFlag = -1;

        // Rows are handled in table order. The EDCType row comes third and always writes
        // resp.EDCType, so a response without a usable EDC code leaves it empty, and the totals
        // rows that follow fall back to requestEDC.
        for (i = 0; i < report_pax_tgate.length; i++) {
            // Reset for each row, so a sub-field that is out of range leaves the value empty
            // instead of carrying over the previous row's value.
            String itemValue = "";
            // Rows switched off by the USED column are skipped before any read or conversion.
            if (report_pax_tgate[i][USED] == 0) {
                continue;
            }

            //read the value from its field or sub field
            if (report_pax_tgate[i][CLASSES] >= 0 && report_pax_tgate[i][SUB] >= 0) {
                // A sub-field index at or past the array length leaves itemValue empty instead of
                // throwing.
                if (subitems[report_pax_tgate[i][CLASSES]].length > report_pax_tgate[i][SUB]) {
                    itemValue = subitems[report_pax_tgate[i][CLASSES]][report_pax_tgate[i][SUB]];
                }
            } else if (report_pax_tgate[i][CLASSES] >= 0) {
                // A SUB of -1 takes the whole slot, as for ResultCode (slot 2) or Line (slot 19).
                itemValue = fileds[report_pax_tgate[i][CLASSES]];
            } else {
                // No row in the table has a negative CLASSES, so this path is reached only if the
                // table is edited that way.
                log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "unpackReport program error");
                return -1;
            }

            //switch format
            switch (report_pax_tgate[i][FORMAT]) {
                // Cases 0 and 3 keep the value unchanged. Case numbers are the FORMAT column
                // values, and any number without a case reaches default and ends unpack with -1.
                case 0: //copy
                case 3:
                    break;
                case 1://use the backup value when the item is too short
                    // Both backup columns must be set, otherwise unpack returns -1 without writing
                    // to the log. For example, item "ab" (2 characters) with backup "wxyz" becomes
                    // "wxyz", while "ab" with backup "xyz" stays "ab". Any item of 4 or more
                    // characters is kept.
                    if (report_pax_tgate[i][BACKUP1] >= 0 && report_pax_tgate[i][BACKUP2] >= 0) {
                        if (subitems[report_pax_tgate[i][BACKUP1]].length > report_pax_tgate[i][BACKUP2]) {
                            backValue = subitems[report_pax_tgate[i][BACKUP1]][report_pax_tgate[i][BACKUP2]];

                        } else {
                            backValue = "";
                        }
                        if (itemValue.length() < 4 && backValue.length() >= 4) {
                            itemValue = backValue;
                        }

                    } else {
                        return -1;
                    }
                    break;
                case 2:  //cardtype
                    // An empty value skips conversion and stays empty.
                    if (itemValue.length() != 0) {
                        // Codes from 1 to the length of common.slCardType pick entry code-1, so
                        // "03" gives slCardType[2]. 99 picks slCardType[8]. Any other number fails
                        // the whole unpack with -1.
                        int tmp = Integer.parseInt(itemValue);
                        if (tmp >= 1 && tmp <= common.slCardType.length) {
                            itemValue = common.slCardType[tmp - 1];
                        } else if (tmp == 99) {
                            itemValue = common.slCardType[8];
                        } else {
                            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "unpackReport format error");
                            return -1;
                        }
                    }
                    break;
                case 6://line
                    if (itemValue.length() > 0) {
                        // The text is split again on the unit separator, and each piece becomes
                        // its own Line element in ExtData, in order. The element step after the
                        // switch skips format 6, so the joined text is not emitted a second time.
                        String[] lineMsgs = itemValue.split(sep);
                        for (int iC = 0; iC < lineMsgs.length; iC++) {
                            Element stmp = document.createElement("Line");
                            stmp.appendChild(document.createTextNode(lineMsgs[iC]));
                            root.appendChild(stmp);
                        }

                    }
                    break;
                case 7://report totals
                    if (itemValue.length() > 0) {
                        //edc
                        if (resp.EDCType.length() > 0) {
                            //response edc
                            iEdc = getEdcInt(resp.EDCType);
                            // A name that getEdcInt does not know fails the call.
                            if (iEdc == -1) {
                                log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "unpackReport edc type error");
                                return -1;
                            }
                            // getItemValue gets the row's own EDC number (BACKUP2) first and the
                            // reported EDC second. For example, with resp.EDCType "DEBIT" (2),
                            // Credit rows (BACKUP2 1) come back empty and are not emitted, while
                            // Debit rows (BACKUP2 2) keep their sub-field. With "ALL" (0), every
                            // row is looked up again in the '&' groups of slot 5.
                            itemValue = getItemValue(report_pax_tgate[i][BACKUP2], iEdc,
                                    report_pax_tgate[i][BACKUP1], itemValue, fileds[5], report_pax_tgate[i][SUB]);
                        } else if (requestEDC >= 0) {
                            //request edc
                            itemValue = getItemValue(report_pax_tgate[i][BACKUP2], requestEDC,
                                    report_pax_tgate[i][BACKUP1], itemValue, fileds[5], report_pax_tgate[i][SUB]);
                        } else {
                            //error
                            log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "unpackReport edc type missing");
                            // With neither a response EDC type nor a non-negative requestEDC,
                            // there is no way to tell which rows apply, so the call fails.
                            return -1;
                        }

                    }
                    break;
                case 8://timestamp
                    // Unlike case 1, the backup value replaces the item whenever it is non-empty,
                    // whatever its length. For example, a row with BACKUP1 13 and BACKUP2 2
                    // prefers sub-field 2 of the traces slot over its own slot. Missing backup
                    // columns fail the call.
                    if (report_pax_tgate[i][BACKUP1] >= 0 && report_pax_tgate[i][BACKUP2] >= 0) {
                        if (subitems[report_pax_tgate[i][BACKUP1]].length > report_pax_tgate[i][BACKUP2]) {
                            backValue = subitems[report_pax_tgate[i][BACKUP1]][report_pax_tgate[i][BACKUP2]];

                        } else {
                            backValue = "";
                        }
                        if (backValue.length() > 0) {
                            itemValue = backValue;
                        }
                    } else {
                        log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "unpackReport timestamp error");
                        return -1;
                    }

                    break;
                case 9://edc type
                    if (itemValue.length() > 0) {
                        // edcpax2tgate turns the two-digit code into a name such as "CREDIT". An
                        // unknown code becomes empty, which also leaves resp.EDCType empty for the
                        // totals rows.
                        itemValue = edcpax2tgate(itemValue);
                    }

                    break;
                case 10://payment type
                    if (itemValue.length() > 0) {
                        // Converts the numeric code to a payment type name, and only when the
                        // value is non-empty, because paymenttypepax2tgate parses it as an int.
                        itemValue = paymenttypepax2tgate(itemValue);
                    }
                    break;
                default:
                    // Reached by any FORMAT number that has no case above.
                    log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "unpackReport payment type error");
                    return -1;
            }

            // Values of EXTDATA 0 rows are written to resp even when empty, so they overwrite
            // whatever resp held before. Item numbers with no case in setResponseValue change
            // nothing.
            if (report_pax_tgate[i][EXTDATA] == 0) {
                //set value
                setResponseValue(report_pax_tgate[i][NAME], itemValue, resp);
                continue;
            }

            // Non-empty values of every format other than 6 and 7 become an ExtData element named
            // after the item. Empty values produce no element.
            if ((itemValue.length() > 0) && report_pax_tgate[i][USED] > 0 && report_pax_tgate[i][FORMAT] != 6 && report_pax_tgate[i][FORMAT] != 7)
            {
                String name = getItemName(report_pax_tgate[i][NAME]);

                Element stmp = document.createElement(name);
                stmp.appendChild(document.createTextNode(itemValue));
                root.appendChild(stmp);
            } else if (itemValue.length() > 0 && report_pax_tgate[i][USED] > 0 && report_pax_tgate[i][FORMAT] == 7)
            {
                // Totals use the same item name, but go into TransTotal and never into ExtData.
                String name = getItemName(report_pax_tgate[i][NAME]);

                Element stmp = tdocument.createElement(name);
                stmp.appendChild(tdocument.createTextNode(itemValue));
                troot.appendChild(stmp);

                //accumulate per payment totals
                if (name.contains("Credit")) {
                    // Names are tested by substring in this order: Credit, Debit, EBT, Gift,
                    // Loyalty, Cash, Check. GiftCashoutCount contains both "Gift" and "Cash" and
                    // is summed under Gift only because the Gift test comes first. Every Count
                    // name adds to the count of its kind.
                    creditFlag = 0;
                    if (name.contains("Count")) {
                        // A value that does not parse as a decimal int is skipped here without a
                        // message. Its element has already been added to TransTotal with the raw
                        // text.
                        try {
                            creditCount += Integer.parseInt(itemValue);
                        } catch (Exception e) {
                        }
                    } else if (name.contains("Amount")) {
                        // Credit returns subtract and CreditAuthAmount is left out. For example,
                        // sale 1000, forced 200, return 300, auth 500 and post-auth 400 give 1000
                        // + 200 - 300 + 400 = 1300. All credit counts, the auth count included,
                        // are added.
                        if (name.contains("Return")) {
                            try {
                                creditAmount -= Integer.parseInt(itemValue);
                            } catch (Exception e) {
                            }
                        } else {
                            if (name.contains("CreditAuthAmount")) {

                            } else {
                                try {
                                    creditAmount += Integer.parseInt(itemValue);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                } else if (name.contains("Debit")) {
                    debitFlag = 0;
                    if (name.contains("Count")) {
                        try {
                            debitCount += Integer.parseInt(itemValue);
                        } catch (Exception e) {
                        }
                    } else if (name.contains("Amount")) {
                        // Debit has only sale and return rows, so the amount is sales minus
                        // returns; for example 800 and 100 give 700.
                        if (name.contains("Return")) {
                            try {
                                debitAmount -= Integer.parseInt(itemValue);
                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                debitAmount += Integer.parseInt(itemValue);
                            } catch (Exception e) {
                            }
                        }
                    }
                } else if (name.contains("EBT")) {
                    EBTFlag = 0;
                    if (name.contains("Count")) {
                        try {
                            EBTCount += Integer.parseInt(itemValue);
                        } catch (Exception e) {
                        }
                    } else if (name.contains("Amount")) {
                        // EBTReturnAmount subtracts. Sale and withdrawal amounts add, so sale 300,
                        // withdrawal 200 and return 50 give 450.
                        if (name.contains("Return")) {
                            try {
                                EBTAmount -= Integer.parseInt(itemValue);
                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                EBTAmount += Integer.parseInt(itemValue);
                            } catch (Exception e) {
                            }
                        }
                    }
                } else if (name.contains("Gift")) {
                    GiftFlag = 0;
                    if (name.contains("Count")) {
                        try {
                            GiftCount += Integer.parseInt(itemValue);
                        } catch (Exception e) {
                        }
                    } else if (name.contains("Amount")) {
                        // Return, Reload, Activate and Issue amounts subtract, and GiftAuthAmount
                        // is skipped. contains is case-sensitive, so GiftDeactivateAmount, spelled
                        // with a lowercase "activate", does not match "Activate" and is added. For
                        // example, sale 500, issue 200 and deactivate 50 give 500 - 200 + 50 =
                        // 350.
                        if (name.contains("Return") || name.contains("Reload") || name.contains("Activate") || name.contains("Issue")) {
                            try {
                                GiftAmount -= Integer.parseInt(itemValue);
                            } catch (Exception e) {
                            }
                        } else {
                            if (name.equals("GiftAuthAmount")) {

                            } else {
                                try {
                                    GiftAmount += Integer.parseInt(itemValue);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                } else if (name.contains("Loyalty")) {
                    LoyaltyFlag = 0;
                    if (name.contains("Count")) {
                        try {
                            LoyaltyCount += Integer.parseInt(itemValue);
                        } catch (Exception e) {
                        }
                    } else if (name.contains("Amount")) {
                        // Same sign rules as Gift, except that any Loyalty amount whose name
                        // contains "Auth" is skipped. LoyaltyDeactivateAmount likewise does not
                        // match "Activate" and is added.
                        if (name.contains("Return") || name.contains("Reload") || name.contains("Activate") || name.contains("Issue")) {
                            try {
                                LoyaltyAmount -= Integer.parseInt(itemValue);
                            } catch (Exception e) {
                            }
                        } else {
                            if (name.contains("Auth")) {

                            } else {
                                try {
                                    LoyaltyAmount += Integer.parseInt(itemValue);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                } else if (name.contains("Cash")) {
                    // The names that reach this test contain "Cash" but none of the earlier kinds,
                    // that is the CashSale and CashReturn rows; the CashVoid rows are already
                    // switched off by USED.
                    CashFlag = 0;
                    if (name.contains("Count")) {
                        try {
                            CashCount += Integer.parseInt(itemValue);
                        } catch (Exception e) {
                        }
                    } else if (name.contains("Amount")) {
                        if (name.contains("Return")) {
                            try {
                                CashAmount -= Integer.parseInt(itemValue);
                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                CashAmount += Integer.parseInt(itemValue);
                            } catch (Exception e) {
                            }
                        }
                    }
                } else if (name.contains("Check")) {
                    // Check names end the chain. CheckSale and CheckAdjust amounts add; no Check
                    // row name contains "Return", so nothing is subtracted here.
                    CHECKFlag = 0;
                    if (name.contains("Count")) {
                        try {
                            CHECKCount += Integer.parseInt(itemValue);
                        } catch (Exception e) {
                        }
                    } else if (name.contains("Amount")) {
                        if (name.contains("Return")) {
                            try {
                                CHECKAmount -= Integer.parseInt(itemValue);
                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                CHECKAmount += Integer.parseInt(itemValue);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
        //additional name=value fields
        String additem;
        String addname;
        String addvalue;
        // Slot 17 holds pairs of NAME=VALUE separated by the unit separator. Each becomes an
        // ExtData element after the items taken from the table.
        for (i = 0; i < subitems[17].length; i++) {
            additem = subitems[17][i];
            // Only the first '=' divides name from value, so "TABLE=12" becomes
            // <TableNum>12</TableNum> and a value may itself contain '='. Pairs without any '='
            // are ignored.
            pos = additem.indexOf("=");
            if (pos != -1) {
                addname = additem.substring(0, pos);
                addvalue = additem.substring(pos + 1);
                // Names are matched exactly and case-sensitively. Ten known names are renamed to
                // fixed element names.
                if (addname.equals("TABLE")) {
                    Element stmp = document.createElement("TableNum");
                    stmp.appendChild(document.createTextNode(addvalue));
                    root.appendChild(stmp);
                } else if (addname.equals("GUEST")) {
                    Element stmp = document.createElement("GuestNum");
                    stmp.appendChild(document.createTextNode(addvalue));
                    root.appendChild(stmp);
                } else if (addname.equals("TICKET")) {
                    Element stmp = document.createElement("TicketNum");
                    stmp.appendChild(document.createTextNode(addvalue));
                    root.appendChild(stmp);
                }else if (addname.equals("DISAMT")) {
                    Element stmp = document.createElement("DisamtNum");
                    stmp.appendChild(document.createTextNode(addvalue));
                    root.appendChild(stmp);
                }else if (addname.equals("CHGAMT")) {
                    Element stmp = document.createElement("ChgamtNum");
                    stmp.appendChild(document.createTextNode(addvalue));
                    root.appendChild(stmp);
                }else if (addname.equals("SIGNSTATUS")) {
                    Element stmp = document.createElement("SignStatusNum");
                    stmp.appendChild(document.createTextNode(addvalue));
                    root.appendChild(stmp);
                }else if (addname.equals("FPS")) {
                    Element stmp = document.createElement("FPSOffline");
                    stmp.appendChild(document.createTextNode(addvalue));
                    root.appendChild(stmp);
                }else if (addname.equals("FPSSIGN")) {
                    Element stmp = document.createElement("FPSSignStatusNum");
                    stmp.appendChild(document.createTextNode(addvalue));
                    root.appendChild(stmp);
                }else if (addname.equals("FPSRECEIPT")) {
                    Element stmp = document.createElement("FPSReceiptModeNum");
                    stmp.appendChild(document.createTextNode(addvalue));
                    root.appendChild(stmp);
                }else if (addname.equals("REPORTSTATUS")) {
                    Element stmp = document.createElement("ReportStatusNum");
                    stmp.appendChild(document.createTextNode(addvalue));
                    root.appendChild(stmp);
                } else {
                    // An unrecognized name is used as the element name exactly as received.
                    Element stmp = document.createElement(addname);
                    stmp.appendChild(document.createTextNode(addvalue));
                    root.appendChild(stmp);
                }
            }
        }
        //payment total

        if (creditFlag != -1) {
            resp.CreditCount = Integer.toString(creditCount);
            resp.CreditAmount = Integer.toString(creditAmount);
        }

        if (debitFlag != -1) {
            resp.DebitCount = Integer.toString(debitCount);
            resp.DebitAmount = Integer.toString(debitAmount);
        }

        if (EBTFlag != -1) {
            resp.EBTCount = Integer.toString(EBTCount);
            resp.EBTAmount = Integer.toString(EBTAmount);
        }

        if (GiftFlag != -1) {
            resp.GiftCount = Integer.toString(GiftCount);
            resp.GiftAmount = Integer.toString(GiftAmount);
        }

        if (LoyaltyFlag != -1) {
            resp.LoyaltyCount = Integer.toString(LoyaltyCount);
            resp.LoyaltyAmount = Integer.toString(LoyaltyAmount);
        }

        if (CashFlag != -1) {
            resp.CashCount = Integer.toString(CashCount);
            resp.CashAmount = Integer.toString(CashAmount);
        }

        if (CHECKFlag != -1) {
            resp.CHECKCount = Integer.toString(CHECKCount);
            resp.CHECKAmount = Integer.toString(CHECKAmount);
        }

        String constructedString = "";
        // Serializes ExtData to text. Failures are logged and leave constructedString empty, so
        // ExtData ends up empty.
        TransformerFactory tf = TransformerFactory.newInstance();
        try {
            Transformer transformer;

            transformer = tf.newTransformer();
            DOMSource source = new DOMSource(document);

            // No indenting and no XML declaration, so the text begins directly with the root tag.
            // The fixed-offset stripping below depends on this.
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
            PrintWriter pw = new PrintWriter(bout);
            StreamResult result = new StreamResult(pw);
            transformer.transform(source, result);
            // ByteArrayOutputStream.toString() decodes the bytes with the platform default
            // charset.
            constructedString = bout.toString();
        } catch (TransformerConfigurationException e) {
            Log.exceptionLog(e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.exceptionLog(e.getMessage());
        } catch (TransformerException e) {
            Log.exceptionLog(e.getMessage());
        }

        // strip the <ExtData> root tags
        if (constructedString.length() < 19) {
            // "<ExtData>" plus "</ExtData>" is 19 characters. A root with no children serializes
            // as "<ExtData/>" (10 characters), so an empty result, or a failed serialization,
            // gives an empty ExtData.
            resp.ExtData = "";
        } else {
            // Cuts the 9-character opening tag and the 10-character closing tag, leaving only the
            // child elements.
            resp.ExtData = constructedString.substring(9, constructedString.length() - 10);
        }
        String tconstructedString = "";
        // The same serialization as for ExtData, applied to the TransTotal document.
        TransformerFactory factory1 = TransformerFactory.newInstance();
        try {
            Transformer ttransformer;

            ttransformer = factory1.newTransformer();
            DOMSource tsource = new DOMSource(tdocument);

            ttransformer.setOutputProperty(OutputKeys.INDENT, "no");
            ttransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            ByteArrayOutputStream tbout = new ByteArrayOutputStream(1024);
            PrintWriter tpw = new PrintWriter(tbout);
            StreamResult tresult = new StreamResult(tpw);
            ttransformer.transform(tsource, tresult);
            tconstructedString = tbout.toString();
        } catch (TransformerConfigurationException e) {
            Log.exceptionLog(e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.exceptionLog(e.getMessage());
        } catch (TransformerException e) {
            Log.exceptionLog(e.getMessage());
        }
        // strip the <TransTotal> root tags
        if (tconstructedString.length() < 25) {
            // "<TransTotal>" is 12 characters and "</TransTotal>" is 13, 25 together. An empty
            // root serializes as "<TransTotal/>" (13 characters) and yields an empty TransTotal.
            resp.TransTotal = "";
        } else {
            // Cuts the 12-character opening tag and the 13-character closing tag, leaving only the
            // total elements.
            resp.TransTotal = tconstructedString.substring(12, tconstructedString.length() - 13);
        }
        return 0;
    }

    /**
     * Copies one value into the ReportResponse field whose REPORTPAXTGATE constant equals
     * itemName. Numbers with no case fall to default and change nothing. unpack calls it only for
     * EXTDATA 0 rows, and it overwrites the field even with an empty string.
     */
    private void setResponseValue(int itemName, String itemValue, ReportResponse resp) {
        switch (itemName) {
            case REPORTPAXTGATE.ResultCode:
                resp.ResultCode = itemValue;
                break;
            case REPORTPAXTGATE.ResultTxt:
                resp.ResultTxt = itemValue;
                break;
            case REPORTPAXTGATE.EDCType:
                resp.EDCType = itemValue;
                break;
            case REPORTPAXTGATE.TotalRecord:
                resp.TotalRecord = itemValue;
                break;
            case REPORTPAXTGATE.RecordNumber:
                resp.RecordNumber = itemValue;
                break;
            case REPORTPAXTGATE.PaymentType:
                resp.PaymentType = itemValue;
                break;
            case REPORTPAXTGATE.OrigPaymentType:
                resp.OrigPaymentType = itemValue;
                break;
            case REPORTPAXTGATE.HostTraceNum:
                resp.HostTraceNum = itemValue;
                break;
            case REPORTPAXTGATE.BatchNum:
                resp.BatchNum = itemValue;
                break;
            case REPORTPAXTGATE.AuthCode:
                resp.AuthCode = itemValue;
                break;
            case REPORTPAXTGATE.HostCode:
                resp.HostCode = itemValue;
                break;
            case REPORTPAXTGATE.HostResponse:
                resp.HostResponse = itemValue;
                break;
            case REPORTPAXTGATE.Message:
                resp.Message = itemValue;
                break;
            case REPORTPAXTGATE.ApprovedAmount:
                resp.ApprovedAmount = itemValue;
                break;
            case REPORTPAXTGATE.RemainingBalance:
                resp.RemainingBalance = itemValue;
                break;
            case REPORTPAXTGATE.ExtraBalance:
                resp.ExtraBalance = itemValue;
                break;
            case REPORTPAXTGATE.BogusAccountNum:
                resp.BogusAccountNum = itemValue;
                break;
            case REPORTPAXTGATE.CardType:
                resp.CardType = itemValue;
                break;
            case REPORTPAXTGATE.CvResponse:
                resp.CvResponse = itemValue;
                break;
            case REPORTPAXTGATE.RefNum:
                resp.RefNum = itemValue;
                break;
            case REPORTPAXTGATE.ECRRefNum:
                resp.ECRRefNum = itemValue;
                break;
            case REPORTPAXTGATE.Timestamp:
                resp.Timestamp = itemValue;
                break;
            case REPORTPAXTGATE.ClerkID:
                resp.ClerkID = itemValue;
                break;
            case REPORTPAXTGATE.ShiftID:
                resp.ShiftID = itemValue;
                break;
            case REPORTPAXTGATE.ReportType:
                resp.ReportType = itemValue;
                break;
            case REPORTPAXTGATE.CreditCount:
                resp.CreditCount = itemValue;
                break;
            case REPORTPAXTGATE.CreditAmount:
                resp.CreditAmount = itemValue;
                break;
            case REPORTPAXTGATE.DebitCount:
                resp.DebitCount = itemValue;
                break;
            case REPORTPAXTGATE.DebitAmount:
                resp.DebitAmount = itemValue;
                break;
            case REPORTPAXTGATE.EBTCount:
                resp.EBTCount = itemValue;
                break;
            case REPORTPAXTGATE.EBTAmount:
                resp.EBTAmount = itemValue;
                break;
            case REPORTPAXTGATE.GiftCount:
                resp.GiftCount = itemValue;
                break;
            case REPORTPAXTGATE.GiftAmount:
                resp.GiftAmount = itemValue;
                break;
            case REPORTPAXTGATE.LoyaltyCount:
                resp.LoyaltyCount = itemValue;
                break;
            case REPORTPAXTGATE.LoyaltyAmount:
                resp.LoyaltyAmount = itemValue;
                break;
            case REPORTPAXTGATE.CashCount:
                resp.CashCount = itemValue;
                break;
            case REPORTPAXTGATE.CashAmount:
                resp.CashAmount = itemValue;
                break;
            case REPORTPAXTGATE.CHECKCount:
                resp.CHECKCount = itemValue;
                break;
            case REPORTPAXTGATE.CHECKAmount:
                resp.CHECKAmount = itemValue;
                break;
            default:
                break;
        }
    }

    /**
     * Picks the value of one total for the reported EDC. unpack passes the row's own EDC number as
     * iEDC, the reported EDC as type, the group index as iSerial, the slot 5 text as items and the
     * sub-field index as iCount. For type 0 (ALL), value is replaced by a fresh lookup. For
     * example, items "2=150&1=40" with iSerial 1 and iCount 1 gives "40". Otherwise value is kept
     * when type equals iEDC and becomes empty when it does not.
     */
    private String getItemValue(int iEDC, int type, int iSerial, String value, String items, int iCount) {
        // type 0: look the value up in the '&' / '=' separated totals data;
        // otherwise the value is kept only when type matches the edc
        String ret = "";
        if (type == 0)
        {
            String sep = "&";
            String sep2 = "=";
            String[] ss = {"", "", "", "", "", "", ""};
            // '&' separates the groups, one per payment kind in BACKUP1 order (Credit 0 through
            // Check 6), and '=' separates the entries inside a group. Groups beyond the seventh
            // are ignored.
            String[] fields = items.split(sep);
            String[][] subitems = new String[7][];
            for (int i = 0; i < 7; i++) {
                if (i < fields.length) {
                    subitems[i] = fields[i].split(sep2);

                } else {
                    // Missing groups become empty arrays, so any index into them reads as empty.
                    subitems[i] = new String[0];
                }
            }
            if (iSerial < subitems.length) {
                if (iCount < subitems[iSerial].length) {
                    ret = subitems[iSerial][iCount];
                }
            }
            value = ret;
        } else {
            // The total belongs to another kind than the reported EDC, so it is blanked and unpack
            // emits nothing for it.
            if (type != iEDC) {
                value = ret;
            }
        }
        return value;
    }

    /**
     * Returns the trimmed slItemNames entry for the item number, or an empty string when the
     * number is at or past the array's length.
     */
    private String getItemName(int itemName) {
        String name = "";
        if (itemName < slItemNames.length) {
            name = slItemNames[itemName].trim();
        }

        return name;
    }

    /**
     * Maps an EDC name to the number used in the BACKUP2 column and in requestEDC. compareTo
     * returning 0 means exact, case-sensitive equality, and any other text gives -1. This
     * numbering differs from the two-digit codes edcpax2tgate reads: EBT is "03" there but 4 here,
     * and CHECK is "07" there but 3 here.
     */
    private int getEdcInt(String edc) {
        int ret = -1;
        if (edc.compareTo("ALL") == 0) {
            ret = 0;
        } else if (edc.compareTo("CREDIT") == 0) {
            ret = 1;
        } else if (edc.compareTo("DEBIT") == 0) {
            ret = 2;
        } else if (edc.compareTo("CHECK") == 0) {
            ret = 3;
        } else if (edc.compareTo("EBT") == 0) {
            ret = 4;
        } else if (edc.compareTo("GIFT") == 0) {
            ret = 5;
        } else if (edc.compareTo("LOYALTY") == 0) {
            ret = 6;
        } else if (edc.compareTo("CASH") == 0) {
            ret = 7;
        }
        return ret;
    }

    /**
     * Converts a two-digit EDC code from the response into its name. Only the exact strings "00"
     * to "07" match, so "1" without its leading zero, or any other text, gives an empty string.
     */
    private String edcpax2tgate(String edc) {
        String ret = "";
        {
            if (edc.compareTo("00") == 0) {
                ret = "ALL";
            } else if (edc.compareTo("01") == 0) {
                ret = "CREDIT";
            } else if (edc.compareTo("02") == 0) {
                ret = "DEBIT";
            } else if (edc.compareTo("03") == 0) {
                ret = "EBT";
            } else if (edc.compareTo("04") == 0) {
                ret = "GIFT";
            } else if (edc.compareTo("05") == 0) {
                ret = "LOYALTY";
            } else if (edc.compareTo("06") == 0) {
                ret = "CASH";
            } else if (edc.compareTo("07") == 0) {
                ret = "CHECK";
            }
        }
        return ret;
    }

    /**
     * Converts a numeric payment code to a name. Integer.parseInt ignores leading zeros, so "05"
     * and "5" both pick common.slPayment[5], trimmed. 99 gives "REVERSAL", and any other number,
     * negatives included, gives an empty string. The text must parse as a decimal int, as
     * Integer.parseInt requires.
     */
    private String paymenttypepax2tgate(String payment) {
        String ret = "";
        int i = Integer.parseInt(payment);
        if (i >= 0 && i < common.slPayment.length) {
            ret = common.slPayment[i].trim();
        } else if (i == 99) {
            ret = "REVERSAL";
        }
        return ret;
    }

}
