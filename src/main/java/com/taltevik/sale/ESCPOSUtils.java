/*
 * Builds raw printer byte sequences: a fixed paper-cut command and a raster image command
 * converted from an Android Bitmap. bitmapToBytes sizes the buffer through initImageCommand, which
 * writes an 8-byte header, then fills the space after it with one bit per pixel, row by row, using
 * ordered dithering to decide which pixels print dark.
 */
package com.taltevik.sale;

import android.graphics.Bitmap;

public class ESCPOSUtils {
    public static byte[] CUT_PAPER_COMMAND = {29, 86, 66, 0};


    /**
     * Width is counted in bytes, not pixels; each dimension is split into a low and a high byte,
     * e.g. a width of 300 gives 44 and 1. The data area after the header is left zeroed for the
     * caller to fill.
     */
    private static byte[] initImageCommand(int width, int height) {
        int hLSB = width % 256;
        int hHSB = width / 256;
        int vLSB = height % 256;
        int vHSB = height / 256;

        final byte[] GSv0 = {
                0x1D, 0x76, 0x30, 0x00, // Print bitmap: m: 0 normal density
        };


        byte[] command = new byte[GSv0.length + 4 + (width * height)];
        System.arraycopy(GSv0, 0, command, 0, GSv0.length);

        System.arraycopy(new byte[]{(byte) hLSB, (byte) hHSB, (byte) vLSB, (byte) vHSB}, 0, command, GSv0.length, 4);

        return command;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Eight pixels pack into one byte, rounded up: 385 pixels need 49 bytes, and bits past the
        // image edge stay 0.
        int widthBytes = (int) Math.ceil(width / 8.0f);
        byte[] command = initImageCommand(widthBytes, height);

        // image data starts after the 8 byte header
        int index = 8;
        int row = 0;
        // The summed RGB value ranges from 0 to 765, and the level index dither * 6 + yOffset
        // reaches at most 15 * 6 + 5 = 95, so the thresholds span 0 to 765.
        double threshold = 765.0 / 95;

        for (int y = 0; y < height; y++) {
            int yOffset = y % 6;
            // ordered dithering: the level cycles through 0..15 per pixel
            int dither = row;

            for (int x = 0; x < width; x += 8) {
                int bw = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int px = x + bit;
                    if (px < width) {
                        int pixel = bitmap.getPixel(px, y);
                        int rgb = ((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF);
                        // A sum below the threshold sets the bit, with the most significant bit
                        // for the leftmost pixel, so a set bit marks a dark dot.
                        if (rgb < (dither * 6 + yOffset) * threshold) {
                            bw |= 1 << (7 - bit);
                        }
                        // Steps the level by 5 modulo 16 within 0..15: 0, 5, 10, 15, 4, 9, 14, 3,
                        // and so on.
                        int next = dither + 5;
                        if (next > 15) {
                            dither -= 11;
                        } else {
                            dither = next;
                        }
                    }
                }
                command[index] = (byte) bw;
                index++;
            }

            // Each row starts its level two higher than the previous row, wrapping from 14 back to
            // 0, so neighbouring rows shift the pattern.
            row += 2;
            if (row > 15) {
                row = 0;
            }
        }

        return command;
    }
}
