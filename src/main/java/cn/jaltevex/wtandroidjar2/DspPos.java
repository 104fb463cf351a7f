/*
 * Drives a customer display over a serial port by turning each public call into a short command
 * byte sequence written through one ComIO. Command methods build their bytes and hand them to
 * OutPutSerialPort, which reports whether the write completed. Text is first encoded as GBK.
 * DSP_UploadChars reads a whole file through readPathcontent and sends it in 256-byte blocks. The
 * second constructor sets the line to 8 data bits, 1 stop bit, no parity and no flow control at
 * the given baud rate.
 */
package cn.jaltevex.wtandroidjar2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class DspPos {
	
	/**
	 * The single serial channel shared by every command; it is created in the constructor, and
	 * each method writes to it directly or through OutPutSerialPort.
	 */
	private ComIO comio;

	public DspPos(String dev){
		comio=new ComIO(dev);
	}
	
	public DspPos(String dev,ComIO.Baudrate baudrate){
		comio = new ComIO(dev);
		comio.setSerialParam(baudrate, ComIO.VerifyBit.NONE, ComIO.DataBit.DATA_BIT_8, ComIO.StopBit.STOP_BIT_1,
				ComIO.FlowControl.NONE);
	}
	
	/**
	 * Returns true unless the write throws IOException; that exception's stack trace is printed
	 * rather than passed on, so callers only see false.
	 */
	private boolean OutPutSerialPort(byte[] data)
    {
        boolean result = false;
		try {
			comio.write(data);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

        return result;
    }
	
	/* 
	* 关闭线程
	*/
	public void DSP_Close()
	{
		comio.readFinish();
	}
    

	/* 
	* 显示字符串
	* */
    public boolean DSP_Dispay(String strDisp)
    {
    	boolean result = false;
        byte[] msg_Strdis;
		try {
			// GBK lets Chinese text reach the display as double-byte codes. The bytes go out
			// as-is, with no command prefix or trailing byte, unlike DSP_DisplayLine.
			// UnsupportedEncodingException is an IOException, so it is caught below too.
			msg_Strdis = strDisp.getBytes("gbk");
            comio.write(msg_Strdis);
            result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return result;
    }
    
    
	/* 
	* 左移一个位置
	* 注：移动位置不能超过指定范围
	* */
    public boolean DSP_MoveCursorLeft()
    {
        byte[] SendMsg = { (byte)0x08 };
        return OutPutSerialPort(SendMsg);
    }

	/* 
	* 右移一个位置
	* 注：移动位置不能超过指定范围
	* */
    public boolean DSP_MoveCursorRight()
    {
        byte[] SendMsg = { (byte)0x09 };
        return OutPutSerialPort(SendMsg);
    }

	/* 
	* 上移一个位置
	* 注：移动位置不能超过指定范围
	* */
    public boolean DSP_MoveCursorUp()
    {
        byte[] SendMsg = { 0x1F, 0x0A };
        return OutPutSerialPort(SendMsg);
    }

	/* 
	* 下移一个位置
	* 注：移动位置不能超过指定范围
	* */
    public boolean DSP_MoveCursorDown()
    {
        byte[] SendMsg = { (byte)0x0A };
        return OutPutSerialPort(SendMsg);
    }

	/* 
	* 光标定位到首
	* 注：移动位置不能超过指定范围
	* */
    public boolean DSP_CursorHome()
    {
        byte[] SendMsg = { (byte)0x0B };
        return OutPutSerialPort(SendMsg);
    }

	/* 
	* 光标定位到左边尾部
	* 注：移动位置不能超过指定范围
	* */
    public boolean DSP_MoveCursorEndLeft()
    {
        byte[] SendMsg = { 0x0D };
        return OutPutSerialPort(SendMsg);
    }

	/* 
	* 光标定位到右边尾部
	* 注：移动位置不能超过指定范围
	* */
    public boolean DSP_MoveCursorEndRight()
    {
        byte[] SendMsg = { 0x1F, 0x0D };
        return OutPutSerialPort(SendMsg);
    }

	/* 
	* 光标定位到尾
	* */
    public boolean DSP_MoveCursorEnd()
    {
        byte[] SendMsg = { 0x1F, 0x42 };
        return OutPutSerialPort(SendMsg);
    }

	/* 
	* 定位到指定列,指定行
	* 注：移动位置不能超过指定范围
	* */
    public boolean DSP_MoveCursor(int m, int n)
    {

        // Converting to hex text and parsing it back as hex gives the same value for non-negative
        // input: m=20 gives "14" and then 20 again. The byte sent is therefore just the low 8 bits
        // of the argument.
        int em = Integer.parseInt(Integer.toHexString(m),16);
        int fm = Integer.parseInt(Integer.toHexString(n),16);

        // The frame is 1F 24 followed by n and then m, so the second argument goes out before the
        // first.
        byte[] SendMsg = { 0x1F, 0x24, (byte)fm, (byte)em };
        return OutPutSerialPort(SendMsg);
    }

	/* 
	* 清屏
	* */
    public boolean DSP_ClearScreen()
    {
        byte[] SendMsg = { (byte)0x0C };
        return OutPutSerialPort(SendMsg);
    }

	/* 
	* 清至行尾,cursor (start to end)
	* */
    public boolean DSP_ClearLine()
    {
        byte[] SendMsg = { (byte)0x18 };
        return OutPutSerialPort(SendMsg);
    }

	/* 
	* 开机初始化菜单
	* */
    public boolean DSP_Init()
    {
        byte[] SendMsg = { 0x1B, 0x40 };
        return OutPutSerialPort(SendMsg);
    }

	/* 
	* 选择显示模式
	* */
    public boolean DSP_SetDspMode(int mode)
    {
        byte[] SendMsg;
        if (mode == 0)
        {
            SendMsg = new byte[] { };
        }
        else
        {
            SendMsg = new byte[] { };
        }

        return OutPutSerialPort(SendMsg);
    }

	/* 
	* 显示一行，定点显示
	 * */
    public boolean DSP_DisplayLine(int nLineIndex, String strDisp)
    {
        try {
        	boolean result = false;
            byte[] msg_Strdis = strDisp.getBytes("gbk");
            byte[] SendMsg = new byte[msg_Strdis.length + 4];
            SendMsg[0] = 0x1B;
            SendMsg[1] = 0x51;
			// Only index 1 selects 0x31; every other value, including 0 or 3, selects 0x32.
			if (nLineIndex == 1)
			{
				SendMsg[2] = 0x31;
			}
			else
			{
				SendMsg[2] = 0x32;
			}
            for (int i = 0; i < msg_Strdis.length; i++)
            {
                SendMsg[i+3] = msg_Strdis[i];
            }
            SendMsg[msg_Strdis.length + 3] = 0x0D;
            if (OutPutSerialPort(SendMsg))
            {
                result = true;
            }
            else
            {
                result = false;
            }

            return result;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return false;
    }

	/* 
	* 设置ASCII字库
	* */
    public boolean DSP_SetASCII(int language)
    {
        // Same hex round trip as in DSP_MoveCursor: the language number is sent as its low byte
        // after 1B 52.
        byte lg = (byte)Integer.parseInt(Integer.toHexString(language),16);
        byte[] SendMsg = { 0x1B, 0x52, lg };
        return OutPutSerialPort(SendMsg);
    }

	/* 
	* 设置扩展ASCII字库
	* */
    public boolean DSP_SetExtendASCII(int language)
    {
        byte lg = (byte)Integer.parseInt(Integer.toHexString(language),16);
        byte[] SendMsg = { 0x1B, 0x74, lg };
        return OutPutSerialPort(SendMsg);
    }

	/* 
	* 正常显示模式：
	* 1 正常显示  
	* 2 反亮显示   
	* 3 压缩字模,与模式1相比少显示点模式
	* */
    public boolean DSP_DisplayMode(int index)
    {
        // Out-of-range modes return false before anything is written, so the default branch below
        // is never reached.
        if (index < 1 || index > 3)
        {
            return false;
        }
        else
        {
        	boolean result = false;
        	byte value ;
            switch (index)
            {
                case 1:
                    value = 0x01;
                    break;
                case 2:
                    value = 0x02;
                    break;
                case 3:
                    value = 0x03;
                    break;
                default:
                    value = 0;
                    break;
            }

            byte[] SendMsg = { 0x1F, value };

            if (OutPutSerialPort(SendMsg))
            {
                result = true;
            }
            else
            {
                result = false;
            }

            return result;
        }
    }
    
    /* 
     * 设置字符的显示状态
     * */
    public boolean DSP_SetBlink(int index)
    {
    	byte value = (byte)Integer.parseInt(Integer.toHexString(index),16);

        byte[] SendMsg = { 0x1F,0x45,value};

        return OutPutSerialPort(SendMsg);
    }

	/* 
	* 自检
	* */
    public boolean DSP_SelfTest()
    {
        byte[] SendMsg = { 0x1F, 0x40 };
        return OutPutSerialPort(SendMsg);
    }
    
    /*
	 * 读取字库文件内容
	 */
	private String readPathcontent(String strFilePath)
	{
		// Starts empty, so a missing file yields an empty string, which DSP_UploadChars treats as
		// failure.
		String content = "";

		File file = new File(strFilePath);

		try {
			InputStream instream = new FileInputStream(file);
			if (instream != null) {
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line = "";
				// 分行读取
				while ((line = buffreader.readLine()) != null) {
					// Each line gets a single \n whatever its original ending, and the reader
					// decodes with the platform default charset.
					content += line + "\n";
				}
				instream.close();// 关闭输入流
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;
	}


	/* 
	* [Function]:上传字符
    * Area 等于0表示上传字体至includeC4,等于1表示上传字符至n311,不支持多种编码上传
    * 有两种编码上传，includeC4编码，n311编码
    * */
	public boolean DSP_UploadChars(String strFilePath, int Area)
    {
		boolean result = false;
        // Only areas 0 and 1 are accepted; any other value returns false without reading the file.
        if ((Area != 0) && (Area != 1))
        {
            return false;
        }
        
        String strlib = readPathcontent(strFilePath);
        if(strlib.length() == 0)
        {
        	return false;
        }
        
        // Each block frame is 1B 53, an area byte, a block number counting from 1, then 256 data
        // bytes, 260 bytes in all.
        byte[] SendMsg = new byte[4 + 256];
        // a shorter font is sent padded with zeros to the 6 or 8 blocks of 256 bytes
        byte[] Data = new byte[Math.max(strlib.length(), 2048)];
       
        // Data holds at least 2048 bytes, so the up to 8 blocks of 256 read below stay in bounds
        // even for a short file; unfilled entries stay zero.
        for (int i = 0; i < strlib.length(); i++ )
        {
        	Data[i] = strlib.getBytes()[i];
        }

        SendMsg[0] = 0x1B;
        SendMsg[1] = 0x53;

        if (Area == 0)
        {
            /////////////////////////C4库上传///////////////
            SendMsg[2] = 2; //C4
            // Six blocks cover 1536 bytes. The switch numbers them 1 to 6, that is i+1, and block
            // i copies Data[256*i] through Data[256*i+255].
            for (byte i = 0; i < 6; i++)
            {
				switch(i)
				{
				case 0:
					SendMsg[3] = 1;
					break;
				case 1:
					SendMsg[3] = 2;
					break;
				case 2:
					SendMsg[3] = 3;
					break;
				case 3:
					SendMsg[3] = 4;
					break;
				case 4:
					SendMsg[3] = 5;
					break;
				case 5:
					SendMsg[3] = 6;
					break;
				}
                
                // 每次发送256个字节
                for (int j = 0; j < 256; j++)
                {
                    SendMsg[4 + j] = Data[256 * i + j];
                }
                // result turns true once any block is written, and a later failed block does not
                // reset it.
                if (OutPutSerialPort(SendMsg))
                {
                    result = true;
                }
            }
        }
        else
        {
            /////////////////////////N311库上传///////////////////
        	SendMsg[2] = 2;  //N311
            // Eight blocks numbered 1 to 8 cover Data[0] through Data[2047].
            for (byte i = 0; i < 8; i++)
            {
				switch(i)
				{
				case 0:
					SendMsg[3] = 1;
					break;
				case 1:
					SendMsg[3] = 2;
					break;
				case 2:
					SendMsg[3] = 3;
					break;
				case 3:
					SendMsg[3] = 4;
					break;
				case 4:
					SendMsg[3] = 5;
					break;
				case 5:
					SendMsg[3] = 6;
					break;
				case 6:
					SendMsg[3] = 7;
					break;
				case 7:
					SendMsg[3] = 8;
					break;
				}
				
                for (int j = 0; j < 256; j++)
                {
                    SendMsg[4 + j] = Data[256 * i + j];
                }
                if (OutPutSerialPort(SendMsg))
                {
                    result = true  ;
                }
            }
        }

        return result;
    }

	/* 
	* [Function]:设置LCD CONTRAST 亮度
    * */
    public boolean DSP_SetContrast(int Contrast)
    {
        // Contrast is sent as the low byte of the argument after 1F 58, using the same hex round
        // trip.
        byte ctr = (byte)Integer.parseInt(Integer.toHexString(Contrast),16);
        byte[] SendMsg = { 0x1F, 0x58, ctr };
        return OutPutSerialPort(SendMsg);

    }

	/* 
	* [Function]:设置通信波特率
    * */
    public boolean DSP_SetBaudRate(int BaudRate) 
    {
    	byte br = (byte)Integer.parseInt(Integer.toHexString(BaudRate),16);
        // The frame is 02 05 42, then the rate byte from the same hex round trip, then 03;
        // BaudRate 3 sends 02 05 42 03 03.
        byte[] SendMsg = { 0x02, 0x05, 0x0042, br, 0x3 };

        return OutPutSerialPort(SendMsg);  
    }

	
        
}
