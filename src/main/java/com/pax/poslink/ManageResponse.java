package com.pax.poslink;

/**
 * <p>The ManageResponse class is a member of request management type transaction</p>
 *
 * @see PosLink
 */

public class ManageResponse {

    //<editor-fold desc="[Response] ProcessTrans">
    /// <summary>
    /// A code from the EDC that indicates activity results.
    /// </summary>
    public String ResultCode = "";
    /// <summary>
    /// Text result of the transaction.
    /// </summary>
    public String ResultTxt = "";
    /// <summary>
    /// The EDC serial number.
    /// </summary>
    public String SN = "";

    public String VarValue = "";
    /**
     * The field name is used as spelled.
     */
    public String BottonNum = "";
    public String SigFileName = "";

    /**
     * PinBlock and KSN hold the PIN result; the track and PAN fields hold card data from the
     * device.
     */
    public String PinBlock = "";
    public String KSN = "";
    public String EntryMode = "";
    public String Track1Data = "";
    public String Track2Data = "";
    public String Track3Data = "";

    public String PAN = "";

    public String ExpiryDate = "";

    public String QRCode = "";

    public String Text = "";

    public String EMVData = "";

    public String ExtData = "";

    public String AuthorizationResult = "";

    public String SignatureFlag = "";

    public String TagList = "";
    //</editor-fold>
}
