/*
 * Talks to a card reader over one ComIO serial port, reading track data and changing the reader's
 * settings. The track, sentinel, beep, IBM and sequence setters each follow the same steps.
 * MSR_GetConfiguration sends a query and reads the reply, and the setter changes one or a few
 * bytes of it. It then rebuilds a frame one byte longer, with 0x2a at position 1 and 0x7e inserted
 * at position 4, and writes it back, returning false if nothing was read or the write throws. The
 * header, separator and suffix setters instead start from a fixed 149-byte frame, walk its
 * length-prefixed fields to the one they replace, and splice in the new text. MSR_GetTrackData
 * reads one burst, splits it at each 0x1b byte and turns each piece into a labelled line through
 * AnalyticalData.
 */
package cn.jaltevex.wtandroidjar2;

import java.io.IOException;

/**
 * * 此类为读取MSR磁条卡
 * 如果需要读取磁条卡信息，则必须初始化串口
 */
public class Msr{
	/**
	 * The single port that every public method reads from or writes to; it is set once in a
	 * constructor and never replaced, so all configuration and track reads share it.
	 */
	private  ComIO comio ;//串口操作类
	/**
	 * 类的构造函数
	 * 
	 */

	public  Msr(String devicePath) {
		comio=new ComIO(devicePath);
	}
	
	/**
	 * Same as the one-argument constructor, then applies the baud rate to the new port before any
	 * read or write can run.
	 */
	public  Msr(String devicePath,ComIO.Baudrate baudrate) {
		comio=new ComIO(devicePath);
		comio.setSerialBaudrate(baudrate);
	}

	
	/**
	 * 关闭串口
	 */
	public void MSR_Close(){
		// Delegates to the port's readFinish; the object keeps the same ComIO afterwards, and no
		// method here creates a new one.
		comio.readFinish();
	}

	/**
	 * 此方法是读取串口
	 * @param buffer 存放读取到的数据
	 * @param offset 数据偏移的位置
	 * @param length 读取数据的长度
	 * 
	 * @return 读取到的字节数
	 */
	private int read(byte[] buffer, int offset, int length){
		// Leaves timing to ComIO's three-argument read, unlike the public overload that passes an
		// explicit timeout.
		return comio.read(buffer,offset,length);
	}
	
	/**
	 * 此方法是读取串口
	 * @param buffer 存放读取到的数据
	 * @param offset 数据偏移的位置
	 * @param length 读取数据的长度
	 * @param millisecond  串口读取数据的超时时间（毫秒）
	 * @return 读取到的字节数
	 */
	public int read(byte[] buffer, int offset, int length,long millisecond){
		// Returns whatever ComIO reports; MSR_GetTrackData treats a negative count as an error and
		// zero as no data.
		return comio.read(buffer,offset,length,millisecond);
	}

