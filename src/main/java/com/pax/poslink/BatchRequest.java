/*
 * Holds a batch request's type codes and timestamp, starting at -1 and empty, and turns text names
 * into codes by trimmed, exact, case-sensitive matching against lists in common.
 */
package com.pax.poslink;

public class BatchRequest {
	public int TransType;
	public int EDCType;
	public String Timestamp;
	
	public BatchRequest()
	{
		super();
		TransType = -1;
		EDCType = -1;
		Timestamp = "";
	}
	
	public int ParseTransType(String strTransType)
	{
		int nRet = -1;
		for(int i=0;i<common.slBatchTrans.length;i++)
		{	
			if(strTransType.trim().compareTo(common.slBatchTrans[i].trim()) == 0)
			{
				// Codes here start at 1, so the first entry gives 1; no match leaves -1.
				nRet = i+1;
				break;
			}
		}
		return nRet;
	}
	
	public int ParseEDCType(String strEDCType)
	{
		int nRet = -1;
		for(int i=0;i<common.slTrend_x.length;i++)
		{
		    if(strEDCType.trim().compareTo(common.slTrend_x[i].trim()) == 0)
		    {
		        // Unlike ParseTransType, this code is the zero-based index itself.
		        nRet = i;
		        break;
		    }
		}
		return nRet;
	}

}
