package com.pax.poslink;

/**
 * Request fields for payment transactions; TenderType and TransType stay -1 until they are set or
 * parsed.
 */
public class PaymentRequest {
//<editor-fold desc="[Request Spec] CreateRequest">

    /// <summary>
    /// The tender type, an index into common.slTrend. See ParseTenderType.
    /// </summary>
    public int TenderType = -1;

    /// <summary>
    /// The transaction type, an index into common.slTrans. See ParseTransType.
    /// </summary>
    public int TransType = -1;

    /// <summary>
    /// Charge amount
    /// </summary>
    public String Amount = "";

    public String CashBackAmt = "";

    /// <summary>
    /// Alphanumeric string to label the clerk.
    /// </summary>
    public String ClerkID = "";

    public String CssPath = "";

    public String CustomFields = "";

    public String UserID = "";

    /**
     * Credential fields are plain public strings on this request.
     */
    public String PassWord = "";

    public String CustomerName = "";

    public String Zip = "";

    /// <summary>
    /// Tip amount, where applicable.
    /// </summary>
    public String TipAmt = "";

    public String TaxAmt = "";

    public String Street = "";

    public String SurchargeAmt = "";

    public String ServerID = "";

    public String AutoSubmit = "";

    public String PONum = "";

    public String OrigRefNum = "";

    public String Misc3Amt = "";

    public String Misc2Amt = "";

    public String Misc1Amt = "";

    public String MerchantKey = "";

    /// <summary>
    /// Use to identify the invoice number, check number, or any retail transaction number.
    /// </summary>
    public String InvNum = "";

    public String ECRRefNum = "";

    public String AuthCode = "";

    public String ExtData = "";

    public String FuelAmt = "";
    //</editor-fold>

    /// <summary>
    /// Parse TenderType from the names in common.slTrend; returns the index or -1
    /// </summary>
    public int ParseTenderType(String p_sTenderType) {
        for (int i = 0; i < common.slTrend.length; i++) {
            if (p_sTenderType.trim().compareTo(common.slTrend[i].trim()) == 0)
                return i;
        }

        return -1;
    }

    /// <summary>
    /// Parse TransType from the names in common.slTrans; returns the index or -1
    /// </summary>
    public int ParseTransType(String p_sTransType) {
        for (int i = 0; i < common.slTrans.length; i++) {
            if (p_sTransType.trim().compareTo(common.slTrans[i].trim()) == 0)
                return i;
        }

        return -1;
    }
}
