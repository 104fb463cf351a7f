/*
 * Drives a serial device node through plain file writes and native read and line-setting functions
 * loaded from the "jni" library. Each write opens, writes, flushes and closes the node, so no file
 * stays open between calls. Each read first runs native startReadFile on the shared readHandle
 * under the lock, copies it into readHandle2, and then reads from that copy outside the lock;
 * readFinish stops the shared handle under the same lock. Line settings are changed or queried
 * either by running "busybox stty" and parsing its output, or natively through tcsetattr and
 * tcgetattr with a plain baud number.
 */
package cn.jaltevex.wtandroidjar2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComIO {
	private String devicePath;
	/**
	 * Four ints handed to the native start, read and stop calls; the constructor sets the first
	 * three to -1 and the last to 0.
	 */
	private int[] readHandle;
    /**
     * Snapshot of readHandle taken under the lock, so the slow native readFile can run without
     * holding it.
     */
    private int[] readHandle2;
    
    /**
     * Serializes startReadFile, the handle copy and stopReadFile, so readFinish cannot interleave
     * with a read's setup.
     */
    private Lock lock;

	static {
		// Every native method below binds to this library when the class is first initialized; if
		// loading fails, the class cannot be used.
		System.loadLibrary("jni");
	}
	
    public ComIO(String devicePath){
    	this.devicePath = devicePath;
        this.readHandle = new int[4];
    	this.readHandle[0] = -1;
    	this.readHandle[1] = -1;
    	this.readHandle[2] = -1;
    	this.readHandle[3] = 0;
    	this.readHandle2 = new int[4];
    	this.lock = new ReentrantLock();
    }
    
    /**
     * Text goes out as its bytes in the platform default charset; if the node cannot be opened,
     * the IOException propagates and nothing is written.
     */
    public void write(String cmd) throws IOException{
    	File file = new File(devicePath); 
    	FileOutputStream outStream = new FileOutputStream(file);
    	   
    	try {
    		outStream.write(cmd.getBytes());
    	} finally{
    		outStream.flush();
    		outStream.close();
    	}
    }
    
    /**
     * Same open, write and close cycle as the String overload, but sends the bytes unchanged.
     */
    public void write(byte[] cmd) throws IOException{
    	File file = new File(devicePath); 
    	FileOutputStream outStream = new FileOutputStream(file);
    	
    	try {
    		outStream.write(cmd);
    	} finally{
    		outStream.flush();
    		outStream.close();
    	}
    }
    
    /**
     * Single native read with no polling loop; the result is whatever count readFile returns.
     */
    public int read(byte[] data, int off, int len){
    	this.lock.lock();
       	startReadFile(devicePath, readHandle);
    	this.readHandle2[0] = this.readHandle[0];
    	this.readHandle2[1] = this.readHandle[1];
    	this.readHandle2[2] = this.readHandle[2];
    	this.readHandle2[3] = this.readHandle[3];
    	this.lock.unlock();
    	return readFile(this.readHandle2, data, off, len, -1/*how long(in milliseconds) to wait for the data*/);
    }
    
    /**
     * Polls in chunks of at most 10 bytes, each with a 5 ms native wait. Until the first byte
     * arrives it keeps polling and gives up once waitTime ms have passed; after that it continues
     * only while a chunk comes back full. Example: len 3 and waitTime 300 with data arriving at
     * 100 ms gives a chunk of 3, which is not 10, so the loop ends and 3 is returned; no data by
     * 300 ms returns 0.
     */
    public int read(byte[] data, int off, int len, long waitTime){
    	this.lock.lock();
       	startReadFile(devicePath, readHandle);
    	this.readHandle2[0] = this.readHandle[0];
    	this.readHandle2[1] = this.readHandle[1];
    	this.readHandle2[2] = this.readHandle[2];
    	this.readHandle2[3] = this.readHandle[3];
    	this.lock.unlock();
    	int LeftN = len;
    	int Offset = off;
    	int ret ;
    	long entryTime;
    	boolean readAny = false;

    	entryTime = System.currentTimeMillis();
    	do
    	{
    	    if (LeftN > 10) /* read at most 10 bytes each time */
    	    {
    	        /* how long(in milliseconds) to wait for the data */
    	        ret = readFile(this.readHandle2, data, Offset, 10, 5);
    	    }
    	    else
    	        ret = readFile(this.readHandle2, data, Offset, LeftN, 5);
    	    LeftN -= ret;
    	    if (0 != ret)
    	        readAny = true;
    	    // The timeout applies only before any data arrives; once readAny is set, only a short
    	    // chunk ends the loop.
    	    if (!readAny)
    	    {
    	        long clock = System.currentTimeMillis();
    	        if (clock - entryTime > waitTime)
    	            break;
    	    }
    	    
    	    Offset += ret;
    	} while (!readAny || 10 == ret /* If 10 bytes were read, continue reading */);
    	
    	// Number of bytes stored starting at off.
    	return Offset - off;
    }

	public void readFinish() {
		this.lock.lock();
		stopReadFile(this.readHandle);
		this.lock.unlock();
	}
    
    /**
     * Builds one "busybox stty -F" command line and runs it, waiting for it to exit. The speed
     * comes from the enum name minus "BAUD_" and the data bits from the name minus "DATA_BIT_", so
     * BAUD_9600 with DATA_BIT_8 gives "9600" and "cs8"; BAUD_UNKNOWN yields "UNKNOWN".
     */
    public void setSerialParam(Baudrate speed, VerifyBit verify, DataBit bits, StopBit stopBit, FlowControl flowControl){
    	String STTY = "busybox stty";
		String verifyStr = verify.toString();
		String speedStr = speed.toString().substring(5);
		String bitsStr = "cs" + bits.toString().substring(9);
		String stopStr = stopBit.toString();
		if (verify == VerifyBit.NONE){
			verifyStr = "-parenb";
		}else if (verify == VerifyBit.ODD){
			verifyStr = "parenb parodd";
		}else if (verify == VerifyBit.EVEN){
			verifyStr = "parenb -parodd";
		}
		if (stopBit == StopBit.STOP_BIT_1){
			stopStr = "-cstopb";
		}else if (stopBit == StopBit.STOP_BIT_2){
			stopStr = "cstopb";
		}
		
		// Example: device "/dev/ttyS1", BAUD_9600, NONE, DATA_BIT_8, STOP_BIT_1 gives "busybox
		// stty -F /dev/ttyS1 9600 -parenb cs8 -cstopb"; exec splits it on whitespace, so two-flag
		// parity strings become separate arguments.
		String cmd = STTY + " -F " + devicePath + " " + speedStr + " " + verifyStr + " " + bitsStr + " " + stopStr;
		try {
			Process pro = Runtime.getRuntime().exec(cmd);
			pro.waitFor();
			System.out.println("yeah!");
		} catch (IOException e) {
			// A failed launch only prints the command; an interrupted wait returns without
			// rethrowing.
			System.out.println(cmd);
		} catch (InterruptedException e) {
		}
    }
    
    /**
     * Starts from defaults of 115200, no parity, 8 data bits, 1 stop bit and no flow control,
     * which stay in place if stty cannot run. Reads all of "stty -a" standard output, turns each
     * ';' into a space, then matches each setting with a whole-string regex.
     */
    public Param getSerialParam(){
    	Param param = this.new Param();
    	param.baudrate = Baudrate.BAUD_115200;
    	param.verifyBit = VerifyBit.NONE;
    	param.dataBit = DataBit.DATA_BIT_8;
    	param.stopBit = StopBit.STOP_BIT_1;
    	param.flowControl = FlowControl.NONE;
    	String cmd = "busybox stty -F " + devicePath + " -a";

        try {
    		Process pro = Runtime.getRuntime().exec(cmd);
    		InputStream in = pro.getInputStream();
    		int c;
    		StringBuffer str = new StringBuffer();
    		while ((c=in.read()) != -1){
    			char ch=(char) c;
    			if (ch == ';'){
    				str.append(" ");
    			}else{
    				str.append((char) c);
    			}
    		}
    		String parameters = str.toString();

    		// 43000 and 56000 satisfy this pattern but have no branch below, so the baud rate then
    		// stays at the default.
    		Pattern pat = Pattern.compile("(\\r|\\n|.)*speed\\s+(300|600|1200|2400|4800|9600|19200|38400|43000|56000|57600|115200)\\b(\\r|\\n|.)*");
    		Matcher m1 = pat.matcher(parameters);
    		String tmp = m1.matches() ? m1.group(2) : "";
    		if (tmp.equals("300")){
    			param.baudrate = Baudrate.BAUD_300;
    		}else if (tmp.equals("600")){
    			param.baudrate = Baudrate.BAUD_600;
    		}else if (tmp.equals("1200")){
    			param.baudrate = Baudrate.BAUD_1200;
    		}else if (tmp.equals("2400")){
    			param.baudrate = Baudrate.BAUD_2400;
    		}else if (tmp.equals("4800")){
    			param.baudrate = Baudrate.BAUD_4800;
    		}else if (tmp.equals("9600")){
    			param.baudrate = Baudrate.BAUD_9600;
    		}else if (tmp.equals("19200")){
    			param.baudrate = Baudrate.BAUD_19200;
    		}else if (tmp.equals("38400")){
    			param.baudrate = Baudrate.BAUD_38400;
    		}else if (tmp.equals("57600")){
    			param.baudrate = Baudrate.BAUD_57600;
    		}else if (tmp.equals("115200")){
    			param.baudrate = Baudrate.BAUD_115200;
    		}
    		
    		// "-parenb" anywhere means no parity; otherwise "-parodd" means EVEN and its absence
    		// means ODD.
    		pat = Pattern.compile("(\r|\n|.)*(-parenb)(\r|\n|.)*");
    		boolean restult1 = pat.matcher(parameters).matches();
    		pat = Pattern.compile("(\r|\n|.)*(-parodd)(\r|\n|.)*");
    		boolean restult2 = pat.matcher(parameters).matches();
    		if (restult1){
    			param.verifyBit = VerifyBit.NONE;
    		}else if (!restult1 && restult2){
    			param.verifyBit = VerifyBit.EVEN;
    		}else if (!restult1 && !restult2){
    			param.verifyBit = VerifyBit.ODD;
    		}
    		
    		// Output lacking "-cstopb" is read as two stop bits.
    		pat = Pattern.compile("(\r|\n|.)*(-cstopb)(\r|\n|.)*");
    		boolean resultStopBit1 = pat.matcher(parameters).matches();
    		if (resultStopBit1){
    			param.stopBit = StopBit.STOP_BIT_1;
    		}else{
    			param.stopBit = StopBit.STOP_BIT_2;
    		}
    		
    		// Only NONE or DTR_DSR can result here: "-ixon" present gives NONE, anything else
    		// DTR_DSR.
    		pat = Pattern.compile("(\r|\n|.)*(-ixon)(\r|\n|.)*");
    		boolean resultFlowControl = pat.matcher(parameters).matches();
    		if (resultFlowControl){
    			param.flowControl = FlowControl.NONE;
    		}else{
    			param.flowControl = FlowControl.DTR_DSR;
    		}
    		
    		// The greedy leading group backtracks from the end, so if several of cs5 to cs8
    		// appear, group 2 holds the last one.
    		pat = Pattern.compile("(\r|\n|.)*(cs5|cs6|cs7|cs8)(\r|\n|.)*");
    		Matcher m = pat.matcher(parameters);
    		tmp = m.matches() ? m.group(2) : "";
    		if (tmp.equals("cs8")){
    			param.dataBit = DataBit.DATA_BIT_8;
    		}else if (tmp.equals("cs7")){
    			param.dataBit = DataBit.DATA_BIT_7;
    		}else if (tmp.equals("cs6")){
    			param.dataBit = DataBit.DATA_BIT_6;
    		}else if (tmp.equals("cs5")){
    			param.dataBit = DataBit.DATA_BIT_5;
    		}

		} catch (IOException e) {
			// On failure the command and error are printed, and the defaults or any fields already
			// parsed are returned.
			System.out.println(cmd + e.toString());
		}
        return param;
    }
    
    /**
     * Maps the native rate number to the enum; any value outside the ten listed rates gives
     * BAUD_UNKNOWN.
     */
    public Baudrate getSerialBaudrate(){
    	Baudrate ret;
    	switch(tcgetattr(devicePath)){
    		case 300:
    			ret = Baudrate.BAUD_300;
    			break;
    		case 600:
    			ret = Baudrate.BAUD_600;
    			break;
    		case 1200:
    			ret = Baudrate.BAUD_1200;
    			break;
    		case 2400:
    			ret = Baudrate.BAUD_2400;
    			break;
    		case 4800:
    			ret = Baudrate.BAUD_4800;
    			break;
    		case 9600:
    			ret = Baudrate.BAUD_9600;
    			break;
    		case 19200:
    			ret = Baudrate.BAUD_19200;
    			break;
    		case 38400:
    			ret = Baudrate.BAUD_38400;
    			break;
    		case 57600:
    			ret = Baudrate.BAUD_57600;
    			break;
    		case 115200:
    			ret = Baudrate.BAUD_115200;
    			break;
    		default:
    			ret = Baudrate.BAUD_UNKNOWN;
    			break;
    	}
    	return ret;
    }

	/**
	 * Converts the enum to its rate number for tcsetattr; BAUD_UNKNOWN returns without changing
	 * the line.
	 */
	public void setSerialBaudrate(Baudrate baudrate) {
		int ret;
		switch(baudrate){
			case BAUD_115200:
				ret = 115200;
				break;
			case BAUD_57600:
				ret = 57600;
				break;
			case BAUD_38400:
				ret = 38400;
				break;
			case BAUD_19200:
				ret = 19200;
				break;
			case BAUD_9600:
				ret = 9600;
				break;
			case BAUD_4800:
				ret = 4800;
				break;
			case BAUD_2400:
				ret = 2400;
				break;
			case BAUD_1200:
				ret = 1200;
				break;
			case BAUD_600:
				ret = 600;
				break;
			case BAUD_300:
				ret = 300;
				break;
			case BAUD_UNKNOWN:
			default:
				return;
		}
		
		tcsetattr(devicePath, ret);
	}

    /**
     * Passes the number straight to the native call without checking it against the enum's rates.
     */
    public void setSerialBaudrate(int baudrate){
    	tcsetattr(devicePath, baudrate);
    }
    
    /**
     * Callers treat the result as the count of bytes stored at data[off]; millisecond is the wait
     * passed through.
     */
    private native int readFile(int[] readHandle, byte[] data, int off, int len, long millisecond);
    
    private native void startReadFile(String devicePath, int[] intArray);
    
    private native void stopReadFile(int[] readHandle);
    
	private native int tcgetattr(String devicePath);
	
	private native int tcsetattr(String devicePath, int baudrate);
	
	public enum FlowControl{NONE, RTS_CTS, DTR_DSR}
	/**
	 * setSerialParam cuts the first five characters off these names to get the stty speed, so
	 * renaming them changes the command it builds.
	 */
	public enum Baudrate{BAUD_115200, BAUD_57600, BAUD_38400, BAUD_19200, BAUD_9600, BAUD_4800, BAUD_2400, BAUD_1200, BAUD_600, BAUD_300, BAUD_UNKNOWN}
	/**
	 * setSerialParam keeps only the part after the first nine characters of these names to build
	 * "cs5" to "cs8".
	 */
	public enum DataBit{DATA_BIT_8, DATA_BIT_7, DATA_BIT_6, DATA_BIT_5}
	public enum StopBit{STOP_BIT_1, STOP_BIT_2}
	public enum VerifyBit{NONE, ODD, EVEN}
	/**
	 * Inner, non-static class, so each instance belongs to a ComIO and is created as this.new
	 * Param().
	 */
	public class Param{
		public Baudrate baudrate;
		public DataBit dataBit;
		public StopBit stopBit;
		public VerifyBit verifyBit;
		public FlowControl flowControl;
	}
}
