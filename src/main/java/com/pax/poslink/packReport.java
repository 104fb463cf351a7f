package com.pax.poslink;

import java.util.ArrayList;

///////////////////////////////////////////////////////////////////////////////
//
//    Report request
//    Pack report command
//
///////////////////////////////////////////////////////////////////////////////
class packReport {
	
	//brief:pack report command
	//param:
	//		report request, list that receives the packed command
	//return:
	//		0 on success, negative error code otherwise
	//note
	//		packBuf.add = STX + command + FS + ver + ...(add the need data according to the command)... + ETX + LRC

	private static ReportRequest m_request;
	
	public static int pack(ReportRequest request, ArrayList<String> packSBuf) {
		ArrayList<String> SItem = new ArrayList<String>();

		m_request = request;
		int iRet = packItems(SItem);
		if(iRet < 0) 
		{ 
			return iRet;
		}
		else
		{
			for (int i = 0; i < SItem.size(); i++) {
				String items = SItem.get(i);
				items= items + "\u0003";
				char lrc = common.lrc(items);
				String packBuf = "\u0002" + items + lrc;
				packSBuf.add(packBuf);
	        }
		}
		return 0;	
	}  

	private static int packItems(ArrayList<String> items) {
		int retCode = 0;

		Log log = new Log();
		if (m_request == null) {
			log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),"packReport,request is null");
			return -998;
		}
		if (m_request.TransType <= 0) {
			log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),"packReport,request no set");
			return -1002;
		}
		String tmp = getReportCommand(m_request.TransType);
		if (tmp.length() == 0) {
			log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),"packReport,trans type error");
			return -1000;
		}
		//command, version 1.31, then the fields of the report type
		String scommand = tmp;
		String packBuf = tmp;
		packBuf += "\u001c";
		packBuf += "1.31";
		String eachTypes = pacEachType(scommand);
		packBuf += eachTypes; 

		items.add(packBuf);
		return retCode;
	}


	private static String getReportCommand(int type) {
		String trend = "";
		for (int i = 0; i < common.ReportMap.length; i++)
		{
			if (Integer.toString(type).compareTo(common.ReportMap[i][0]) == 0)
			{
				trend = common.ReportMap[i][1];
				break;
			}
		}
		return trend;
	}

	private static String pacEachType(String type) 
	{
		String retBuf = "";
		if ("R00".equals(type))
		{
			if (true)
			{
				retBuf += "\u001c";
				retBuf += getEDCType();
			}
			if (true)
			{
				retBuf += "\u001c";
				retBuf += getCardType();
			}
		}
		else if ("R02".equals(type))
		{
			if (true)
			{
				retBuf += "\u001c";
				retBuf += getEDCType();
			}
			if (true)
			{
				retBuf += "\u001c";
				retBuf += common.getPayType(m_request.PaymentType);
			}
			if (true)
			{
				retBuf += "\u001c";
				retBuf += getCardType();
			}
			if (true)
			{
				retBuf += "\u001c";
				retBuf += m_request.RecordNum;
			}
			if (true)
			{
				retBuf += "\u001c";
				retBuf += m_request.RefNum;
			}
			if (true)
			{
				retBuf += "\u001c";
				retBuf += m_request.AuthCode;
			}
			if (true)
			{
				retBuf += "\u001c";
				retBuf += m_request.ECRRefNum;
			}
		}
		else if ("R04".equals(type))
		{
			// no extra fields
		}
		else if ("R06".equals(type))
		{
			// no extra fields
		}
		else if ("R08".equals(type))
		{
			// no extra fields
		}
		return retBuf;
	}

	private static String getEDCType() 
	{
		if ((m_request.EDCType < 0) || (m_request.EDCType >= common.slEDCpax2tgate_X.length))
		{
			return "";
		}
		else
		{
			return common.slEDCpax2tgate_X[m_request.EDCType];
		}
	}

	private static String getCardType() 
	{
		if ((m_request.CardType <= 0) || ((m_request.CardType - 1) >= (common.slCardpax2tgate.length)))
		{
			return "";
		}
		else
		{
			return common.slCardpax2tgate[m_request.CardType - 1];
		}
	}
}
