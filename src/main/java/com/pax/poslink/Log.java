/*
 * Writes POSLink messages to a per-day log file and masks card data inside them first. writeLog
 * checks the LogSetting switch, the output directory and the level, then attaches a new
 * FileHandler to the shared logger. It masks account and track fields in text built by
 * Convert2Hex, adds a header, writes the record, and detaches and closes the handler. The g_
 * fields persist between calls, so a response that arrives in several packets keeps its command,
 * packet sequence and field offset until its last packet. elementAt does all field splitting.
 */
package com.pax.poslink;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

class Log {
	private static Logger log = Logger.getLogger("POSLink");

	public Log() {
	}

	private String ClientID = "";
	public void setClientID(String id) { ClientID = id; }

    /**
     * Reports failures inside this class straight to the shared logger, with no masking and no
     * file handler of its own.
     */
    public static void exceptionLog(String msg) {
		log.severe(msg);
    }
	/**
	 * Command of a multi-packet response, kept from its first packet and cleared on its last;
	 * empty between responses.
	 */
	private String g_command = "";
	private int g_status = 0;
	/**
	 * Running count of fields already seen in earlier packets of the current A31/A51 response;
	 * subtracted from absolute field numbers to find a field inside the current packet.
	 */
	private int g_fs_count = 0;
	private int g_us_count = 0;
	/**
	 * 0 on a response's first packet and incremented for each later one.
	 */
	private int g_seq = 0;
	/**
	 * Once a track or field has been masked, its flag stays 1 until the response's last packet.
	 */
	private int g_track1Flag = 0;
	private int g_track2Flag = 0;
	private int g_track3Flag = 0;
	private int g_panFlag = 0;

