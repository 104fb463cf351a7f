/*
 * Carries the fields of a report reply as plain strings and does no parsing or checking of its
 * own. The constructor sets every field to the empty string, so an untouched field reads as ""
 * rather than null.
 */
package com.pax.poslink;

public class ReportResponse {

	public String ResultCode;
	public String ResultTxt;
	public String EDCType;
	public String TotalRecord;
	public String RecordNumber;
	public String PaymentType;
	public String OrigPaymentType;
	public String HostTraceNum;
	public String BatchNum;
	public String AuthCode;
	public String HostCode;
	public String HostResponse;
	public String Message;
	public String ApprovedAmount;
	public String RemainingBalance;
	public String ExtraBalance;
	public String BogusAccountNum;
	public String CardType;
	public String CvResponse;
	public String RefNum;
	public String ECRRefNum;
	public String Timestamp;
	public String ClerkID;
	public String ShiftID;
	public String ReportType;
	/**
	 * Counts and amounts come in pairs, one pair for each tender kind from credit through CHECK.
	 * Each pair stays as text, so any totals must be parsed by the caller.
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
	public String ExtData;
	public String TransTotal;

	/**
	 * Because every field is non-null from here on, callers can compare or concatenate values
	 * without null checks.
	 */
	public ReportResponse() {

		ResultCode = "";
		ResultTxt = "";
		EDCType = "";
		TotalRecord = "";
		RecordNumber = "";
		PaymentType = "";
		OrigPaymentType = "";
		HostTraceNum = "";
		BatchNum = "";
		AuthCode = "";
		HostCode = "";
		HostResponse = "";
		Message = "";
		ApprovedAmount = "";
		RemainingBalance = "";
		ExtraBalance = "";
		BogusAccountNum = "";
		CardType = "";
		CvResponse = "";
		RefNum = "";
		ECRRefNum = "";
		Timestamp = "";
		ClerkID = "";
		ShiftID = "";
		ReportType = "";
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
		ExtData = "";
		TransTotal = "";
	}

}
