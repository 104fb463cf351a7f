package com.pax.poslink;

import java.util.ArrayList;

class packPayment {

	private static PaymentRequest m_request=null;
	packPayment()
	{
		m_request=null;

	}
	static int pack(PaymentRequest paymentrequest,ArrayList<String> packSBuf)
	{
		int iRet=0;
		ArrayList<String> SItem=new ArrayList<String>();
		m_request=paymentrequest;
		iRet=packItems(paymentrequest,SItem);
		if(iRet>=0)
		{
			// frame each item as STX + item + ETX + LRC
			for(int i=0;i<SItem.size();i++)
			{
				String items=SItem.get(i);
				items+="\u0003";
				char cl=common.lrc(items);
				String packBuf="\u0002";
				packBuf+=items;
				packBuf+=cl;
				packSBuf.add(packBuf);
			}
		}
		return iRet;
	}
	private static int packItems(PaymentRequest paymentrequest,ArrayList<String> packSBuf)
	{
		Log log=new Log();
		int iRet=0;
		if(paymentrequest.TransType==-1||paymentrequest.TenderType==-1)
		{
			log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packPayment,request no TransType or TenderType");
			iRet=-1002;
			return iRet;
		}
		String tmp=getPayCommand(paymentrequest.TenderType);
		if(tmp.length()==0)
		{
			log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packPayment,tender type error");
			iRet=-1001;
			return iRet;
		}
		String scommand=tmp;
		String packBuf=tmp;
		packBuf+="\u001c";
		packBuf+="1.31";
		packBuf+="\u001c";
		tmp=common.getPayType(paymentrequest.TransType);
		if(tmp.length()==0)
		{
			log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packPayment,trans type error");
			iRet=-1000;
			return iRet;
		}
		packBuf+=tmp;
		packBuf+="\u001c";
		String eachTypes=pacEachType(scommand);
		packBuf+=eachTypes;
		packSBuf.add(packBuf);
		return iRet;
	}
	private static String getPayCommand(int type)
	{
		String trend="";
		for(int i=0;i<common.EDCMap.length;i++)
		{
			if(Integer.toString(type).compareTo(common.EDCMap[i][0])==0)
			{
				trend=common.EDCMap[i][1];
				break;
			}
		}
		return trend;
	}
	private static String pacEachType(String type)
	{
		String retBuf="";
		String amounts=makeAmount();
		String accounts=makeAccount();
		String traces=makeTrace();
		String avss=makeAvs();
		String cashiers=makeCashier();
		String commerials=makeCommerial();
		String MOTOs=makeMOTO();
		String adds=makeAdds();
		String checks=makeChecks();
		if("T00".equals(type))
		{
			retBuf+=amounts;
			retBuf+="\u001c";
			retBuf+=accounts;
			retBuf+="\u001c";
			retBuf+=traces;
			retBuf+="\u001c";
			retBuf+=avss;
			retBuf+="\u001c";
			retBuf+=cashiers;
			retBuf+="\u001c";
			retBuf+=commerials;
			retBuf+="\u001c";
			retBuf+=MOTOs;
			retBuf+="\u001c";
			retBuf+=adds;
		}else
		if("T02".equals(type))
		{
			retBuf+=amounts;
			retBuf+="\u001c";
			retBuf+=accounts;
			retBuf+="\u001c";
			retBuf+=traces;
			retBuf+="\u001c";
			retBuf+=cashiers;
			retBuf+="\u001c";
			retBuf+=adds;
		}else
		if("T04".equals(type))
		{
				retBuf+=amounts;
				retBuf+="\u001c";
				retBuf+=accounts;
				retBuf+="\u001c";
				retBuf+=traces;
				retBuf+="\u001c";
				retBuf+=cashiers;
				retBuf+="\u001c";
				retBuf+=adds;
		}else
		if("T06".equals(type))
		{
			retBuf+=amounts;
			retBuf+="\u001c";
			retBuf+=accounts;
			retBuf+="\u001c";
			retBuf+=traces;
			retBuf+="\u001c";
			retBuf+=cashiers;
			retBuf+="\u001c";
			retBuf+=adds;
		}else
		if("T08".equals(type))
		{
			retBuf+=amounts;
			retBuf+="\u001c";
			retBuf+=accounts;
			retBuf+="\u001c";
			retBuf+=traces;
			retBuf+="\u001c";
			retBuf+=cashiers;
			retBuf+="\u001c";
			retBuf+=adds;
		}else
		if("T10".equals(type))
		{
			retBuf+=amounts;
			retBuf+="\u001c";
			retBuf+=traces;
			retBuf+="\u001c";
			retBuf+=cashiers;
			retBuf+="\u001c";
			retBuf+=adds;
		}else
		if("T12".equals(type))
		{
			retBuf+=amounts;
			retBuf+="\u001c";
			retBuf+=checks;
			retBuf+="\u001c";
			retBuf+=traces;
			retBuf+="\u001c";
			retBuf+=cashiers;
			retBuf+="\u001c";
			retBuf+=adds;
		}else
		if("T14".equals(type))
		{
			retBuf+=amounts;
			retBuf+="\u001c";
			retBuf+=accounts;
			retBuf+="\u001c";
			retBuf+=traces;
			retBuf+="\u001c";
			retBuf+=avss;
			retBuf+="\u001c";
			retBuf+=cashiers;
			retBuf+="\u001c";
			retBuf+=commerials;
			retBuf+="\u001c";
			retBuf+=MOTOs;
			retBuf+="\u001c";
			retBuf+=adds;
		}
		return retBuf;
	}
	private static String makeAmount()
	{
		String retBuf="";
		retBuf+=m_request.Amount;
		retBuf+="\u001f";
		retBuf+=m_request.TipAmt;
		retBuf+="\u001f";
		retBuf+=m_request.CashBackAmt;
		retBuf+="\u001f";
		retBuf+=m_request.SurchargeAmt;
		retBuf+="\u001f";
		retBuf+=m_request.TaxAmt;
		retBuf+="\u001f";
		retBuf+=m_request.FuelAmt;
		retBuf=removeUnuseUS(retBuf);
		return retBuf;
	}
	private static String makeAccount()
	{
		String retBuf="";
		retBuf+=common.readFromExt( m_request.ExtData,"Account");
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"ExpDate");
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"CVV");
		retBuf+="\u001f";
		String tmp=common.readFromExt( m_request.ExtData,"EBTFoodStampVoucher");
		retBuf+=getEBTtype(tmp);
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"VoucherNum");
		retBuf+="\u001f";
		tmp=common.readFromExt( m_request.ExtData,"Force");
		if("T".equals(tmp))
		{
			retBuf+="1";
		}
		retBuf=removeUnuseUS(retBuf);
		return  retBuf;
	}
	private static String makeTrace()
	{
		String retBuf="";
		retBuf+=m_request.ECRRefNum;
		retBuf+="\u001f";
		retBuf+=m_request.InvNum;
		retBuf+="\u001f";
		retBuf+=m_request.AuthCode;
		retBuf+="\u001f";
		retBuf+=m_request.OrigRefNum;
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"TimeStamp");
		retBuf=removeUnuseUS(retBuf);
		return retBuf;
	}
	private static String makeAvs()
	{
		String retBuf="";
		retBuf+=m_request.Zip;
		retBuf+="\u001f";
		retBuf+=m_request.Street;
		retBuf=removeUnuseUS(retBuf);
		return retBuf;
	}
	private static String makeCashier()
	{
		String retBuf="";
		retBuf+=m_request.ClerkID;
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"ShiftID");
		retBuf=removeUnuseUS(retBuf);
		return retBuf;
	}
	private static String makeCommerial()
	{
		String retBuf="";
		retBuf+=m_request.PONum;
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"CustomerCode");
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"TaxExempt");
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"TaxExemptID");
		retBuf=removeUnuseUS(retBuf);
		return retBuf;
	}
	private static String makeMOTO()
	{
		String retBuf="";
		retBuf+=common.readFromExt( m_request.ExtData,"MOTOECommerceMode");
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"MOTOECommerceTransType");
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"ECommerceSecureType");
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"MOTOECommerceOrderNum");
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"Installments");
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"CurrentInstallment");
		retBuf=removeUnuseUS(retBuf);
		return retBuf;
	}
	private static String makeAdds()
	{
		String retBuf="";
		String tmp=common.readFromExt( m_request.ExtData,"TableNum");
		if(!tmp.isEmpty())
		{
			retBuf+="TABLE";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"GuestNum");
		if(!tmp.isEmpty())
		{
			retBuf+="GUEST";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"SignatureCapture");
		if(!tmp.isEmpty())
		{
			retBuf+="SIGN";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"TicketNum");
		if(!tmp.isEmpty())
		{
			retBuf+="TICKET";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"HRefNum");
		if(!tmp.isEmpty())
		{
			retBuf+="HREF";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"TipRequest");
		if(!tmp.isEmpty())
		{
			retBuf+="TIPREQ";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"SignUploadFlag");
		if(!tmp.isEmpty())
		{
			retBuf+="SIGNUPLOAD";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"ReportStatus");
		if(!tmp.isEmpty())
		{
			retBuf+="REPORTSTATUS";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"Token");
		if(!tmp.isEmpty())
		{
			retBuf+="TOKEN";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"TokenRequest");
		if(!tmp.isEmpty())
		{
			retBuf+="TOKENREQUEST";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"CardType");
		if(!tmp.isEmpty())
		{
			retBuf+="CARDTYPE";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"CardTypeBitmap");
		if(!tmp.isEmpty())
		{
			retBuf+="CARDTYPEBITMAP";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"PassthruData");
		if(!tmp.isEmpty())
		{
			retBuf+="PASSTHRUDATA";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"Odometer");
		if(!tmp.isEmpty())
		{
			retBuf+="ODOMETER";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"VehicleNo");
		if(!tmp.isEmpty())
		{
			retBuf+="VEHICLENO";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"JobNo");
		if(!tmp.isEmpty())
		{
			retBuf+="JOBNO";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"DriverID");
		if(!tmp.isEmpty())
		{
			retBuf+="DRIVERID";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"EmployeeNo");
		if(!tmp.isEmpty())
		{
			retBuf+="EMPLOYEENO";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"LicenseNo");
		if(!tmp.isEmpty())
		{
			retBuf+="LICENSENO";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"JobID");
		if(!tmp.isEmpty())
		{
			retBuf+="JOBID";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"DepartmentNo");
		if(!tmp.isEmpty())
		{
			retBuf+="DEPARTMENTNO";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"CustomerData");
		if(!tmp.isEmpty())
		{
			retBuf+="CUSTOMERDATA";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"UserID");
		if(!tmp.isEmpty())
		{
			retBuf+="USERID";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"VehicleID");
		if(!tmp.isEmpty())
		{
			retBuf+="VEHICLEID";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"ReturnReason");
		if(!tmp.isEmpty())
		{
			retBuf+="RETURNREASON";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"OrigTransDate");
		if(!tmp.isEmpty())
		{
			retBuf+="ORIGTRANSDATE";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"OrigPAN");
		if(!tmp.isEmpty())
		{
			retBuf+="ORIGPAN";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		tmp=common.readFromExt( m_request.ExtData,"OrigExpiryDate");
		if(!tmp.isEmpty())
		{
			retBuf+="ORIGEXPIRYDATE";
			retBuf+="=";
			retBuf+=tmp;
			retBuf+="\u001f";
		}
		retBuf=removeUnuseUS(retBuf);
		return retBuf;
	}
	private static String makeChecks()
	{
		String retBuf="";
		retBuf+=common.readFromExt( m_request.ExtData,"CheckSaleType");
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"CheckRoutingNum");
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"Account");
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"CheckNum");
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"CheckType");
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"CheckIDType");
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"CheckIDValue");
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"Birth");
		retBuf+="\u001f";
		retBuf+=common.readFromExt( m_request.ExtData,"PhoneNum");
		retBuf+="\u001f";
		retBuf+=m_request.Zip;
		retBuf=removeUnuseUS(retBuf);
		return retBuf;
	}
	// strips trailing unit separators
	private static String removeUnuseUS(String src)
	{
		int i=0;
		for(i=0;i<src.length();i++)
		{
			if(src.charAt(src.length()-1-i)!='\u001f')
			{
				break;
			}
		}
		return src.substring(0, src.length()-i);
	}
	private static String getEBTtype(String tgate)
	{
		String pax="";
		if(m_request.TenderType==5)
		{
			pax="C";
		}else
		if(m_request.TenderType==4)
		{
			if(tgate.compareTo("T")==0)
			{
				pax="V";
			}else {
				pax="F";
			}
		}else
			if(m_request.TenderType==9)
			{
				if(tgate.compareTo("T")==0)
			{
				pax="V";
			}
		}
		return pax;
	}
}