	public void writeLog(int logType, String file, int line, String function, String msg) {
		if (msg == null) return;

		if (!LogSetting.isLoggable()) return;

		File logPath = new File(LogSetting.getOutputPath());
		if (!logPath.isDirectory()) return;

		// LOGLEVEL ordinals are ERROR 0 and DEBUG 1, so with the level at ERROR a DEBUG message (1
		// > 0) is dropped here, while at DEBUG both pass.
		if (logType > LogSetting.getLevel().ordinal()) {
			return;
		}

		String Elementtag = new String("");
		String command = new String("");
		String FSTag = "[1c]";
		String text = new String("");

		Date dt = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String s = dateFormat.format(dt);

		// Attach a daily log file handler
		FileHandler fh = null;
		try {
			// The name is POSLog plus the yyyyMMdd date; limit 0 sets no size cap, count 1 keeps
			// one file, and true appends to earlier records of the day.
			fh = new FileHandler(LogSetting.getOutputPath() + "/POSLog" + s + ".log", 0, 1, true);

		} catch (Exception e) {
			exceptionLog(e.getMessage());
			return;
		}

		fh.setLevel(Level.ALL);
		fh.setFormatter(new CustomLogHander());
		// Added for this call only and removed and closed at the end, so the file is not held open
		// between messages.
		log.addHandler(fh);

		if (msg.startsWith("Send Message")) {
			int index = msg.indexOf(FSTag);
			if (index >= 0) {
				// In send text the command is the three characters just before the first [1c] tag.
				command = msg.substring(index - 3, index);
			}
		}
		else if (msg.startsWith("Receive Message")) { // Receive Message
			// Skips the 17-character "Receive Message =" prefix that Convert2Hex adds.
			String body = msg.substring(17, msg.length());
			String StatusCode = elementAt(body, FSTag, 0, 1);
			String sst = "";

            try {
				// The status field must start with [02], the bracketed form Convert2Hex writes. A
				// following "1" reuses a pending command and advances g_seq, or takes field 1 as a
				// new command. Any other character ends the response and clears g_command.
				if (StatusCode.substring(0, 4).compareTo("[02]") == 0) {
					sst = StatusCode.substring(4, 5);
					if (sst.compareTo("1") == 0) {
						g_status = 1;
						if (g_command.length() == 0) {
							command = elementAt(msg, FSTag, 1, 1);
							g_command = command;
							g_seq = 0;
						} else {
							command = g_command;
							g_seq++;
						}
					} else {
						g_status = 0;
						if (g_command.length() > 0) {
							command = g_command;
							g_seq++;
						} else {
							command = elementAt(msg, FSTag, 1, 1);
							g_seq = 0;
						}
						g_command = "";
					}
				}
            }
			catch (Exception e) {
				exceptionLog(e.getMessage());
			}
		}

		// Commands other than T00, T02, T04, T06 and T08 go to the T12 or A31/A51 masking below.
		// Any other command, including an empty one, is logged unmasked.
		if (command.compareTo("T00") != 0 &&
			command.compareTo("T02") != 0 &&
			command.compareTo("T04") != 0 &&
			command.compareTo("T06") != 0 &&
			command.compareTo("T08") != 0 ) {
			if (command.compareTo("T12") == 0) {
				Elementtag = "";
				Elementtag = elementAt(msg, FSTag, 4, 1);
				if (Elementtag.length() > 0) {
					// Element 4 is split at [1f]. If sub-field 1, 2 or 3 is longer than four
					// characters, the whole element is masked except its last four characters.
					if (elementAt(Elementtag, "[1f]", 1, 1).length() > 4) {
						// The regex "." matches any character, so every character but the last
						// four becomes '*': "123456789" becomes "*****6789".
						text = Elementtag.substring(0, Elementtag.length() - 4).replaceAll(".", "*");
						text = text + Elementtag.substring(Elementtag.length() - 4);
						msg = msg.replace(Elementtag, text);
					}
					if (elementAt(Elementtag, "[1f]", 2, 1).length() > 4) {
						text = Elementtag.substring(0, Elementtag.length() - 4).replaceAll(".", "*");
						text = text + Elementtag.substring(Elementtag.length() - 4);
						msg = msg.replace(Elementtag, text);
					}
					if (elementAt(Elementtag, "[1f]", 3, 1).length() > 4) {
						text = Elementtag.substring(0, Elementtag.length() - 4).replaceAll(".", "*");
						text = text + Elementtag.substring(Elementtag.length() - 4);
						msg = msg.replace(Elementtag, text);
					}
				}
			}
			else if (command.compareTo("A31") == 0 || command.compareTo("A51") == 0) {
				// Counts [1c] tags by the length lost when they are removed, four characters each:
				// three tags shrink the text by 12, giving 3.
				int fs = (msg.length() - msg.replace(FSTag, "").length()) / 4;
				if (g_track1Flag == 0) {
					// On the first packet, field 6 is cut at its first '^' and only that part is
					// masked. The flag is set even when the field is too short to mask.
					if (fs > 6 && g_seq == 0) {
						Elementtag = "";
						Elementtag = elementAt(msg, FSTag, 6, 0);
						if (Elementtag.length() > 4) {
							text = "";
							text = Elementtag;
							Elementtag = new String(elementAt(Elementtag, "^", 0, 1));
							text = Elementtag.substring(0, Elementtag.length() - 4).replaceAll(".", "*");
							text = text + Elementtag.substring(Elementtag.length() - 4);
							msg = msg.replace(Elementtag, text);
						}
						g_track1Flag = 1;
					} else if (g_fs_count + fs >= 6 && g_fs_count != 6) {
						Elementtag = "";
						Elementtag = elementAt(msg, FSTag, 6 - g_fs_count, 1);
						if (Elementtag.length() > 0) {
							Elementtag = elementAt(Elementtag, "[03]", 0, 1);
							if(Elementtag.length() > 0)
							{
								String content = elementAt(Elementtag, "^", 0, 0);
								// Without a '^' the whole piece is masked and the flag stays 0, so
								// the next packet is examined again.
								if (content.isEmpty()) {
									text = "";
									text = Elementtag.replaceAll(".", "*");
									msg = msg.replace(Elementtag, text);
								} else {
									if (content.length() > 4) {
										text = "";
										text = content.substring(0, content.length() - 4).replaceAll(".", "*");
										text = text + content.substring(content.length() - 4);
										msg = msg.replace(content, text);
									}
									g_track1Flag = 1;
								}
							}
						}
					}
				}


				if (g_track2Flag == 0) {
					if (fs > 7 && g_seq == 0) {
						Elementtag = "";
						Elementtag = elementAt(msg, FSTag, 7, 0);
						if (Elementtag.length() > 4) {
							text = Elementtag;
							Elementtag = elementAt(Elementtag, "=", 0, 1);
							text = Elementtag.substring(0, Elementtag.length() - 4).replaceAll(".", "*");
							text = text + Elementtag.substring(Elementtag.length() - 4);
							msg = msg.replace(Elementtag, text);
						}
						g_track2Flag = 1;
					}
					else if (g_fs_count + fs >= 7 && g_fs_count != 7) {
						Elementtag = "";
						Elementtag = elementAt(msg, FSTag, 7 - g_fs_count, 1);
						if (Elementtag.length() > 0) {
							Elementtag = elementAt(Elementtag, "[03]", 0, 1);
							if(Elementtag.length() > 0)
							{
								// A field that opens the packet still carries the "Receive Message
								// =" prefix, which is removed so it is not masked.
								if(Elementtag.startsWith("Receive Message")) Elementtag = Elementtag.substring(17);

								String content = elementAt(Elementtag, "=", 0, 0);
								if (content.isEmpty()) {
									text = "";
									text = Elementtag.replaceAll(".", "*");
									msg = msg.replace(Elementtag, text);
								} else {
									if (content.length() > 4) {
										text = "";
										text = content.substring(0, content.length() - 4).replaceAll(".", "*");
										text = text + content.substring(content.length() - 4);
										msg = msg.replace(content, text);
									}
									g_track2Flag = 1;
								}
							}
						}
					}
				}

				if (g_track3Flag == 0) {
					if (fs > 8 && g_seq == 0) {
						Elementtag = "";
						Elementtag = elementAt(msg, FSTag, 8, 0);
						if (Elementtag.length() > 4) {
							text = Elementtag;
							Elementtag = elementAt(Elementtag, "=", 0, 1);
							text = Elementtag.substring(0, Elementtag.length() - 4).replaceAll(".", "*");
							text = text + Elementtag.substring(Elementtag.length() - 4);
							msg = msg.replace(Elementtag, text);
						}
						g_track3Flag = 1;
					}
					else if (g_fs_count + fs >= 8 && g_fs_count != 8) {
						Elementtag = "";
						Elementtag = elementAt(msg, FSTag, 8 - g_fs_count, 1);
						if (Elementtag.length() > 0) {
							Elementtag = elementAt(Elementtag, "[03]", 0, 1);
							if(Elementtag.length() > 0)
							{
								if(Elementtag.startsWith("Receive Message")) Elementtag = Elementtag.substring(17);

								String content = elementAt(Elementtag, "=", 0, 0);
								if (content.isEmpty()) {
									text = "";
									text = Elementtag.replaceAll(".", "*");
									msg = msg.replace(Elementtag, text);
								} else {
									if (content.length() > 4) {
										text = "";
										text = content.substring(0, content.length() - 4).replaceAll(".", "*");
										text = text + content.substring(content.length() - 4);
										msg = msg.replace(content, text);
									}
									g_track3Flag = 1;
								}
							}
						}
					}
				}

				// Field 9 has no flag, so it is masked in whatever packet it is found, keeping its
				// last four characters.
				if (fs > 9 && g_seq == 0) {
					Elementtag = "";
					Elementtag = elementAt(msg, FSTag, 9, 1);
					if (Elementtag.length() > 4) {
						text = "";
						text = Elementtag.substring(0, Elementtag.length() - 4).replaceAll(".", "*");
						text = text + Elementtag.substring(Elementtag.length() - 4);
						msg = msg.replace(Elementtag, text);
					}
				} else if (g_fs_count + fs >= 9) {
					Elementtag = "";
					Elementtag = elementAt(msg, FSTag, 9 - g_fs_count, 1);
					if (!Elementtag.isEmpty()) {
						Elementtag = elementAt(Elementtag, "[03]", 0, 1);
						if(!Elementtag.isEmpty())
						{
							if(Elementtag.startsWith("Receive Message")) Elementtag = Elementtag.substring(17);

							if (Elementtag.length() > 4) {
								text = "";
								text = Elementtag.substring(0, Elementtag.length() - 4).replaceAll(".", "*");
								text = text + Elementtag.substring(Elementtag.length() - 4);
								msg = msg.replace(Elementtag, text);
							}
						}
					}
				}
				g_fs_count += (fs - 1);
				// the response's last packet: the next response is counted and masked afresh
				if (g_status == 0) {
					g_fs_count = 0;
					g_track1Flag = 0;
					g_track2Flag = 0;
					g_track3Flag = 0;
				}
			}
		}
		else {
			// T00..T08: mask the account number in the first sub-field of element 4
			Elementtag = elementAt(msg, FSTag, 4, 1);
			if (Elementtag.length() > 0) {
				Elementtag = elementAt(Elementtag, "[1f]", 0, 1);
				if (Elementtag.length() > 0 && Elementtag.length() > 4) {
					text = Elementtag.substring(0, Elementtag.length() - 4).replaceAll(".", "*");
					text = text + Elementtag.substring(Elementtag.length() - 4);
					msg = msg.replace(Elementtag, text);
				}
			}
		}

		if (logType == LogSetting.LOGLEVEL.ERROR.ordinal()) {
			msg = "{" + ClientID + "}" + "ERROR:[" + file + "-" + line + " ] " + function + " [ " + Thread.currentThread().getId() + " ] {" + PosLink.getCurrentCom() + "} :" +  msg;
			log.severe(msg);
		}
		if (logType == LogSetting.LOGLEVEL.DEBUG.ordinal()) {
			msg = "{" + ClientID + "}" + "DEBUG:[" + file + "-" + line + " ] " + function + " [ " + Thread.currentThread().getId() + " ] {" + PosLink.getCurrentCom() + "} :" +  msg;
			log.info(msg);
		}

		log.removeHandler(fh);
		fh.close();
	}

