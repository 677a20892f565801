// Part of the stand-in for the library's web services and the app's API (see LibraryServer): draws
// the PNG images that those services serve (captcha codes, page scans, news pictures) as digits in
// seven-segment form on a solid background.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {

    // Segments a to g of each digit, as bits 0 to 6.
    private static final int[] DIGITS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
    // x, y, width, height of each segment in a 20 x 36 cell.
    private static final int[][] SEGMENTS = {{2, 0, 16, 4}, {16, 2, 4, 16}, {16, 18, 4, 16}, {2, 32, 16, 4},
            {0, 18, 4, 16}, {0, 2, 4, 16}, {2, 16, 16, 4}};

    private Png() {
    }

    /** An image of the digits in text (other characters are left blank), dark on the background. */
    static byte[] digits(String text, int background) {
        int width = 16 + text.length() * 28, height = 56;
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, background);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9')
                continue;
            for (int s = 0; s < 7; s++) {
                if ((DIGITS[c - '0'] & (1 << s)) == 0)
                    continue;
                int[] r = SEGMENTS[s];
                for (int y = 10 + r[1]; y < 10 + r[1] + r[3]; y++)
                    for (int x = 12 + i * 28 + r[0]; x < 12 + i * 28 + r[0] + r[2]; x++)
                        pixels[y * width + x] = 0x202020;
            }
        }
        return encode(width, height, pixels);
    }

    private static byte[] encode(int width, int height, int[] rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < height; y++) {
                    z.write(0);
                    for (int x = 0; x < width; x++) {
                        int p = rgb[y * width + x];
                        z.write(p >> 16 & 0xff);
                        z.write(p >> 8 & 0xff);
                        z.write(p & 0xff);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        out.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
