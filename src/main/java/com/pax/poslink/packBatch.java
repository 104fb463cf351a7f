package com.pax.poslink;

import java.util.ArrayList;

class packBatch {
	static BatchRequest m_request = null;

	public static int pack(BatchRequest request, ArrayList<String> packSBuf) {
		ArrayList<String> SItem = new ArrayList<String>();
		m_request = request;

		int iRet = packItems(SItem);
		if (iRet < 0)
			return iRet;

		for (int i = 0; i < SItem.size(); i++) {
			String items = SItem.get(i);
			items += "\u0003";

			char cl = common.lrc(items);
			String packBuf = "\u0002" + items + cl;
			packSBuf.add(packBuf);
		}
		return 0;
	}

	private static int packItems(ArrayList<String> items) {
		// 处理组包 module
		Log log = new Log();

		if (m_request == null) {
			log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packBatch,request is null");
			return -998;
		}

		if (m_request.TransType <= 0) {
			log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packBatch,request no set");
			return -1002;
		}

		String tmp = getBatchCommand(m_request.TransType);
		if (tmp.length() == 0) {
			log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packBatch,trans type error");
			return -1000;
		}
		String scommand = tmp;

		String packBuf = tmp;
		packBuf += "\u001c";

		packBuf += "1.31";// version

		String eachTypes = pacEachType(scommand);
		packBuf += eachTypes;
		items.add(packBuf);
		return 0;
	}

	private static String getBatchCommand(int type) {
		String trend = "";
		for (int i = 0; i < common.BatchMap.length; i++) {
			if (Integer.toString(type).compareTo(common.BatchMap[i][0]) == 0) {
				trend = common.BatchMap[i][1];
				break;
			}
		}
		return trend;
	}

	private static String pacEachType(String type) {
		String retBuf = "";
		if (type.compareTo("B00") == 0) {
			retBuf += "\u001c";
			retBuf += m_request.Timestamp;
		} else if (type.compareTo("B02") == 0) {
			retBuf += "\u001c";
			retBuf += m_request.Timestamp;
		} else if (type.compareTo("B04") == 0) {
			retBuf += "\u001c";
			retBuf += getEDCType();
		} else if (type.compareTo("B06") == 0) {
			retBuf += "\u001c";
			retBuf += m_request.Timestamp;
		}
		return retBuf;
	}

	private static String getEDCType() {
		String str = "";
		if (m_request.EDCType < 0 || m_request.EDCType >= common.slEDCpax2tgate_X.length)
			return str;
		return common.slEDCpax2tgate_X[m_request.EDCType];
	}
}
