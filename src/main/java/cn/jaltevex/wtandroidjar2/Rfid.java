/*
 * Drives a card reader over a serial channel opened through ComIO. Most public methods write one
 * frame and read the reply with a per-command timeout. Each frame is 0x02 0x00 0x00, then a length
 * byte equal to the unescaped parameter count plus 3, a command byte, and the parameters with 0x10
 * placed before any 0x02, 0x03 or 0x10. A checksum follows (length, command and raw parameters
 * summed modulo 256), then 0x03. Replies pass on a status byte and, in most methods, a checksum
 * over fixed positions. ThumbPackage and inline loops strip the escapes from reply data, and
 * Appendlist and int2Byte build wallet parameters.
 */
package cn.jaltevex.wtandroidjar2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state besides the channel, so each method's result depends only on its arguments and
 * the reply read back.
 */
public class Rfid {
	/**
	 * The channel every command writes its frame to and reads its reply from; created once per
	 * instance, and set to a given baud rate only by the second constructor.
	 */
	private ComIO comio;
	public Rfid(String s)
	{
		comio = new ComIO(s);
	}
	/**
	 * Opens the same channel, then switches it to the given rate before any command is sent.
	 */
	public Rfid(String s,ComIO.Baudrate baudrate)
	{
		comio = new ComIO(s);
		comio.setSerialBaudrate(baudrate);
	}
	/**
	 * Delegates to ComIO.readFinish; no frame is sent to the reader.
	 */
	public void RFID_Close()
	{
		comio.readFinish();
	}
	public boolean RFID_SetWorkWay(int type)
	{
				
		// The hex round trip returns the same int for any non-negative argument, and the cast
		// keeps its low 8 bits, so 0x110 becomes 0x10; a negative argument yields an eight-digit
		// hex string that parseInt rejects with NumberFormatException, thrown outside the try
		// block.
		byte type_=(byte) Integer.parseInt(Integer.toHexString(type), 16);
		byte[] coding;
		// A parameter equal to 0x02, 0x03 or 0x10 is preceded by 0x10, making the frame a byte
		// longer; the length byte stays 0x04 because it counts unescaped bytes.
		if(type_ == 0x02||type_ == 0x03||type_ == 0x10)
		{
			 coding = new byte[9];
			 coding[0] = 0x02;			//帧头
			 coding[1] = 0x00;
			 coding[2] = 0x00;
			 coding[3] = 0x04;		//数据包长度  SPCB..FCC
			 coding[4] = 0x3A;		//命令字
			 coding[5] = 0x10;		//转义字节
			 coding[6] = type_;		//命令参数
			 // Checksum is 0x04 + 0x3A + type modulo 256, leaving the escape byte out; for type
			 // 0x02 the frame is 02 00 00 04 3A 10 02 40 03.
			 coding[7] = (byte)(0x3E + type_);		//校验码
			 coding[8] = 0x03;		//帧尾
		}
		else
		{
			 coding = new byte[8];
			 coding[0] = 0x02;			//帧头
			 coding[1] = 0x00;
			 coding[2] = 0x00;
			 coding[3] = 0x04;		//数据包长度  SPCB..FCC
			 coding[4] = 0x3A;		//命令字
			 coding[5] = type_;		//命令参数
			 coding[6] = (byte)(0x3E + type_);		//校验码
			 coding[7] = 0x03;		//帧尾
		}
		
		// flag stays false unless every reply check passes; an IOException is printed and also
		// gives false.
		boolean flag = false; 
		try {
			comio.write(coding);
			byte[] refbuffer = new byte[9];
			// Waits up to 300 ms for at most 9 bytes; any positive count moves on to the byte
			// checks.
			int rev = comio.read(refbuffer, 0, 9,300);
			if(rev>0)
			{
				// Byte 6 must be 0x00, and bytes 1, 2, 4 and 5 summed as signed ints must equal
				// byte 7; the verify-key, write, wallet, halt, baud-rate and antenna commands
				// repeat this test.
				if(refbuffer[6] == 0x00)
				{
				  if(refbuffer[1]+refbuffer[2]+refbuffer[4]+refbuffer[5] == refbuffer[7])
				  {
					  flag = true;
				  }
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	} 


	//搜寻指定状态卡
	public boolean RFID_SearchCards(byte[] cardtype)
	{
		// Sends the fixed request 0x46 with parameter 0x52 and expects two card-type bytes;
		// cardtype must hold at least 2 bytes.
		byte[] coding = new byte[8];
		coding[0] = 0x02;			
		coding[1] = 0x00;
		coding[2] = 0x00;
		coding[3] = 0x04;		
		coding[4] = 0x46;		
		coding[5] = 0x52;	
		// 0x9C = 0x04 + 0x46 + 0x52.
		coding[6] = (byte) 0x9C;		
		coding[7] = 0x03;		
		
		boolean flag = false; 
		try {
			comio.write(coding);
			byte[] refbuffer = new byte[50];
			int rev = comio.read(refbuffer, 0, 50,300);
			// A 10-byte reply has status at byte 5 and type at bytes 6 and 7, checked against byte
			// 8 (sum of bytes 1 to 4, 6 and 7); any length other than 10 or 11 returns false.
			if(rev==10)
			{
				if(refbuffer[5] == 0x00)
				{
				  if(refbuffer[1]+refbuffer[2]+refbuffer[3]+refbuffer[4]+refbuffer[6]+refbuffer[7] == refbuffer[8])
				  {
					  cardtype[0] = refbuffer[6];
					  cardtype[1] = refbuffer[7];
					  flag = true;
				  }
				}
				
			}
			else if (rev == 11) {
				// An 11-byte reply is read one position further on, status at byte 6 and type at
				// bytes 7 and 8, and is accepted without a checksum test.
				if(refbuffer[6] == 0x00)
				{
					{
						cardtype[0] = refbuffer[7];
						cardtype[1] = refbuffer[8];
						flag = true;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	} 
	/**
	 * Requests the 4-byte card number (command 0x47, parameter 0x04, checksum 0x4F); success
	 * depends only on status byte 5, with no checksum test, and the number goes into cardnumber.
	 */
	public boolean RFID_AntiCollision(byte[] cardnumber)
	{
		byte[] coding = new byte[8];
		coding[0] = 0x02;			
		coding[1] = 0x00;
		coding[2] = 0x00;
		coding[3] = 0x04;		
		coding[4] = 0x47;		
		coding[5] = 0x04;	
		coding[6] = 0x4F;		
		coding[7] = 0x03;	
		
		try {
			comio.write(coding);
			byte[] refbuffer = new byte[12];
			int rev = comio.read(refbuffer, 0, 12,300);
			if(rev>0)
			{
				if(refbuffer[5] == 0x00)
				{
					int j = 6;
					// Unescapes from byte 6: a 0x10 is skipped and the byte after it copied.
					// Example: reply bytes 12 10 03 34 56 give card number 12 03 34 56. At most 4
					// bytes are written, and no more than cardnumber holds.
					for (int i = 0; i < 4 && i < cardnumber.length && j < refbuffer.length; i++) {
						if (refbuffer[j] == 0x10 && j + 1 < refbuffer.length) {
							cardnumber[i] = refbuffer[j+1];
							j++;
						}
						else
							cardnumber[i] = refbuffer[j];
						j++;

					}
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Sends buffer as the parameter of command 0x48 and, on success, stores reply byte 6 in
	 * Capacity[0], which must have at least one element.
	 */
	public boolean RFID_SelectCard(byte[] buffer, byte[] Capacity)
	{
		List<Byte> listBuffer=new ArrayList<Byte>() ; 
		byte Check_bit = 0;
		for(int i=0;i<buffer.length;i++) 
		{ 
		    // Check_bit sums the raw bytes, so escape bytes are not counted.
		    if(buffer[i]==0x02||buffer[i]==0x03||buffer[i]==0x10) 
		    { 
		    	listBuffer.add((byte) 0x10);
		    }
		    listBuffer.add(buffer[i]); 
		    Check_bit += buffer[i];
		} 
		byte coding[] = new byte[listBuffer.size()+7];
		int lenth;
		// Length is buffer.length + 3, unchanged by the hex round trip; a 4-byte buffer gives
		// 0x07.
		String str = Integer.toHexString(buffer.length + 3);
		lenth = Integer.parseInt(str, 16);
		coding[0] = 0x02;		
		coding[1] = 0x00;	
		coding[2] = 0x00;	
		coding[3] = (byte)lenth;		
		coding[4] = 0x48;	
		// Adds length and command to the data sum; 4 data bytes summing to 0x10 give 0x10 + 0x07 +
		// 0x48 = 0x5F.
		Check_bit = (byte) (Check_bit + (byte)(coding[3]+coding[4]));
		
		for(int i=0;i<listBuffer.size();i++) 
		{ 
			coding[5+i]=listBuffer.get(i); 
			
		} 
		coding[5+listBuffer.size()]=(byte)((Check_bit) & 0xFF); 
		coding[6+listBuffer.size()] = 0x03;
		
		
		boolean flag = false;
		try {
			comio.write(coding);
			byte[] refbuffer = new byte[20];
			int rev = comio.read(refbuffer, 0, 20,300);
			if(rev>0)
			{
				if(refbuffer[5] == 0x00)
				{
				  // Status at byte 5; byte 7 must equal bytes 1 to 4 plus byte 6, summed as ints.
				  if(refbuffer[1]+refbuffer[2]+refbuffer[3]+refbuffer[4]+refbuffer[6] == refbuffer[7])
				  {
					  Capacity[0] = refbuffer[6];
					  flag = true;
				  }
				}
			 }  
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return flag;
	} 
		
	//验证秘钥
	public boolean RFID_VerifyKey(int sector,byte[] Key_buffer, byte m)
	{
		// Builds command 0x4A with parameters m, sector, then the key; m is written directly at
		// offset 5 while the sector and key bytes are escaped. Same hex round trip as
		// RFID_SetWorkWay.
		byte New_sector = (byte) Integer.parseInt(
				Integer.toHexString(sector), 16);
		
		List<Byte> listBuffer=new ArrayList<Byte>() ; 
		// The sector goes first, escaped like the key bytes.
		if(New_sector==0x02||New_sector==0x03||New_sector==0x10) listBuffer.add((byte) 0x10);
		listBuffer.add(New_sector);
		byte Check_bit = 0;
		for(int i=0;i<Key_buffer.length;i++) 
		{ 
		    if(Key_buffer[i]==0x02||Key_buffer[i]==0x03||Key_buffer[i]==0x10) 
		    { 
		    	listBuffer.add((byte) 0x10);
		    } 
		    listBuffer.add(Key_buffer[i]); 
		    Check_bit += Key_buffer[i];
		} 
		// Eight fixed slots: 0x02, two zero bytes, length, command, m, checksum and 0x03.
		byte coding[] = new byte[listBuffer.size()+8];
		coding[0] = 0x02;		
		coding[1] = 0x00;	
		coding[2] = 0x00;	
		// Counts key, sector and m plus 3, so a 6-byte key gives 0x0B.
		coding[3] = (byte)(Key_buffer.length + 5);		
		coding[4] = 0x4A;	
		coding[5] = m;
		// Uses the int sector rather than its byte form; after the byte cast the sum is the same
		// modulo 256.
		Check_bit = (byte) (Check_bit + (byte)(coding[3]+coding[4]+sector+m));
		
		for(int i=0;i<listBuffer.size();i++) 
		{ 
			coding[6+i]=listBuffer.get(i); 
		} 
		coding[6+listBuffer.size()]=(byte)((Check_bit) & 0xFF); 
		coding[7+listBuffer.size()] = 0x03;
		
		boolean flag = false; 
		try {
			comio.write(coding);
			byte[] refbuffer = new byte[9];
			// Waits 500 ms, longer than most commands here.
			int rev = comio.read(refbuffer, 0, 9,500);
			if(rev>0)
			{
				if(refbuffer[6] == 0x00)
				{
				  if(refbuffer[1]+refbuffer[2]+refbuffer[4]+refbuffer[5] == refbuffer[7])
				  {
					  flag = true;
				  }
				}
			 }  
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	} 
	
	/**
	 * Reads a block (command 0x4B) and returns the count of unescaped data bytes, which can exceed
	 * cardvalue.length; only the first cardvalue.length are copied. Returns 0 on failure or I/O
	 * error.
	 */
	public int RFID_ReadBlock(int num,  byte[] cardvalue)
	{
		byte New_numb = (byte) Integer.parseInt(Integer.toHexString(num), 16);
		
		int len = 0;
		List<Byte> listBuffer=new ArrayList<Byte>() ; 
		byte Check_bit = 0;
		// 0x4F = 0x04 + 0x4B; the block number is added, the escape byte is not.
		Check_bit = (byte) (New_numb+0x4F);
		byte[] coding;
		if(New_numb == 0x02||New_numb == 0x03||New_numb == 0x10)
		{
			 coding = new byte[9];
			 coding[0] = 0x02;			//帧头
			 coding[1] = 0x00;
			 coding[2] = 0x00;
			 coding[3] = 0x04;		//数据包长度  SPCB..FCC
			 coding[4] = 0x4B;		//命令字
			 coding[5] = 0x10;		//转义字节
			 coding[6] = New_numb;		//命令参数
			 coding[7] = Check_bit;		//校验码
			 coding[8] = 0x03;		//帧尾
		}
		else
		{
			 coding = new byte[8];
			 coding[0] = 0x02;			//帧头
			 coding[1] = 0x00;
			 coding[2] = 0x00;
			 coding[3] = 0x04;		//数据包长度  SPCB..FCC
			 coding[4] = 0x4B;		//命令字
			 coding[5] = New_numb;	//命令参数
			 coding[6] = Check_bit;		//校验码
			 coding[7] = 0x03;		//帧尾
		}
		try {
			comio.write(coding);
			byte[] refbuffer = new byte[100];
			int rev = comio.read(refbuffer, 0, 100,300);
			// Status is at byte 5 here; a positive count with zero status is accepted without a
			// checksum test.
			if(refbuffer[5] == 0x00 && rev > 0)
			{
				 // Data starts at byte 6 and stops before the last two received bytes, the
				 // checksum and 0x03.
				 listBuffer = ThumbPackage(refbuffer, 6,rev);
				len = listBuffer.size();
				for(int i=0;i<listBuffer.size() && i<cardvalue.length;i++) 
				{ 
				 	cardvalue[i]=listBuffer.get(i); 
				} 
				return len;
			}
			else {
				// On failure a second read of up to 100 bytes within 300 ms takes in further
				// bytes; its result is discarded and 0 is returned.
				comio.read(refbuffer, 0, 100,300);
				
				return len;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	} 

	/**
	 * Splits an int into four bytes, least significant first: 0x12345678 becomes 78 56 34 12, the
	 * order the wallet commands send amounts in.
	 */
	private static byte[] int2Byte(int intValue) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			int offset = i * 8;
			b[i] = (byte) ((intValue >> offset) & 0xFF);
		}
		return b;
	}

	/**
	 * Rebuilds an int from bytes stored least significant first, inverting int2Byte; each byte is
	 * masked to 0 to 255 before shifting.
	 */
	private static int byte2Int(byte[] b) {
		int intValue = 0;
		for (int i = 0; i < b.length; i++) {
			intValue += (b[i] & 0xFF) << (8 * i);
		}
		return intValue;
	}
	/**
	 * Unescapes from index i up to, not including, r - 2. A 0x10 followed by 0x02, 0x03 or 0x10
	 * yields that second byte; a 0x10 followed by anything else is dropped and the next byte read
	 * normally. Example: AA 10 03 BB gives AA 03 BB.
	 */
	private List<Byte> ThumbPackage(byte[] buffer, int i,int r) {
		List<Byte> listBuffer = new ArrayList<Byte>();

		while(i<r-2)
		{
			if (buffer[i] == 0x10) {
				if ((buffer[i+1] == 0x02) || (buffer[i+1] == 0x03) || (buffer[i+1] == 0x10)) {
					listBuffer.add(buffer[i + 1]);
					i++;
				}
			}
			else {
				listBuffer.add(buffer[i]);
			}
			i++;
		}
		return listBuffer;
	}
	
	/**
	 * Escapes list as the frame builders do and returns the escaped bytes; the raw byte sum modulo
	 * 256 goes into Check_bit[0], which must have at least one element.
	 */
	private List<Byte> Appendlist(byte[] list, byte[] Check_bit) {
		byte Checkbit = 0;
		List<Byte> listBuffer = new ArrayList<Byte>();

		for (int i = 0; i < list.length; i++) {
			if (list[i] == 0x02 || list[i] == 0x03 || list[i] == 0x10) {
				listBuffer.add((byte) 0x10);
			}
			listBuffer.add(list[i]);
			Checkbit += list[i];
		}
		Check_bit[0] = Checkbit;
		return listBuffer;
	}

	//写指定数据块
	public boolean RFID_WriteBlock(int num, byte[] SourceData)
	{
		// Writes SourceData to block num (command 0x4C), with the block number escaped first; same
		// hex round trip as RFID_SetWorkWay.
		byte NewNum1 = (byte) Integer.parseInt(Integer.toHexString(num), 16);
		
		List<Byte> listBuffer=new ArrayList<Byte>() ; 
		// The block number goes first, escaped like the data bytes.
		if(NewNum1==0x02||NewNum1==0x03||NewNum1==0x10) listBuffer.add((byte) 0x10);
		listBuffer.add(NewNum1);
		byte Check_bit = 0;
		for(int i=0;i<SourceData.length;i++) 
		{ 
		    if(SourceData[i]==0x02||SourceData[i]==0x03||SourceData[i]==0x10) 
		    { 
		    	listBuffer.add((byte) 0x10);
		    } 
		    listBuffer.add(SourceData[i]); 
		    Check_bit += SourceData[i];
		} 
		byte coding[] = new byte[listBuffer.size()+7];
		coding[0] = 0x02;		
		coding[1] = 0x00;	
		coding[2] = 0x00;	
		// Data length plus the block number plus 3; a 16-byte block gives 0x14.
		coding[3] = (byte)(SourceData.length + 4);		
		coding[4] = 0x4C;	
		// Data sum plus length, command and block number, modulo 256.
		Check_bit = (byte) (Check_bit + (byte)(coding[3]+coding[4]+NewNum1));
		
		for(int i=0;i<listBuffer.size();i++) 
		{ 
			coding[5+i]=listBuffer.get(i); 
		} 
		coding[5+listBuffer.size()]=(byte)((Check_bit) & 0xFF); 
		coding[6+listBuffer.size()] = 0x03;
		
		
		boolean flag = false; 
		try {
			comio.write(coding);
			byte[] refbuffer = new byte[50];
			int rev = comio.read(refbuffer, 0, 50,500);
			// Needs a positive count and status 0 at byte 6, then the byte-7 checksum; otherwise
			// one more read of up to 50 bytes within 1000 ms runs, its result ignored, and false
			// is returned.
			if(refbuffer[6] == 0x00 && rev>0)
			{
				  if(refbuffer[1]+refbuffer[2]+refbuffer[4]+refbuffer[5] == refbuffer[7])
				  {
					  flag = true;
				  }
			 } 
			else {
					//读第二次。
					comio.read(refbuffer, 0, 50,1000);
					return false;
				}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	//由扇区号和块号组成块地址
	public Byte RFID_MAKE_BLOCK(int Sector, int Block)
	{
		// Packs sector and block into one byte: below sector 32 it is Sector * 4 + Block, so
		// sector 5 block 2 gives 0x16; from 32 it is 128 + (Sector - 32) * 16 + Block, so sector
		// 33 block 15 gives 0x9F. Block is ORed in, so it must fit in 2 bits below sector 32 and 4
		// bits above; sector 40 block 0 wraps to 0.
		Byte block;
		if (Sector < 32)
			block = (byte) (Sector << 2 | Block);
		else
			block = (byte) ((((Sector - 32) << 4 | Block) + 128));    
		return block;
	}
	//钱包初始化
	public boolean RFID_InitWallet(int num, int SourceData)
	{
		// Writes a starting wallet value (command 0x4D): block number then the 4-byte
		// little-endian amount, each escaped by Appendlist, whose two raw sums join length and
		// command in the checksum.
		byte New_sourcedata[] = int2Byte(SourceData);
		
		byte New_num1 = (byte) Integer.parseInt(Integer.toHexString(num), 16);
		byte[] Newnum2 = new byte[1];
		Newnum2[0]=New_num1;
		
		byte Check_bit_num[] = new byte[1];
		byte Check_bit_sour[] = new byte[1];
		byte Check_bit = 0;
		
		List<Byte> listnum = Appendlist(Newnum2, Check_bit_num);
		Check_bit += Check_bit_num[0];
		
		List<Byte> listsour = Appendlist(New_sourcedata, Check_bit_sour);
		Check_bit += Check_bit_sour[0];
		
		// Seven fixed bytes plus the escaped number and amount, so 12 to 17 bytes depending on
		// escapes.
		byte coding[] = new byte[7 + listsour.size() + listnum.size()];
		coding[0] = 0x02;		
		coding[1] = 0x00;	
		coding[2] = 0x00;	
		// 0x08 counts the 5 unescaped parameter bytes plus 3.
		coding[3] = 0x08;		
		coding[4] = 0x4D;	
		Check_bit = (byte) (Check_bit+(byte) (coding[3]+coding[4]));
		
		for(int i=0;i<listnum.size();i++) 
		{ 
			coding[5+i]=listnum.get(i); 
		} 
		
		for(int i=0;i<listsour.size();i++) 
		{ 
			coding[5+listnum.size()+i]=listsour.get(i); 
		} 
		coding[5+listnum.size()+listsour.size()]=Check_bit; 
		coding[6+listnum.size()+listsour.size()] = 0x03;
		
		boolean flag = false; 
		try {
			comio.write(coding);
			byte[] refbuffer = new byte[9];
			int rev = comio.read(refbuffer, 0, 9,500);
			if(rev>0)
			{
				if(refbuffer[6] == 0x00)
				{
				  if(refbuffer[1]+refbuffer[2]+refbuffer[4]+refbuffer[5] == refbuffer[7])
				  {
					  flag = true;
				  }
				}
			 } 
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	//读钱包值
	public boolean RFID_ReadWallet(int num, byte[] cardvalue)
	{
		// Reads the wallet value (command 0x4E); checksum is 0x52 = 0x04 + 0x4E plus the block
		// number.
		byte NEW_numb = (byte) Integer.parseInt(Integer.toHexString(num), 16);
		byte Check_bit = (byte) (NEW_numb+0x52);
		byte[] coding;
		if(NEW_numb == 0x02||NEW_numb == 0x03||NEW_numb == 0x10)
		{
			 coding = new byte[9];
			 coding[0] = 0x02;			//帧头
			 coding[1] = 0x00;
			 coding[2] = 0x00;
			 coding[3] = 0x04;		//数据包长度  SPCB..FCC
			 coding[4] = 0x4E;		//命令字
			 coding[5] = 0x10;		//转义字节
			 coding[6] = NEW_numb;		//命令参数
			 coding[7] = Check_bit;		//校验码
			 coding[8] = 0x03;		//帧尾
		}
		else
		{
			 coding = new byte[8];
			 coding[0] = 0x02;			//帧头
			 coding[1] = 0x00;
			 coding[2] = 0x00;
			 coding[3] = 0x04;		//数据包长度  SPCB..FCC
			 coding[4] = 0x4E;		//命令字
			 coding[5] = NEW_numb;	//命令参数
			 coding[6] = Check_bit;		//校验码
			 coding[7] = 0x03;		//帧尾
		}
		
		boolean flag = false; 
		try {
			comio.write(coding);
			byte[] refbuffer = new byte[20];
			// Up to 20 bytes within 1000 ms; status at byte 5, data unescaped by ThumbPackage from
			// byte 6 and copied up to cardvalue.length, with no checksum test.
			int rev = comio.read(refbuffer, 0, 20,1000);
			// Without a reply nothing is copied and the read fails.
			if(rev > 0 && refbuffer[5] == 0x00)
			{
				 List<Byte> listBuffer = ThumbPackage(refbuffer, 6,rev);

				for(int i=0;i<listBuffer.size() && i<cardvalue.length;i++) 
				{ 
				 	cardvalue[i]=listBuffer.get(i); 
				} 
				return true;
			} 
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	//充值
	public boolean RFID_RechargeWallet(int num, int SourceData)
	{
		// Adds SourceData to the wallet (command 0x50) with the same layout as RFID_InitWallet:
		// length 0x08, block number, then the little-endian amount.
		byte newnum[] = new byte[1];
		newnum[0]=(byte) Integer.parseInt(Integer.toHexString(num), 16);
		byte New_sourcedata[] = int2Byte(SourceData);
				
		byte Check_bit_num[] = new byte[1];
		byte Check_bit_sour[] = new byte[1];
		byte Check_bit = 0;
		
		List<Byte> listnum = Appendlist(newnum, Check_bit_num);
		Check_bit += Check_bit_num[0];

		List<Byte> listsour = Appendlist(New_sourcedata, Check_bit_sour);
		Check_bit += Check_bit_sour[0];
		
		byte coding[] = new byte[7 + listsour.size() + listnum.size()];
		coding[0] = 0x02;		
		coding[1] = 0x00;	
		coding[2] = 0x00;	
		coding[3] = 0x08;		
		coding[4] = 0x50;	
		Check_bit = (byte) (Check_bit+(byte) (coding[3]+coding[4]));
		
		for(int i=0;i<listnum.size();i++) 
		{ 
			coding[5+i]=listnum.get(i); 
		} 
		
		for(int i=0;i<listsour.size();i++) 
		{ 
			coding[5+listnum.size()+i]=listsour.get(i); 
		} 
		coding[5+listnum.size()+listsour.size()]=Check_bit; 
		coding[6+listnum.size()+listsour.size()] = 0x03;

		boolean flag = false; 
		try {
			comio.write(coding);
			byte[] refbuffer = new byte[9];
			// Without a reply the recharge fails; with one, the status and the checksum bytes decide.
			int rev = comio.read(refbuffer, 0, 9,500);

			if(rev > 0 && refbuffer[6] == 0x00)
			{
				  if(refbuffer[1]+refbuffer[2]+refbuffer[4]+refbuffer[5] == refbuffer[7])
				  {
					  flag = true;
				  }
			} 
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	} 
	
	//扣款
	public boolean RFID_DeductMoney(int num, int SourceData)
	{
		// Deducts SourceData (command 0x4F), framed like RFID_InitWallet; the reply wait is 300 ms
		// instead of 500.
		byte[] newnum=new byte[1];
		newnum[0] = (byte) Integer.parseInt(Integer.toHexString(num),16);
		byte New_sourcedata[] = int2Byte(SourceData);

		byte Check_bit_num[] = new byte[1];
		byte Check_bit_sour[] = new byte[1];
		byte Check_bit = 0;
		
		List<Byte> listnum = Appendlist(newnum, Check_bit_num);
		Check_bit += Check_bit_num[0];

		List<Byte> listsour = Appendlist(New_sourcedata, Check_bit_sour);
		Check_bit += Check_bit_sour[0];
		
		byte coding[] = new byte[7 + listsour.size() + listnum.size()];
		coding[0] = 0x02;		
		coding[1] = 0x00;	
		coding[2] = 0x00;	
		coding[3] = 0x08;		
		coding[4] = 0x4F;	
		Check_bit = (byte) (Check_bit+(byte) (coding[3]+coding[4]));
		
		for(int i=0;i<listnum.size();i++) 
		{ 
			coding[5+i]=listnum.get(i); 
		} 
		
		for(int i=0;i<listsour.size();i++) 
		{ 
			coding[5+listnum.size()+i]=listsour.get(i); 
		} 
		coding[5+listnum.size()+listsour.size()]=Check_bit; 
		coding[6+listnum.size()+listsour.size()] = 0x03;
		
		
		boolean flag = false; 
		try {
			comio.write(coding);
			byte[] refbuffer = new byte[9];
			int rev = comio.read(refbuffer, 0, 9,300);

			if(rev > 0 && refbuffer[6] == 0x00)
			{
				  if(refbuffer[1]+refbuffer[2]+refbuffer[4]+refbuffer[5] == refbuffer[7])
				  {
					  flag = true;
				  }
			 } 
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return flag;
	} 
	
	//停卡
	public boolean RFID_Halt()
	{
		// Fixed frame: command 0x29, parameter 0x00, checksum 0x2D = 0x04 + 0x29.
		byte[] coding = new byte[8];
		coding[0] = 0x02;			
		coding[1] = 0x00;	
		coding[2] = 0x00;	
		coding[3] = 0x04;		
		coding[4] = 0x29;		
		coding[5] = 0x00;		
		coding[6] = 0x2D;		
		coding[7] = 0x03;		

		boolean flag = false; 
		try {
			comio.write(coding);
			byte[] refbuffer = new byte[9];
			int rev = comio.read(refbuffer, 0, 9,300);
			if(rev>0)
			{
				if(refbuffer[6] == 0x00)
				{
				  if(refbuffer[1]+refbuffer[2]+refbuffer[4]+refbuffer[5] == refbuffer[7])
				  {
					  flag = true;
				  }
				}
			 } 
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
		
	} 

	//设置波特率
	public boolean RFID_SetBaudrate(int Baudrate)
	{
		// Fixed frame: command 0x15, parameter 0x03 escaped by 0x10, checksum 0x1C = 0x04 + 0x15 +
		// 0x03; the reply wait is 1000 ms.
		byte[] coding = new byte[9];
		coding[0] = 0x02;			//帧头
		coding[1] = 0x00;
		coding[2] = 0x00;
		coding[3] = 0x04;		//数据包长度  SPCB..FCC
		coding[4] = 0x15;		//命令字
		coding[5] = 0x10;		//转义字节
	    coding[6] = 0x03;		//命令参数
		coding[7] = 0x1C;		//校验码
		coding[8] = 0x03;
				
		
		boolean flag = false; 
		try {
			comio.write(coding);
			byte[] refbuffer = new byte[9];
			int rev = comio.read(refbuffer, 0, 9,1000);
			if(rev>0)
			{
				if(refbuffer[6] == 0x00)
				{
				  if(refbuffer[1]+refbuffer[2]+refbuffer[4]+refbuffer[5] == refbuffer[7])
				  {
					  flag = true;
				  }
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	//打开天线
	public boolean RFID_EnableAntenna()
	{
		// Command 0x05 with parameter 0x02, escaped by 0x10; checksum 0x0B = 0x04 + 0x05 + 0x02.
		// Only 50 ms are allowed, and no reply returns false at once.
		byte[] coding =new byte[9];
		coding[0] = 0x02;			
		coding[1] = 0x00;	
		coding[2] = 0x00;	
		coding[3] = 0x04;		
		coding[4] = 0x05;		
		coding[5] = 0x10;
		coding[6] = 0x02;
		coding[7] = 0x0B;
		coding[8] = 0x03;
		boolean flag = false; 
		try {
			comio.write(coding);
			byte[] refbuffer = new byte[9];
			int rev = comio.read(refbuffer, 0, 9,50);
			if(rev>0)
			{
				if(refbuffer[6] == 0x00)
				{
				  if(refbuffer[1]+refbuffer[2]+refbuffer[4]+refbuffer[5] == refbuffer[7])
				  {
					  flag = true;
				  }
				}
				
			}else
			{
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	//关闭天线
	public boolean RFID_DisableAntenna()
	{
		// Same command 0x05 with parameter 0x00, which needs no escape; checksum 0x09.
		byte[] coding = new byte[8];
		coding[0] = 0x02;			
		coding[1] = 0x00;	
		coding[2] = 0x00;	
		coding[3] = 0x04;		
		coding[4] = 0x05;		
		coding[5] = 0x00;
		coding[6] = 0x09;
		coding[7] = 0x03;
		boolean flag = false; 
		try {
			comio.write(coding);
			byte[] refbuffer = new byte[9];
			int rev = comio.read(refbuffer, 0, 9,50);
			if(rev>0)
			{
				if(refbuffer[6] == 0x00)
				{
				  if(refbuffer[1]+refbuffer[2]+refbuffer[4]+refbuffer[5] == refbuffer[7])
				  {
					  flag = true;
				  }
				}
			 }else
			 {
				 return false;
			 }
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
//CPU卡指令
	//重置CPU卡
	/**
	 * CPU（DESFIRE）卡复位
	 * @param mode 复位模式 0x26 或 0x52
	 * @param Receivelen 接受数据时对接受长度赋值
	 * @param ReceiveData 接受的数据
	 * @return
	 * 
	 */
	public boolean RFID_Pro_Reset(byte mode, byte[] Receivelen, byte[] ReceiveData)
	{
		
		// Only modes 0x26 and 0x52 build a frame (command 0x53); checksums 0x7D and 0xA9 are 0x04
		// + 0x53 plus the mode.
		byte[] coding = null;
		if(mode == 0x26)
		{
			 coding = new byte[8];
			 coding[0] = 0x02;			//帧头
			 coding[1] = 0x00;
			 coding[2] = 0x00;
			 coding[3] = 0x04;		//数据包长度  SPCB..FCC
			 coding[4] = 0x53;		//命令字
			 coding[5] = 0x26;		//命令参数
			 coding[6] = (byte)0x7D;		//校验码
			 coding[7] = 0x03;		//帧尾
		}
		else if(mode == 0x52)
		{
			 coding = new byte[8];
			 coding[0] = 0x02;			//帧头
			 coding[1] = 0x00;
			 coding[2] = 0x00;
			 coding[3] = 0x04;		//数据包长度  SPCB..FCC
			 coding[4] = 0x53;		//命令字
			 coding[5] = 0x52;		//命令参数
			 coding[6] = (byte)0xA9;		//校验码
			 coding[7] = 0x03;		//帧尾
		}
		boolean flag = false; 
		try {
			comio.write(coding);
			byte[] refbuf= new byte[100];
			int rev = comio.read(refbuf, 0, 100,50);
			// A 9-byte reply or none counts as failure. Any other length is parsed as data.
			if(rev > 0 && rev!=9)
			{
				// Reply byte 3 minus 3 is the data length, so 0x0A gives 7; the loop bound is this
				// signed byte, so a length byte of 0x83 or more gives a negative bound and copies
				// nothing.
				Receivelen[0] = (byte) (refbuf[3]-3);
				int j = 6;
				// Copies from byte 6, dropping each 0x10 and taking the byte after it; copying
				// stops at the data length, the size of ReceiveData or the buffer end.
				for (int i = 0; i < Receivelen[0] && i < ReceiveData.length && j < refbuf.length; i++) {
					if (refbuf[j] == 0x10 && j + 1 < refbuf.length) {
						ReceiveData[i] = refbuf[j+1];
						j++;
					}
					else {
						ReceiveData[i] = refbuf[j];
					}
					j++;
				}
				flag = true;
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * Runs the full command with a 100 ms reply timeout.
	 */
	public boolean RFID_Cos_Command(int Sendlen, byte[] Senddata,byte[] Receivelen, byte[] ReceiveData)
	{
		return RFID_Cos_Command(Sendlen,Senddata,Receivelen,ReceiveData,100);
	}

	/**
	 * CPU或DESfile 指令
	 * @param Sendlen  发送数据的长度
	 * @param Senddata 发送的数据
	 * @param Receivelen 接受数据时对接受长度赋值
	 * @param ReceiveData 接受的数据
	 * @param t 超时时长
	 * @return
	 * 
	 */
	public boolean RFID_Cos_Command(int Sendlen,byte[] Senddata,byte[] Receivelen, byte[] ReceiveData,int t)
	{
		// Wraps the first Sendlen bytes of Senddata, which must hold that many, as command 0x54
		// and returns the unescaped reply data; a 9-byte reply or none counts as failure.
		List<Byte> listBuffer=new ArrayList<Byte>() ; 
		byte Check_bit = 0;
		for(int i=0;i<Sendlen;i++) 
		{
 	    	if(Senddata[i]==0x02||Senddata[i]==0x03||Senddata[i]==0x10) 
		    { 
		    	listBuffer.add((byte) 0x10);
		    } 
		    listBuffer.add(Senddata[i]);
		    Check_bit += Senddata[i];
		} 
		byte command_data[] = new byte[listBuffer.size()+7];
		command_data[0] = 0x02;		
		command_data[1] = 0x00;	
		command_data[2] = 0x00;	
		// Sendlen + 3 cast to a byte, so Sendlen 253 wraps to 0.
		command_data[3] = (byte)(Sendlen + 3);		
		command_data[4] = 0x54;	
		// Unlike the other builders, bytes 1 and 2 are added too; being zero, they leave the sum
		// unchanged.
		Check_bit = (byte) (Check_bit + (byte)(command_data[1]+command_data[2]+command_data[3]+command_data[4]));
		
		for(int i=0;i<listBuffer.size();i++) 
		{ 
			command_data[5+i]=listBuffer.get(i); 
		} 
		command_data[5+listBuffer.size()]=(byte)((Check_bit) & 0xFF); 
		command_data[6+listBuffer.size()] = 0x03;
		
		boolean flag = false; 
		try {
			comio.write(command_data);
			byte[] refbuf = new byte[300];
			// Waits t milliseconds for up to 300 bytes.
			int rev = comio.read(refbuf, 0, 300,t);
			if(rev > 0 && rev!=9)
			{
				// Receivelen[0] gets the byte value while the mask keeps the loop count in 0 to
				// 255: a length byte of 0x80 reads as -128, giving -131, which masks to 125 and is
				// stored as 125.
				int rrlen = refbuf[3] - 3;
				Receivelen[0] = (byte) (rrlen);
				int j = 6;
				rrlen &= 0xFF;
				for (int i = 0; i < rrlen && i < ReceiveData.length && j < refbuf.length; i++) {
					if (refbuf[j] == 0x10 && j + 1 < refbuf.length) {
						ReceiveData[i] = refbuf[j+1];
						j++;
					}
					else {
						ReceiveData[i] = refbuf[j];
					}
					j++;
				}
				flag = true;
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}
}
