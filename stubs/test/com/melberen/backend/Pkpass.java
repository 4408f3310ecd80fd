// Part of the backend stand-in (BackendStub): builds the pkpass zip (pass.json, logo.png, background.png),
// the one-colour PNG images and the short hash in the ticket's barcode.
package com.melberen.backend;

import org.json.JSONArray;
import org.json.JSONException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Builds pass-archive bytes in memory (pass.json, logo.png, optional background.png), one-colour
 * PNGs, and an eight-hex-digit code from the first four SHA-256 bytes of the prefixed text.
 */
final class Pkpass {
    private Pkpass() {
    }

    /** A PNG of the given size in one colour ([r, g, b]). */
    static byte[] einfarbigesPng(int breite, int hoehe, JSONArray rgb) throws JSONException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage bild = new BufferedImage(breite, hoehe, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bild.createGraphics();
        g.setColor(new Color(rgb.getInt(0), rgb.getInt(1), rgb.getInt(2)));
        g.fillRect(0, 0, breite, hoehe);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(bild, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The pkpass archive: pass.json, logo.png, background.png (left out when hintergrund is null). */
    static byte[] zip(String passJson, byte[] logo, byte[] hintergrund) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // The archive carries no manifest.json or signature, which Apple Wallet needs before
            // it accepts a pass file.
            eintrag(zip, "pass.json", passJson.getBytes(StandardCharsets.UTF_8));
            eintrag(zip, "logo.png", logo);
            if (hintergrund != null) {
                eintrag(zip, "background.png", hintergrund);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static void eintrag(ZipOutputStream zip, String name, byte[] inhalt) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(inhalt);
        zip.closeEntry();
    }

    /** 8 upper-case hex digits of SHA-256(text). */
    static String kurzHash(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("burg-stub|" + text).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                s.append(String.format("%02X", d[i] & 0xFF));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
