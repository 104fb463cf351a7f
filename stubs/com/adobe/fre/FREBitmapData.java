// Stand-in for the AIR runtime's com.adobe.fre.FREBitmapData: a BitmapData whose pixels are 32-bit
// premultiplied ARGB words, stored little-endian (B, G, R, A), rows top-down and tightly packed.
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FREBitmapData extends FREObject {

    private final int width;

    private final int height;

    private final ByteBuffer bits;

    private FREBitmapData(int width, int height) {
        super(null);
        this.width = width;
        this.height = height;
        this.bits = ByteBuffer.allocate(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A new bitmap filled with fillColor's four bytes (A, R, G, B). */
    public static FREBitmapData newBitmapData(int width, int height, boolean transparent, Byte[] fillColor)
            throws FREASErrorException, FREWrongThreadException, IllegalArgumentException {
        FREBitmapData bitmapData = new FREBitmapData(width, height);
        int argb = 0;
        for (Byte b : fillColor) {
            argb = (argb << 8) | (b & 0xFF);
        }
        if (!transparent) {
            argb |= 0xFF000000;
        }
        for (int i = 0; i < width * height; i++) {
            bitmapData.bits.putInt(i * 4, argb);
        }
        return bitmapData;
    }

    /**
     * Does nothing here, while AIR requires acquire before width, height or bits are read, and
     * release after.
     */
    public void acquire() throws FREInvalidObjectException, FREWrongThreadException {
    }

    public void release() throws FREInvalidObjectException, FREWrongThreadException {
    }

    public int getWidth() throws FREInvalidObjectException, FREWrongThreadException {
        return width;
    }

    public int getHeight() throws FREInvalidObjectException, FREWrongThreadException {
        return height;
    }

    public ByteBuffer getBits() throws FREInvalidObjectException, FREWrongThreadException {
        bits.rewind();
        return bits;
    }

    @Override
    public String toString() {
        return "BitmapData " + width + "x" + height;
    }
}
