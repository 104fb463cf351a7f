/*
 * Holds logging settings as synchronized static state shared by every user of the "POSLink"
 * logger. setLogMode switches that logger OFF or back to the chosen level, and setLevel maps ERROR
 * to SEVERE and DEBUG to INFO. The output path keeps its previous value when given null or empty.
 */
package com.pax.poslink;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogSetting {

	private static boolean bLoggable = true;
	private static Level LogLevel = Level.SEVERE;
	private static String LogOutputPath = "";
	private static Logger log = Logger.getLogger("POSLink");

	static {
		log.setLevel(LogLevel);
	}

	public static enum  LOGLEVEL { ERROR, DEBUG };

	public synchronized static boolean setLogMode(boolean bEnable) {
		LogSetting.bLoggable = bEnable;
		if (bEnable) {
			log.setLevel(LogSetting.LogLevel);
		} else {
			log.setLevel(Level.OFF);
		}
		return true;
	}

	public synchronized static boolean isLoggable() { return LogSetting.bLoggable; }

	public synchronized static boolean setLevel(LOGLEVEL lv) {
		switch (lv) {
			case ERROR:
				LogSetting.LogLevel = Level.SEVERE;
				break;
			case DEBUG:
				LogSetting.LogLevel = Level.INFO;
				break;
			default:
				return false;
		}
		log.setLevel(LogSetting.LogLevel);
		return true;
	}

	public synchronized static LOGLEVEL getLevel() {
		// Any level other than SEVERE or INFO reads back as ERROR.
		return LogLevel == Level.SEVERE ? LOGLEVEL.ERROR :
				LogLevel == Level.INFO ? LOGLEVEL.DEBUG :
						LOGLEVEL.ERROR;
	}

	public synchronized static boolean setOutputPath(String path) {
		if (path == null) return false;
		if (path.length() == 0) return false;

		LogOutputPath = path;
		return true;
	}

	public synchronized static String getOutputPath() { return LogOutputPath; }

}
