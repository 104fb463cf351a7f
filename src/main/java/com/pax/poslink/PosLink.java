/*
 * Drives one terminal transaction at a time: the caller fills one request field and a CommSetting,
 * then calls ProcessTrans. ProcessTrans packs the request into a list of strings, builds a
 * ProcessBase subclass for the configured link (serial, TCP, SSL, HTTP, HTTPS or Bluetooth) and
 * hands it the request list, the shared result object and the timer. It then unpacks the returned
 * text into the matching response field. CancelTrans and GetReportedStatus pass through to the
 * process object of the latest run, so they only do something once ProcessTrans has built one.
 */
package com.pax.poslink;

import java.util.ArrayList;

public class PosLink {

	public static final String TIMEOUT_SET_ERROR="TIMEOUT SET ERROR";
	/**
	 * Static, so it is shared by every PosLink instance; ProcessTrans sets it to the link type at
	 * the start of a run and resets it to "" at the end of a run that completes.
	 */
	private static String m_currentCommType = "";
    private Log m_log;
    private Object context = null;
    private Class < ? > contextType = null;	

	/**
	 * Kept after ProcessTrans returns, so CancelTrans and GetReportedStatus keep acting on the
	 * most recent process object until the next run replaces it.
	 */
	private ProcessBase process = null;

	/**
	 * Parsed from CommSetting on each run; -1 means no deadline, because ProcessBase.initTran then
	 * uses Integer.MAX_VALUE.
	 */
	private int timeOut = -1;

	/**
	 * The same timer is reused by every process object this instance builds, and
	 * ProcessBase.initTran resets it to 0 at the start of a run.
	 */
	private MTimer timer = new MTimer();

	/**
	 * packTrans uses the first non-null field in this order: payment, manage, batch, report.
	 * ProcessTrans never clears them, so a request left set from an earlier call takes priority
	 * over one set later.
	 */
	public PaymentRequest PaymentRequest = null;
	public ManageRequest ManageRequest = null;
	public BatchRequest BatchRequest = null;
	public ReportRequest ReportRequest = null;

	/**
	 * Reset to null at the start of each ProcessTrans; only the field matching the packed request
	 * type is filled, and it stays null if unpacking fails.
	 */
	public PaymentResponse PaymentResponse = null;
	public ManageResponse ManageResponse = null;
	public BatchResponse BatchResponse = null;
	public ReportResponse ReportResponse = null;

	/**
	 * Handed to the manage unpacker only; the other unpackers do not take it.
	 */
	public String appDataFolder = "";

	/**
	 * Set by packTrans and read by unpackTrans to pick the unpacker, so both must agree on which
	 * request was sent.
	 */
	private processType m_ProcessType = processType.UNKNOWN;
	/**
	 * Replaced with a new list by packTrans on every request branch, then given to the process
	 * object as its request list.
	 */
	private ArrayList<String> m_sRequest = new ArrayList<String >();
	private String m_sResponse = ""; 
	/**
	 * The same object is handed to the process object, so messages and codes written there show up
	 * here.
	 */
	private ProcessTransResult m_transResult = new ProcessTransResult();

	private CommSetting commsetting= null;
	
	public PosLink()
	{
		
	}
	/**
	 * The context and its class are only used to build the Bluetooth process; the other link types
	 * ignore them.
	 */
	public PosLink(Object context, Class<?> contextType) {
		this.context = context;
		this.contextType = contextType;
	}
	/**
	 * Gives the link type of the run in progress, or "" when no run has set it.
	 */
	public static String getCurrentCom()
	{
		return m_currentCommType;
	}

	/**
	 * Always returns true; the setting is only read when ProcessTrans starts, so changing it
	 * mid-run has no effect on that run.
	 */
	public boolean SetCommSetting(CommSetting comm)
	{
		commsetting = comm;
		return true;
	}
	
	public CommSetting GetCommSetting()
	{
		return this.commsetting;
	}

	/**
	 * Starts each run as an ERROR result; the code becomes OK only when unpackTrans finishes a
	 * successful unpack, unless the process object sets it itself.
	 */
	private void initTrans()
	{
		m_transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
		m_transResult.Msg = "UNKNOWN ERROR";
		if (m_sRequest!=null)
		{
		    m_sRequest.clear();
		}
		m_sResponse="";
	}
    private void initLog()
    {
        m_log=new Log();
    }
	/**
	 * Clears every response so that a failed run cannot return data left from a previous one.
	 */
	private void initResponse()
	{
		PaymentResponse=null;
		ManageResponse=null;
		BatchResponse=null;
		this.ReportResponse=null;
	}
	/**
	 * 
	 * 取消正在进行的交易
	 * 
	 * @param 无
	 */
	public void CancelTrans()
	{
		// Does nothing before the first ProcessTrans; after that it only sets the cancel flag on
		// the latest process object.
		if (process!=null)
		{
			process.CancelTrans();
		}
	}

