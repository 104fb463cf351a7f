/*
 * Turns a terminal's management response, already split into positional items, into a
 * ManageResponse. unpack uses the pax_manage row for the command to place each item into one of 27
 * slots. It copies the slots into a MANAGEPAX_struct and then into the response. An extended-data
 * item is rebuilt as XML child elements, and a non-empty signature item is written to a new .sig
 * file by saveSig. unpack stores the folder it is given in appFolder, which saveSig reads, so
 * saveSig depends on unpack having run first.
 */
package com.pax.poslink;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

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

/**
 * Per-call state lives in m_managepax and appFolder, and unpack overwrites both at the start of
 * each call.
 */
class unpackManage {
    /**
     * Every field starts as an empty string, so a field that the command's row never reaches reads
     * as "" rather than null. unpack fills these fields from slot indexes 0–9 and 12–26; no row
     * produces slot 10 or 11, and neither slot is read.
     */
    class MANAGEPAX_struct {
        public String command;
        public String version;
        public String responseCode;
        public String responseMsg;
        public String sn;
        public String varvalue;
        public String bottonnum;
        public String totallen;
        public String resplen;
        public String signature;
        public String pinblock;
        public String ksn;
        public String entryMode;
        public String track1;
        public String track2;
        public String track3;
        public String pan;
        public String expiryDate;
        public String QRCode;
        public String Text;
        public String emvData;
        public String extData;
        public String authorizeCard;
        public String signatureFlag;
        public String tagList;

        public MANAGEPAX_struct() {
            command = "";
            version = "";
            responseCode = "";
            responseMsg = "";
            sn = "";
            varvalue = "";
            bottonnum = "";
            totallen = "";
            resplen = "";
            signature = "";
            pinblock = "";
            ksn = "";
            entryMode = "";
            track1 = "";
            track2 = "";
            track3 = "";
            pan = "";
            expiryDate = "";
            QRCode = "";
            Text = "";
            emvData = "";
            extData = "";
            authorizeCard= "";
            signatureFlag= "";
            tagList= "";
        }
    };
    // For each command, maps the position of a response item to its field index
    static int[][] pax_manage = {
	{ -1 },
	{ 0, 1, 2, 3, 4 },
	{ -1 },
	{ 0, 1, 2, 3, 5 },
	{ -1 },
	{ 0, 1, 2, 3 },
	{ -1 },
	{ 0, 1, 2, 3, 6 },
	{ -1 },
	{ 0, 1, 2, 3, 7, 8, 9 },
	{ -1 },
	{ 0, 1, 2, 3 },
	{ -1 },
	{ 0, 1, 2, 3 },
	{ -1 },
	{ 0, 1, 2, 3 },
	{ -1 },
	{ 0, 1, 2, 3 },
	{ -1 },
	{ 0, 1, 2, 3 },
	{ -1 },
	{ 0, 1, 2, 3 },
	{ -1 },
	{ 0, 1, 2, 3 },
	{ -1 },
	{ 0, 1, 2, 3 },
	{ -1 },
	{ 0, 1, 2, 3 },
	{ -1 },
	{ 0, 1, 2, 3, 12, 13 },
	{ -1 },
	{ 0, 1, 2, 3, 14, 15, 16, 17, 18, 19, 20, 13 },
	{ -1 },
	{ 0, 1, 2, 3 },
	{ -1 },
	{ -1 },
	{ -1 },
	{ 0, 1, 2, 3, 21 },
	{ -1 },
	{ 0, 1, 2, 3 },
	{ -1 },
	{ 0, 1, 2, 3, 24, 25, 12, 13, 22, 23 },
	{ -1 },
	{ 0, 1, 2, 3, 24, 25, 22, 23 },
	{ -1 },
	{ 0, 1, 2, 3, 23 },
	{ -1 },
	{ 0, 1, 2, 3, 22, 23 },
	{ -1 },
	{ 0, 1, 2, 3, 26, 23 },
	{ -1 },
	{ 0, 1, 2, 3, 14, 15, 16, 17, 18, 19, 20, 13, 22, 23 },
	{ -1 },
	{ 0, 1, 2, 3, 23 },
    };

