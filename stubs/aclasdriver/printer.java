// Stand-in for the Aclas terminal's built-in printer driver (aclasdriver.printer), a device we lack.
// Every byte the project sends with Write goes, in order, to the file that the system property
// "aclas.printer" names (appended, as to a device that stays open). In print mode 1 each Write is
// one raster row (most significant bit = leftmost dot, 1 = black); in mode 0 the bytes are ESC/POS.
package aclasdriver;

import java.io.FileOutputStream;
import java.io.IOException;

public class printer {

    public static final String DEVICE_PROPERTY = "aclas.printer";

    private FileOutputStream device;

    public int Open() throws IOException {
        String path = System.getProperty(DEVICE_PROPERTY);
        if (path == null) {
            throw new IOException("no printer: set -D" + DEVICE_PROPERTY);
        }
        device = new FileOutputStream(path, true);
        return 0;
    }

    public int SetPrintMode(int mode) {
        return 0;
    }

    public int SetContrast(int contrast) {
        return 0;
    }

    public int Write(byte[] data) throws IOException {
        device.write(data);
        return data.length;
    }

    public int Close() throws IOException {
        device.close();
        return 0;
    }
}
