/*
 * Builds an in-memory skin archive for rendering tests and opens it as a DiveComputer. tool() and
 * screen() produce XML fragments that callers nest, screen strings are concatenated, and zip()
 * wraps them in the computer XML. That XML is stored next to two generated PNGs and a system
 * TrueType font, and open() passes the archive bytes to DiveComputer.open.
 */
package com.galrelin.common.libcomputer;

import android.content.Context;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * A small skin zip made by tests: a 300 px blue background, a 40 px red mark, the font "Dial" and
 * the given screens, opened as a DiveComputer.
 */
public final class TestSkin {

    /**
     * Bitmap tool body that draws mark.png, which is 40 px square in the archive.
     */
    public static final String MARK = "<bitmap><bitmapName>_bitmaps/mark.png</bitmapName></bitmap>";

    public static String tool(int type, String position, String description) {
        // Every tool gets the same 40 by 40 size and a blink rate of 0, so only the type, position
        // and inner description vary.
        return "<tool><type typeValue=\"" + type + "\"/><description><size>40 40</size>"
                + "<position>" + position + "</position><blinkRate>0</blinkRate>" + description + "</description></tool>";
    }

    public static String screen(String use, String genericTools) {
        // Tools go into the generic list only; the metric and imperial lists are left empty.
        return "<screen use=\"" + use + "\"><toolList use=\"generic\">" + genericTools + "</toolList>"
                + "<toolList use=\"metric\"/><toolList use=\"imperial\"/></screen>";
    }

    public static DiveComputer open(String screens, Context context) throws IOException {
        DiveComputer computer = new DiveComputer();
        // The archive is named reef.zip, sharing its base name with the reef.xml entry inside it.
        computer.open(new ByteArrayInputStream(zip(screens)), "reef.zip", context);
        return computer;
    }

    /** The skin as the companion app keeps it: the raw resource "reef". */
    public static byte[] zip(String screens) throws IOException {
        String xml = "<computer name=\"Reef\">"
                + "<window><size>300 300</size><mainDisplayOffset>0 0</mainDisplayOffset>"
                + "<bitmapName>_bitmaps/bg.png</bitmapName></window>"
                + "<fonts><font name=\"Dial\"><systemFontFile>Dial.ttf</systemFontFile><engineHeight>20</engineHeight>"
                + "<systemFontSize>20</systemFontSize><systemFontFixer>0</systemFontFixer></font></fonts>"
                + "<screens>" + screens + "</screens></computer>";
        Path font;
        // Takes the first .ttf found under /usr/share/fonts, so the font depends on the host
        // machine. Files.walk gives no fixed order, and get() throws if no such font exists.
        try (Stream<Path> fonts = Files.walk(Paths.get("/usr/share/fonts"))) {
            font = fonts.filter(p -> p.toString().endsWith(".ttf")).findFirst().get();
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("_bitmaps/bg.png"));
            out.write(png(300, Color.BLUE));
            out.putNextEntry(new ZipEntry("_bitmaps/mark.png"));
            out.write(png(40, Color.RED));
            out.putNextEntry(new ZipEntry("fonts/Dial.ttf"));
            out.write(Files.readAllBytes(font));
            out.putNextEntry(new ZipEntry("reef.xml"));
            // The XML is ASCII-only, so ISO-8859-1 writes the same bytes as UTF-8 would.
            out.write(xml.getBytes(StandardCharsets.ISO_8859_1));
        }
        return zip.toByteArray();
    }

    private static byte[] png(int size, Color color) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // Only the top-left pixel gets the colour. The tests check drawn positions and sizes, not
        // pixel values.
        image.setRGB(0, 0, color.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
