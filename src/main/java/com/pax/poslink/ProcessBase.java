/*
 * Common base for the link-specific processes that PosLink builds: it holds the request list to
 * send, the response received, the shared result object and the timer with its deadline.
 * Subclasses implement process() and use initTran, isTimeout and the cancel and status fields
 * while talking to the terminal.
 */
package com.pax.poslink;

import java.util.ArrayList;

abstract class ProcessBase
{
    protected ProcessTransResult transResult = new ProcessTransResult();
    /**
     * Stays -1 until initTimer, and initTran turns -1 into Integer.MAX_VALUE.
     */
    protected int timeOut;				//millisecond
    private MTimer timer;
    /**
     * A tick count on the shared timer; isTimeout reports a timeout once the tick passes it.
     */
    protected int end;			    //tick time to end this trans
    protected ArrayList<String > requestsList;
    protected String response;

    /**
     * Only set to 1 by CancelTrans; the base class never resets it, so each process object can be
     * cancelled once.
     */
    protected int cancelFlag;		//0-working;1-canceled
    /**
     * GetReportedStatus hands out reportedStatusFlag only while this is 1, then sets it back to 0.
     */
    protected int reportedStatus;			//1-a new status is waiting to be reported
    protected int reportedStatusFlag;		//status value handed out by GetReportedStatus
	protected Log m_log ;    
    public ProcessBase()
    {
    	transResult = new ProcessTransResult();
    	timeOut=-1;
    	timer=null;
    	end=-1;
    	requestsList = new ArrayList<String >();
    	response="";

    	cancelFlag=0;
    	reportedStatus=0;
    	reportedStatusFlag=-1;
        m_log=new Log();
    }
	public abstract ProcessTransResult process()throws Exception ;

    public ProcessTransResult getTransResult()
    {
		return this.transResult;
	}

    public void setTransResult(ProcessTransResult transResult)
    {
    	this.transResult = transResult;
    }

    /**
     * Called by PosLink before process() with the timer it shares across runs.
     */
    public void initTimer(MTimer timer, int timeout)
	{
		this.timer = timer;
		this.timeOut = timeout;
	}
	/**
	 * Without a timer it returns 0, so code reading ticks still works when no timer was set.
	 */
	protected int getTimerTick()
	{
		int value = 0;
		if (timer!=null)
		{
			value = timer.getTick();			
		}
		else
		{
			value = 0;
		}
        return value;
    }
	protected void setTimerTick(int ticks)
	{
		if (timer!=null)
		{
			timer.setTick(ticks);			
		}
	}

	public ArrayList<String> getRequestList()
	{
		return this.requestsList;
	}
	public void setRequestList(ArrayList<String> requestlist)
	{
		this.requestsList = requestlist ;
	}

    public String getResponse()
    {
    	return this.response;
    }
    protected void setResponse(String response)
    {
    	this.response = response;
    }

    /**
     * Sets code TimeOut and "Time Out" in the shared result when the tick has moved past end; with
     * no timer it never times out.
     */
    protected boolean isTimeout()
    {
        boolean bTimeout=false;
        if (timer!=null && end < timer.getTick())
        {
        	this.transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
            this.transResult.Msg = "Time Out";
            bTimeout = true;
        }
        return bTimeout;
    }
    /**
     * Must run at the start of process() so the deadline counts from tick 0 and old status values
     * are dropped.
     */
    protected void initTran()
    {
        reportedStatusFlag = -1;
        reportedStatus = 0;

        if ((timer!=null) && (timeOut != -1))
        {
        	timer.setTick(0);
        	// The deadline is timeOut/100 ticks from zero, so a timeout of 60000 gives end = 600.
        	end = timer.getTick() + timeOut/100;
        }
        else
        {
            end = Integer.MAX_VALUE;
            timeOut = Integer.MAX_VALUE;
        }
    }
    protected void packCancelCommand(StringBuffer sb)
    {
    	// the terminal's cancel request: STX A14 FS version ETX LRC
    	String temp = "A14" + (char) 28 + "1.31" + (char) 3;
        // The check character is computed over everything after the leading character 2, and is
        // then appended after the trailing 3.
        char cl = common.lrc(temp);
        String str = (char) 2 + temp + cl;
        sb.append(str);
    }
	/**
	 * Returns each reported status only once: after the first read it gives -1 until a new status
	 * is flagged.
	 */
	public int GetReportedStatus ()
	{
		int reportedStatus = -1;
		if (this.reportedStatus ==1)
		{
	        this.reportedStatus = 0;   
	        reportedStatus = this.reportedStatusFlag;
		}
		return reportedStatus;
	}
    public void CancelTrans()
    {
        this.cancelFlag = 1; 
    }
}
