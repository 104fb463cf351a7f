package com.lorroto.ane.ANEStarIO;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * A bitmap made ready for a Star printer in raster mode: scaled down to at most maxWidth dots and
 * made 1-bit (a dot is printed for an opaque pixel darker than middle grey).
 */
public class StarBitmap {

	private final Bitmap bitmap;

	/** dithering: not offered; the printer functions pass false. */
	public StarBitmap(Bitmap picture, boolean dithering, int maxWidth) {
		if (picture.getWidth() > maxWidth) {
			// Keeps the aspect ratio with at least one row: 800x600 at maxWidth 576 becomes
			// 576x432.
			int height = Math.max(1, picture.getHeight() * maxWidth / picture.getWidth());
			picture = Bitmap.createScaledBitmap(picture, maxWidth, height, true);
		}
		bitmap = picture;
	}

	/**
	 * One raster row per dot row: b nL nH d1..dk (k bytes, leftmost dot in the high bit). With
	 * compression, trailing blank bytes are left out and runs of blank rows become one vertical
	 * move, ESC * r Y n NUL.
	 */
	public byte[] getImageRasterDataForPrinting_Standard(boolean compression) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int width = bitmap.getWidth();
		int[] pixels = new int[width];
		int blankRows = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
			// One bit per dot, rounded up: a width of 20 takes 3 bytes, the last 4 bits unused.
			byte[] row = new byte[(width + 7) / 8];
			// Without compression every row is sent whole, so blank rows are never merged into Y
			// moves.
			int length = compression ? 0 : row.length;
			for (int x = 0; x < width; x++) {
				int c = pixels[x];
				// Weights are luma times 1000, so 128000 is grey 128; pure 128 grey prints
				// nothing.
				if (Color.alpha(c) >= 128 && Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128000) {
					row[x / 8] |= (byte) (0x80 >> (x % 8));
					length = Math.max(length, x / 8 + 1);
				}
			}
			if (length == 0) {
				blankRows++;
				continue;
			}
			if (blankRows > 0) {
				RasterDocument.command(out, "Y", blankRows);
				blankRows = 0;
			}
			out.write('b');
			// Length goes low byte first: 72 bytes are sent as 0x48 0x00.
			out.write(length & 0xFF);
			out.write(length >> 8);
			out.write(row, 0, length);
		}
		// Trailing blank rows are still sent as a feed.
		if (blankRows > 0) {
			RasterDocument.command(out, "Y", blankRows);
		}
		return out.toByteArray();
	}
}
