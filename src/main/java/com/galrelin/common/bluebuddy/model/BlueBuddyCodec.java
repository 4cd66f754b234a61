/*
 * Builds and parses the fixed-layout byte messages exchanged with the device, grouped into core,
 * device and sample message sets. Each builder copies a static header template into a new array
 * and overwrites chosen positions, so the builders never write the shared header arrays. Each
 * parser calls requireLength, rejects a wrong first byte with IllegalArgumentException and reads
 * fields at fixed offsets through the inherited ByteUtils helpers. Field ids go on the wire as
 * FieldId ordinals, and text fields use 0xFF as padding both when written and when read.
 */
package com.galrelin.common.bluebuddy.model;

import com.galrelin.common.util.DateTime;

public class BlueBuddyCodec extends ByteUtils {

    public static class CoreMessages {

        /**
         * Parsers compare only element 0 of a header. Builders use the whole array as a template
         * and its length as the message size.
         */
        public static final byte[] pinHeader       = new byte[] {0x04, 0x00, 0x00};
        public static final byte[] pinEnableHeader = new byte[] {0x04, 0x01, 0x00};
        public static final byte[] clockHeader     = new byte[] {0x05, 0x00, 0x00};
        public static final byte[] clockSetHeader  = new byte[] {0x05, 0x01, 0x00};
        public static final byte[] idHeader        = new byte[] {0x07, 0x00, 0x00, 0x00};
        public static final byte[] idSetHeader     = new byte[] {0x07, 0x01, 0x00, 0x00};
        public static final byte[] serialHeader    = new byte[] {0x08, 0x00, 0x00, 0x00};
        public static final byte[] serialSetHeader = new byte[] {0x08, 0x01, 0x00, 0x00};
        public static final byte[] endHeader       = new byte[] {0x0A};
        /**
         * Template for buildTimeSet: the first three bytes 0x0B 0x24 0x58 are kept, and indexes 3
         * to 6 receive the time.
         */
        public static final byte[] dateHeader      = new byte[] {0x0B, 0x24, 0x58, 0x00, 0x00, 0x00, 0x00};

