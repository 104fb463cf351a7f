/*
 * Holds the result of a payment transaction as public string fields, each starting as an empty
 * string rather than null so a field can be read even if nothing set it.
 */
package com.pax.poslink;

/**
 * <p>The PaymentResponse class is a member of payment type transaction</p>
 *
 * @see PosLink
 */
public class PaymentResponse {

	public String AuthCode = "";
	public String ApprovedAmount = "";
	public String AvsResponse = "";
	public String BogusAccountNum = "";
	public String CardType = "";
	public String CvResponse = "";
	public String HostCode = "";
	public String HostResponse = "";
	public String Message = "";
	public String RefNum = "";
	public String RawResponse = "";
	public String RemainingBalance = "";
	public String ExtraBalance = "";
	public String RequestedAmount = "";
	public String ResultCode  = "";
	public String ResultTxt  = "";
	public String Timestamp  = "";
	public String ExtData  = "";
}
