// Stand-in for the A1088 printer SDK (a1088sdk.PrnDspA1088), a serial receipt printer we lack.
// What it is asked to print becomes ESC/POS, written to the file that the system property
// "zonerich.printer" names in place of the device path the code opens (appended, as to a device
// that stays open): bitmaps and BMP files as GS v 0 raster images (dark dots set), text as
// ESC E (bold) + GS ! (size) + the GBK text + LF, line feeds as ESC d n, the cut as GS V 1.
// Each call returns 0, or -1 when the device is not open or cannot be written.
package a1088sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PrnDspA1088 {

    public static final String DEVICE_PROPERTY = "zonerich.printer";

    private OutputStream device;

    public PrnDspA1088(Context context) {
    }

    public int PRN_Open(String path, int speed) {
        return PRN_Open(path, speed, 0);
    }

    public int PRN_Open(String path, int speed, int mode) {
        String file = System.getProperty(DEVICE_PROPERTY);
        try {
            device = new FileOutputStream(file != null ? file : path, true);
            return 0;
        } catch (IOException e) {
            device = null;
            return -1;
        }
    }

    public int PRN_PrintBitmap(Bitmap bitmap, int mode) {
        return PRN_PrintBitmap(bitmap, mode, 0);
    }

    public int PRN_PrintBitmap(Bitmap bitmap, int mode, int align) {
        int bytesPerRow = (bitmap.getWidth() + 7) / 8;
        int height = bitmap.getHeight();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1D);
        out.write('v');
        out.write('0');
        out.write(0);
        out.write(bytesPerRow & 0xFF);
        out.write(bytesPerRow >> 8);
        out.write(height & 0xFF);
        out.write(height >> 8);
        int[] row = new int[bitmap.getWidth()];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, row.length, 0, y, row.length, 1);
            byte[] dots = new byte[bytesPerRow];
            for (int x = 0; x < row.length; x++) {
                int c = row[x];
                int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (Color.alpha(c) >= 128 && luminance < 128) {
                    dots[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            out.write(dots, 0, dots.length);
        }
        return send(out.toByteArray());
    }

    public int PRN_PrintBMPFile(String path, int mode) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap == null ? -1 : PRN_PrintBitmap(bitmap, mode);
    }

    /** attribute 2 = bold; size 16 = double width and height. */
    public int PRN_PrintText(String text, int align, int attribute, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1B);
        out.write('E');
        out.write(attribute == 2 ? 1 : 0);
        out.write(0x1D);
        out.write('!');
        out.write(size == 16 ? 0x11 : 0x00);
        byte[] bytes = text.getBytes(java.nio.charset.Charset.forName("GBK"));
        out.write(bytes, 0, bytes.length);
        out.write('\n');
        return send(out.toByteArray());
    }

    public int PRN_LineFeed(int lines) {
        return send(new byte[]{0x1B, 'd', (byte) lines});
    }

    public int PRN_CutPaper() {
        return send(new byte[]{0x1D, 'V', 1});
    }

    public int PRN_Close() {
        try {
            if (device != null) {
                device.close();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            device = null;
        }
    }

    private int send(byte[] data) {
        try {
            device.write(data);
            return 0;
        } catch (IOException | NullPointerException e) {
            return -1;
        }
    }
}
