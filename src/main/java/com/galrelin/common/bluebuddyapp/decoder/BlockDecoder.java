/*
 * Decodes one downloaded dive log from packet.data, where a header is followed by fixed-size
 * sample records, and packet.state selects the header offsets, the record size and the field
 * layout inside each record. parse first reads a sample-interval code and some header values, then
 * walks the records from a state-dependent start index. It skips marker records and all-zero
 * records and turns each remaining record into depth, temperature and an optional pressure through
 * UnitConverter. The lists fill a DiveLogProfile, the date and dive number come from
 * packet.logRecord, and DecoderBase.finish adds the shared defaults. The static read helpers
 * return -1 for an out-of-range offset instead of throwing.
 */
package com.galrelin.common.bluebuddyapp.decoder;

import android.content.Context;
import android.graphics.PointF;

import com.galrelin.common.bluebuddyapp.dcdownload.DownloadPacket;
import com.galrelin.common.bluebuddyapp.log.BlueBuddyLogHeader;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.units.UnitConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BlockDecoder extends DecoderBase {

    public BlockDecoder(DownloadPacket packet) {
        super(packet);
    }

    /**
     * Treats each 4-bit nibble as one decimal digit, least significant first: 0x25 gives 5 + 2*10
     * = 25. Nibbles above 9 are accepted as they are, so 0x1A gives 10 + 1*10 = 20. Zero or
     * negative input returns 0 because the loop never runs.
     */
    public static int bcdToDecimal(int value) {
        int result = 0;
        int current = 1;
        while (value > 0) {
            result += (value % 16) * current;
            current *= 10;
            value >>= 4;
        }

        return result;
    }

    /**
     * Returns an unsigned byte from 0 to 255 by calling readBitField with a full mask and no
     * shift, or -1 when the offset is outside the buffer.
     */
    public static int readByte(byte[] buffer, int offset) {
        return readBitField(buffer, offset, 0x00FF, 0);
    }

    /**
     * Reads a little-endian 16-bit value, but the mask is applied only to the shifted high byte
     * and the low byte is always kept whole. With mask 0x0FFF and bytes 0x34, 0xF2 the result is
     * 0x0234. Returns -1 unless both offset and offset+1 are inside the buffer.
     */
    public static int readMaskedUInt16(byte[] buffer, int offset, int mask) {
        if (offset < 0 || offset >= buffer.length - 1)
            return -1;

        return (buffer[offset] & 0xFF) | (((buffer[offset + 1] & 0xFF) << 8) & mask);
    }

    /**
     * Masks one byte, then shifts it right for a positive shift or left for a negative one, so a
     * field can be moved down to bit 0 or up into a wider value. Example: byte 0x5C with mask 0x0C
     * and shift 2 gives 3, and with shift -2 gives 0x30.
     */
    public static int readBitField(byte[] buffer, int offset, int mask, int shift) {
        int value;
        if (offset < 0 || offset >= buffer.length) {
            value = -1;
        } else {
            value = (buffer[offset] & mask);
            if (shift != 0) {
                if (shift > 0)
                    value >>= shift;
                else
                    value <<= -shift;
            }
        }

        return value;
    }

    public static int readUInt16(byte[] buffer, int offset) {
        return readMaskedUInt16(buffer, offset, 0xFFFF);
    }

    @Override
    public DiveLogHeader parse(Context context) {
        byte[] buffer = packet.data; // To save typing

        DiveLogHeader log = new BlueBuddyLogHeader(DiveLogHeader.SyncState.Local);
        DiveLogProfile profile = new DiveLogProfile();
        DiveLogUserData metadata = new DiveLogUserData();

        // The sample interval is stored as a code in the header
        int sampleTime;
        // One state keeps the code in bits 4-6 of byte 23, five other states keep it in the low
        // two bits of byte 29, and every other state keeps it in the low two bits of byte 15.
        // Codes 0-3 map to 2, 15, 30 and 60 time units per record. Any other code, including -1
        // from a short buffer, gives 0, and then every sample gets time 0.
        switch (packet.state == 0x4244 ? readBitField(buffer, 23, 0x70, 4)
                : packet.state != 0x4255 && packet.state != 0x425A && packet.state != 0x424C
                        && packet.state != 0x4247 && packet.state != 0x4354
                ? readBitField(buffer, 15, 0x03, 0) : readBitField(buffer, 29, 0x03, 0)) {
            case 0:
                sampleTime = 2;
                break;
            case 1:
                sampleTime = 15;
                break;
            case 2:
                sampleTime = 30;
                break;
            case 3:
                sampleTime = 60;
                break;
            default:
                sampleTime = 0;
                break;
        }

        // These header values start the running totals used by the delta layouts and stay 0 for
        // states that don't set them. An o2Percent of 0 later means no tank is added here.
        int airPressure = 0;
        int temperature = 0;
        int o2Percent = 0;
        int index;
        // Sets where the sample records begin and which header bytes hold pressure, O2 percent and
        // temperature for each group of states.
        switch (packet.state) {
            case 0x4244: {
                index = 32;
                // The BCD year is split across the top nibble of byte 26 (which becomes bits 0-3)
                // and the top two bits of byte 27 (which become bits 4-5). For example, 0x40 and
                // 0x40 give 0x14, which is 14, and then 2014. The result overwrites the year in
                // packet.logRecord.entry, which later becomes the dive date.
                int year = bcdToDecimal(readBitField(buffer, 26, 0xF0, 4) | readBitField(buffer, 27, 0xC0, 2)) + 2000;
                packet.logRecord.entry.setField(Calendar.YEAR, year);
                break;
            }
            case 0x4247:
            case 0x424C:
            case 0x4255:
            case 0x425A:
            case 0x4354:
                index = 32;
                break;
            case 0x4258:
            case 0x4259:
            case 0x4353:
            case 0x4442:
            case 0x4443:
            case 0x4444:
            case 0x4455:
            case 0x4458:
            case 0x4545:
            case 0x4546:
            case 0x454E:
                index = 64;
                airPressure = readUInt16(buffer, 58);
                o2Percent = readByte(buffer, 60);
                temperature = readByte(buffer, 63);
                break;
            case 0x434E:
            case 0x4449:
            case 0x444C:
            case 0x4451:
            case 0x4456:
            case 0x454B:
                index = 64;
                o2Percent = readByte(buffer, 60);
                break;
            case 0x4447:
            case 0x4452:
            case 0x4457:
                index = 80;
                o2Percent = readByte(buffer, 44);
                break;
            case 0x4548:
                index = 48;
                o2Percent = readByte(buffer, 44);
                temperature = readByte(buffer, 47);
                break;
            default:
                index = 48;
                o2Percent = readByte(buffer, 44);
                break;
        }

        List<PointF> samples = new ArrayList<PointF>();
        List<Float> temperatures = new ArrayList<Float>();
        List<Float> airPressures = new ArrayList<Float>();
        int sampleSize;
        float time;
        float maxDepth;
        // Four states use 16-byte records and all others use 8-byte records; time and maxDepth
        // start at 0 either way.
        switch (packet.state) {
            case 0x434E:
            case 0x4449:
            case 0x4451:
            case 0x454B:
                sampleSize = 16;
                time = 0;
                maxDepth = 0;
                break;
            default:
                sampleSize = 8;
                time = 0;
                maxDepth = 0;
                break;
        }

        // Stops once 16 or fewer bytes remain past index, so a record starting in the final 16
        // bytes is never decoded.
        while (index < buffer.length - 16) {
            int start = readByte(buffer, index);

            // Skip marker records and empty records
            if (start == 0xAA) {
                // An 0xAA record takes one normal record slot, while an 0xBB record always spans
                // 16 bytes whatever sampleSize is.
                index += sampleSize;
                continue;
            }
            if (start == 0xBB) {
                index += 16;
                continue;
            }
            // A record whose first byte is 0 is skipped only when all of its sampleSize bytes are
            // 0. Otherwise it is decoded, which matters for the delta layout, where a first byte
            // of 0 selects adding rather than subtracting the temperature change.
            if (start == 0) {
                boolean zero = true;
                for (int i = 1; i < sampleSize; ++i) {
                    if (readByte(buffer, index + i) != 0) {
                        zero = false;
                        break;
                    }
                }

                if (zero) {
                    index += sampleSize;
                    continue;
                }
            }

            int temp;
            int rawDepth;
            int rawPressure;

            // Depth is kept in sixteenths of the unit that UnitConverter.toMeters accepts; the two
            // layouts that store a whole-unit byte multiply it by 16 for that reason. Temperature
            // is either a direct byte or a running value, and pressure is absolute, running, or
            // absent (0).
            switch (packet.state) {
                case 0x4244:
                    rawDepth = readByte(buffer, index + 3) * 16;
                    temp = readByte(buffer, index + 6);
                    rawPressure = 0;
                    break;
                case 0x4247:
                case 0x424C:
                case 0x4255:
                case 0x425A:
                case 0x4354:
                    rawDepth = readByte(buffer, index + 2) * 16;
                    temp = readByte(buffer, index + 7);
                    rawPressure = 0;
                    break;
                case 0x4258:
                case 0x4259:
                case 0x4353:
                case 0x4442:
                case 0x4443:
                case 0x4444:
                case 0x4455:
                case 0x4458:
                case 0x4545:
                case 0x4546:
                    // Temperature and pressure are stored as deltas
                    if (readByte(buffer, index) == 0) {
                        // The record's first byte gives the sign: 0 adds bits 2-3 of byte 7 to the
                        // running temperature, and any other value subtracts them, so each record
                        // moves it by at most 3.
                        temperature += readBitField(buffer, index + 7, 0x0C, 2);
                    } else {
                        temperature -= readBitField(buffer, index + 7, 0x0C, 2);
                    }
                    // Pressure only goes down: byte 1 is subtracted from the running header value,
                    // so a start of 3000 followed by deltas of 5 and 7 gives 2995 and then 2988.
                    airPressure -= readByte(buffer, index + 1);
                    rawDepth = readMaskedUInt16(buffer, index + 2, 0x0FFF);
                    temp = temperature;
                    rawPressure = airPressure;
                    break;
                case 0x4344:
                case 0x4345:
                case 0x4357:
                case 0x4441:
                    rawDepth = readMaskedUInt16(buffer, index + 2, 0x0FFF);
                    temp = readByte(buffer, index + 6);
                    rawPressure = 0;
                    break;
                case 0x434E:
                case 0x4449:
                case 0x4451:
                case 0x454B:
                    temp = readByte(buffer, index + 3);
                    rawDepth = readMaskedUInt16(buffer, index + 4, 0x0FFF);
                    rawPressure = readMaskedUInt16(buffer, index + 10, 0x0FFF);
                    break;
                case 0x4359:
                case 0x435A:
                case 0x4446:
                case 0x445A:
                case 0x4541:
                case 0x4559:
                    temp = readByte(buffer, index + 3);
                    rawDepth = readMaskedUInt16(buffer, index + 4, 0x0FFF);
                    rawPressure = 0;
                    break;
                case 0x4447:
                case 0x444C:
                case 0x4452:
                case 0x4456:
                case 0x4457:
                    // Temperature is spread over three fields: bits 4-7 of byte 7 become bits 0-3,
                    // bits 2-3 of byte 7 become bits 4-5, and bits 2-3 of byte 5 become bits 6-7.
                    temp = readBitField(buffer, index + 7, 0xF0, 4) | readBitField(buffer, index + 7, 0x0C, -2) | readBitField(buffer, index + 5, 0x0C, -4);
                    rawDepth = readMaskedUInt16(buffer, index + 2, 0x0FFF);
                    // Pressure is 12 bits, with the low nibble of byte 0 above byte 1, scaled by
                    // 5: 0x01 and 0x2C give 300 * 5 = 1500.
                    rawPressure = (readBitField(buffer, index, 0x0F, -8) | readByte(buffer, index + 1)) * 5;
                    break;
                case 0x4548:
                    // Keeps the same running temperature as the delta group, but the sign comes
                    // from byte 5. Pressure takes only two bits from byte 0, so it tops out at
                    // 1023 * 5.
                    if (readByte(buffer, index + 5) == 0) {
                        temperature += readBitField(buffer, index + 7, 0x0C, 2);
                    } else {
                        temperature -= readBitField(buffer, index + 7, 0x0C, 2);
                    }
                    rawPressure = (readBitField(buffer, index, 0x03, -8) | readByte(buffer, index + 1)) * 5;
                    rawDepth = readMaskedUInt16(buffer, index + 2, 0x0FFF);
                    temp = temperature;
                    break;
                case 0x454E:
                    temp = readByte(buffer, index + 7);
                    rawDepth = readMaskedUInt16(buffer, index + 2, 0x0FFF);
                    rawPressure = 0;
                    break;
                default:
                    temp = readByte(buffer, index + 1);
                    rawDepth = readMaskedUInt16(buffer, index + 2, 0x0FFF);
                    rawPressure = 0;
                    break;
            }

            float temperature2 = UnitConverter.toCelsius(temp);
            float depth = UnitConverter.toMeters(rawDepth / 16.0f);
            float airPressure2 = UnitConverter.toBar(rawPressure);

            samples.add(new PointF(time, depth));
            temperatures.add(temperature2);
            // A raw pressure of 0 or 599 is not stored. When a valid one arrives it is also copied
            // back over earlier samples that had none, so airPressures stays index-aligned with
            // samples.
            if (rawPressure != 0 && rawPressure != 599) {
                while (airPressures.size() < samples.size())
                    airPressures.add(airPressure2);
            }

            if (depth > maxDepth)
                maxDepth = depth;
            // Time advances only for decoded records; skipped marker and empty records add no
            // time.
            time += sampleTime;
            index += sampleSize;
        }

        profile.setPoints(samples);
        profile.setWaterTemperatures(temperatures);

        // Trailing samples without a valid pressure repeat the last valid one so both lists end at
        // the same length. With no valid pressure at all, no pressure list is set.
        if (airPressures.size() > 0) {
            while (airPressures.size() < samples.size())
                airPressures.add(airPressures.get(airPressures.size() - 1));

            profile.setAirPressures(airPressures);
        }

        profile.setDepth(maxDepth);
        profile.setTime(time);

        // Converts percent to a fraction, so 32 becomes 0.32. When the value is 0, no tank is
        // added here and finish adds one with the gear-set mix.
        if (o2Percent != 0) {
            TankInformation information = new TankInformation();
            information.o2Fraction = o2Percent / 100.0f;
            profile.addTank(information);
        }

        // The date comes from packet.logRecord.entry, possibly with its year replaced above, and
        // the dive number comes from logRecord.size.
        metadata.setDiveDate(packet.logRecord.entry);
        metadata.setDiveNumber(packet.logRecord.size);

        log.setProfile(profile);
        log.setUserData(metadata);

        // finish must run last because it reads the profile and user data that were just attached.
        return finish(log, context);
    }
}
