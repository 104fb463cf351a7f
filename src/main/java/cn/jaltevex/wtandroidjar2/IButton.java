/*
 * Talks to a key reader on a serial port through one ComIO. Each request writes a two-byte command
 * starting with 1B, optionally followed by data, then waits up to a timeout for the reply.
 * IBTN_GetSN returns the count of serial-number bytes read, while IBTN_Write and IBTN_Read judge
 * success from the reply contents.
 */
package cn.jaltevex.wtandroidjar2;

import java.io.IOException;

public class IButton {
	
	private ComIO comio;
	
	public IButton(String dev){
		comio=new ComIO(dev);
	}
	
	public IButton(String dev,ComIO.Baudrate baudrate){
		comio=new ComIO(dev);
		comio.setSerialBaudrate(baudrate);
	}
	
	/* 
	* 关闭Com
	*/
	public void IBTN_Close()
	{
		comio.readFinish();
	}
	
	private int read(byte[] buffer, int offset, int length){
		return comio.read(buffer, offset, length);
	}
	
	private int read(byte[] buffer, final int offset, final int length, final long timeout){
		return comio.read(buffer, offset, length, timeout);
	}
	
	/* 
	* 得到钥匙的SN
	* */
	public int IBTN_GetSN(byte[] sn){
		int res=0;
		try {
			byte[] send={0x1B, 0x01};
			comio.write(send);
			// Returns whatever count the timed read reports, or 0 if the command write throws.
			res=read(sn,0,sn.length,100);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return res;
	}
	
	/* 
	* 往钥匙写数据
	* */
	public boolean IBTN_Write(byte[] data){
		boolean res=false;
		byte[] temp=new byte[data.length+2];
		temp[0]= 0x1B;
		temp[1]= 0x00;
		for (int i = 0; i < data.length; i++){
			temp[i+2]=data[i];
		}
		try {
			comio.write(temp);
			byte[] buffer = new byte[3];
			comio.read(buffer,0,3,300);
			// Success needs the third reply byte to be 1; a short or missing reply leaves the
			// zeroed buffer, so it reads as failure.
			if(buffer[2]==1){
				res=true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	/* 
	* 读取钥匙数据
	* */
	public boolean IBTN_Read(byte[] data){
		boolean res=false;
		try {
			
			byte[] send={0x1B, 0x02};
			comio.write(send);
			int rev = comio.read(data,0,data.length,300);
			
			// A reply that starts 1B 02 AA counts as failure even though bytes arrived.
			if(rev > 0 && !(data[0] == 0x1B && data[1] == 0x02 && data[2] == (byte)0xAA)){
				res=true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
}