	/**
	 * Returns the text before the index-th tag, that is, the 0-based index-th field: for
	 * "a[1c]b[1c]c", index 1 gives "b". If no tag follows the field, emptyValue 1 returns the last
	 * field (index 2 gives "c") or the whole text for index 0. emptyValue 0 returns "" in that
	 * case.
	 */
	private String elementAt(String msg, String tagValue, int index, int emptyValue)
	{
		String content = new String("");
		String temp = new String("");
		temp = msg;

		int i = 0;
		int count = 0;
		String head = "";
		int len = tagValue.length();

		while (true) {
			i = temp.indexOf(tagValue);
			if (i == -1) {
				if(emptyValue == 1)
				{
					if(index != count && index != 0) temp = "";
				}
				else temp = "";
				break;
			}
			if (count == index) {
				head = temp.substring(0, i); //head is the text before the tag at the requested index
				temp = head;
				break;
			}
			else {
				temp = temp.substring(i + len);
			}
			count++;
		}

		return temp;
	}

	/**
	 * Characters 32 to 127 stay as they are. Any other becomes [hh], the two lowercase hex digits
	 * of its low byte, so a newline becomes [0a]. Returns "" when logging is off.
	 */
	public static String Convert2Hex(String orgBuf, int type) {
		if (LogSetting.isLoggable()) {
			String sBuf = new String(orgBuf);
			String buf = "";

			for (int i = 0; i < sBuf.length(); i++) {
				char ch = sBuf.charAt(i);
				if (ch >= 32 && ch <= 127) {
					buf = buf + sBuf.charAt(i);
				} else {
					buf = buf + "[";
					buf = buf + Integer.toHexString((sBuf.charAt(i) >> 4) & 0x0f);
					buf = buf + Integer.toHexString(sBuf.charAt(i) & 0x0f);
					buf = buf + "]";
				}
			}
			return (type == 0 ? "Send Message =" + buf : "Receive Message =" + buf);
		} else return "";
	}

	/**
	 * Element 1 of a new stack trace is the method that called this one, so these helpers report
	 * the caller's file, line and method.
	 */
	public static String _FILE_() {
		return new Throwable().getStackTrace()[1].getFileName();
	}

	public static int _LINE_() {
		return new Throwable().getStackTrace()[1].getLineNumber();
	}

	public static String _FUNC_() {
		return new Throwable().getStackTrace()[1].getMethodName();
	}
}
