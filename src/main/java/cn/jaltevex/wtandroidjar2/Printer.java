/*
 * Drives a serial receipt printer by building byte command sequences and writing them through one
 * ComIO port opened in the constructor. Most public methods build a short array of fixed prefix
 * bytes plus parameter bytes and pass it to OutPutSerialPort, which turns an IOException into a
 * false return. PRN_GetPaperStatus instead writes and then reads a reply itself. The three bitmap
 * methods decode an image file with BitmapFactory, pack each pure-black pixel into one bit, and
 * put a header with the padded width and height in front of the packed data. The two printing
 * bitmap methods set the line spacing before sending image data and send the PRN_SetDefaultSpace
 * bytes afterwards.
 */
package cn.jaltevex.wtandroidjar2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class Printer
{
	/**
	 * Created by each constructor and used by every command method and by PRN_Close, so all output
	 * of one Printer goes through this single port.
	 */
	private ComIO comio;
	/**
	 * Only an IOException from the write is caught, printed and reported as false; any other
	 * exception from comio reaches the caller.
	 */
	private boolean OutPutSerialPort(byte[] coding){//通过串口向打印机发送printer命令
		boolean state = true;
		try
		{
			comio.write(coding);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			state = false;
		}
		
		return state;
	}
	
	
	
	 /**
	  * 默认串口波特率传参构造方法  portName为串口地址
	  */
	 public Printer(String portName) {
		 // Leaves the port at whatever baud rate ComIO chooses on its own.
		 comio = new ComIO(portName);
	 }
	
	 public Printer(String portName, ComIO.Baudrate baudrate) {
		 comio = new ComIO(portName);
		 // The rate is set after the port object exists, so it applies to every later write.
		 comio.setSerialBaudrate(baudrate);
	 }
	 
	/**
	 * 关闭串口
	 */
	public void PRN_Close()
	{
		comio.readFinish();
	}
	  
	/**
	 * 打印机初始化
	 */
	public boolean PRN_Init()
	{
		byte[] coding = new byte[]{0x1B, 0x40};
		return OutPutSerialPort(coding);
	}
	  
	/**
	 * 设置TAB位置
	 * K是TAB的左端离左边界的距离
	 * @param kiArr
	 */
	public boolean PRN_SetHT(byte[] kiArr)
	{
		boolean state = true;
	    int i=0;
	    // The bytes of kiArr follow the two-byte prefix exactly as given; nothing is appended, and
	    // a null array throws before anything is sent.
	    byte[] coding = new byte[kiArr.length + 2];
	    coding[0]=0x1B;coding[1]=0x44;
	    for(i=0;i<kiArr.length;i++)
	        coding[i+2]=kiArr[i];
		if(!OutPutSerialPort(coding))
			state = false;
		return state;
	}

	/**
	 *  打印TAB位置
	 */
	public boolean PRN_HT()
	{
		byte[] coding = new byte[1];
	    coding[0]=0x09;
	    return OutPutSerialPort(coding);
	}
	
	/**
	 *  打印并进纸
	 */
	public boolean PRN_PrintBuffer()
	{
		byte[] coding = new byte[1];
	    coding[0]=0x0A;
	    return OutPutSerialPort(coding);
	}

	/**
	 * 查询状态
	 * @param code：查询命令
	 * @param prnSta ：未使用
	 */
	public boolean PRN_GetStatus(int code,int prnSta){
	    // toHexString followed by parseInt in radix 16 gives back the same non-negative int, and
	    // the cast keeps its low 8 bits, so 300 (0x12C) is sent as 0x2C. A negative value yields
	    // eight hex digits beyond int range, so parseInt throws NumberFormatException out of the
	    // method. Several other methods in this class use the same conversion.
	    byte m =(byte)Integer.parseInt(Integer.toHexString(code), 16);
		byte[] coding = new byte[3];
	    coding[0]=0x10;coding[1]=0x04;coding[2]=m;
		// Only writes the query; no reply is read here, and prnSta is never used.
		return OutPutSerialPort(coding);
	}

	/**
	 * 打印并进纸n点距 (以点距为单位走纸n点距)
	 * @param feedChr：进纸的点行数
	 */
	public boolean PRN_PrintAndFeedDot(int feedChr){
	    byte m =(byte)Integer.parseInt(Integer.toHexString(feedChr), 16);
		byte[] coding = new byte[3];
	    coding[0]=27;coding[1]=74;coding[2]=m;
		return OutPutSerialPort(coding);
	}

	/**
	 * 打印并进纸N行
	 * @param feedChr：进纸的行数
	 */
	public boolean PRN_PrintAndFeedLine(int feedChr){
	    byte m =(byte)Integer.parseInt(Integer.toHexString(feedChr), 16);
		byte[] coding = new byte[3];
		coding[0]=27;coding[1]=100;
		coding[2]=m;
		return OutPutSerialPort(coding);
	}

	/**
	 * 设置字符右间距
	 * @param cSpace：设置字符间距
	 */
	public boolean PRN_SetCharRightSpace(int cSpace){
	    byte m = (byte)Integer.parseInt(Integer.toHexString(cSpace), 16);
		byte[] coding = new byte[3];
		coding[0]=27;coding[1]=32;coding[2]=m;
		return OutPutSerialPort(coding);
	}

	/**
	 * 选择打印模式
	 * @param nStyle：设置字体宽高
	 */
	public boolean PRN_SelectPrintMode(int nStyle){
	    byte m = (byte)Integer.parseInt(Integer.toHexString(nStyle), 16);
		byte[] coding = new byte[3];
		coding[0]=27;coding[1]=33;coding[2]=m;
		return OutPutSerialPort(coding);
	}

	/**
	 * 打印图片
	 * @param path：打印图片路径 n：对齐方式
	 */
	public boolean PRN_PrintDotBitmap(String path, int n) {
	    boolean state = true;
		// Sends the alignment byte n first, then the same prefix as PRN_SetLineSpace with
		// coding[2] left at 0. The finally block sends the default-spacing bytes even when an
		// exception occurs.
		OutPutSerialPort(new byte[]{27, 97, (byte)n});
		byte[] coding = new byte[3];
		coding[0] = 27;
		coding[1] = 51;
		OutPutSerialPort(coding);
	    try {
	    	int photoW;
	    	int photoH;
	    	int i,j,k;
	    	File file = new File(path);//取得图片读到输入股中
	         BitmapFactory.Options bmopt = new BitmapFactory.Options();//读图片长宽
	         // With inJustDecodeBounds set, this decode only fills outWidth and outHeight; the
	         // pixels are loaded by the stream decode below. If the file is missing, new
	         // FileInputStream throws, so no strip is sent and false is returned.
	         bmopt.inJustDecodeBounds=true;
	         Bitmap mBitmap = BitmapFactory.decodeFile(path, bmopt);
	         photoW = bmopt.outWidth;//得到长宽
	         photoH = bmopt.outHeight;
	         FileInputStream in= new FileInputStream(file);
	         mBitmap=BitmapFactory.decodeStream(in);  
	     	byte[]pData;
	     	// 每次发送24点行高的一条位图
	     	for (i = 0; i < photoH / 24 + 1; i++) {
				// Each strip has a 5-byte header, 3 bytes per column holding 24 vertical dots, and
				// a 3-byte trailer. The width is split into a low byte and a high byte, e.g. 300
				// becomes 44 and 1.
				pData = new byte[photoW * 3 + 5+3];
				pData[0] = 0x1B;
				pData[1] = 0x2A;
				pData[2] = 33;
				pData[3] = (byte)(photoW % 256);
				pData[4] = (byte)(photoW / 256);
				for (j = 0; j < photoW; ++j) {
					for (k = 0; k < 24; ++k) {
						if(i*24+k<photoH){
							// A pixel sets a bit only if it equals opaque Color.BLACK exactly.
							// Strip row k goes to byte k/8 of column j, most significant bit
							// first, e.g. k=10 adds 128>>2=32 to byte 5+3j+1. Each bit is added at
							// most once, so += works like OR.
							if (mBitmap.getPixel(j, i*24+k)==Color.BLACK)
								pData[5 + j * 3 + k / 8] += 128 >> (k % 8);
						}
					}
				}
				// These trailer bytes end every strip, including the last one.
				pData[photoW * 3 + 5+0] = 10;
				pData[photoW * 3 + 5+1] = 13;
				pData[photoW * 3 + 5+2] = 10;
				OutPutSerialPort(pData);
			}
	    } catch (Exception e) {
	        // The finally block still runs before this false is returned.
	        return false;
	    }finally{
	    	OutPutSerialPort(new byte[]{0x1B, 0x32});
	    }
	    return state;
	}
	 /**
		 * 打印图片
		 * @param path：打印图片路径 kiMode：对齐方式 n：打印模式
		 */
		public boolean PRN_PrintDotBitmap1(String path, int kiMode, int n) {
		    boolean state = true;
			// Sends alignment and the zero line-spacing command in the same order as
			// PRN_PrintDotBitmap, but kiMode supplies the alignment here.
			OutPutSerialPort(new byte[]{27, 97, (byte)kiMode});
		    
		    byte[] coding = new byte[3];
		    coding[0] = 27;
		    coding[1] = 51;
			OutPutSerialPort(coding);
			byte[] pData=null;
		    try {
		    	int photoW;
		    	int photoH;
		    	int j,x,k;
		    	File file = new File(path);//取得图片读到输入股中
		         BitmapFactory.Options bmopt = new BitmapFactory.Options();//读图片长宽
		         bmopt.inJustDecodeBounds=true;
		         Bitmap mBitmap = BitmapFactory.decodeFile(path, bmopt);
		         photoW = bmopt.outWidth;//得到长宽
		         photoH = bmopt.outHeight;
		         FileInputStream in= new FileInputStream(file);
		         mBitmap=BitmapFactory.decodeStream(in);  
		     	int mod;
		     	// Both sizes round up by whole bytes and always add one, e.g. photoW=20, photoH=10
		     	// gives mod=3 (24 columns) and mod1=2 (16 rows). For photoW=16, mod is 3 even
		     	// though 2 would be enough.
		     	mod=photoW/8+1;
		     	int mod1;
		     	mod1=photoH/8+1;

		     	// Reserves mod*8 columns of mod1 bytes each, plus the 4-byte header. With the
		     	// example above that is 3*8*2+4=52 bytes.
		     	pData = new byte[mod* 8 * mod1 +4];
				pData[0] = 0x1D;
				pData[1] = 0x2A;
				pData[2] = (byte)(photoW/8+1);
				pData[3] = (byte)(photoH/8+1);
				// 按列存放，每列mod1个字节
				for (j = 0; j < photoW; ++j) {
					for (k = 0; k < mod1; ++k) {
						for(x=0;x<8;x++){
							if(k*8+x<photoH){
								// Stores the data column by column, with mod1 bytes per column,
								// e.g. pixel (5,9) has k=1 and x=1 and goes to index 4+2*5+1=15
								// with bit value 64.
								if (mBitmap.getPixel(j, k*8+x)==Color.BLACK)
									pData[4+mod1*j+k]+=128>>x;
							}
						}
					}
				}
		    } catch (Exception e) {
		        // If the exception happens after pData was allocated, the finally block below
		        // still sends the partly filled buffer before this false reaches the caller.
		        return false;
		    }finally{
				// nothing is printed when the picture could not be read
				if (pData != null) {
					OutPutSerialPort(pData);
					coding = new byte[3];
			     	coding[0] = 29;
			     	coding[1] = 47;
			     	// The caller's n goes out unchanged in a separate command after the image
			     	// data, followed by the default line-spacing bytes.
			     	coding[2] = (byte)n;
					OutPutSerialPort(coding);
			    	OutPutSerialPort(new byte[]{0x1B, 0x32});
				}
		    }
		    return state;
		}

	/**
	 *     自定义一个图片，并将其存入打印机

	 * @param path ：存入的图片路径
	 */
	public boolean PRN_DefineNVBmp(String path){
		byte[]pData;
		int i,j,k;
		int photoW,photoH;
		int mod;
		try {
			File file = new File(path);//取得图片读到输入股中
	         BitmapFactory.Options bmopt = new BitmapFactory.Options();//读图片长宽
	         bmopt.inJustDecodeBounds=true;
	         Bitmap mBitmap = BitmapFactory.decodeFile(path, bmopt);
	         photoW = bmopt.outWidth;//得到长宽
	         photoH = bmopt.outHeight;
	         // Rounds the height up to whole bytes of 8 rows, e.g. photoH=20 gives 2 with a
	         // remainder, so mod=3.
	         mod=photoH/8;
	         if(photoH%8!=0)
	        	 mod+=1;
	         FileInputStream in= new FileInputStream(file);
	         mBitmap=BitmapFactory.decodeStream(in);
	     	// the width is padded to whole bytes of 8 columns, the height to mod bytes of 8 rows
	     	pData = new byte[mod*((photoW+7)/8*8)+7];
			pData[0] = 0x1C;
			pData[1] = 0x71;
			pData[2] = 0x01;
			// The width in bytes and mod are each sent as a low byte followed by a high byte. For
			// photoW=10 and photoH=20 these are 2 and 3, and the buffer is 3*16+7=55 bytes.
			pData[3] = (byte)((photoW+7) / 8 % 256);
			pData[4] = (byte)((photoW+7) / 8 / 256);
			pData[5] = (byte)(mod % 256);
			pData[6] = (byte)(mod / 256);
			for (i = 0; i <photoW; i++) {
				for (j = 0; j < mod; ++j) {
					for (k = 0; k < 8; ++k) {
						if(j*8+k<photoH){
							// Stores the data column by column, with mod bytes per column, so
							// pixel (i, 8j+k) adds 128>>k to byte 7+j+mod*i.
							if (mBitmap.getPixel(i, j*8+k)==Color.BLACK)
								pData[7 +j+mod*i] += 128 >> (k);
						}
					}
				}
			}
			// The returned true means the image was decoded and packed; the result of this write
			// does not change it.
			OutPutSerialPort(pData);
		} catch (Exception e) {
			return false;
		}
		return true;	
	}

	/**
	 * 打印存入打印机中的图片
	 * @param n：图片模式
	 */
	public  boolean PRN_PrintNVBitmap(int n){
	    byte[] coding = new byte[4];
	    coding[0]=0x1C;coding[1]=0x70;
	    // The third byte 0x01 matches the one in the PRN_DefineNVBmp header, and n is sent as its
	    // low 8 bits.
	    coding[2]=0x01;coding[3]=(byte)n;
	    return OutPutSerialPort(coding);
	}

	/**
	 * 设置默认行间距
	 * 
	 */
	public boolean  PRN_SetDefaultSpace(){
		// These are the same two bytes the bitmap methods send after printing.
		byte[] coding = new byte[]{0x1B, 0x32};
		return OutPutSerialPort(coding);
	}
	
	/**
	 * 设置行间距
	 * @param kiLineSpace：行间距
	 */
	public boolean PRN_SetLineSpace(int kiLineSpace)
	{
		byte m =(byte)Integer.parseInt(Integer.toHexString(kiLineSpace), 16);
		byte[] coding = new byte[3];
	  
	    coding[0]=27;coding[1]=51;coding[2]=m;
		return OutPutSerialPort(coding);
	}
	/**
	 * 加粗  设置打印字符的粗体
	 * @param n
	 */
    public boolean PRN_EnableBoldFont(int n){
	    byte m =(byte)Integer.parseInt(Integer.toHexString(n), 16);
		byte[]  coding = new byte[3];
	    coding[0]=0x1B;coding[1]=0x45;
		coding[2]=m;
		return OutPutSerialPort(coding);
	}
	/**
	 * 设置打印字符重叠打印   相同字符重叠打印
	 * @param n
	 */
	public boolean PRN_EnableOverlap(int n){
	    byte m =(byte)Integer.parseInt(Integer.toHexString(n), 16);
		byte[]  coding = new byte[3];
	    coding[0]=0x1B;coding[1]=0x47;
		coding[2]=m;
		return OutPutSerialPort(coding);
	}
	/**
	 * 选择Unicode字符代码页
	 * @param n
	 */
	public boolean PRN_SelectUnicode(int n){
	    byte m =(byte)Integer.parseInt(Integer.toHexString(n), 16);
		byte[]  coding = new byte[3];
	    coding[0]=0x1B;coding[1]=0x52;
		coding[2]=m;
		return OutPutSerialPort(coding);
	}
	/**
	 * 启用面板上的走纸键
	 */
	public boolean PRN_EnableFeedKey(){
		// coding[3] is left at 0, so the only difference from PRN_DisableFeedKey is this last byte
		// (0 here, 1 there).
		byte[] coding = new byte[4];
	    coding[0]=0x1B;coding[1]=0x63;
		coding[2]=0x35;
		return OutPutSerialPort(coding);
	}
	/**
	* 禁用面板上的走纸键
	*/
	public boolean PRN_DisableFeedKey(){
		byte[] coding = new byte[]{0x1B, 0x63, 0x35, 0x01};
		return OutPutSerialPort(coding);
	}
	
	/**
	 * 设置条形码HRI打印位置
	 * @param bHRI
	 */
	public boolean PRN_SetBarCodeHRI(int bHRI){
	    byte m =(byte)Integer.parseInt(Integer.toHexString(bHRI), 16);
		byte[] coding = new byte[3];
		coding[0]=0x1D;coding[1]=0x48;
	    coding[2]=m;
		return OutPutSerialPort(coding);
	}
	  /**
	 * 设置打印区域
	 */
	public boolean PRN_SetBarCodeAera(byte n,byte nh){
		return false;
	}
	  /**
	 * 设置条形码高度
	 * @param n
	 */
	public boolean PRN_SetBarCodeHeight(int n){
	    byte m =(byte)Integer.parseInt(Integer.toHexString(n), 16);
		byte[] coding = new byte[3];
		coding[0]=0x1D;coding[1]=0x68;
		coding[2]=m;
		return OutPutSerialPort(coding);

	}
	  /**
	 * 设置条形码宽度
	 * @param n
	 */
	public boolean PRN_SetBarCodeWidth(int n){
		byte m =(byte)Integer.parseInt(Integer.toHexString(n), 16);
		byte[]   coding = new byte[3];
		coding[0]=0x1D;coding[1]=0x77;
		coding[2]=m;
		return OutPutSerialPort(coding);
	}

	/**
	 * 打印条形码
	 * @param type 条形码类型
	 * @param data 条形码内容
	 */
	public boolean PRN_PrintBarCode(int type, String data)
	{
	    boolean state = true;
		// Uses the platform default charset, so len counts encoded bytes and not characters.
		byte[] m = data.getBytes();
	    int len = m.length;
	    byte[] coding;
	    // Types 0-6 end the data with a 0 byte, while types 0x41-0x49 put a length byte before the
	    // data. Any other type returns false and nothing is sent.
	    if (type >= 0 && type <= 6)
	    {
	    	coding = new byte[m.length +4];
		    coding[0]=0x1D;
		    coding[1]=0x6B;
		    coding[2]=(byte)Integer.parseInt(Integer.toHexString(type), 16);
		    for(int i=0;i<m.length;i++)coding[i+3]=m[i];
		    coding[m.length +3]=0x00;
		    
	    }else if (type >= 0x41 && type <= 0x49)
	    {
	    	coding = new byte[m.length +4];
		    coding[0]=0x1D;
		    coding[1]=0x6B;
		    coding[2]=(byte)Integer.parseInt(Integer.toHexString(type), 16);
		    coding[3]=(byte)m.length;
		    for(int i=0;i<m.length;i++)coding[i+4]=m[i];
	    }else{
	    	return false;
	    }
	    // Lengths are checked after the command is built but before it is sent, so a rejected
	    // length returns false and nothing is written, e.g. type 2 accepts 12 or 13 bytes only.
	    switch(type)
	    {
	    case 0:
	    case 1:
	    	if((len < 11) || (len>12))
	    		 return false;
	    	break;
	    case 2:
	    case 7:
	    	if((len < 12) || (len>13))
	    		 return false;
	    	break;
	    case 3:
	    case 8:
	    	if((len < 7) || (len>8))
	    		 return false;
	    	break;
	    case 4:
	    case 6:
	    	if(len < 1)
	    		return false;
	    	break;
	    case 5:
	    	// Needs a non-empty, even byte count, e.g. "1234" passes and "123" fails.
	    	if((len < 1) || (len%2==1))
	    		return false;
	    	break;
	    case 0x41:
	    case 0x42:
	    	if((len < 11) || (len>12))
	    		 return false;
	    	break;
	    case 0x43:
	    case 0x4A:
	    	if((len < 12) || (len>13))
	    		 return false;
	    	break;
	    case 0x44:
	    case 0x4B:
	    	if((len < 7) || (len>8))
	    		 return false;
	    	break;
	    case 0x46:
	    	if((len < 1) || (len>255) || (len%2==1))
	    		return false;
	    	break;
	    case 0x45:
	    case 0x47:
	    case 0x48:
	    case 0x49:
	    	if((len < 1) || (len>255))
	    		 return false;
	    	break;
	    default:
	    	break;
	    }
	    if(!OutPutSerialPort(coding))state = false;
	    return state;
	}
	
	//文字
	/**
	 * 开启两倍高度的文字打印
	 */
	public boolean PRN_EnableFontDoubleHeight(){
		// Each enable method with the 0x1B 0x21 prefix sends a complete third byte (0x10, 0x20 or
		// 0x80). Calling two of them sends two separate values rather than one combined value.
		byte[] coding = new byte[]{0x1B, 0x21, 0x10};
		return OutPutSerialPort(coding);
	}
	/**
	 * 关闭两倍高度字体打印
	 */
	public boolean PRN_DisableFontDoubleHeight(){
		// coding[2] stays 0, so this method, PRN_DisableFontDoubleWidth and
		// PRN_DisableFontUnderline all send the same {0x1B,0x21,0}.
		byte[] coding = new byte[3];
		coding[0]=0x1B;
		coding[1]=0x21;
		
		return OutPutSerialPort(coding);
	}
	/**
	 * 开启两倍宽度的文字打印
	 */
	public boolean PRN_EnableFontDoubleWidth(){
		byte[] coding = new byte[]{0x1B, 0x21, 0x20};
		return OutPutSerialPort(coding);
	}
	/**
	 * 关闭两倍宽度字体打印
	 */
	public boolean PRN_DisableFontDoubleWidth(){
		byte[] coding = new byte[3];
		coding[0]=0x1B;
		coding[1]=0x21;
		
		return OutPutSerialPort(coding);
	}
	/**
	 * 开启两倍大小的文字打印
	 */
	public boolean PRN_EnableDoubleWidthandHeight(){
		// Uses the same prefix as PRN_FontMultiple; 0x11 here equals its multiple 1.
		byte[] coding = new byte[]{0x1D, 0x21, 0x11};
		return OutPutSerialPort(coding);
	}
	/**
	 * 关闭两倍大小字体打印
	 */
	public boolean PRN_DisableDoubleWidthandHeight(){
		// coding[2] stays 0, the same value PRN_FontMultiple sends for an unmatched multiple.
		byte[] coding = new byte[3];
		coding[0]=0x1D;
		coding[1]=0x21;
		
		return OutPutSerialPort(coding);
	}
	/**
	 * 开启文字加下划线
	 */
	public boolean PRN_EnableFontUnderline(){
		byte[]  data = new byte[]{0x1B, 0x21, (byte) 0x80};
		return OutPutSerialPort(data);	
	}
	/**
	 * 取消文字加下划线
	 */
	public boolean PRN_DisableFontUnderline(){
		byte[]  data = new byte[3];
		data[0]=0x1b;
		data[1]=0x21;
		return OutPutSerialPort(data);	
	}

	
	/**
	 * 开启打印中文
	 */
	public boolean PRN_EnableChinese(){
	    byte[] coding = new byte[]{0x1C, 0x26};
		return OutPutSerialPort(coding);
	}
	
	/**
	 * 关闭打印中文
	 */
	public boolean PRN_DisableChinese()
	{
	    byte[] coding = new byte[]{0x1C, 0x2E};
		return OutPutSerialPort(coding);
	}
	/**
	 * 设置中问字符左右间距
	 * @param leftspace ：左间距 rightspace ：右间距
	 */
	public boolean PRN_SetChineseSpace(int leftspace,int rightspace){
	    byte m = (byte)Integer.parseInt(Integer.toHexString(leftspace), 16);
	    byte n = (byte)Integer.parseInt(Integer.toHexString(rightspace), 16);
		byte[] coding = new byte[4];
	    coding[0]=0x1C;coding[1]=0x53;
	    coding[2]=m;
	    coding[3]=n;
		return OutPutSerialPort(coding);
	}


	/**                                
	* 切纸
	 */
	public boolean PRN_CutPaper()
	{
	    byte[] coding = new byte[]{0x1D, 0x56, 0x00};
		return OutPutSerialPort(coding);
	}
	/**
	 * 半切纸
	 */
	public boolean PRN_HalfCutPaper(){
	    byte[] coding = new byte[]{0x1D, 0x56, 0x01};
		return OutPutSerialPort(coding);
	}
	 /**
	 * 查询纸张状态，读取返回的状态，首字节不为0x10时返回true
	 */
	public boolean PRN_GetPaperStatus(int n){
	    // n passes through the hex round trip, so a negative n throws before anything is written.
	    byte m =(byte)Integer.parseInt(Integer.toHexString(n), 16);
		byte[] coding = new byte[4];
		coding[0]=27;coding[1]=99;coding[2]=51;coding[3]=m;
		boolean state;
		try
		{
			comio.write(coding);
			byte[] status = new byte[3];
			// Waits for three reply bytes, using a timeout argument of 4000. The buffer starts
			// zeroed, so if read leaves it untouched, status[0] is 0 and the method returns true.
			comio.read(status, 0, 3, 4000L);
			state = status[0] != 16;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			state = false;
		}
		return state;
	}

	/**
	 * 设置对齐方式
	 * @param n 对齐方式
	 * @return boolean
	 */
	public boolean PRN_Alignment(int n)
	{
		boolean alignResult = true;
		byte[] printData = new byte[3];
		
		printData[0]=0x1B;
		printData[1]=0x61;
		// A plain cast with no hex round trip, so any int is accepted and -1 is sent as 0xFF.
		printData[2]=(byte)n;
		
		if(!OutPutSerialPort(printData)) 
			alignResult = false;
		
		return alignResult;
	}
	/**
	 * 打印文本并换行
	 * @param str：打印文本 charsetName：支持编码格式
	 */
	public boolean PRN_Print(String str,String charsetName)
	{
		boolean state = false;
		try
		{
			// CRLF is appended before encoding, so every call ends its own line. An unknown
			// charsetName throws the caught exception and nothing is sent.
			byte[] printData = (str+"\r\n").getBytes(charsetName);
			if(OutPutSerialPort(printData)) 
				state = true;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return state;
	}

	/**
     * 字体的放大倍数
     * @param multiple 有效值为1-5,【字体放大两倍：1】，【字体放大3倍：2】
     *【字体放大4倍：3】，【字体放大5倍：4】，【字体放大6倍：5】
     * @return boolean
     */
    public boolean PRN_FontMultiple(int multiple)
    {
   	    boolean state = true;
   	    byte[] m = new byte[3];
   	    m[0] = 0x1D;
   	    m[1] = 0x21;
   	    // Any multiple outside 1-5 leaves m[2] at 0, and that value is still sent.
   	    switch(multiple){
   	        case 1://放大2倍
   	       	    m[2]=0x11;
   	       	    break;
   	        case 2://放大3倍
   	       	    m[2]=0x22;
   	       	    break;
   	        case 3:
   	            m[2]=0x33;
   	            break;
   	        case 4:
   	            m[2]=0x44;
   	            break;
   	        case 5:
   	            m[2]=0x55;
   	            break;
   	    }
   	     if(!OutPutSerialPort(m)) 
   		     state = false; 
   	     return state;
    }
    /**
     * 选择代码页
     * @param n 代码页
     * @return boolean
     */
    public boolean PRN_SetCodePage(int n)
    {
   	    byte[] m = new byte[3];
   	    m[0] = 0x1B;
   	    m[1] = 0x74;
   	    // A plain cast like PRN_Alignment, so out-of-range n is sent as its low 8 bits.
   	    m[2] = (byte)n;
   	    return OutPutSerialPort(m);
    }

}