        public static final byte[] fieldReadHeader  = new byte[] {0x0C, 0x00};
        /**
         * Twenty bytes: the type, a field id slot, then 18 bytes of 0xFF padding. Its length minus
         * 2 sets the 18-byte text limit in buildFieldText, matching the 18 bytes parseFieldText
         * scans.
         */
        public static final byte[] fieldWriteHeader = new byte[] {0x0D, 0x00,
                (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
                (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
        };

        public static final byte[] passwordHeader           = new byte[] {0x0E, 0x00};
        public static final byte[] passwordResultHeader     = new byte[] {0x0E, 0x01};
        public static final byte[] signatureHeader          = new byte[] {0x18, 0x47, 0x10, 0x05};
        public static final byte[] pageHeader               = new byte[] {0x20, 0x00};
        public static final byte[] pageAckHeader            = new byte[] {0x20, 0x02};
        public static final byte[] pageStartHeader          = new byte[] {0x21};
        /**
         * Template for every password message: buildPassword overwrites index 1 with the mode and
         * indexes 2 to 7 with password bytes. parsePageFlag also expects type 0x22.
         */
        public static final byte[] pageDataHeader           = new byte[] {0x22, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        public static final byte[] pageEndHeader            = new byte[] {0x23};
        public static final byte[] resetHeader              = new byte[] {0x24, 0x00, 0x00};


        public static final byte[] statusQueryHeader   = new byte[] {(byte)0xA3, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        public static final byte[] statusReportHeader  = new byte[] {(byte)0xA5, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        /**
         * The ordinal is the wire id, so inserting or reordering constants changes the id sent for
         * every later field. The 30 constants give ids 0 to 29.
         */
        public enum FieldId {
            DeviceName, OwnerFirstName, OwnerLastName, AddressStreetOne, AddressStreetTwo,
            AddressCity, AddressZip, AddressState,    AddressCountry,     PhoneHome,
            PhoneCell,   DiveInsuranceProvider,       DiveInsurancePolicyNumber,
            PhoneDANHotline, BloodType, NoteOne, NoteTwo, EmergencyFirstName,
            EmergencyLastName, EmergencyAddressStreetOne, EmergencyAddressStreetTwo,
            EmergencyAddressCity, EmergencyAddressZip, EmergencyAddressState, EmergencyAddressCountry,
            EmergencyPhoneHome, EmergencyPhoneCell,
            EmergencyRelationship, EmergencyNote,
            SerialNumber;

            public byte toByte() { return asByte(this.ordinal()); }
            /**
             * Reverse of toByte. It returns null instead of throwing for an id outside 0 to 29,
             * which includes bytes 0x80 to 0xFF because they are negative in Java.
             */
            public static FieldId fromByte(byte value) {
                FieldId[] values = FieldId.values();
                if (value >= 0 && value < values.length) {
                    return values[value];
                }
                return null;
            }
        }

        /**
         * Three bytes: 0x04 0x01 from pinEnableHeader, then asByte(id) at index 2.
         */
        public static byte[] buildAckMessage(int id) {
            final byte[] result = new byte[pinEnableHeader.length];
            System.arraycopy(pinEnableHeader, 0, result, 0, pinEnableHeader.length);
            result[2] = asByte(id);

            return result;
        }
        /**
         * Two bytes: the read type 0x0C and the field's ordinal. The reply is decoded by
         * parseFieldText with the same field.
         */
        public static byte[] buildFieldRequest(FieldId field) {
            final byte[] result = new byte[fieldReadHeader.length];
            System.arraycopy(fieldReadHeader, 0, result, 0, fieldReadHeader.length);

            result[1] = field.toByte();
            return result;
        }

        /**
         * The limit is checked in characters, but the bytes come from getBytes() in the default
         * charset. For example, "Bob" fills indexes 2 to 4 and leaves 5 to 19 as 0xFF. An
         * 18-character string whose encoding exceeds 18 bytes is cut at 18 bytes. A null value
         * throws NullPointerException at value.length().
         */
        public static byte[] buildFieldText(FieldId field, String value) {
            final int maxLen = fieldWriteHeader.length - 2;
            if (value.length() > maxLen) {
                throw new IllegalArgumentException("Value length must be less than or equal to " + maxLen + ".");
            }
            final byte[] result = new byte[fieldWriteHeader.length];
            System.arraycopy(fieldWriteHeader, 0, result, 0, fieldWriteHeader.length);
            result[1] = field.toByte();

            final byte[] valueBytes = value.getBytes();
            for (int ii = 0; ii < maxLen && ii < valueBytes.length; ii++) {
                result[ii + 2] = valueBytes[ii];
            }

            return result;
        }

        /**
         * Seven bytes: 0x0B 0x24 0x58 are kept, then the byte3 to byte0 results of
         * secondsSince2000 go into indexes 3 to 6.
         */
        public static byte[] buildTimeSet(DateTime updateTime) {
            final byte[] result = new byte[dateHeader.length];
            System.arraycopy(dateHeader, 0, result, 0, dateHeader.length);

            final long timeInt = secondsSince2000(updateTime);
            result[3] = byte3(timeInt);
            result[4] = byte2(timeInt);
            result[5] = byte1(timeInt);
            result[6] = byte0(timeInt);

            return result;
        }

        /**
         * Uses clockSetHeader as the template, so the result is 0x05 0x01 followed by asByte(id).
         */
        public static byte[] buildPinAckMessage(int id) {
            final byte[] result = new byte[clockSetHeader.length];
            System.arraycopy(clockSetHeader, 0, result, 0, clockSetHeader.length);

            result[2] = asByte(id);

            return result;
        }

        /**
         * Four bytes: 0x07 0x01, then lowByte and highByte of opcode at indexes 2 and 3, replacing
         * the two zero bytes of idSetHeader.
         */
        public static byte[] buildIdStatus(int opcode) {
            final byte[] result = new byte[idSetHeader.length];
            System.arraycopy(idSetHeader, 0, result, 0, idSetHeader.length);

            result[2] = lowByte(opcode);
            result[3] = highByte(opcode);

            return result;
        }

        /**
         * Same shape as buildIdStatus but starting 0x08 0x01 from serialSetHeader.
         */
        public static byte[] buildSerialAck(int opcode) {
            final byte[] result = new byte[serialSetHeader.length];
            System.arraycopy(serialSetHeader, 0, result, 0, serialSetHeader.length);

            result[2] = lowByte(opcode);
            result[3] = highByte(opcode);

            return result;
        }

        /**
         * Uses resetHeader as the template, so the result starts with 0x24. Indexes 1 and 2 get
         * lowByte and highByte of pageNumber, leaving no header byte but the type.
         */
        public static byte[] buildPageAck(int pageNumber) {
            final byte[] result = new byte[resetHeader.length];
            System.arraycopy(resetHeader, 0, result, 0, resetHeader.length);

            result[1] = lowByte(pageNumber);
            result[2] = highByte(pageNumber);

            return result;
        }


        public static byte[] buildPasswordSet(String password) {
            return buildPassword(0, password);
        }

        public static byte[] buildPasswordClear(String password) {
            return buildPassword(1, password);
        }

        public static byte[] buildPasswordVerify(String password) {
            return buildPassword(2, password);
        }

        public static byte[] buildPasswordLock(String password) {
            return buildPassword(3, password);
        }

        /**
         * Shared body of the four password builders, which pass modes 0 (set), 1 (clear), 2
         * (verify) and 3 (lock). The range check here accepts 0 to 4.
         */
        private static byte[] buildPassword(int mode, String password) {
            if (password == null) {
                throw new IllegalArgumentException("Password cannot be null.");
            } else if (password.length() > 6) {
                throw new IllegalArgumentException("Password too long - maximum length is 6 characters.");
            }else if (mode < 0 || mode > 4) {
                throw new IllegalArgumentException("Invalid private mode action");
            }

            // The eight-byte result is 0x22, the mode, then up to six password bytes, and unused
            // slots stay 0x00. For example, "abc" in verify mode gives 0x22, asByte(2), 'a', 'b',
            // 'c', 0, 0, 0, and an empty password sends six zeros.
            final byte[] result = new byte[pageDataHeader.length];
            System.arraycopy(pageDataHeader, 0, result, 0, pageDataHeader.length);

            result[1] = asByte(mode);

            // Length is checked in characters but copied as default-charset bytes capped at 6, so
            // a six-character password with multi-byte characters is cut.
            final byte[] validateBytes = password.getBytes();
            for (int ii = 0; ii < 6 && ii < validateBytes.length; ii++) {
                result[ii + 2] = validateBytes[ii];
            }

            return result;
        }


        /**
         * Accepts only type 0x04 (pinHeader) and returns byte 1 as a signed value, so 0x80 to 0xFF
         * come back as -128 to -1.
         */
        public static int parseMode(byte[] value) {
            requireLength(value, 2);
            if (value[0] != pinHeader[0]) throw new IllegalArgumentException("Invalid message type");

            return value[1];
        }

        /**
         * Expects type 0x0A and a four-byte seconds count at offset 1, which dateFromSeconds turns
         * into a DateTime. This framing differs from buildTimeSet, which puts the count at index
         * 3.
         */
        public static DateTime parseDate(byte[] value) {
            requireLength(value, 5);
            if (value[0] != endHeader[0]) throw new IllegalArgumentException("Invalid message type");

            return dateFromSeconds(readInt32(value, 1));
        }

        /**
         * Same layout as parseDate, but for type 0x21, the pageStartHeader byte.
         */
        public static DateTime parseDateValue(byte[] value) {
            requireLength(value, 5);
            if (value[0] != pageStartHeader[0]) throw new IllegalArgumentException("Invalid message type");

            return dateFromSeconds(readInt32(value, 1));
        }

        /**
         * Decodes the 20-byte reply to buildFieldRequest. Both the type 0x0C and the field id must
         * match, otherwise IllegalArgumentException is thrown.
         */
        public static String parseFieldText(byte[] value, FieldId field) {
            requireLength(value, 20);
            if (value[0] != fieldReadHeader[0]) throw new IllegalArgumentException("Invalid message type");
            if (value[1] != field.toByte()) throw new IllegalArgumentException("Invalid message field");

            // Text ends at the first 0xFF padding byte or after 18 bytes
            int strLen = 0;
            while (strLen < 18 && value[strLen + 2] != (byte) 0xFF) {
                strLen++;
            }

            // Bytes are decoded with the platform default charset. A text filling all 18 bytes is
            // returned in full, and a 0xFF at index 2 gives an empty string.
            return new String(value, 2, strLen);
        }

        /**
         * Type 0x05 (clockHeader). Byte 1 is returned signed.
         */
        public static int parseSerial(byte[] value) {
            requireLength(value, 2);
            if (value[0] != clockHeader[0]) throw new IllegalArgumentException("Invalid message type");

            return value[1];
        }

        /**
         * Type 0x07. The result is the value readUnsignedShort reads at offsets 1 and 2.
         */
        public static int parseStatus(byte[] value) {
            requireLength(value, 3);
            if (value[0] != idHeader[0]) throw new IllegalArgumentException("Invalid message type");

            return readUnsignedShort(value, 1);
        }

        /**
         * Type 0x08. The result is the two-byte value at offsets 1 and 2.
         */
        public static int parsePage(byte[] value) {
            requireLength(value, 3);
            if (value[0] != serialHeader[0]) throw new IllegalArgumentException("Invalid message type");

            return readUnsignedShort(value, 1);
        }

        /**
         * Type 0x0E. Byte 1 is returned signed, so counts above 127 come back negative.
         */
        public static int parsePageCount(byte[] value) {
            requireLength(value, 2);
            if (value[0] != passwordHeader[0]) throw new IllegalArgumentException("Invalid message type");

            return value[1];
        }

        /**
         * Type 0x22. Any nonzero byte 1 reads as true.
         */
        public static boolean parsePageFlag(byte[] value) {
            requireLength(value, 2);
            if (value[0] != pageDataHeader[0]) throw new IllegalArgumentException("Invalid message type");

            return value[1] != 0;
        }
    }


    /**
     * Type bytes 0x01, 0x02, 0x0F, 0x15 and 0x16. None of these is used by CoreMessages, but 0x02
     * also starts SampleParser.parseRecord messages.
     */
    public static class DeviceMessages {

        public static final byte[] timeSyncHeader  = new byte[] {0x01, 0x00, 0x00, 0x00, 0x00};
        public static final byte[] unitsHeader     = new byte[] {0x02, 0x00, 0x00};
        public static final byte[] modeHeader      = new byte[] {0x0F, 0x01, 0x00, 0x00};
        public static final byte[] ackHeader       = new byte[] {0x15, 0x00, 0x00};
        public static final byte[] statusHeader    = new byte[] {0x16, 0x00, 0x00, 0x00, 0x00};

        /**
         * Three bytes: 0x15, lowByte(id), highByte(id). Unlike CoreMessages.buildAckMessage, the
         * id takes two bytes here.
         */
        public static byte[] buildAckMessage(int id) {
            final byte[] result = new byte[ackHeader.length];
            System.arraycopy(ackHeader, 0, result, 0, ackHeader.length);
            result[1] = lowByte(id);
            result[2] = highByte(id);

            return result;
        }

        /**
         * Four bytes: 0x0F 0x01 are kept, and mode is split over indexes 2 and 3.
         */
        public static byte[] buildModeMessage(int mode) {
            final byte[] result = new byte[modeHeader.length];
            System.arraycopy(modeHeader, 0, result, 0, modeHeader.length);

            result[2] = lowByte(mode);
            result[3] = highByte(mode);

            return result;
        }

        /**
         * Five bytes: 0x01, then the byte3 to byte0 results of secondsSince2000 in indexes 1 to 4.
         * This is the same time layout buildTimeSet writes at 3 to 6.
         */
        public static byte[] buildTimeMessage(DateTime updateTime) {
            final byte[] result = new byte[timeSyncHeader.length];
            System.arraycopy(timeSyncHeader, 0, result, 0, timeSyncHeader.length);

            final long timeInt = secondsSince2000(updateTime);
            result[1] = byte3(timeInt);
            result[2] = byte2(timeInt);
            result[3] = byte1(timeInt);
            result[4] = byte0(timeInt);

            return result;
        }

        /**
         * Three bytes: 0x02, then lowByte and highByte of id.
         */
        public static byte[] buildIdMessage(int id) {
            final byte[] result = new byte[unitsHeader.length];
            System.arraycopy(unitsHeader, 0, result, 0, unitsHeader.length);
            result[1] = lowByte(id);
            result[2] = highByte(id);

            return result;
        }

        /**
         * A type 0x01 reply of at least 7 bytes, read as three two-byte values at offsets 1, 3 and
         * 5. Bytes past offset 6 are not read.
         */
        public static ConfigRecord parseConfig(byte[] value) {
            requireLength(value, 7);
            if (value[0] != timeSyncHeader[0]) throw new IllegalArgumentException("Invalid message type");

            final ConfigRecord result = new ConfigRecord();
            result.mode =   readUnsignedShort(value, 1);
            result.status = readUnsignedShort(value, 3);
            result.level =  readUnsignedShort(value, 5);

            return result;
        }
        /**
         * Type 0x02, 12-byte layout. Only bit 0 of byte 1 sets enabled, and its other bits are
         * dropped. Offsets 2, 8 and 10 hold two-byte values, and offsets 4 to 7 hold a seconds
         * count converted by dateFromSeconds.
         */
        public static StatusReport parseFlags(byte[] value) {
            requireLength(value, 12);
            if (value[0] != unitsHeader[0]) throw new IllegalArgumentException("Invalid message type");

            final StatusReport result = new StatusReport();
            result.enabled = (value[1] & (1 << 0)) != 0;
            result.startValue = readUnsignedShort(value, 2);
            result.dateValue = dateFromSeconds(readInt32(value, 4));
            result.endValue = readUnsignedShort(value, 8);
            result.limitValue = readUnsignedShort(value, 10);

            return result;
        }

        /**
         * Checks only the length, not the type. Bytes 0 to 2 are skipped. The four bytes from
         * offset 3 become the raw timestamp, which is not converted to a DateTime, and offsets 7
         * and 8 become the sequence.
         */
        public static TimedValue parseSummary(byte[] value) {
            requireLength(value, 9);

            final TimedValue result = new TimedValue();
            result.timestamp = readInt32(value, 3);
            result.sequence =  readUnsignedShort(value, 7);

            return result;
        }
    }


    public static class SampleParser {

        /**
         * Type 2, five bytes: an unsigned depth at offset 1 and a signed value at offset 3, with
         * sequence left at 0. DeviceMessages.parseFlags checks the same type byte, so the caller
         * must pick the parser.
         */
        public static Reading parseRecord(byte[] value) {
            requireLength(value, 5);
            if (value[0] != 2) throw new IllegalArgumentException("Invalid message type");

            final int rawDepth = readUnsignedShort(value, 1);
            final int rawValue = readSignedShort(value, 3);

            return new Reading(rawDepth, rawValue);
        }

        /**
         * Type 7 batch: one type byte followed by six-byte records of sequence, depth and signed
         * value. CoreMessages.parseStatus checks the same type byte.
         */
        public static Reading[] parseRecords(byte[] value) {
            requireLength(value, 7);
            if (value[0] != 7) throw new IllegalArgumentException("Invalid message type");

            // Integer division keeps whole records, and the check below rejects leftovers. For
            // example, 13 bytes give 2 records, while 14 bytes also give 2 but throw because 1 +
            // 12 is not 14. The minimum length of 7 means at least one record.
            int itemCount = (value.length - 1) / 6;
            if (value.length != (1 + 6 * itemCount)) {
                throw new IllegalArgumentException("Message length must be a multiple of 6");
            }

            final Reading[] result = new Reading[itemCount];
            for (int ii = 0; ii < itemCount; ii++) {
                int sequenceVal = readUnsignedShort(value, 1 + ii * 6);
                int rawDepth = readUnsignedShort(value, 3 + ii * 6);
                int rawValue = readSignedShort(value, 5 + ii * 6);
                result[ii] = new Reading(rawDepth, rawValue, sequenceVal);
            }

            return result;
        }
    }


}
