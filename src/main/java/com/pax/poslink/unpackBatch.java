/*
 * Turns the split fields of a terminal batch reply into a BatchResponse. unpack first places each
 * incoming item into one of twelve field slots, using the pax_batch row for the command number. It
 * then walks the batch_pax_tgate table, where each row names a response item, the slot it comes
 * from and, optionally, an index within that slot after splitting it. Rows whose extdata column is
 * 0 are written to the response through setResponseValue. The Line row instead adds Line elements
 * to an ExtData XML document, which is serialized and stripped of its outer tag to become
 * response.ExtData.
 */
package com.pax.poslink;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class unpackBatch 
{
		
	/**
	 * Column indices of a batch_pax_tgate row, matching the header comment in that table;
	 * pax_batch reuses the same numbers 0 to 7 as plain field-slot numbers.
	 */
	private static final int NAME = 0;
	private static final int CLASSES = 1;
	private static final int SUB = 2;
	private static final int FORMAT = 3;
	private static final int EXTDATA = 4;
	private static final int USED = 5;
	private static final int BACKUP1 = 6;
	private static final int BACKUP2 = 7; 
	
	
	/**
	 * Indexed by the command number: each row gives, for item position i, the field slot that item
	 * goes to, and -1 means drop it. Rows 3 and 7 send items 5 and 6 to slots 10 and 11 (line
	 * number and line message) instead of the count and amount slots used by row 1. The even rows
	 * hold only -1, and row 5 covers just the first four items.
	 */
	static int[][] pax_batch ={
		 
		{-1},
		
		{NAME, CLASSES, SUB, FORMAT, EXTDATA, USED, BACKUP1, BACKUP2, 8, 9},
		 
		{-1},
		 
		{NAME, CLASSES, SUB, FORMAT, EXTDATA, 10, 11, BACKUP2, 8, 9},
		 
		{-1},
		 
		{NAME, CLASSES, SUB, FORMAT},
		 
		{-1},
		 
		{NAME, CLASSES, SUB, FORMAT, EXTDATA, 10, 11, BACKUP2, 8, 9},
	};	 
	
	/**
	 * Holds the twelve field slots by name, in slot order 0 to 11; unpack fills it from its fileds
	 * array on each call.
	 */
	class BATCHPAX_struct
	{
		public String command = "";
		public String version = "";
		public String responseCode = "";
		public String responseMsg = "";
		public String hosts = "";
		public String TotalCount = "";
		public String TotalAmount = "";
		public String TimeStamp = "";
		public String TID = "";
		public String MID = "";
	
		public String linenumber = "";
		public String linemsg = "";
	}	
	
	/**
	 * Response-item ids used in column 0 of batch_pax_tgate and matched in setResponseValue, where
	 * Line has no case.
	 */
	class BATCHPAXTGATE
	{
		static final int ResultCode = 0;
		static final int ResultTxt = 1;
		static final int CreditCount = 2;
		static final int CreditAmount = 3;
		static final int DebitCount = 4;
		static final int DebitAmount = 5;
		static final int EBTCount = 6;
		static final int EBTAmount = 7;
		static final int GiftCount = 8;
		static final int GiftAmount = 9;
		static final int LoyaltyCount = 10;
		static final int LoyaltyAmount = 11;
		static final int CashCount = 12;
		static final int CashAmount = 13;
		static final int CHECKCount = 14;
		static final int CHECKAmount = 15;
		static final int Timestamp = 16;
		static final int TID = 17;
		static final int MID = 18;
		static final int HostTraceNum = 19;
		static final int BatchNum = 20;
		static final int AuthCode = 21;
		static final int HostCode = 22;
		static final int HostResponse = 23;
		static final int Message = 24;
		static final int Line = 25;
	}
	 
	/**
	 * Each row pulls one response item: classes is the field slot, sub is the index after
	 * splitting that slot or -1 for the whole slot, and extdata 0 means the value is copied into
	 * the response. Slot 4 is split on character 31 and slots 5 and 6 on '=', so every row with
	 * sub >= 0 must use one of those three slots.
	 */
	static int[][] batch_pax_tgate = {
	     /*rsp item					 classes	 sub	format								extdata	used	backup1, backup2*/
	  	{ BATCHPAXTGATE.ResultCode,		 2,		 -1,	common.TRANSFER.COPY.ordinal(),	0,	1, 	-1, -1 },
		{ BATCHPAXTGATE.ResultTxt,		 3,		 -1,	common.TRANSFER.COPY.ordinal(),	0,	1,	-1, -1 },
	 	
	 	{ BATCHPAXTGATE.CreditCount,	 5,		 0,		common.TRANSFER.COPY.ordinal(),	0,	1,	-1, -1 },
	  	{ BATCHPAXTGATE.DebitCount,		 5,		 1,		common.TRANSFER.COPY.ordinal(),	0,	1,	-1, -1 },
	  	{ BATCHPAXTGATE.EBTCount,		 5,		 2,		common.TRANSFER.COPY.ordinal(),	0,	1,	-1, -1 },
		{ BATCHPAXTGATE.GiftCount,		 5,		 3,		common.TRANSFER.COPY.ordinal(),	0,	1,	-1, -1 },
		{ BATCHPAXTGATE.LoyaltyCount,	 5,		 4,		common.TRANSFER.COPY.ordinal(),	0,	1,	-1, -1 },
	  	{ BATCHPAXTGATE.CashCount,		 5,		 5,		common.TRANSFER.COPY.ordinal(),	0,	1,	-1, -1 },
	  	{ BATCHPAXTGATE.CHECKCount,		 5,		 6,		common.TRANSFER.COPY.ordinal(),	0,	1,	-1, -1 },
	  	
	 	{ BATCHPAXTGATE.CreditAmount,	 6,		 0,		common.TRANSFER.COPY.ordinal(),	0,	1,	-1, -1 },
	  	{ BATCHPAXTGATE.DebitAmount,	 6,		 1,		common.TRANSFER.COPY.ordinal(),	0,	1,	-1, -1 },
	  	{ BATCHPAXTGATE.EBTAmount,		 6,		 2,		common.TRANSFER.COPY.ordinal(),	0,	1,	-1, -1 },
		{ BATCHPAXTGATE.GiftAmount,		 6,		 3,		common.TRANSFER.COPY.ordinal(),	0,	1,	-1, -1 },
		{ BATCHPAXTGATE.LoyaltyAmount,	 6,		 4,		common.TRANSFER.COPY.ordinal(),	0,	1,	-1, -1 },
	  	{ BATCHPAXTGATE.CashAmount,		 6,		 5,		common.TRANSFER.COPY.ordinal(),	0,	1,	-1, -1 },
	  	{ BATCHPAXTGATE.CHECKAmount,	 6,		 6,		common.TRANSFER.COPY.ordinal(),	0,	1,	-1, -1 },
	  	
	  	{ BATCHPAXTGATE.Timestamp,		 7,		 -1,	common.TRANSFER.COPY.ordinal(),	0,	1, 	-1, -1 },
	  	{ BATCHPAXTGATE.TID,			 8,		 -1,	common.TRANSFER.COPY.ordinal(),	0,	1,	-1, -1 },
	  	{ BATCHPAXTGATE.MID,			 9,		 -1,	common.TRANSFER.COPY.ordinal(),	0,	1, 	-1, -1 },
	  	
	  	{ BATCHPAXTGATE.HostTraceNum,	 4,		 4,		common.TRANSFER.COPY.ordinal(),	0,	1, 	-1, -1 },
	  	{ BATCHPAXTGATE.BatchNum,		 4,		 5,		common.TRANSFER.COPY.ordinal(),	0,	1, 	-1, -1 },
	  	{ BATCHPAXTGATE.AuthCode,		 4,		 2,		common.TRANSFER.COPY.ordinal(),	0,	1, 	-1, -1 },
	  	{ BATCHPAXTGATE.HostCode,		 4,		 3,		common.TRANSFER.COPY.ordinal(),	0,	1,	-1, -1 },
	  	{ BATCHPAXTGATE.HostResponse,	 4,		 0,		common.TRANSFER.COPY.ordinal(),	0,	1, 	-1, -1 },
	  	{ BATCHPAXTGATE.Message,		 4,		 1,		common.TRANSFER.COPY.ordinal(),	0,	1, 	-1, -1 },
	  	
	  	{ BATCHPAXTGATE.Line,			 11,	 -1,	common.TRANSFER.USS.ordinal(),	1,	1, 	-1, -1 },
	};
	 
    /**
     * Replaced by a fresh instance on every unpack call, so it holds the fields of the most recent
     * reply only.
     */
    private BATCHPAX_struct m_batchpax = null;
    
    /**
     * Copies the batch response fields into the response object and builds
     * its ExtData XML; returns 0 on success and -1 on error.
     */
    public int unpack(
    		int iCommand,
    		String[] items, 
    		BatchResponse response)
    {
    	m_batchpax = new BATCHPAX_struct();
    	
 		// Twelve empty slots, so any slot the command's mapping never fills reads as an empty
 		// string rather than null.
 		String[] fileds = {"","","","","","","","","","","",""};
 		Log     log;
 		log = new Log();
 		
 		// Rejected before mapping, since no pax_batch row has more than ten positions.
 		if(items.length > 10)
 		{
 			log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(),"unpackBatch response error, fields len > 10");	
			return -1;	
		}
		
    	for(int i = 0; i < items.length; ++i)
    	{
    		// Example for command 3: item 5 lands in slot 10 and item 6 in slot 11, leaving slots
    		// 5 and 6 empty.
    		int j = pax_batch[iCommand][i];
    		
    		// Skips the -1 markers; 11 is the highest slot in fileds.
    		if(j < 0 || j > 11)
    		{
    			continue;
    		}	
    		
    		fileds[j] = items[i];   		
    	}
    
		m_batchpax.command = fileds[0];
		m_batchpax.version = fileds[1];
		m_batchpax.responseCode = fileds[2];
		m_batchpax.responseMsg = fileds[3];
		m_batchpax.hosts = fileds[4];
		m_batchpax.TotalCount = fileds[5];
		m_batchpax.TotalAmount = fileds[6];
		m_batchpax.TimeStamp = fileds[7];
		m_batchpax.TID = fileds[8];
		m_batchpax.MID = fileds[9];
		
		m_batchpax.linenumber = fileds[10];
		m_batchpax.linemsg = fileds[11];
		
		Document document = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			document =   builder.newDocument();  
		}
		catch(ParserConfigurationException e)
		{
			Log.exceptionLog(e.getMessage());
		}
		
		Element root = document.createElement("ExtData");
		document.appendChild(root);
		
		// Only slots 4, 5 and 6 are split; the other entries stay null and those slots are read
		// whole from fileds.
		String[][] subitems = new String[12][];
		String sep = "";
		sep += (char)31;
		String sep1 = "=";
		subitems[4] = fileds[4].split(sep);
		subitems[5] = fileds[5].split(sep1);
		subitems[6] = fileds[6].split(sep1);
		
		for(int i = 0; i < batch_pax_tgate.length; ++i)
		{
			String itemValue = "";
			// Rows with used 0 are skipped without touching the response.
			if(batch_pax_tgate[i][5] == 0) //no using items
			{
				continue;
			}
			// Example: with slot 5 holding "3=0=1", CreditCount gets "3", DebitCount "0" and
			// EBTCount "1", while GiftCount, at index 3, keeps the empty default because the split
			// has only three parts.
			if(batch_pax_tgate[i][2] >= 0 && 
					batch_pax_tgate[i][1] >= 0)
			{
				if(subitems[batch_pax_tgate[i][1]].length > batch_pax_tgate[i][2])
				{
					itemValue = subitems[batch_pax_tgate[i][1]][batch_pax_tgate[i][2]];
				}	
			}
			else if(batch_pax_tgate[i][1] >= 0)
			{
				// Whole-slot rows such as ResultCode (slot 2) and TID (slot 8).
				itemValue = fileds[batch_pax_tgate[i][1]];
			}
			else
			{
				// Reached only by a row with a negative classes column; returning here leaves
				// earlier rows already written to the response.
				log.writeLog(0, Log._FILE_(), Log._LINE_(),  Log._FUNC_(), "unpackBatch program error");	
				return -1;
			}
			
			// Only format values 0 and 6 are handled; any other format ends unpack with -1 partway
			// through the table, after earlier rows were applied.
			switch(batch_pax_tgate[i][3])
			{
			case 0:
				break;
			case 6:
				// one <Line> element per separator-delimited part
				if(itemValue.length() > 0)
				{
					// Example: "A", character 31, "B" yields two elements, Line A and Line B; an
					// empty slot adds none.
					String[] lineMsgs = itemValue.split(sep);
					for(int iC = 0; iC < lineMsgs.length; ++iC)
					{
						Element stmp = document.createElement("Line");
						stmp.appendChild(document.createTextNode(lineMsgs[iC]));
					    root.appendChild(stmp);
					}
				}
				break;
			default:
				return -1;				
			}
			
			// The Line row has extdata 1, so its text goes only into the XML and setResponseValue
			// never sees it.
			if(batch_pax_tgate[i][4] == 0)//isSetResp
			{
				setResponseValue(
						batch_pax_tgate[i][0], 
						itemValue, 
						response);
			}			
		}
				
				
		String constructedString = "";
	    // Serializes without indentation or XML declaration, so the text begins directly with the
	    // root start tag.
	    TransformerFactory tf = TransformerFactory.newInstance();
	    try 
	    {
			Transformer transformer = tf.newTransformer(); 
			DOMSource source = new DOMSource(document);
			transformer.setOutputProperty(OutputKeys.INDENT,"no");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			
			ByteArrayOutputStream	bout = new ByteArrayOutputStream(1024); 
			PrintWriter pw = new PrintWriter(bout);
			StreamResult result = new StreamResult(pw);
			transformer.transform(source, result);
			// On any transformer failure the exception is logged and constructedString stays
			// empty, which the length check below turns into an empty ExtData.
			constructedString = bout.toString();
	    }
	    catch (TransformerConfigurationException e) 
		{
	    	Log.exceptionLog(e.getMessage());
			
        } 
	    catch (IllegalArgumentException e) 
		{
	    	Log.exceptionLog(e.getMessage());
			
        }
	    catch (TransformerException e) 
	    {
	    	Log.exceptionLog(e.getMessage());
        }
		

	    // Covers both the empty string and a root with no children, which serializes as the
	    // self-closed ExtData tag of 10 characters.
	    if(constructedString.length() < 12)
	    {
	    	response.ExtData = "";
	    }
	    else
	    {
	    	// Cuts the 9-character start tag and 10-character end tag; for example
	    	// <ExtData><Line>A</Line></ExtData> becomes <Line>A</Line>.
	    	response.ExtData = constructedString.substring(9, constructedString.length() - 10);
	    }
	    
		return 0;
    }
    
    /**
     * Copies one value into the BatchResponse field named by the item id; ids without a case, such
     * as Line, are ignored.
     */
    private void setResponseValue
    (
    		int itemName, 
    		String itemValue, 
    		BatchResponse resp
    )
    {
    	switch(itemName)
		{

    	
		case BATCHPAXTGATE.ResultCode:
			resp.ResultCode = itemValue;
			break;		
		case BATCHPAXTGATE.ResultTxt:
			resp.ResultTxt = itemValue;
			break;			
		case BATCHPAXTGATE.CreditCount:
			resp.CreditCount = itemValue;
			break;			
		case BATCHPAXTGATE.CreditAmount:
			resp.CreditAmount = itemValue;
			break;		
		case BATCHPAXTGATE.DebitCount:
			resp.DebitCount = itemValue;
			break;			
		case BATCHPAXTGATE.DebitAmount:
			resp.DebitAmount = itemValue;
			break;			
		case BATCHPAXTGATE.EBTCount:
			resp.EBTCount = itemValue;
			break;			
		case BATCHPAXTGATE.EBTAmount:
			resp.EBTAmount = itemValue;
			break;
			
		case BATCHPAXTGATE.GiftCount:
			resp.GiftCount = itemValue;
			break;		
		case BATCHPAXTGATE.GiftAmount:
			resp.GiftAmount = itemValue;
			break;			
		case BATCHPAXTGATE.LoyaltyCount:
			resp.LoyaltyCount = itemValue;
			break;			
		case BATCHPAXTGATE.LoyaltyAmount:
			resp.LoyaltyAmount = itemValue;
			break;			
		case BATCHPAXTGATE.CashCount:
			resp.CashCount = itemValue;
			break;			
		case BATCHPAXTGATE.CashAmount:
			resp.CashAmount = itemValue;
			break;

			
		case BATCHPAXTGATE.CHECKCount:
			resp.CHECKCount = itemValue;
			break;		
		case BATCHPAXTGATE.CHECKAmount:
			resp.CHECKAmount = itemValue;
			break;			
		case BATCHPAXTGATE.Timestamp:
			resp.Timestamp = itemValue;
			break;			
		case BATCHPAXTGATE.TID:
			resp.TID = itemValue;
			break;			
		case BATCHPAXTGATE.MID:
			resp.MID = itemValue;
			break;			
		case BATCHPAXTGATE.HostTraceNum:
			resp.HostTraceNum = itemValue;
			break;		
		case BATCHPAXTGATE.BatchNum:
			resp.BatchNum = itemValue;
			break;		
		case BATCHPAXTGATE.AuthCode:
			resp.AuthCode = itemValue;
			break;		
		case BATCHPAXTGATE.HostCode:
			resp.HostCode = itemValue;
			break;			
		case BATCHPAXTGATE.HostResponse:
			resp.HostResponse = itemValue;
			break;
		case BATCHPAXTGATE.Message:
			resp.Message = itemValue;
			break;			
		default:
			break;	
    	}
    }
}
