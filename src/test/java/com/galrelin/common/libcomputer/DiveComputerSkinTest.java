package com.galrelin.common.libcomputer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.galrelin.common.simulation.AlertType;
import com.galrelin.common.simulation.Compartment;
import com.galrelin.common.simulation.DiveStatus;
import com.galrelin.common.simulation.Metric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiveComputerSkinTest {

    private static final String TEXT = "<font>Dial</font><horizAlignment>left</horizAlignment>"
            + "<vertAlignment>top</vertAlignment>";

    private static String tool(int type, String position, String description) {
        return "<tool><type typeValue=\"" + type + "\"/><description><size>40 40</size>"
                + "<position>" + position + "</position><blinkRate>0</blinkRate>" + description + "</description></tool>";
    }

    private static final String MARK = "<bitmap><bitmapName>_bitmaps/mark.png</bitmapName></bitmap>";

    private static String screen(String use, String genericTools) {
        return "<screen use=\"" + use + "\"><toolList use=\"generic\">" + genericTools + "</toolList>"
                + "<toolList use=\"metric\"/><toolList use=\"imperial\"/></screen>";
    }

    private static final String XML = "<computer name=\"Reef\">"
            + "<window><size>300 300</size><mainDisplayOffset>0 0</mainDisplayOffset>"
            + "<bitmapName>_bitmaps/bg.png</bitmapName></window>"
            + "<fonts><font name=\"Dial\"><systemFontFile>Dial.ttf</systemFontFile><engineHeight>20</engineHeight>"
            + "<systemFontSize>20</systemFontSize><systemFontFixer>0</systemFontFixer></font></fonts>"
            + "<screens>"
            + screen("SurfMain", tool(2048, "20 20", MARK))
            + screen("DiveMain", tool(2048, "150 150", MARK) + tool(128, "20 20",
                    "<indicator class=\"WholeNumberTextIndicator\" hint=\"depth\"><range>0 300</range>"
                    + "<wrapToRange>0</wrapToRange>" + TEXT + "</indicator>"))
            + "</screens></computer>";

    private static byte[] png(int size, Color color) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, color.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static byte[] skin() throws IOException {
        Path font;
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
            out.write(XML.getBytes(StandardCharsets.ISO_8859_1));
        }
        return zip.toByteArray();
    }

    private static DiveStatus at(final float depth) {
        return new DiveStatus() {
            @Override
            public float getMetric(Metric metric) {
                return metric == Metric.CurrentDepth ? depth : 0;
            }

            @Override
            public float getMetricAt(Metric metric, int location) {
                return 0;
            }

            @Override
            public int getCompartmentCount() {
                return 0;
            }

            @Override
            public Compartment getCompartment(int index) {
                return null;
            }

            @Override
            public boolean isDiving() {
                return depth > 0;
            }

            @Override
            public boolean isSurfaced() {
                return depth <= 0;
            }

            @Override
            public boolean hasAlert(AlertType alert) {
                return false;
            }
        };
    }

    @Test
    public void skinOpensWithScreensAndToolsBound() throws IOException {
        DiveComputer computer = new DiveComputer();
        computer.open(new ByteArrayInputStream(skin()), "reef.zip", RuntimeEnvironment.getApplication());

        assertEquals("Dial", computer.getFonts().get(0).getName());
        Canvas surface = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        assertTrue(computer.draw(surface, at(0)));
        String drawn = shadowOf(surface).getDescription();
        assertTrue(drawn, drawn.contains("Bitmap at (0,0) with height=300 and width=300"));
        assertTrue(drawn, drawn.contains("Bitmap at (20,20) with height=40 and width=40"));

        Canvas dive = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        assertTrue(computer.draw(dive, at(12)));
        drawn = shadowOf(dive).getDescription();
        assertTrue(drawn, drawn.contains("Bitmap at (150,150) with height=40 and width=40"));
        assertFalse(drawn, drawn.contains("Bitmap at (20,20)"));
    }
}