    /**
     * Rebuilt on every unpack call; nothing else reads it outside unpack.
     */
    private MANAGEPAX_struct m_managepax;
    /**
     * Empty until unpack sets it; while it is empty, saveSig returns -2.
     */
    private String appFolder = "";

    // Fills the response from the items; returns 0 on success or a negative error code
    public int unpack(int iCommand, String[] items, ManageResponse manageRespose, String appDataFolder) {
	m_managepax = new MANAGEPAX_struct();

	appFolder = appDataFolder;

	// One slot per field index 0..26 (27 entries), matching the upper bound checked in the loop
	// below.
	String[] str = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "" };

	Log log = new Log();

	// 14 is the length of the longest pax_manage row (0–3, 14–20, 13, 22, 23), so a longer
	// response is rejected with -1 before any item is indexed.
	if (items.length > 14) {
	    log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "unpackManage response error, fields len > 14");
	    return -1;
	}

	for (int i = 0; i < items.length; i++) {
	    // The item at position i takes entry i of the command's row. For the row {0, 1, 2, 3, 5},
	    // the fifth item lands in slot 5 and becomes varvalue.
	    int nManageIndex = pax_manage[iCommand][i];
	    // A -1 entry, which is the whole content of the placeholder rows, or any index outside
	    // 0..26 drops the item and leaves its slot empty.
	    if ((nManageIndex < 0) || (nManageIndex > 26)) {
		continue;
	    }
	    str[nManageIndex] = items[i];
	}

	m_managepax.command = str[0];
	m_managepax.version = str[1];
	m_managepax.responseCode = str[2];
	m_managepax.responseMsg = str[3];
	m_managepax.sn = str[4];
	// Only this field is passed through Replace1F, so each 0x1F separator shows up as the literal
	// text "[US]".
	m_managepax.varvalue = Replace1F(str[5]);
	m_managepax.bottonnum = str[6];
	m_managepax.totallen = str[7];
	m_managepax.resplen = str[8];
	m_managepax.signature = str[9];
	m_managepax.pinblock = str[12];
	m_managepax.ksn = str[13];
	m_managepax.entryMode = str[14];
	m_managepax.track1 = str[15];
	m_managepax.track2 = str[16];
	m_managepax.track3 = str[17];
	m_managepax.pan = str[18];
	m_managepax.expiryDate = str[19];
	m_managepax.QRCode = str[20];
	m_managepax.Text = str[21];
	m_managepax.emvData = str[22];
	m_managepax.extData = str[23];
	m_managepax.authorizeCard = str[24];
	m_managepax.signatureFlag = str[25];
	m_managepax.tagList = str[26];

	// command, version, totallen and resplen are not copied to the response; totallen and resplen
	// reach only saveSig.
	manageRespose.BottonNum = m_managepax.bottonnum;
	manageRespose.ResultCode = m_managepax.responseCode;
	manageRespose.ResultTxt = m_managepax.responseMsg;
	manageRespose.VarValue = m_managepax.varvalue;
	manageRespose.SN = m_managepax.sn;
	manageRespose.PinBlock = m_managepax.pinblock;
	manageRespose.KSN = m_managepax.ksn;
	manageRespose.EntryMode = m_managepax.entryMode;
	manageRespose.Track1Data = m_managepax.track1;
	manageRespose.Track2Data = m_managepax.track2;
	manageRespose.Track3Data = m_managepax.track3;
	manageRespose.ExpiryDate = m_managepax.expiryDate;
	manageRespose.PAN = m_managepax.pan;
	manageRespose.QRCode = m_managepax.QRCode;
	manageRespose.Text = m_managepax.Text;
	manageRespose.EMVData = m_managepax.emvData;
	manageRespose.AuthorizationResult = m_managepax.authorizeCard;
	manageRespose.SignatureFlag = m_managepax.signatureFlag;
	manageRespose.TagList = m_managepax.tagList;

	// extData is a 0x1F-separated list of NAME=value pairs, and each pair becomes one child of an
	// ExtData root. For example, "TABLE=5", 0x1F, "FOO=x" serializes to
	// <ExtData><TableNum>5</TableNum><FOO>x</FOO></ExtData>.
	if (!m_managepax.extData.isEmpty()) {
	    String sep = new Character((char) 0x1F).toString();
	    String[] subitem = m_managepax.extData.split(sep);

	    Document document = null;
	    try {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		document = docBuilder.newDocument();
	    } catch (ParserConfigurationException e) {
		Log.exceptionLog(e.getMessage());
	    }
	    
	    Element root = document.createElement("ExtData");
	    document.appendChild(root);
	    
	    for (int i = 0; i < subitem.length; i++) {
		String additem = subitem[i];
		// The split happens at the first '=', so "A=b=c" gives the name A and the value "b=c". A
		// pair with no '=' is dropped.
		int pos = additem.indexOf("=");

		if (pos == -1) {
		    continue;
		}

		String addname = additem.substring(0, pos);
		String addvalue = additem.substring(pos + 1);

		// Recognised names are renamed to fixed element names, while any other name is used as the
		// element name exactly as received. Children keep the order of the pairs.
		if ("TABLE".equals(addname)) {
		    Element stmp = document.createElement("TableNum");
		    stmp.appendChild(document.createTextNode(addvalue));
		    root.appendChild(stmp);
		} else if ("GUEST".equals(addname)) {
		    Element stmp = document.createElement("GuestNum");
		    stmp.appendChild(document.createTextNode(addvalue));
		    root.appendChild(stmp);
		} else if ("TICKET".equals(addname)) {
		    Element stmp = document.createElement("TicketNum");
		    stmp.appendChild(document.createTextNode(addvalue));
		    root.appendChild(stmp);
		} else if ("DISAMT".equals(addname)) {
		    Element stmp = document.createElement("DisamtNum");
		    stmp.appendChild(document.createTextNode(addvalue));
		    root.appendChild(stmp);
		} else if ("CHGAMT".equals(addname)) {
		    Element stmp = document.createElement("ChgamtNum");
		    stmp.appendChild(document.createTextNode(addvalue));
		    root.appendChild(stmp);
		} else if ("SIGNSTATUS".equals(addname)) {
		    Element stmp = document.createElement("SignStatusNum");
		    stmp.appendChild(document.createTextNode(addvalue));
		    root.appendChild(stmp);
		} else if ("FPS".equals(addname)) {
		    Element stmp = document.createElement("FPSOffline");
		    stmp.appendChild(document.createTextNode(addvalue));
		    root.appendChild(stmp);
		} else if ("FPSSIGN".equals(addname)) {
		    Element stmp = document.createElement("FPSSignStatusNum");
		    stmp.appendChild(document.createTextNode(addvalue));
		    root.appendChild(stmp);
		} else if ("FPSRECEIPT".equals(addname)) {
		    Element stmp = document.createElement("FPSReceiptModeNum");
		    stmp.appendChild(document.createTextNode(addvalue));
		    root.appendChild(stmp);
		} else if ("REPORTSTATUS".equals(addname)) {
		    Element stmp = document.createElement("ReportStatusNum");
		    stmp.appendChild(document.createTextNode(addvalue));
		    root.appendChild(stmp);
		}else if ("TOKEN".equals(addname)) {
		    Element stmp = document.createElement("Token");
		    stmp.appendChild(document.createTextNode(addvalue));
		    root.appendChild(stmp);
		} else {
		    Element stmp = document.createElement(addname);
		    stmp.appendChild(document.createTextNode(addvalue));
		    root.appendChild(stmp);
		}
	    }
	    
	    String constructedString = "";
	    TransformerFactory tf = TransformerFactory.newInstance();
	    try {
		Transformer transformer = tf.newTransformer();
		DOMSource source = new DOMSource(document);
		// With no indentation and no XML declaration, the output starts directly at <ExtData>,
		// which the fixed-offset trim below relies on.
		transformer.setOutputProperty(OutputKeys.INDENT, "no");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
		PrintWriter pw = new PrintWriter(bout);
		StreamResult result = new StreamResult(pw);
		transformer.transform(source, result);
		constructedString = bout.toString();
	    } catch (TransformerConfigurationException e) {
		Log.exceptionLog(e.getMessage());
	    } catch (IllegalArgumentException e) {
		Log.exceptionLog(e.getMessage());
	    } catch (TransformerException e) {
		Log.exceptionLog(e.getMessage());
	    }

	    // substring(9, length - 10) strips the 9-character "<ExtData>" and the 10-character
	    // "</ExtData>". For example, "<ExtData><Token>ab</Token></ExtData>" becomes
	    // "<Token>ab</Token>". Strings shorter than 12 characters, including the empty string left
	    // when the transform throws, give an empty ExtData.
	    if (constructedString.length() < 12) {
		manageRespose.ExtData = "";
	    } else {
		manageRespose.ExtData = constructedString.substring(9, constructedString.length() - 10);
	    }
	}

	// A signature item is saved to disk and the response carries the file path. On a negative
	// saveSig code, unpack returns that code and SigFileName is left unset, although the fields
	// above are already filled.
	if (m_managepax.signature.length() > 0) {
	    StringBuffer tmpSFile = new StringBuffer("");
	    // tmpSFile is an out-parameter that saveSig fills with the path of the written file.
	    int saveSig = saveSig(m_managepax.totallen, m_managepax.resplen, m_managepax.signature, tmpSFile);
	    String tmpFileName = tmpSFile.toString();

	    if (saveSig < 0) {
		log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "save sig error =" + saveSig);
		return saveSig;
	    } else {
		manageRespose.SigFileName = tmpFileName;
	    }
	}

	return 0;
    }

    /**
     * Returns 0 and replaces the contents of tmpFileName with the new file path. It returns -2
     * when appFolder is empty, -3 when that folder does not exist, and -1 when the file cannot be
     * created or written.
     */
    private int saveSig(String totallen, String resplen, String signature, StringBuffer tmpFileName) {
	Log log = new Log();

	if (0 == appFolder.length()) {
	    return -2;
	}

	File folder = new File(appFolder);
	if (!folder.exists()) {
	    log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "The sig save path invalid");
	    return -3;
	}

	String pSigPath = appFolder;
	// Joins paths without doubling the separator: "/data/app" and "/data/app/" both give
	// "/data/app/img/receipt/".
	if (pSigPath.endsWith("/") || pSigPath.endsWith("\\") || pSigPath.length() <= 0) {
	    pSigPath += "img/receipt/";
	} else {
	    pSigPath += "/img/receipt/";
	}	

	File pSigFile = new File(pSigPath);
	// The result of mkdirs is not checked; if the directories still do not exist, createNewFile
	// below throws and the method returns -1.
	pSigFile.mkdirs();

	Date date = new Date();
	// The file name is the current time formatted with the pattern yyyyMMddhhmmss plus ".sig".
	DateFormat format = new SimpleDateFormat("yyyyMMddhhmmss");
	String strdate = format.format(date);
	String pursigName = pSigPath + strdate + ".sig";
	File sigFile = new File(pursigName);
	int i = 0;

	// When the name is already taken, the suffixes _0, _1 and so on are tried in turn, as in
	// <stamp>_0.sig, until a free name is found.
	while (sigFile.exists()) {
	    pursigName = pSigPath + strdate + "_" + i + ".sig";
	    sigFile = new File(pursigName);
	    i++;
	}

	FileWriter resultFile;

	try {
	    sigFile.createNewFile();
	} catch (IOException e) {
	    Log.exceptionLog(e.getMessage());
	    return -1;
	}

	try {
	    resultFile = new FileWriter(pursigName);
	    PrintWriter myFile = new PrintWriter(resultFile);

	    // The signature text is written unchanged through FileWriter, which uses the platform
	    // default charset.
	    myFile.print(signature);
	    myFile.flush();
	    myFile.close();

	    // The caller's buffer is cleared and set only after a successful write, so on -1 it still
	    // holds whatever the caller passed in.
	    int aLen = tmpFileName.length();
	    tmpFileName.delete(0, aLen);
	    tmpFileName.append(pursigName);

	} catch (IOException e) {
	    Log.exceptionLog(e.getMessage());
	    return -1;
	}

	return 0;
    }
    
    /**
     * replaceAll treats its pattern as a regex, but 0x1F is not a metacharacter and "[US]"
     * contains no '$' or '\', so both sides act literally. For example, "a", 0x1F, "b" becomes
     * "a[US]b".
     */
    private static String Replace1F(String value) {
	Character unitSeparatorChar = (char) 0x1F;
	return value.replaceAll(String.valueOf(unitSeparatorChar), "[US]");
    }
}