	/**
	 * 读取所有配置寄存器
	 * @param  configbytes     所有寄存器的字节流
	 * @return 读取到的字节数
	 */
	public int MSR_GetConfiguration(byte[] configbytes ){
		// This stays 0 when the write or read throws or nothing answers. Callers then return false.
		int lenth=0;
		// The five-byte query is written first and only then is the reply read, so the reply lands
		// in configbytes from index 0; every setter's index arithmetic depends on that alignment.
		byte b[] = new byte[5];
		b[0] = 0x1b;
		b[1] = 0x29;
		b[2] = 0x00;
		b[3] = 0x01;
		b[4] = 0x7E;
		try {
			comio.write(b);
			// Waits at most 500 ms for up to 300 bytes; the count returned is the only length the
			// setters use when they rebuild the frame.
			lenth=comio.read(configbytes,0,300,500);

		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return lenth;
	}

	/**
	 * 返回磁条卡数据字符串
	 * @param  pt1  第一磁道设置值
	 * @param  pt2  第二磁道设置值
	 * @param  pt3  第三磁道设置值
	 * @return 返回磁条卡数据字符串
	 */
	public String MSR_GetTrackData(byte pt1,byte pt2,byte pt3){
		int j=0;
		int[] index=new int[3] ;
		byte[] buf=new byte[300];
		// One read with a 500 ms limit collects what the reader has sent; data arriving after that
		// window is not seen by this call.
		int lentoks =  comio.read(buf,0,300,500);
		String SerialData = new String();
		// A negative count and a zero count both end with an empty string; only a positive count
		// is scanned.
		if(lentoks<0){
			SerialData="";
		}else{
			if (lentoks > 0) {
				// Records where each 0x1b byte sits; each one starts a segment, and any bytes
				// before the first are ignored.
				for (int i = 0; i < lentoks; i++) {
					if (buf[i] == 0x1b) {
						index[j]=i;
						j++;
					}
				}
				// Each segment runs from just after its 0x1b to the next 0x1b, or to the end of
				// the read for the last one. Example: markers at 0 and 20 with 45 bytes read give
				// AnalyticalData(buf,1,20) and AnalyticalData(buf,21,45), joined by "\r\n". With
				// no marker the default branch leaves the result empty.
				switch (j){
					case 1:
						SerialData=AnalyticalData(buf,index[0]+1,lentoks,pt1,pt2,pt3);
						break;
					case 2:
						SerialData=AnalyticalData(buf,index[0]+1,index[1],pt1,pt2,pt3);
						SerialData=SerialData+"\r\n"+AnalyticalData(buf,index[1]+1,lentoks,pt1,pt2,pt3);
						break;
					case 3:
						SerialData=SerialData+AnalyticalData(buf,index[0]+1,index[1],pt1,pt2,pt3);
						SerialData=SerialData+"\r\n"+AnalyticalData(buf,index[1]+1,index[2],pt1,pt2,pt3);
						SerialData=SerialData+"\r\n"+AnalyticalData(buf,index[2]+1,lentoks,pt1,pt2,pt3);
						break;
					default:
						break;

				}

			}
		}
		return SerialData;
	}

	/**
	 * 对读取出来的数据进行分析
	 * @param content 存放读取到的数据
	 * @param index 此数据中读取到的磁道的首地址
	 * @param  Length 此数据中读取到的磁道的末地址
	 * @param  pt1 第一磁道设置值（53时少取末尾两个字节）
	 * @param  pt2 第二磁道设置值（54时少取末尾两个字节）
	 * @param  pt3 第三磁道设置值（55时少取末尾两个字节）
	 * 
	 * @return String
	 */
	private String AnalyticalData(byte[] content,int index,int Length,byte pt1,byte pt2,byte pt3){
		int i;
		String SerialData="";
		// The first byte of a segment picks its label: 2, 3 and 4 give Track1, Track2 and Track3,
		// and any other value yields an empty string.
		if(content[index]==2){
			SerialData="Track1:";
				if(pt1==53){
					for ( i = index+2; i < Length-3; i++) {
						SerialData = SerialData + String.valueOf((char) content[i]);
					}
				}else{
					for ( i = index+2; i < Length-1; i++) {
						SerialData = SerialData + String.valueOf((char) content[i]);
					}
				}
		}else if(content[index]==3){
			SerialData="Track2:";
			// Same trimming rule as track 1, keyed on pt2 being 54.
			if(pt2==54){
				for ( i = index+2; i < Length-3; i++) {
					SerialData = SerialData + String.valueOf((char) content[i]);
				}
			}else{
				for ( i = index+2; i < Length-1; i++) {
					SerialData = SerialData + String.valueOf((char) content[i]);
				}
			}
		}
		else if(content[index]==4){
			SerialData="Track3:";
			// Same rule again, keyed on pt3 being 55.
			if(pt3==55){
				for ( i = index+2; i < Length-3; i++) {
					SerialData = SerialData + String.valueOf((char) content[i]);
				}
			}else{
				for ( i = index+2; i < Length-1; i++) {
					SerialData = SerialData + String.valueOf((char) content[i]);
				}
			}
		}
		return SerialData;

	}

	/**
	 * 打开各个磁道
	 * @param a 磁道号
	 * @return 返回是否成功设置
	 */
	public boolean MSR_EnableTracks(int a){
		byte configbytes[]=new byte[100];
		// Fetches the reader's current settings first, so only the chosen byte changes and every
		// other setting goes back as it was; a count of zero or less stops here with false.
		int lenth=MSR_GetConfiguration(configbytes);
		if (lenth <= 0) return false;
		// Tracks 1 and 2 map to config bytes 14 and 15; any other value, including out-of-range
		// numbers, sets byte 16.
		if(a==1){
			configbytes[14]=0x30;
		}else if(a==2){
			configbytes[15]=0x30;
		}else{
			configbytes[16]=0x30;
		}
		// The rebuilt frame is one byte longer than the reply. Bytes 0 and 2 are copied and byte 1
		// becomes 0x2a. Byte 3 is the reply's byte 3 plus one, 0x7e is inserted at 4, and reply
		// bytes 4..lenth-1 shift up by one. Example: lenth 20 gives a 21-byte frame with
		// b[5]=configbytes[4] through b[20]=configbytes[19], so configbytes[14] is sent as b[15].
		byte b[] = new byte[lenth+1];
		b[0]=configbytes[0];
		b[1]=0x2a;
		b[2]=configbytes[2];
		// The cast keeps the low eight bits, so a reply byte of 0x7F becomes 0x80 instead of
		// overflowing into a larger value.
		b[3]=(byte)(configbytes[3]+1);
		b[4]=0x7e;
		for(int i=5;i<lenth+1;i++){
			b[i]=configbytes[i-1];
		}
		try {
			comio.write(b);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// True only means the write did not throw; no acknowledgement is read back.
		return true;

	}

	/**
	 * 关闭磁道
	 * @param  mode: 1 关闭第1磁道，2 关闭第2磁道，3 关闭第3磁道，4 关闭所有磁道
	 * @return 返回是否成功设置
	 */
	public boolean MSR_DisableTracks(int mode) {
		byte configbytes[] = new byte[100];
		int lenth = MSR_GetConfiguration(configbytes);
		if (lenth <= 0) return false;
		// Each track has its own disable value, 0x35, 0x36 and 0x37 for bytes 14 to 16. Mode 4
		// writes all three, and any other mode leaves the settings unchanged but still writes them
		// back.
		switch (mode){
			case 1:
				configbytes[14] = 0x35;
				break;
			case 2:
				configbytes[15] = 0x36;
				break;
			case 3:
				configbytes[16] = 0x37;
				break;
			case 4:
				configbytes[14] = 0x35;
				configbytes[15] = 0x36;
				configbytes[16] = 0x37;
				break;
			default:
				break;

		}
		// Same frame layout as in MSR_EnableTracks; the worked example there applies.
		byte b[] = new byte[lenth + 1];
		b[0] = configbytes[0];
		b[1] = 0x2a;
		b[2] = configbytes[2];
		b[3] = (byte) (configbytes[3] + 1);
		b[4] = 0x7e;
		for (int i = 5; i < lenth + 1; i++) {
			b[i] = configbytes[i - 1];
		}
		try {
			comio.write(b);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 设置各个磁道首哨兵
	 * @param pt  磁道号
	 * @param c  哨兵的ASCII码值
	 * @return 返回是否成功设置
	 */
	public boolean MSR_SetStartSentinel(int pt,char c){
		byte configbytes[]=new byte[100];
		int lenth=MSR_GetConfiguration(configbytes);
		if (lenth <= 0) return false;
		byte b1=(byte)(Integer.parseInt(Integer.toHexString(c),16));

		// Start sentinels for tracks 1, 2 and 3 sit at config bytes 6, 8 and 10; any other pt
		// sends the settings back unchanged.
		switch (pt){
			case 1:
				configbytes[6]=b1;
				break;
			case 2:
				configbytes[8]=b1;
				break;
			case 3:
				configbytes[10]=b1;
				break;
			default:
				break;
		}

		byte b[] = new byte[lenth+1];
		b[0]=configbytes[0];
		b[1]=0x2a;
		b[2]=configbytes[2];
		b[3]=(byte)(configbytes[3]+1);
		b[4]=0x7e;
		for(int i=5;i<lenth+1;i++){
			b[i]=configbytes[i-1];
		}
		try {
			comio.write(b);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 往串口写数据
	 * @param  buffer  字节流数据
	 * @return 返回是否成功设置
	 */
	public boolean MSR_Write(byte[] buffer){
		try {
			// Raw pass-through with no framing, so the caller must supply a complete command;
			// false only when the write throws.
			comio.write(buffer);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 *设置各个磁道尾哨兵
	 * @param pt  磁道号
	 * @param c  哨兵的ASCII码值
	 * @return  返回是否成功设置
	 */
	public boolean MSR_SetEndSentinel(int pt,char c){
		byte configbytes[]=new byte[100];
		int lenth=MSR_GetConfiguration(configbytes);
		if (lenth <= 0) return false;
		byte b1=(byte)(Integer.parseInt(Integer.toHexString(c),16));

		// End sentinels sit right after the start ones, at config bytes 7, 9 and 11.
		switch (pt){
			case 1:
				configbytes[7]=b1;
				break;
			case 2:
				configbytes[9]=b1;
				break;
			case 3:
				configbytes[11]=b1;
				break;
			default:
				break;
		}

		byte b[] = new byte[lenth+1];
		b[0]=configbytes[0];
		b[1]=0x2a;
		b[2]=configbytes[2];
		b[3]=(byte)(configbytes[3]+1);
		b[4]=0x7e;
		for(int i=5;i<lenth+1;i++){
			b[i]=configbytes[i-1];
		}
		try {
			comio.write(b);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 打开蜂鸣
	 * @return  返回是否成功设置
	 */
	public boolean MSR_EnableBeep(){
		byte configbytes[]=new byte[100];
		int lenth=MSR_GetConfiguration(configbytes);
		if (lenth <= 0) return false;
		// Sets bit 0 of config byte 12 and leaves its other bits as read.
		configbytes[12]=(byte)(configbytes[12]|0x01);

		byte b[] = new byte[lenth+1];
			b[0]=configbytes[0];
			b[1]=0x2a;
			b[2]=configbytes[2];
			b[3]=(byte)(configbytes[3]+1);
			b[4]=0x7e;
		for(int i=5;i<lenth+1;i++){
			b[i]=configbytes[i-1];
		}
		try {
			comio.write(b);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 关闭蜂鸣
	 * @return 返回是否成功设置
	 */
	public boolean MSR_DisableBeep(){
		byte configbytes[]=new byte[100];
		int lenth=MSR_GetConfiguration(configbytes);
		if (lenth <= 0) return false;
		// Clears only bit 0 of byte 12, the same bit MSR_EnableBeep sets.
		configbytes[12]=(byte)(configbytes[12]&0xfe);

		byte b[] = new byte[lenth+1];
		b[0]=configbytes[0];
		b[1]=0x2a;
		b[2]=configbytes[2];
		b[3]=(byte)(configbytes[3]+1);
		b[4]=0x7e;
		for(int i=5;i<lenth+1;i++){
			b[i]=configbytes[i-1];
		}
		try {
			comio.write(b);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 打开IBM设置
	 * @return 返回是否成功设置
	 */
	public boolean MSR_EnableIBM(){
		byte configbytes[]=new byte[100];
		int lenth=MSR_GetConfiguration(configbytes);
		if (lenth <= 0) return false;
		// Sets bit 2 (0x04) of the same byte 12 that holds the beep bit.
		configbytes[12]=(byte)(configbytes[12]|0x04);

		byte b[] = new byte[lenth+1];
		b[0]=configbytes[0];
		b[1]=0x2a;
		b[2]=configbytes[2];
		b[3]=(byte)(configbytes[3]+1);
		b[4]=0x7e;
		for(int i=5;i<lenth+1;i++){
			b[i]=configbytes[i-1];
		}
		try {
			comio.write(b);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 关闭IBM设置
	 * @return 返回是否成功设置
	 */
	public boolean MSR_DisalbeIBM(){
		byte configbytes[]=new byte[100];
		int lenth=MSR_GetConfiguration(configbytes);
		if (lenth <= 0) return false;

		byte b[] = new byte[lenth+1];
		b[0]=configbytes[0];
		b[1]=0x2a;
		b[2]=configbytes[2];
		b[3]=(byte)(configbytes[3]+1);
		b[4]=0x7e;
		// This change still reaches the frame even though the header bytes are already set,
		// because the copy loop below reads configbytes afterwards; byte 12 is sent as b[13] with
		// bit 2 cleared.
		configbytes[12]=(byte)(configbytes[12]&0xfb);

		for(int i=5;i<lenth+1;i++){
			b[i]=configbytes[i-1];
		}
		try {
			comio.write(b);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 设置读磁道顺序
	 * @param a 磁道号
	 * @param b 磁道号
	 * @param c 磁道号
	 * @return  返回是否成功设置
	 */
	public boolean MSR_ReadSequence(int a,int b,int c){
		byte configbytes[]=new byte[100];
		int lenth=MSR_GetConfiguration(configbytes);
		if (lenth <= 0) return false;
		// Stays false unless the write completes, so a failed config read and a thrown write both
		// end in false.
		boolean flag =false;
		// The three arguments fill config bytes 15, 16 and 17 in order with 0x31, 0x32 or 0x33; a
		// value outside 1..3 leaves that position as the reader reported it.
		switch (a){
			case 1:
				configbytes[15]=0x31;
				break;
			case 2:
				configbytes[15]=0x32;
				break;
			case 3:
				configbytes[15]=0x33;
				break;
			default:
				break;
		}

		switch (b){
			case 1:
				configbytes[16]=0x31;
				break;
			case 2:
				configbytes[16]=0x32;
				break;
			case 3:
				configbytes[16]=0x33;
				break;
			default:
				break;
		}

		switch (c){
			case 1:
				configbytes[17]=0x31;
				break;
			case 2:
				configbytes[17]=0x32;
				break;
			case 3:
				configbytes[17]=0x33;
				break;
			default:
				break;
		}

		byte b1[] = new byte[lenth+1];
		b1[0]=configbytes[0];
		b1[1]=0x2a;
		b1[2]=configbytes[2];
		b1[3]=(byte)(configbytes[3]+1);
		b1[4]=0x7e;
		for(int i=5;i<lenth+1;i++){
			b1[i]=configbytes[i-1];
		}
		try {
			comio.write(b1);
			flag=true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}
	/**
	 * 字节数组截取
	 * @param One  字节流
	 * @param StartIndex 起始位置
	 * @param length 长度
	 * @return 返回截取的字节流
	 */
	private byte[] ByteInterCepting(byte[] One,int StartIndex,int length){
		// Copies length bytes from One starting at StartIndex into a new array. A range past the
		// end of One throws ArrayIndexOutOfBoundsException, and length 0 gives an empty array.
		byte[] Two = new byte[length];
		for(int i=0;i<length;i++){
			Two[i]=One[i+StartIndex];
		}
		return Two;
	}

	/**
	 * 自定义包头
	 * @param strHeader 包头字符串
	 * @return 返回是否成功设置
	 */
	public boolean MSR_SetHeader(String strHeader){
		// Unlike the other setters, this starts from a fixed 149-byte frame rather than the
		// reader's current settings, so every other field is sent exactly as written here.
		byte b1[] = new byte[149];
		b1[0]=0x1B;
		b1[1]=0x30;
		b1[2]=0x00;
		b1[3]=(byte)0x92;
		b1[4]=0x01;
		b1[5]=0x0A;
		b1[6]=0x3F;
		b1[7]=0x3B;
		b1[8]=0x3B;
		b1[9]=0x3F;
		b1[10]=0x3B;
		b1[11]=0x3F;
		b1[12]=0x08;
		b1[13]=0x30;
		b1[14]=0x30;
		b1[15]=0x30;
		b1[16]=0x02;
		b1[17]=0x11;
		b1[18]=0x2C;
		b1[19]=0x02;
		b1[20]=0x1E;
		b1[21]=0x02;
		b1[22]=0x34;
		b1[23]=0x02;
		b1[24]=0x20;
		b1[25]=0x02;
		b1[26]=0x21;
		b1[27]=0x02;
		b1[28]=0x22;
		b1[29]=0x02;
		b1[30]=0x24;
		b1[31]=0x34;
		b1[32]=0x02;
		b1[33]=0x26;
		b1[34]=0x02;
		b1[35]=0x03;
		b1[36]=0x0c;
		b1[37]=0x27;
		b1[38]=0x02;
		b1[39]=0x25;
		b1[40]=0x02;
		b1[41]=0x2E;
		b1[42]=0x36;
		b1[43]=0x2D;
		b1[44]=0x37;
		b1[45]=0x38;
		b1[46]=0x27;
		b1[47]=0x1e;
		b1[48]=0x1f;
		b1[49]=0x04;
		b1[50]=0x0c;
		b1[51]=0x20;
		b1[52]=0x21;
		b1[53]=0x22;
		b1[54]=0x23;
		b1[55]=0x24;
		b1[56]=0x25;
		b1[57]=0x26;
		b1[58]=0x02;
		b1[59]=0x33;
		b1[60]=0x33;
		b1[61]=0x02;
		b1[62]=0x36;
		b1[63]=0x05;
		b1[64]=0x0d;
		b1[65]=0x2e;
		b1[66]=0x02;
		b1[67]=0x37;
		b1[68]=0x02;
		b1[69]=0x38;
		b1[70]=0x02;
		b1[71]=0x1f;
		b1[72]=0x04;
		b1[73]=0x05;
		b1[74]=0x06;
		b1[75]=0x07;
		b1[76]=0x08;
		b1[77]=0x09;
		b1[78]=0x06;
		b1[79]=0x0a;
		b1[80]=0x0a;
		b1[81]=0x0b;
		b1[82]=0x0c;
		b1[83]=0x0d;
		b1[84]=0x0e;
		b1[85]=0x0f;
		b1[86]=0x10;
		b1[87]=0x11;
		b1[88]=0x12;
		b1[89]=0x13;
		b1[90]=0x07;
		b1[91]=0x07;
		b1[92]=0x17;
		b1[93]=0x18;
		b1[94]=0x19;
		b1[95]=0x1a;
		b1[96]=0x1b;
		b1[97]=0x1c;
		b1[98]=0x1d;
		b1[99]=0x08;
		b1[100]=0x0c;
		b1[101]=0x2f;
		b1[102]=0x31;
		b1[103]=0x30;
		b1[104]=0x02;
		b1[105]=0x23;
		b1[106]=0x02;
		b1[107]=0x2d;
		b1[108]=0x35;
		b1[109]=0x04;
		b1[110]=0x05;
		b1[111]=0x06;
		b1[112]=0x07;
		b1[113]=0x09;
		b1[114]=0x0a;
		b1[115]=0x08;
		b1[116]=0x09;
		b1[117]=0x0a;
		b1[118]=0x0b;
		b1[119]=0x0c;
		b1[120]=0x0d;
		b1[121]=0x0e;
		b1[122]=0x0f;
		b1[123]=0x10;
		b1[124]=0x11;
		b1[125]=0x0a;
		b1[126]=0x0a;
		b1[127]=0x12;
		b1[128]=0x13;
		b1[129]=0x14;
		b1[130]=0x15;
		b1[131]=0x16;
		b1[132]=0x17;
		b1[133]=0x18;
		b1[134]=0x19;
		b1[135]=0x1a;
		b1[136]=0x1b;
		b1[137]=0x0b;
		b1[138]=0x0a;
		b1[139]=0x1c;
		b1[140]=0x1d;
		b1[141]=0x02;
		b1[142]=0x2f;
		b1[143]=0x02;
		b1[144]=0x31;
		b1[145]=0x02;
		b1[146]=0x30;
		b1[147]=0x02;
		b1[148]=0x35;
		char[] charheader = strHeader.toCharArray();
		// Walks the template as length-prefixed fields; String.valueOf followed by parseInt only
		// reproduces each signed byte. Byte 5 is 10, byte 17 (5+10+2) is 17, and byte 36
		// (5+10+2+17+2) is 12, the length of the field being replaced.
		int onelenth =Integer.parseInt(String.valueOf(b1[5]));
		int twolenth =Integer.parseInt(String.valueOf(b1[5+onelenth+2]));
		int oldheaderleng =Integer.parseInt(String.valueOf(b1[5+onelenth+2+twolenth+2]));
		byte[] newBytes  =new byte[b1.length-oldheaderleng+charheader.length];
		// Keeps the first 35 bytes (5+1+10+2+17). Byte 35 already holds 3, the value the new field
		// starts with, followed by the new length.
		byte [] newByte =ByteInterCepting(b1,0,5+1+onelenth+2+twolenth);
		byte [] newheader =new byte[charheader.length+2];
		newheader[0]=3;
		newheader[1]=(byte)charheader.length;
		// When the length changes the frame is rebuilt from three parts. The 35 kept bytes come
		// first, then the new field of n+2 bytes, then the 100 bytes from index 49
		// (5+1+10+17+4+12) to the end. That makes 137+n bytes, matching newBytes' size of
		// 149-12+n.
		if(oldheaderleng!=charheader.length){
			int i;
			for(i=0;i<newByte.length;i++){
				newBytes[i]=newByte[i];
			}
			for(i=0;i<charheader.length;i++)
			{
				// The cast keeps only the low eight bits of each char.
				newheader[i+2]=(byte)charheader[i];
			}
			for(i=0;i<newheader.length;i++)
			{
				newBytes[newByte.length+i]=newheader[i];
			}
			byte [] newByteend =ByteInterCepting(b1,5+1+onelenth+twolenth+4+oldheaderleng,b1.length-(5+1+onelenth+twolenth+4+oldheaderleng));
			for(i=0;i<newByteend.length;i++)
			{
				newBytes[newheader.length+newByte.length+i]=newByteend[i];
			}
			try {
				comio.write(newBytes);
				return true;
			} catch (IOException e) {
				e.printStackTrace();

				return false;
			}
		}else{
			// With an unchanged length the text overwrites bytes 37 onward in place, and the rest
			// of the 149-byte template is sent as is.
			for(int i=0;i<charheader.length;i++){
				b1[5+1+onelenth+2+twolenth+2+i]=(byte)charheader[i];
			}
			try {
				comio.write(b1);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * 设置包分隔符
	 * @param strSeparator 包分隔符字符串
	 * @return 返回是否成功设置
	 */
	public boolean MSR_SetSeparator(String strSeparator){
		byte b1[] = new byte[149];
		b1[0]=0x1B;
		b1[1]=0x30;
		b1[2]=0x00;
		b1[3]=(byte)0x92;
		b1[4]=0x01;
		b1[5]=0x0A;
		b1[6]=0x3F;
		b1[7]=0x3B;
		b1[8]=0x3B;
		b1[9]=0x3F;
		b1[10]=0x3B;
		b1[11]=0x3F;
		b1[12]=0x08;
		b1[13]=0x30;
		b1[14]=0x30;
		b1[15]=0x30;
		b1[16]=0x02;
		b1[17]=0x11;
		b1[18]=0x2C;
		b1[19]=0x02;
		b1[20]=0x1E;
		b1[21]=0x02;
		b1[22]=0x34;
		b1[23]=0x02;
		b1[24]=0x20;
		b1[25]=0x02;
		b1[26]=0x21;
		b1[27]=0x02;
		b1[28]=0x22;
		b1[29]=0x02;
		b1[30]=0x24;
		b1[31]=0x34;
		b1[32]=0x02;
		b1[33]=0x26;
		b1[34]=0x02;
		b1[35]=0x03;
		b1[36]=0x0c;
		b1[37]=0x27;
		b1[38]=0x02;
		b1[39]=0x25;
		b1[40]=0x02;
		b1[41]=0x2E;
		b1[42]=0x36;
		b1[43]=0x2D;
		b1[44]=0x37;
		b1[45]=0x38;
		b1[46]=0x27;
		b1[47]=0x1e;
		b1[48]=0x1f;
		b1[49]=0x04;
		b1[50]=0x0c;
		b1[51]=0x20;
		b1[52]=0x21;
		b1[53]=0x22;
		b1[54]=0x23;
		b1[55]=0x24;
		b1[56]=0x25;
		b1[57]=0x26;
		b1[58]=0x02;
		b1[59]=0x33;
		b1[60]=0x33;
		b1[61]=0x02;
		b1[62]=0x36;
		b1[63]=0x05;
		b1[64]=0x0d;
		b1[65]=0x2e;
		b1[66]=0x02;
		b1[67]=0x37;
		b1[68]=0x02;
		b1[69]=0x38;
		b1[70]=0x02;
		b1[71]=0x1f;
		b1[72]=0x04;
		b1[73]=0x05;
		b1[74]=0x06;
		b1[75]=0x07;
		b1[76]=0x08;
		b1[77]=0x09;
		b1[78]=0x06;
		b1[79]=0x0a;
		b1[80]=0x0a;
		b1[81]=0x0b;
		b1[82]=0x0c;
		b1[83]=0x0d;
		b1[84]=0x0e;
		b1[85]=0x0f;
		b1[86]=0x10;
		b1[87]=0x11;
		b1[88]=0x12;
		b1[89]=0x13;
		b1[90]=0x07;
		b1[91]=0x07;
		b1[92]=0x17;
		b1[93]=0x18;
		b1[94]=0x19;
		b1[95]=0x1a;
		b1[96]=0x1b;
		b1[97]=0x1c;
		b1[98]=0x1d;
		b1[99]=0x08;
		b1[100]=0x0c;
		b1[101]=0x2f;
		b1[102]=0x31;
		b1[103]=0x30;
		b1[104]=0x02;
		b1[105]=0x23;
		b1[106]=0x02;
		b1[107]=0x2d;
		b1[108]=0x35;
		b1[109]=0x04;
		b1[110]=0x05;
		b1[111]=0x06;
		b1[112]=0x07;
		b1[113]=0x09;
		b1[114]=0x0a;
		b1[115]=0x08;
		b1[116]=0x09;
		b1[117]=0x0a;
		b1[118]=0x0b;
		b1[119]=0x0c;
		b1[120]=0x0d;
		b1[121]=0x0e;
		b1[122]=0x0f;
		b1[123]=0x10;
		b1[124]=0x11;
		b1[125]=0x0a;
		b1[126]=0x0a;
		b1[127]=0x12;
		b1[128]=0x13;
		b1[129]=0x14;
		b1[130]=0x15;
		b1[131]=0x16;
		b1[132]=0x17;
		b1[133]=0x18;
		b1[134]=0x19;
		b1[135]=0x1a;
		b1[136]=0x1b;
		b1[137]=0x0b;
		b1[138]=0x0a;
		b1[139]=0x1c;
		b1[140]=0x1d;
		b1[141]=0x02;
		b1[142]=0x2f;
		b1[143]=0x02;
		b1[144]=0x31;
		b1[145]=0x02;
		b1[146]=0x30;
		b1[147]=0x02;
		b1[148]=0x35;
		char[] charseparator = strSeparator.toCharArray();
		// Same walk one field further: bytes 5, 17 and 36 give 10, 17 and 12, and byte 50 gives 12
		// for the field being replaced.
		int onelenth =Integer.parseInt(String.valueOf(b1[5]));
		int twolenth =Integer.parseInt(String.valueOf(b1[5+onelenth+2]));
		int threelenth =Integer.parseInt(String.valueOf(b1[5+onelenth+2+twolenth+2]));
		int oldSeparatorleng =Integer.parseInt(String.valueOf(b1[5+onelenth+2+twolenth+2+threelenth+2]));
		byte[] newBytes  =new byte[b1.length-oldSeparatorleng+charseparator.length];
		// Keeps bytes 0..48 (5+1+10+17+1+12+3 = 49 bytes); the new field starts at index 49.
		byte [] newByte =ByteInterCepting(b1,0,5+1+onelenth+twolenth+1+threelenth+3);
		byte [] newSeparator =new byte[charseparator.length+2];
		// The separator field is tagged 4.
		newSeparator[0]=4;
		newSeparator[1]=(byte)charseparator.length;
		if(oldSeparatorleng!=charseparator.length){
			int i;
			for(i=0;i<newByte.length;i++){
				newBytes[i]=newByte[i];
			}
			for(i=0;i<charseparator.length;i++)
			{
				newSeparator[i+2]=(byte)charseparator[i];
			}
			for(i=0;i<newSeparator.length;i++)
			{
				newBytes[newByte.length+i]=newSeparator[i];
			}
			// The tail starts at 63 (49 plus two prefix bytes and 12 old bytes) and runs for 86
			// bytes, so 49+(n+2)+86 = 137+n fills newBytes exactly.
			byte [] newByteend =ByteInterCepting(b1,5+1+onelenth+2+twolenth+2+threelenth+2+oldSeparatorleng,b1.length-(5+1+onelenth+2+twolenth+2+threelenth+2+oldSeparatorleng));
			for(i=0;i<newByteend.length;i++)
			{
				newBytes[newSeparator.length+newByte.length+i]=newByteend[i];
			}
			try {
				comio.write(newBytes);
				return true;
			} catch (IOException e) {
				e.printStackTrace();

				return false;
			}
		}else{
			// With an unchanged length the text overwrites from byte 51 in place.
			for(int i=0;i<charseparator.length;i++){
				b1[5+1+onelenth+2+twolenth+2+threelenth+2+i]=(byte)charseparator[i];
			}
			try {
				comio.write(b1);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * 设置包后缀
	 * @param strSuffix 包后缀字符串
	 * @return 返回是否成功设置
	 */
	public boolean MSR_SetSuffix(String strSuffix){
		byte b1[] = new byte[149];
		b1[0]=0x1B;
		b1[1]=0x30;
		b1[2]=0x00;
		b1[3]=(byte)0x92;
		b1[4]=0x01;
		b1[5]=0x0A;
		b1[6]=0x3F;
		b1[7]=0x3B;
		b1[8]=0x3B;
		b1[9]=0x3F;
		b1[10]=0x3B;
		b1[11]=0x3F;
		b1[12]=0x08;
		b1[13]=0x30;
		b1[14]=0x30;
		b1[15]=0x30;
		b1[16]=0x02;
		b1[17]=0x11;
		b1[18]=0x2C;
		b1[19]=0x02;
		b1[20]=0x1E;
		b1[21]=0x02;
		b1[22]=0x34;
		b1[23]=0x02;
		b1[24]=0x20;
		b1[25]=0x02;
		b1[26]=0x21;
		b1[27]=0x02;
		b1[28]=0x22;
		b1[29]=0x02;
		b1[30]=0x24;
		b1[31]=0x34;
		b1[32]=0x02;
		b1[33]=0x26;
		b1[34]=0x02;
		b1[35]=0x03;
		b1[36]=0x0c;
		b1[37]=0x27;
		b1[38]=0x02;
		b1[39]=0x25;
		b1[40]=0x02;
		b1[41]=0x2E;
		b1[42]=0x36;
		b1[43]=0x2D;
		b1[44]=0x37;
		b1[45]=0x38;
		b1[46]=0x27;
		b1[47]=0x1e;
		b1[48]=0x1f;
		b1[49]=0x04;
		b1[50]=0x0c;
		b1[51]=0x20;
		b1[52]=0x21;
		b1[53]=0x22;
		b1[54]=0x23;
		b1[55]=0x24;
		b1[56]=0x25;
		b1[57]=0x26;
		b1[58]=0x02;
		b1[59]=0x33;
		b1[60]=0x33;
		b1[61]=0x02;
		b1[62]=0x36;
		b1[63]=0x05;
		b1[64]=0x0d;
		b1[65]=0x2e;
		b1[66]=0x02;
		b1[67]=0x37;
		b1[68]=0x02;
		b1[69]=0x38;
		b1[70]=0x02;
		b1[71]=0x1f;
		b1[72]=0x04;
		b1[73]=0x05;
		b1[74]=0x06;
		b1[75]=0x07;
		b1[76]=0x08;
		b1[77]=0x09;
		b1[78]=0x06;
		b1[79]=0x0a;
		b1[80]=0x0a;
		b1[81]=0x0b;
		b1[82]=0x0c;
		b1[83]=0x0d;
		b1[84]=0x0e;
		b1[85]=0x0f;
		b1[86]=0x10;
		b1[87]=0x11;
		b1[88]=0x12;
		b1[89]=0x13;
		b1[90]=0x07;
		b1[91]=0x07;
		b1[92]=0x17;
		b1[93]=0x18;
		b1[94]=0x19;
		b1[95]=0x1a;
		b1[96]=0x1b;
		b1[97]=0x1c;
		b1[98]=0x1d;
		b1[99]=0x08;
		b1[100]=0x0c;
		b1[101]=0x2f;
		b1[102]=0x31;
		b1[103]=0x30;
		b1[104]=0x02;
		b1[105]=0x23;
		b1[106]=0x02;
		b1[107]=0x2d;
		b1[108]=0x35;
		b1[109]=0x04;
		b1[110]=0x05;
		b1[111]=0x06;
		b1[112]=0x07;
		b1[113]=0x09;
		b1[114]=0x0a;
		b1[115]=0x08;
		b1[116]=0x09;
		b1[117]=0x0a;
		b1[118]=0x0b;
		b1[119]=0x0c;
		b1[120]=0x0d;
		b1[121]=0x0e;
		b1[122]=0x0f;
		b1[123]=0x10;
		b1[124]=0x11;
		b1[125]=0x0a;
		b1[126]=0x0a;
		b1[127]=0x12;
		b1[128]=0x13;
		b1[129]=0x14;
		b1[130]=0x15;
		b1[131]=0x16;
		b1[132]=0x17;
		b1[133]=0x18;
		b1[134]=0x19;
		b1[135]=0x1a;
		b1[136]=0x1b;
		b1[137]=0x0b;
		b1[138]=0x0a;
		b1[139]=0x1c;
		b1[140]=0x1d;
		b1[141]=0x02;
		b1[142]=0x2f;
		b1[143]=0x02;
		b1[144]=0x31;
		b1[145]=0x02;
		b1[146]=0x30;
		b1[147]=0x02;
		b1[148]=0x35;
		char[] charsuffix = strSuffix.toCharArray();
		int onelenth =Integer.parseInt(String.valueOf(b1[5]));
		int twolenth =Integer.parseInt(String.valueOf(b1[5+onelenth+2]));
		int threelenth =Integer.parseInt(String.valueOf(b1[5+onelenth+2+twolenth+2]));
		// One field further again: byte 50 gives 12, and byte 64 gives 13 for the field being
		// replaced.
		int fourlenth =Integer.parseInt(String.valueOf(b1[5+onelenth+2+twolenth+2+threelenth+2]));
		int oldSuffixlenth =Integer.parseInt(String.valueOf(b1[5+onelenth+2+twolenth+2+threelenth+2+fourlenth+2]));
		byte[] newBytes  =new byte[b1.length-oldSuffixlenth+charsuffix.length];
		// Keeps bytes 0..62 (63 bytes); the new field starts at index 63.
		byte [] newByte =ByteInterCepting(b1,0,5+1+onelenth+2+twolenth+2+threelenth+2+fourlenth);
		byte [] newSuffix =new byte[charsuffix.length+2];
		// The suffix field is tagged 5.
		newSuffix[0]=5;
		newSuffix[1]=(byte)charsuffix.length;
		if(oldSuffixlenth!=charsuffix.length){
			int i;
			for(i=0;i<newByte.length;i++){
				newBytes[i]=newByte[i];
			}
			for(i=0;i<charsuffix.length;i++)
			{
				newSuffix[i+2]=(byte)charsuffix[i];
			}
			for(i=0;i<newSuffix.length;i++)
			{
				newBytes[newByte.length+i]=newSuffix[i];
			}
			// The tail runs from byte 78 (63+2+13) for 71 bytes, so 63+(n+2)+71 = 136+n matches
			// newBytes' size of 149-13+n.
			byte [] newByteend =ByteInterCepting(b1,5+1+onelenth+2+twolenth+2+threelenth+2+fourlenth+2+oldSuffixlenth,b1.length-(5+1+onelenth+2+twolenth+2+threelenth+2+fourlenth+2+oldSuffixlenth));
			for(i=0;i<newByteend.length;i++)
			{
				newBytes[newSuffix.length+newByte.length+i]=newByteend[i];
			}
			try {
				comio.write(newBytes);
				return true;
			} catch (IOException e) {
				e.printStackTrace();

				return false;
			}
		}else{
			// With an unchanged length the text overwrites from byte 65 in place.
			for(int i=0;i<charsuffix.length;i++){
				b1[5+1+onelenth+2+twolenth+2+threelenth+2+fourlenth+2+i]=(byte)charsuffix[i];
			}
			try {
				comio.write(b1);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}


	/**
	 * 设置刷卡语言编码，当前不支持
	 * @param nlangID 语言编码
	 * @return 始终返回false
	 */

	public boolean MSR_SetLanguage(int nlangID ) {
		// No command is sent and nlangID is ignored.
		return false;
	}

}
