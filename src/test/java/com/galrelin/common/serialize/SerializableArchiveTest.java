/*
 * Checks that dive records come back unchanged after a round trip through the XML writer and DOM
 * archive, and through an Android Parcel. Each XML test writes named records inside one enclosing
 * "dive" element into an in-memory byte stream and closes the writer. It then parses the UTF-8
 * text, enters the same element and reads the records back by name, in write order, into fresh
 * objects. The parcel test writes site attributes, rewinds and rebuilds them through the parcel
 * constructor. Robolectric provides Location and Parcel on the JVM.
 */
package com.galrelin.common.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Parcel;

import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.serialize.xml.XmlDomArchive;
import com.galrelin.common.serialize.xml.XmlWriter;
import com.galrelin.common.simulation.DiveSiteAttributes;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.simulation.tank.TankSpec.TankType;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerializableArchiveTest {

    /**
     * Each expected value calls this again, so it comes from a new object built with the same
     * water type and elevation. Derived values such as density are then compared with what those
     * settings produce.
     */
    private static DiveSiteAttributes freshLake() {
        DiveSiteAttributes site = new DiveSiteAttributes();
        site.setWaterType(DiveSiteAttributes.WaterType.Fresh);
        site.setElevation(500);
        return site;
    }

    @Test
    public void xmlWriteAndReadBack() throws Exception {
        TankInformation tank = new TankInformation();
        tank.setArchetype(TankType.AL80);
        // Five distinct values, so each field read back is matched against its own number and a
        // swapped field would fail.
        tank.o2Fraction = 0.32f;
        tank.startPressure = 200;
        tank.endPressure = 50;
        tank.maxPpo2 = 1.6f;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlWriter writer = new XmlWriter(out);
        writer.startElement("dive");
        // writeRecord reports success as a boolean, so a record that cannot be written fails the
        // test here and not later as a missing value.
        assertTrue(writer.writeRecord("tank", tank));
        assertTrue(writer.writeRecord("site", freshLake()));
        writer.endElement();
        // The writer is closed before the stream's bytes are decoded, so the parsed text includes
        // the closed dive element.
        writer.close();

        XmlDomArchive in = new XmlDomArchive(out.toString("UTF-8"));
        TankInformation tank2 = new TankInformation();
        DiveSiteAttributes site2 = new DiveSiteAttributes();
        // The child records can only be found by name after the reader has entered the enclosing
        // element.
        assertTrue(in.startElement("dive"));
        assertTrue(in.readObject("tank", tank2));
        assertTrue(in.readObject("site", site2));

        assertEquals(TankType.AL80, tank2.getArchetype());
        // Fractions pass through text, so they get a 1e-6 tolerance, while whole-number pressures
        // must match exactly.
        assertEquals(0.32f, tank2.o2Fraction, 1e-6);
        assertEquals(200f, tank2.startPressure, 0);
        assertEquals(50f, tank2.endPressure, 0);
        assertEquals(1.6f, tank2.maxPpo2, 1e-6);
        assertEquals(500f, site2.getElevation(), 0);
        // Density is derived and not set, so it is compared with a fresh site's value rather than
        // with a literal.
        assertEquals(freshLake().getWaterDensity(), site2.getWaterDensity(), 0);
    }

    @Test
    public void siteCoordinatesAndABottomTimeKeepTheirDigits() throws Exception {
        Location position = new Location("test");
        position.setLatitude(25.123456);
        position.setLongitude(-80.654321);
        DiveSite site = new DiveSite();
        site.setName("Reef");
        site.setLocation(position);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlWriter writer = new XmlWriter(out);
        writer.startElement("dive");
        assertTrue(writer.writeRecord("site", site));
        DiveLogUserData log = new DiveLogUserData();
        // The .5 fraction makes the exact comparison fail if the value is rounded or truncated to
        // a whole number.
        log.setBottomTime(2700.5f);
        assertTrue(writer.writeRecord("log", log));
        writer.endElement();
        writer.close();

        XmlDomArchive in = new XmlDomArchive(out.toString("UTF-8"));
        DiveSite site2 = new DiveSite();
        DiveLogUserData log2 = new DiveLogUserData();
        assertTrue(in.startElement("dive"));
        assertTrue(in.readObject("site", site2));
        assertTrue(in.readObject("log", log2));
        assertEquals(2700.5f, log2.getBottomTime(), 0);
        // A 1e-9 tolerance is far below the sixth decimal, so a coordinate stored as float (error
        // near 1e-6) or with fewer digits would fail.
        assertEquals(25.123456, site2.getLocation().getLatitude(), 1e-9);
        assertEquals(-80.654321, site2.getLocation().getLongitude(), 1e-9);
    }

    @Test
    public void parcelRoundTrip() {
        Parcel parcel = Parcel.obtain();
        freshLake().writeToParcel(parcel, 0);
        // Rewinds to the start so the parcel constructor reads the fields from where writeToParcel
        // began.
        parcel.setDataPosition(0);

        DiveSiteAttributes copy = new DiveSiteAttributes(parcel);
        parcel.recycle();

        assertEquals(500f, copy.getElevation(), 0);
        // Pressure at 10 must match exactly, which checks that the parcel carries everything
        // pressureAt depends on.
        assertEquals(freshLake().pressureAt(10), copy.pressureAt(10), 0);
    }
}