	/**
	 * 
	 * 获取交易执行的当前状态
	 * 
	 * @param 无
	 * 
	 * @return 当前状态，无交易或无新状态时返回-1
	 */
	public int GetReportedStatus()
	{
		// Returns -1 when no process object exists yet, the same value ProcessBase returns when no
		// new status is waiting.
		if (process!=null)
		{
			return process.GetReportedStatus();
		}
		else
		{
			return -1;
		}
	}

	/**
	 * 
	 * 处理交易的主要函数，用户一般只需调用该函数完成交易
	 * 
	 * @param 无
	 * 
	 * @return 交易执行结果,ProcessTransResult结构.
	 */
	public ProcessTransResult ProcessTrans( )
	{
		// Reset steps come first so every early return below hands back a fresh ERROR result with
		// its own message.
		initTrans();
		initResponse();
        initLog();
        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "ProcessTrans Start...");
		// Without a setting the run stops before packing, with code ERROR and message "NO COMM
		// SETTING".
		if (commsetting ==null){
			m_transResult.Msg = "NO COMM SETTING";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), m_transResult.Msg);
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "ProcessTrans End...");
			return m_transResult;
		}
		
		String commType = commsetting.getType();
		// Set before packing, so getCurrentCom reports this type while the run is in progress.
		m_currentCommType = commType;

		//组包
		int iRet = packTrans();
		// packTrans has already written the error message into m_transResult, so it is returned as
		// is.
		if (iRet < 0)
		{
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "packTrans error" + iRet);
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "ProcessTrans End...");
			return m_transResult;
		}
		//连接参数设置
		{
			// An unparseable timeout such as "abc" is logged and becomes -1, which means the run
			// has no deadline instead of stopping.
			String sttimeout = commsetting.getTimeOut();
			try
			{
				this.timeOut = Integer.parseInt(sttimeout);
			}
			catch(NumberFormatException e)
			{
				Log.exceptionLog(e.getMessage());
				this.timeOut = -1;
			}
			// Each known type builds a different process object; any other type ends the run with
			// "Unknown communiation type" before anything is sent.
			if(commType.compareTo(CommSetting.UART) == 0){
				process = new ProcessUart(commsetting.getSerialPort(),commsetting.getBaudRate());
			}
			else if(commType.compareTo(CommSetting.TCP)==0 || commType.compareTo(CommSetting.SSL)==0 || commType.compareTo(CommSetting.HTTP)==0 ||  commType.compareTo(CommSetting.HTTPS)==0){
				String Ip = commsetting.getDestIP();
				int port;
				try
				{
					// A port such as "10009" parses to 10009; text that is not a number ends the
					// run with "PORT FORMAT ERROR".
					port = Integer.parseInt(commsetting.getDestPort());
				}
				catch(NumberFormatException e)
				{
					m_transResult.Msg = "PORT FORMAT ERROR";
					m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), m_transResult.Msg);
					m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "ProcessTrans End...");
					return m_transResult;
				}
				m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "CommType = " + commsetting.getType() + "" + Ip +", Port = "+Integer.toString(port));
				// The outer test already limits commType to these four values, so exactly one
				// branch assigns process.
				if(commType.equals(CommSetting.TCP))
					process = new ProcessTcp(Ip,port);
				else if(commType.equals(CommSetting.SSL))
					process = new ProcessSsl(Ip,port);
				else if(commType.equals(CommSetting.HTTP))
					process = new ProcessHttp(Ip,port);
				else if(commType.equals(CommSetting.HTTPS))
					process = new ProcessHttps(Ip,port);					
			}
			else if(commType.compareTo(CommSetting.BT)==0)
			{
				// Uses the context given to the two-argument constructor; with the no-argument
				// constructor both values are null.
				process = new ProcessBt( this.context,this.contextType,commsetting.getMacAddr());
			}
			else
			{
				m_transResult.Msg = "Unknown communiation type";
				m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), m_transResult.Msg);
		        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "ProcessTrans End...");
				return m_transResult;            	
			}
		}
		
		// The result, the request list and the timer must be set before process() runs, because
		// the process object reads and writes them during the exchange.
		process.setTransResult(m_transResult);
		process.setRequestList(m_sRequest);
        process.initTimer(timer, this.timeOut);
        //发送请求及接收响应
        try
        {
			// The returned value is replaced by getTransResult(), so the result held by the
			// process object is the one kept.
			m_transResult = process.process();
			m_transResult = process.getTransResult();
        }catch(Exception e)
		{
			Log.exceptionLog(e.getMessage());
			return m_transResult;					
		}		
		// Unpacking is skipped when the response is empty, and the result is then whatever the
		// process object left, still marked ERROR unless it changed the code.
		m_sResponse = process.getResponse();

		if (m_sResponse.length()>0)
		{
			unpackTrans( );			
		}
		// Only reached on a run that completes, whether or not unpacking succeeded.
		m_currentCommType = "";
        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "ProcessTrans End...");
		return m_transResult;    
	}
	/**
	 * Packs the first non-null request into a new list, records its type, and returns the packer's
	 * code. For Payment, Batch and Report the message is preset to "PACK ERROR <code>" even on
	 * success, and unpackTrans later overwrites it with "SUCC". With no request set it returns
	 * -1002 with "REQUESTNOTSET ERROR".
	 */
	private int packTrans()
	{
		int iRet;
		if (PaymentRequest!=null)
        {
            ArrayList<String> sRequest = new ArrayList<String>();
            iRet = packPayment.pack(PaymentRequest, sRequest);
            m_sRequest = sRequest;
            m_transResult.Msg = "PACK ERROR " + iRet;
            m_ProcessType = processType.PAYMENT;
            if(iRet < 0)
            	m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Pack paymentrequest error =" + iRet );
        }
        else if (ManageRequest!=null)
        {
            ArrayList<String> sRequest = new ArrayList<String>();
            iRet = packManage.pack(ManageRequest, sRequest);
            // The manage packer's -996 is reported as "READ ERROR"; any other code keeps the "PACK
            // ERROR <code>" form.
            if (iRet==-996)
            {
                m_transResult.Msg = "READ ERROR";
            }
            else
            {
            	m_transResult.Msg = "PACK ERROR " + iRet;
            }
            m_sRequest = sRequest;
            m_ProcessType = processType.MANAGE;
            if(iRet < 0)
            	m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Pack paymentrequest error =" + iRet );
        }
        else if (BatchRequest!=null)
        {
            ArrayList<String> sRequest = new ArrayList<String>();
            iRet = packBatch.pack(BatchRequest, sRequest);
            m_sRequest = sRequest;
            m_transResult.Msg = "PACK ERROR " + iRet;
            m_ProcessType = processType.BATCH;
            if(iRet < 0)
            	m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Pack batchrequest error =" + iRet );
        }
        else if (ReportRequest!=null)
        {
            ArrayList<String> sRequest = new ArrayList<String>();
            iRet = packReport.pack(ReportRequest, sRequest);
            m_sRequest = sRequest;
            m_transResult.Msg = "PACK ERROR " + iRet;
            m_ProcessType = processType.REPORT;
            if(iRet < 0)
            	m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Pack reportrequest error =" + iRet );
        }
        else
        {
            m_ProcessType = processType.UNKNOWN;
            m_transResult.Msg = "REQUESTNOTSET ERROR";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), m_transResult.Msg );
            iRet = -1002;
        }
		return iRet;
	}
	/**
	 * Splits the response on character 28 and reads a two-digit command number from the first
	 * field, passing it with the fields to the unpacker for the packed request type. Each branch
	 * builds a fresh response object and discards it on a negative unpacker code. Code OK and
	 * "SUCC" are only set at the end, after an unpack that did not fail.
	 */
	private void unpackTrans()
	{
        // A response shorter than three characters cannot hold the command number, so the result
        // stays ERROR.
        if (m_sResponse.length() < 3)
        {
            m_transResult.Msg = "unpack except len >3";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), m_transResult.Msg);
        }
        else
        {
        	String tmp = m_sResponse.substring(0,3);
        	String sep = "";
        	sep += (char)28; //chr(0X1C)
            // The command number is the two characters after the first one of the first field: a
            // first field "X12" gives "12", which parses to 12.
            String[] items = m_sResponse.split(sep);
            //command number, 2 chars after the leading byte
            tmp = items[0].substring(1,3);
            int iCommand;
            try
            {
				// A command that is not a number, such as "AB", ends unpacking with "Unpack Error"
				// and no response.
				iCommand = Integer.parseInt(tmp);
            }catch(NumberFormatException e)
			{
				Log.exceptionLog(e.getMessage());
				this.PaymentResponse=null;
                m_transResult.Msg = "Unpack Error";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), m_transResult.Msg);
				return;				
			}
            // Only one branch runs; the type recorded by packTrans decides which response field
            // can be filled.
            if (m_ProcessType == processType.PAYMENT)
            {
                unpackPayment pay = new unpackPayment();
                // The payment unpacker needs the request's TenderType, so without the request
                // there is no response.
                if (this.PaymentRequest ==null )
                {
                    this.PaymentResponse=null;
                    m_transResult.Msg ="Invalid ptr of PAYMENT REQUEST";
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), m_transResult.Msg);
                    return;
                }
                this.PaymentResponse =new  PaymentResponse();
                // A negative return means the fields could not be decoded into the response, so
                // the response is dropped and the result stays ERROR.
                int iRet = pay.unpack(iCommand,items,this.PaymentResponse,this.PaymentRequest.TenderType);
                if(iRet <0)
                {
                    this.PaymentResponse=null;
                    m_transResult.Msg = "Unpack Error";
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "unpack PaymentResponse Error =" + iRet);
                	return;
                }
                //Log
                try
                {
                	String transStr="";
                	String tendersStr="";

                	// Payment TransType is used as a zero-based index, so 0 picks slTrans[0];
                	// values outside the table log "TransType(NULL)".
                	if (this.PaymentRequest.TransType>=0 && this.PaymentRequest.TransType<common.slTrans.length)
					{
                        transStr=common.slTrans[this.PaymentRequest.TransType];
					}
					else
					{
                        transStr = "TransType(NULL)";
					}

                	if (this.PaymentRequest.TenderType>=0 && this.PaymentRequest.TenderType<common.slTrend.length)
					{
                        tendersStr=common.slTrend[this.PaymentRequest.TenderType];
					}
					else
					{
                        tendersStr="TenderType(NULL)";
					}

					// A ResultCode of "000000" is logged as success; the whole logging block sits
					// in a try so that an exception here is only logged and does not change the
					// result.
					if (this.PaymentResponse.ResultCode.compareTo("000000")==0)
					{
						m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Payment_" +tendersStr +"_"+transStr+ " Success!");
					}
					else
					{
						m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Payment_" +tendersStr +"_"+transStr+ " Fail!,ResultTxt ="+this.PaymentResponse.ResultTxt);
					}
                }catch(Exception e)
				{
					Log.exceptionLog(e.getMessage());
				}
            }
            else if (m_ProcessType == processType.MANAGE)
            {
                unpackManage manage = new unpackManage();
                this.ManageResponse = new ManageResponse();
                // appDataFolder is passed to the manage unpacker, which is the only one here that
                // takes it.
                int iRet = manage.unpack(iCommand,items,this.ManageResponse,this.appDataFolder);
                if (iRet < 0)
                {
                    m_transResult.Msg = "Unpack Error";
                    this.ManageResponse = null;
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "unpack ManageResponse Error =" + iRet );
                	return;
                }
                //Log
                try
                {
                	String transStr="";
                	String edcStr="";
                	// Manage, batch and report TransType values are one-based, so TransType 1
                	// picks the first table entry, index 0.
                	if (this.ManageRequest.TransType>=1 && this.ManageRequest.TransType<=common.slManageTrans.length)
					{
                        transStr=common.slManageTrans[this.ManageRequest.TransType-1];
					}
					else
					{
                        transStr = "TransType(NULL)";
					}
                	if (this.ManageRequest.EDCType>=0 && this.ManageRequest.EDCType<common.slTrend.length)
					{
                        edcStr=common.slTrend[this.ManageRequest.EDCType];
					}
					else
					{
                        edcStr="EDCType(NULL)";
					}
					if (this.ManageResponse.ResultCode.compareTo("000000")==0)
					{
						m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),  "Manage_" +transStr +"_"+edcStr+ " Success!");
					}
					else
					{
						m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Manage_" +transStr +"_"+edcStr+ " Fail!,ResultTxt ="+this.ManageResponse.ResultTxt);
					}
                }catch(Exception e)
				{
					Log.exceptionLog(e.getMessage());
				}
            }
            else if (m_ProcessType == processType.BATCH)
            {
                unpackBatch batch = new unpackBatch();
                this.BatchResponse =new  BatchResponse();
                int iRet = batch.unpack(iCommand,items,this.BatchResponse);
                if (iRet < 0)
                {
                    this.BatchResponse = null;
                    m_transResult.Msg = "Unpack Error";
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "unpack BatchResponse Error =" + iRet);
                	return;
                }
                //Log
                try
                {
                	String transStr="";
                	String edcStr="";
                	// A missing BatchRequest makes this line throw, which the catch below logs
                	// without affecting the result.
                	if (this.BatchRequest.TransType>=1 && this.BatchRequest.TransType<=common.slBatchTrans.length)
					{
                        transStr=common.slBatchTrans[this.BatchRequest.TransType-1];
					}
					else
					{
                        transStr = "TransType(NULL)";
					}
                	if (this.BatchRequest.EDCType>=0 && this.BatchRequest.EDCType<common.slTrend.length)
					{
                        edcStr=common.slTrend[this.BatchRequest.EDCType];
					}
					else
					{
                        edcStr="EDCType(NULL)";
					}
					if (this.BatchResponse.ResultCode.compareTo("000000")==0)
					{
						m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Batch_" +transStr+"_"+edcStr +  " Success!");
					}
					else
					{
						m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Batch_" +transStr +"_"+edcStr+ " Fail!,ResultTxt ="+this.BatchResponse.ResultTxt);
					}
                }catch(Exception e)
				{
					Log.exceptionLog(e.getMessage());
				}

            }
            else if (m_ProcessType == processType.REPORT)
            {
            	unpackReport report = new unpackReport();
            	if (this.ReportRequest ==null)
            	{
            		m_transResult.Msg ="Invalid ptr of REPORT REQUEST";
            		this.ReportResponse =null;
            		m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Invalid ptr of REPORT REQUEST" );
            		return;
            	}
            	this.ReportResponse =new  ReportResponse();
            	// The report unpacker takes the request's EDCType, which is why a null
            	// ReportRequest is rejected above.
            	int iRet = report.unpack(iCommand,items,this.ReportResponse,this.ReportRequest.EDCType);
            	if (iRet < 0)
            	{
            		this.ReportResponse = null;
            		m_transResult.Msg = "Unpack Error";
            		m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "unpack ReportResponse Error =" + iRet);
            		return;
            	}
            	//Log
            	try
            	{
            		String transStr="";
            		String edcStr="";
            		String cardStr="";
            		String paymentStr="";

					// Report names come from their own tables, and EDCType here is looked up in
					// slTrend_x, not slTrend.
					if (this.ReportRequest.TransType>=1 && this.ReportRequest.TransType<=common.slReportTrans.length)
					{
						transStr=common.slReportTrans[this.ReportRequest.TransType-1];
					}
					else
					{
						transStr = "TransType(NULL)";
					}
            		if (this.ReportRequest.EDCType>=0 && this.ReportRequest.EDCType<common.slTrend_x.length)
					{
						edcStr=common.slTrend_x[this.ReportRequest.EDCType];
					}
					else
					{
						edcStr="EDCType(NULL)";
					}

					if (this.ReportRequest.CardType>=1 && this.ReportRequest.CardType<=common.slCardType.length)
					{
						cardStr=common.slCardType[this.ReportRequest.CardType-1];
					}
					else
					{
						cardStr="CardType(NULL)";
					}

					if (this.ReportRequest.PaymentType>=1 && this.ReportRequest.PaymentType<=common.slTrans.length)
					{
						paymentStr=common.slTrans[this.ReportRequest.PaymentType];
					}
					else
					{
						paymentStr="PaymentType(NULL)";
					}

					if (this.ReportResponse.ResultCode.compareTo("000000")==0)
					{
						m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Report_" + transStr
								+ "_" + edcStr
								+ "_" + cardStr
								+ "_" + paymentStr
								+ " Success!");
					}
					else
					{
						m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Report_"+ transStr
								+ "_" + edcStr
								+ "_" + cardStr
								+ "_" + paymentStr
								+ " Fail!,ResultTxt ="
								+ this.ReportResponse.ResultTxt);
					}
            	}catch(Exception e)
            	{
            		Log.exceptionLog(e.getMessage());
            	}
            }
            else
            {
                // Reached when packTrans recorded UNKNOWN; the message changes but the code stays
                // ERROR.
                m_transResult.Msg = "UNKNOWN REQUEST";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), m_transResult.Msg);
            	return;
            }
            // Reached only after one of the four branches unpacked without a negative code.
            m_transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;

            m_transResult.Msg = "SUCC";
        }

	}
}
