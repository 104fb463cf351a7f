/*
 * Lets a caller set form fields with setRequestVar, then call process to send them to the host
 * given without a scheme. After that, getResponseVar returns values parsed from the reply.
 * Requests use GET by default, with the fields in the query string; with POST the fields go in the
 * form-encoded body. requestVars persists across calls, while responseVars is rebuilt on every
 * process.
 */
package com.pax.poslink;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sends requestVars as a form query over HTTPS and stores the root element's direct children
 * of the XML reply into responseVars.
 */
public class WebService {

	public WebService(String url) {
		this.url = url;
	}

	public WebService(String url, METHOD method) {
		this.url = url;
		this.method = method;
	}

	/**
	 * Because this is a HashMap, a duplicate key replaces the earlier value. The method returns
	 * false only if put throws.
	 */
	public boolean setRequestVar(String key, String val) {
		try {
			this.requestVars.put(key, val);
		} catch (Exception err) {
			Log.exceptionLog(err.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * An absent key returns null from the map, not the empty string.
	 */
	public String getResponseVar(String key) {
		try {
			return this.responseVars.get(key);
		} catch (Exception err) {
			return "";
		}
	}

	/**
	 * A status of 300 or more disconnects and throws with the code. The reply body is read in full
	 * and parsed, and the method returns 0 whether or not parsing succeeds.
	 */
	public int process() throws Exception {
		String urlNameString = "https://" + url;
		
		if (this.method == METHOD.GET) {
			urlNameString += "?" + this.packRequest();
		}
		
		URL realUrl = new URL(urlNameString);
		HttpURLConnection httpConn = (HttpURLConnection) realUrl.openConnection();
		
		if (this.method == METHOD.POST) {
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			PrintWriter data = new PrintWriter(httpConn.getOutputStream());
			data.print(packRequest());
			data.flush();
		}

		if (httpConn.getResponseCode() >= 300) {
			int respCode = httpConn.getResponseCode(); 

			httpConn.disconnect();
			
			throw new Exception("HTTP Request is not success, Response code is "+respCode);
		}
    
		StringBuffer resultBuffer = new StringBuffer();
		BufferedReader rStream;
		
		try {
			rStream = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
		} catch (IOException e) {
			Log.exceptionLog(e.getMessage());
			httpConn.disconnect();
			throw new Exception("system error: BufferedReader");
		}

		String tempLine;
		// readLine strips line endings, so the lines are joined with no separators before parsing.
		while (true) {
			tempLine = rStream.readLine();
			if (tempLine == null) break;
			resultBuffer.append(tempLine);
		}

		httpConn.disconnect();
		this.unpackResponse(resultBuffer.toString());
		return 0;
	}

	private boolean unpackResponse(String xmlDoc) {
		// getBytes uses the platform default charset.
		ByteArrayInputStream input = new ByteArrayInputStream(xmlDoc.getBytes());
	
		// Clearing first means a failed parse leaves no values from an earlier reply.
		responseVars.clear();
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DTDs so the response cannot pull in external entities
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException pce) {
				// If the parser does not support that feature, this falls back to not expanding
				// entity references.
				dbf.setExpandEntityReferences(false);
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(input);

			Element rootElement = document.getDocumentElement();
			
			NodeList items = rootElement.getChildNodes();
			for (int i = 0; i < items.getLength(); i++) {
				Node item = items.item(i);
				// Only element children are kept, so text and whitespace nodes are skipped.
				// getTextContent joins all nested text, and a repeated element name keeps the last
				// value.
				if (item.getNodeType() == Node.ELEMENT_NODE) {
					responseVars.put(item.getNodeName(), item.getTextContent());
				}
			}
		} catch (Exception e) {
			Log.exceptionLog(e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Joins the entries as key=value pairs separated by & with no URL encoding, in HashMap order.
	 * For example, {a=1,b=2} may give "a=1&b=2" or "b=2&a=1", and an empty map gives "".
	 */
	private String packRequest() {
		String tmp = new String("");  
		Set<Map.Entry<String,String>> allSet = this.requestVars.entrySet();    
		Iterator<Map.Entry<String,String>> iter = allSet.iterator();    
		while(iter.hasNext()){    
		    Map.Entry<String,String> item = iter.next();    
		    tmp += item.getKey() + "=" + item.getValue() + "&";
		}
		
		if (tmp.length() > 0 && tmp.charAt(tmp.length()-1) == '&') {
			tmp = tmp.substring(0, tmp.length() - 1);
		}
					    
		return tmp;
	}

	private String url = "";
	private METHOD method = METHOD.GET;
	private Map<String, String> requestVars = new HashMap<String, String>();
	private Map<String, String> responseVars = new HashMap<String, String>();

	public enum METHOD {
		GET, POST,
	}
}
