package com.lorroto.ane.ANEStarIO;

import java.io.ByteArrayOutputStream;

/**
 * The settings of one Star raster-mode document, and the commands that begin and end it (Star
 * line mode raster commands; numbers are sent as ASCII decimal followed by NUL).
 */
public class RasterDocument {

	/** Print quality: ESC * r Q n NUL. */
	public enum RasSpeed { Full, Medium, Low }

	/** What the printer does at the end of a page (ESC * r F) and of the document (ESC * r E). */
	public enum RasPageEndMode {
		Default(0), FullCut(8), FeedAndFullCut(9);

		final int code;

		RasPageEndMode(int code) {
			this.code = code;
		}
	}

	/** Top margin: ESC * r T n NUL. */
	public enum RasTopMargin { Default, Small, Standard }

	private final RasSpeed speed;
	private final RasPageEndMode pageEndMode;
	private final RasPageEndMode documentEndMode;
	private final RasTopMargin topMargin;
	private final int pageLength;
	private final int leftMargin;
	private final int rightMargin;

	public RasterDocument(RasSpeed speed, RasPageEndMode pageEndMode, RasPageEndMode documentEndMode,
			RasTopMargin topMargin, int pageLength, int leftMargin, int rightMargin) {
		this.speed = speed;
		this.pageEndMode = pageEndMode;
		this.documentEndMode = documentEndMode;
		this.topMargin = topMargin;
		this.pageLength = pageLength;
		this.leftMargin = leftMargin;
		this.rightMargin = rightMargin;
	}

	/** Enters raster mode and sets the document's quality, margins, page length and end modes. */
	public byte[] BeginDocumentCommandData() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		command(out, "A", null);
		command(out, "Q", speed.ordinal());
		command(out, "T", topMargin.ordinal());
		command(out, "P", pageLength);
		command(out, "ml", leftMargin);
		command(out, "mr", rightMargin);
		command(out, "F", pageEndMode.code);
		command(out, "E", documentEndMode.code);
		return out.toByteArray();
	}

	/** Ends the document (ESC FF EOT runs the document end mode), then quits raster mode. */
	public byte[] EndDocumentCommandData() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1B);
		out.write(0x0C);
		out.write(0x04);
		command(out, "B", null);
		return out.toByteArray();
	}

	/** ESC * r name [value NUL] */
	static void command(ByteArrayOutputStream out, String name, Integer value) {
		String text = "\u001b*r" + name + (value == null ? "" : value + "\u0000");
		for (int i = 0; i < text.length(); i++) {
			out.write(text.charAt(i));
		}
	}
}
