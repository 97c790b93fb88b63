// Stand-in for the GPrinter (Jiabo) SDK jar, a printer vendor's jar that no registry serves:
// builds TSPL label-printer commands (SIZE, DIRECTION, REFERENCE, SET TEAR, CLS, BITMAP, PRINT,
// SOUND) as the bytes a label printer takes.
package com.gprinter.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.Charset;
import java.util.Vector;

public class LabelCommand {
    public enum DIRECTION { FORWARD, BACKWARD }

    public enum MIRROR { NORMAL, MIRROR }

    public enum BITMAP_MODE { OVERWRITE, OR, XOR }

    private static final Charset ASCII = Charset.forName("US-ASCII");
    private final Vector<Byte> command = new Vector<>();

    private void add(String text) {
        for (byte b : text.getBytes(ASCII)) command.add(b);
    }

    /** Label size in millimetres. */
    public void addSize(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm\r\n");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        add("DIRECTION " + direction.ordinal() + "," + mirror.ordinal() + "\r\n");
    }

    public void addReference(int x, int y) {
        add("REFERENCE " + x + "," + y + "\r\n");
    }

    public void addTear(EscCommand.ENABLE enable) {
        add("SET TEAR " + enable.name() + "\r\n");
    }

    public void addCls() {
        add("CLS\r\n");
    }

    /**
     * Draws the bitmap scaled to nWidth dots wide at (x, y): one bit per dot, rows of whole bytes,
     * most significant bit first, 0 for a dark dot (printed) and 1 for a light one.
     */
    public void addBitmap(int x, int y, BITMAP_MODE mode, int nWidth, Bitmap bitmap) {
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * nWidth / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, nWidth, height, true);
        int widthBytes = (nWidth + 7) / 8;
        add("BITMAP " + x + "," + y + "," + widthBytes + "," + height + "," + mode.ordinal() + ",");
        int[] row = new int[nWidth];
        for (int r = 0; r < height; r++) {
            scaled.getPixels(row, 0, nWidth, 0, r, nWidth, 1);
            for (int b = 0; b < widthBytes; b++) {
                int value = 0xFF;
                for (int bit = 0; bit < 8; bit++) {
                    int col = b * 8 + bit;
                    if (col < nWidth && isDark(row[col])) value &= ~(0x80 >> bit);
                }
                command.add((byte) value);
            }
        }
        add("\r\n");
    }

    private static boolean isDark(int color) {
        if (Color.alpha(color) < 128) return false;
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return luminance < 128;
    }

    /** Prints m sets of labels, n copies of each. */
    public void addPrint(int m, int n) {
        add("PRINT " + m + "," + n + "\r\n");
    }

    public void addSound(int level, int interval) {
        add("SOUND " + level + "," + interval + "\r\n");
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
