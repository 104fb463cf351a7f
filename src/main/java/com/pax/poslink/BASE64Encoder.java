/*
 * Encodes bytes as standard Base64, turning each group of three bytes into four characters and
 * padding a short last group with '='.
 */
package com.pax.poslink;

/** Standard Base64 with padding and no line breaks (it goes into URLs and frame fields). */
public class BASE64Encoder {

    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encode(byte[] data) {
        // Capacity equals the output length: 4 characters per started group of 3 bytes, e.g. 5
        // bytes give (5+2)/3*4 = 8.
        StringBuilder out = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xFF;
            }
            out.append(ALPHABET[n >> 18 & 63]).append(ALPHABET[n >> 12 & 63]);
            // Example: a final single byte 0x4D gives n = 0x4D0000, characters T and Q, then two
            // '=' signs.
            out.append(i + 1 < data.length ? ALPHABET[n >> 6 & 63] : '=');
            out.append(i + 2 < data.length ? ALPHABET[n & 63] : '=');
        }
        return out.toString();
    }
}
