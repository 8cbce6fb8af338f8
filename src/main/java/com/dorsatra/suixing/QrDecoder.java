/*
 * Reads a QR code from a camera luminance frame or from a picture's RGB pixels, and passes its
 * text through PairLink.scanned. Callers get null when no code is read at all. They get an empty
 * string when a code is read but rejected as a pairing value, and the connection string otherwise.
 */
package com.dorsatra.suixing;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;

final class QrDecoder {
    private QrDecoder() {
    }

    static String camera(byte[] yuv, int width, int height) {
        int size = Math.min(width, height);
        // Only the centred square of the shorter side is scanned; for example, 1280x720 gives a
        // 720x720 crop starting at column 280.
        if (yuv == null || size < 64 || yuv.length < (long) width * height) return null;
        return decode(new PlanarYUVLuminanceSource(yuv, width, height, (width - size) / 2,
                (height - size) / 2, size, size, false));
    }

    static String picture(int width, int height, int[] pixels) {
        return decode(new RGBLuminanceSource(width, height, pixels));
    }

    private static String decode(LuminanceSource source) {
        QRCodeReader reader = new QRCodeReader();
        try {
            // Attempts 0-1 scan the whole image, plain and then inverted, with TRY_HARDER. Attempt
            // 2 tries a label-free crop: if one exists, attempts 2-3 repeat on it, otherwise the
            // loop jumps to 4. Attempts 4-5 use PURE_BARCODE on whichever source remains.
            for (int attempt = 0; attempt < 6; attempt++) {
                if (attempt == 2) {
                    LuminanceSource content = stripLabels(source);
                    if (content == source) attempt = 4;
                    else source = content;
                }
                LuminanceSource current = attempt % 2 == 0 ? source : source.invert();
                try {
                    Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(current)),
                            Collections.singletonMap(attempt < 4 ? DecodeHintType.TRY_HARDER
                                    : DecodeHintType.PURE_BARCODE, Boolean.TRUE));
                    String pair = PairLink.scanned(result.getText());
                    return pair == null ? "" : pair;
                } catch (ReaderException | RuntimeException ignored) {
                    reader.reset();
                }
            }
            return null;
        } finally {
            reader.reset();
        }
    }

    /**
     * Finds the tallest band of consecutive rows with contrast, sampling every third pixel; any
     * row whose spread stays within 72 resets the band. For example, height 300 with only rows
     * 40-259 contrasted crops to 220 rows starting at row 40. The source comes back unchanged when
     * the band is under 42 rows or spans the full height.
     */
    private static LuminanceSource stripLabels(LuminanceSource original) {
        int width = original.getWidth();
        int height = original.getHeight();
        byte[] row = new byte[width];
        int start = 0;
        int best = 0;
        int bestStart = 0;
        for (int y = 0; y < height; y++) {
            row = original.getRow(y, row);
            int low = 255;
            int high = 0;
            for (int x = 0; x < width; x += 3) {
                int value = row[x] & 0xff;
                low = Math.min(low, value);
                high = Math.max(high, value);
                if (high - low > 72) break;
            }
            if (high - low <= 72) {
                start = y + 1;
            } else if (y + 1 - start > best) {
                bestStart = start;
                best = y + 1 - start;
            }
        }
        if (best < 42 || best == height) return original;
        return original.crop(0, bestStart, width, best);
    }
}
