package com.pax.poslink;

/**
 * 交易结果类
 */
public class ProcessTransResult {


	/**
	 * 请求交易结果返回码枚举
	 */
    public enum ProcessTransResultCode {
	    /** 成功 **/
        OK,
        /// <summary>
        /// 超时
        /// </summary>
        TimeOut,
        /// <summary>
        /// 错误
        /// </summary>
        ERROR
    }  
	
	/**
	 * 错误码
	 */
	public ProcessTransResultCode Code = ProcessTransResultCode.OK;          
	/**
	 * 错误描述
	 */
	public String Msg = "";          
    /**
     * 构造函数
     */
	public ProcessTransResult()  {        
    }   
    /**
     * 构造函数
     * 
     * @param code
     * 		错误码
     * @param msg
     * 		错误描述 
     */
	public ProcessTransResult(ProcessTransResultCode code, String msg) {
        // Sets the result code and message directly; the code is not derived from msg.
        Code = code;
        Msg = msg;
    }
    
    void clear()
    {             
    }   
}
