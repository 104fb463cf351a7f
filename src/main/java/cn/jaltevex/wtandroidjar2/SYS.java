/*
 * Reads and writes device identity values from files: a default MAC address kept in one fixed
 * file, and an ID made of single bytes read at fixed offsets. formatMAC normalizes the MAC text
 * before it is returned or written, so the MAC methods deal only in uppercase colon-separated form
 * or an empty string. Errors are caught and reported as an empty or partial string, or as false,
 * rather than thrown.
 */
package cn.jaltevex.wtandroidjar2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.CharBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SYS
{
    private final static String DEFAULT_MAC_FILE = "/data/system/default_mac";
	
	private final String formatMAC(String strMac)
	{
	    // Matches the first six hex pairs, with an optional ':' or '-' between pairs, anywhere in
	    // the text, e.g. "mac=00-1a-2B:3c4d5E\n" becomes "00:1A:2B:3C:4D:5E". Text with no match
	    // gives "".
	    Pattern p = Pattern.compile("([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})");
		Matcher m = p.matcher(strMac);
		String strC1;
		if (m.find())
		{
		    strC1 = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
		    		Integer.parseInt(m.group(1), 16), 
		    		Integer.parseInt(m.group(2), 16), 
		    		Integer.parseInt(m.group(3), 16), 
		    		Integer.parseInt(m.group(4), 16), 
		    		Integer.parseInt(m.group(5), 16), 
		    		Integer.parseInt(m.group(6), 16));
		}else
		{
		    strC1 = "";
		}
	        
		return strC1;
	}
	
	public String readUniqueID()
	{
	    String mStrID = "";
		File aFile = new File("");
		try
		{
			RandomAccessFile mRAFile = new RandomAccessFile(aFile, "r");
			// Reads one byte at each of the offsets 2080, 2084 … 2108 and appends it as two hex
			// digits plus two spaces. A read at end of file returns -1, which masks to "FF". An
			// IOException keeps whatever text was already built.
			for(int i = 0; i < 8; i++)
			{
				mRAFile.seek(i * 4 + 2080);
				mStrID += ""
						+ String.format("%02X",
								mRAFile.read()
										& 0xFF) + "  ";
			}
			mRAFile.close();
		} catch (FileNotFoundException e)
		{
		} catch (IOException e)
		{
		}
		return mStrID;
	}
	
	public String getDefaultMAC()
	{
		String strMAC = "";
		CharBuffer cb = CharBuffer.allocate(64);
		int n;
		File file = new File(DEFAULT_MAC_FILE);
		try
		{
			FileReader reader = new FileReader(file);
			// A single read of up to 64 chars; an empty file returns -1, which the else branch
			// handles.
			n = reader.read(cb);
			reader.close();
			char[] chbuf;
			if(n > 0)
			{
				chbuf = cb.array();
				strMAC = new String(chbuf, 0, n);
			}
			else
			{
				strMAC = "";
			}
			strMAC = formatMAC(strMAC);
		} catch (IOException e)
		{
			strMAC = "";
		}
		return strMAC;
	}
	public String get_Default_MAC()
	{
		String strMAC = "";
		char[] chbuf = new char[64];
		File file = new File(DEFAULT_MAC_FILE);
		try
		{
			FileReader reader = new FileReader(file);
			reader.read(chbuf);
			reader.close();
			// Builds the string from all 64 slots, including unfilled '\0' chars; formatMAC's find
			// skips past them.
			strMAC = new String(chbuf, 0, 64);
			strMAC = formatMAC(strMAC);
		} catch (IOException e)
		{

		}
		return strMAC;
	}
	public boolean setDefaultMAC(String strMAC)
	{
		File file = new File(DEFAULT_MAC_FILE);
		try
		{
			// FileWriter replaces the file contents. Input with no recognizable MAC writes an
			// empty string and still returns true.
			FileWriter writer = new FileWriter(file);
			writer.write(formatMAC(strMAC));
			writer.close();
		} catch (IOException e)
		{
			return false;
		}
		return true;
	}
}
