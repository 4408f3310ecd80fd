/*
 * Renders a string as a black-on-white QR bitmap sized to the screen width. The one-argument form
 * passes klein as false; the other encodes with ZXing, copies the bit matrix into an ARGB pixel
 * array and returns the bitmap. If encoding fails, it logs the error and returns null.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;

// QR-Codes der Tickets, schwarz auf weiß
public class QRCodeUtil {

    // So breit wie der Bildschirm (die Großanzeige)
    public static Bitmap createQRCode(String inhalt, Context ctx) {
        return createQRCode(inhalt, ctx, false);
    }

    // klein: halb so breit wie der Bildschirm, für die Ticketanzeige
    public static Bitmap createQRCode(String inhalt, Context ctx, boolean klein) {
        int breite = ctx.getResources().getDisplayMetrics().widthPixels;
        // For example, a 1080-pixel-wide screen gives a 540 by 540 code when klein is true.
        int groesse = klein ? breite / 2 : breite;
        try {
            HashMap<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
            hints.put(EncodeHintType.MARGIN, klein ? 1 : 2);
            BitMatrix matrix = new QRCodeWriter().encode(inhalt, BarcodeFormat.QR_CODE, groesse, groesse, hints);
            // The buffer is sized from the matrix, not from groesse, and is filled row by row at y
            // * width + x, which is the layout createBitmap reads.
            int[] pixel = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    pixel[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixel, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            CultLogger.addRecordToLog("QRCodeUtil Exception e = " + e, "INFO", "QRCodeUtil", "createQRCode", 0, ctx);
            return null;
        }
    }
}
