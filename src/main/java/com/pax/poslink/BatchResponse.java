/*
 * Carries the result of a batch command as public text fields: a result code and message, a count
 * and amount for each payment kind, a timestamp, and terminal, merchant, batch and host reply
 * details. The constructor fills every field with an empty string, so a field that is never set
 * reads as empty rather than null.
 */
package com.pax.poslink;

public class BatchResponse {
	public String ResultCode;
	public String ResultTxt;
	/**
	 * Counts and amounts are stored as text, one pair per payment kind, with no numeric check on
	 * what is assigned.
	 */
	public String CreditCount;
	public String CreditAmount;
	public String DebitCount;
	public String DebitAmount;
	public String EBTCount;
	public String EBTAmount;
	public String GiftCount;
	public String GiftAmount;
	public String LoyaltyCount;
	public String LoyaltyAmount;
	public String CashCount;
	public String CashAmount;
	public String CHECKCount;
	public String CHECKAmount;
	public String Timestamp;
	
	/**
	 * Terminal and merchant identifiers, trace and batch numbers, and the host's authorization
	 * code and reply text from the same response.
	 */
	public String TID;
	public String MID;
	public String HostTraceNum;
	public String BatchNum;
	public String AuthCode;
	public String HostCode;
	public String HostResponse;
	public String Message;
	public String ExtData;
	
	public BatchResponse()
	{
		super();
		ResultCode = "";                                                           
		ResultTxt = "";  
		CreditCount = "";                                                          
		CreditAmount = "";                                                         
		DebitCount = "";                                                           
		DebitAmount = "";                                                          
		EBTCount = "";                                                             
		EBTAmount = "";                                                            
		GiftCount = "";                                                            
		GiftAmount = "";                                                           
		LoyaltyCount = "";                                                         
		LoyaltyAmount = "";                                                        
		CashCount = "";                                                            
		CashAmount = "";                                                           
		CHECKCount = "";                                                           
		CHECKAmount = ""; 
		Timestamp = "";
		TID = "";
		MID = "";
		HostTraceNum = "";
		BatchNum = "";
		AuthCode = "";
		HostCode = "";
		HostResponse = "";
		Message = "";
		ExtData = "";
	}
}
