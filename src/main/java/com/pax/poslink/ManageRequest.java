package com.pax.poslink;

/**
 * Request fields for management commands; the string defaults such as the PIN lengths, the account
 * lengths and the currency code are the values used when the caller does not set them.
 */
public class ManageRequest {
//<editor-fold desc="[Request Spec] CreateRequest">
    /// <summary>
    /// The manage transaction type. See ParseTransType.
    /// </summary>
    public int TransType = -1;

    /// <summary>
    /// The EDC type, an index into common.slTrend_x. See ParseEDCType.
    /// </summary>
    public int EDCType = -1;

    /// <summary>
    /// The payment transaction type, an index into common.slTrans. See ParseTrans.
    /// </summary>
    public int Trans = -1;

    /// <summary>
    /// Variable name
    /// </summary>
    public String VarName = "";

    /// <summary>
    /// Variable value
    /// </summary>
    public String VarValue = "";

    public String Title = "";

    public String Button1 = "";

    public String Button2 = "";

    public String Button3 = "";

    public String Button4 = "";

    public String DisplayMessage = "";

    /**
     * X, Y, W and H are kept as strings, as the other numeric fields of this request are.
     */
    public String X = "";

    public String Y = "";

    public String W = "";

    public String H = "";

    public String ImagePath = "";

    public String ImageName = "";

    /**
     * The only numeric field here apart from the three type indexes.
     */
    public int Upload = 0;

    public String HRefNum = "";

    public String TimeOut = "";

    public String ThankYouTitle = "";

    public String ThankYouMessage1 = "";

    public String ThankYouMessage2 = "";

    public String ThankYouTimeOut = "";

    public String AccountNumber = "";

    /**
     * The entry and PIN settings below hold digits as strings, with "0" as the default for each
     * flag.
     */
    public String EncryptionType = "1";

    public String KeySlot = "1";

    public String PinMinLength = "4";

    public String PinMaxLength = "12";

    public String NullPinFlag = "0";

    public String PinAlgorithm = "0";

    public String MagneticSwipeEntryFlag = "0";

    public String ManualEntryFlag = "0";

    public String ContactlessEntryFlag = "0";

    public String ContactEMVEntryFlag = "0";

    public String ScannerEntryFlag = "0";

    public String ExpiryDatePrompt = "0";

    public String EncryptionFlag = "0";

    public String MINAccountLength = "10";

    public String MAXAccountLength = "19";

    public String InputType = "0";

    public String DefaultValue = "";

    public String MINLength = "0";

    public String MAXLength = "32";

    public String FileName = "";

    public String SigSavePath = "";

    public String Amount = "";

    public String CashBackAmt = "";

    public String SurchargeAmt = "";

    public String TipAmt = "";

    public String TaxAmt = "";

    /**
     * Both codes default to "0840".
     */
    public String CurrencyCode = "0840";

    public String CountryCode = "0840";

    public String MerchantDecision = "0";

    public String ExtData = "";

    public String OnlineAuthorizationResult = "";

    public String ResponseCode = "";

    public String AuthorizationCode = "";

    public String IssuerAuthenticationData = "";

    public String IssuerScript1 = "";

    public String IssuerScript2 = "";

    public String RemoveCardMessage1 = "";

    public String RemoveCardMessage2 = "";

    public String TLVType = "";

    public String TagList = "";

    public String EMVData = "";

    //</editor-fold>

    /// <summary>
    /// Parse TransType from the names in common.slManageTrans; returns the 1-based position or -1
    /// </summary>
    public int ParseTransType(String p_sTransType) {
        for (int i = 0; i < common.slManageTrans.length; i++) {
            if (p_sTransType.trim().compareTo(common.slManageTrans[i].trim()) == 0) return i + 1;
        }

        return -1;
    }

    /// <summary>
    /// Parse EDCType from the names in common.slTrend_x; returns the index or -1
    /// </summary>
    public int ParseEDCType(String p_sTrendType) {
        for (int i = 0; i < common.slTrend_x.length; i++) {
            if (p_sTrendType.trim().compareTo(common.slTrend_x[i].trim()) == 0) return i;
        }

        return -1;
    }

    /// <summary>
    /// Parse Trans from the names in common.slTrans; returns the index or -1
    /// </summary>
    public int ParseTrans(String p_sTransType) {
        for (int i = 0; i < common.slTrans.length; i++) {
            if (p_sTransType.trim().compareTo(common.slTrans[i].trim()) == 0) return i;
        }

        return -1;
    }
}
