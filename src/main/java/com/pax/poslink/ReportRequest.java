/*
 * Holds the selection fields for a report query, with -1 and empty strings marking unset values.
 * Its parse methods turn display labels into those numeric codes by searching tables in common.
 */
package com.pax.poslink;

public class ReportRequest {

	public int TransType;
	public int EDCType;
	public int CardType;
	public int PaymentType;
	public String RecordNum;
	public String RefNum;
	public String AuthCode;
	public String ECRRefNum;

	public ReportRequest() {
		TransType = -1;
		EDCType = -1;
		CardType = -1;
		PaymentType = -1;

		RecordNum = "";
		RefNum = "";
		AuthCode = "";
		ECRRefNum = "";
	}

	/**
	 * Both the input and each table entry are trimmed before an exact comparison. A match returns
	 * its zero-based index, no match returns -1, and a null str throws.
	 */
	public int ParseEDCType(String str) {
		int i;
		for (i = 0; i < common.slTrend_x.length; i++) {
			if (str.trim().compareTo(common.slTrend_x[i].trim()) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Unlike ParseEDCType, a match returns index plus one, so the first entry of slCardType maps
	 * to 1; ParseTransType does the same.
	 */
	public int ParseCardType(String str) {
		int i;
		for (i = 0; i < common.slCardType.length; i++) {
			if (str.trim().compareTo(common.slCardType[i].trim()) == 0) {
				return i + 1;
			}
		}
		return -1;
	}

	public int ParsePaymentType(String str) {
		int i;
		for (i = 0; i < common.slTrans.length; i++) {
			if (str.trim().compareTo(common.slTrans[i].trim()) == 0) {
				return i;
			}
		}
		return -1;
	}

	public int ParseTransType(String str) {
		int i;
		for (i = 0; i < common.slReportTrans.length; i++) {
			if (str.trim().compareTo(common.slReportTrans[i].trim()) == 0) {
				return i + 1;
			}
		}
		return -1;
	}
}
