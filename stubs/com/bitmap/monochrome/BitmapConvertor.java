// Replacement for the monochrome bitmap converter (com.bitmap.monochrome.BitmapConvertor), outside
// code that isn't served: writes a bitmap as a 1-bit BMP file (dark pixels black), before it returns.
package com.bitmap.monochrome;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a 1-bit bottom-up BMP: a 62-byte header and palette, rows padded to 4-byte multiples, a
 * bit set (white) where alpha is below 128 or luminance reaches 128.
 */
public class BitmapConvertor {

    public void convertBitmap(Bitmap bitmap, File file) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowSize = ((width + 31) / 32) * 4;
        int offset = 14 + 40 + 8;
        ByteBuffer bmp = ByteBuffer.allocate(offset + rowSize * height).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(offset);
        bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 1)
                .putInt(0).putInt(rowSize * height).putInt(2835).putInt(2835).putInt(2).putInt(2);
        bmp.putInt(0x000000).putInt(0xFFFFFF); // palette: 0 black, 1 white
        int[] row = new int[width];
        for (int y = height - 1; y >= 0; y--) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            byte[] bits = new byte[rowSize];
            for (int x = 0; x < width; x++) {
                int c = row[x];
                int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (Color.alpha(c) < 128 || luminance >= 128) {
                    bits[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            bmp.put(bits);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bmp.array());
        } finally {
            out.close();
        }
    }
}
