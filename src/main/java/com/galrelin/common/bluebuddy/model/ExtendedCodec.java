/*
 * Builds and parses a further message set in the same way as BlueBuddyCodec. Builders copy a
 * header template and overwrite positions after the type byte. Parsers call requireLength, reject
 * a wrong first byte and read fixed offsets. Three pairs of parsers share a type byte and read
 * different parts of one message: 0x33 yields a count and a payload, 0x09 a small and a short
 * value, and 0x08 a byte value and a tail.
 */
package com.galrelin.common.bluebuddy.model;

public class ExtendedCodec extends ByteUtils {


    public static class ExtendedMessages {

            public static final byte[] valueHeader = new byte[] {0x09, 0x00, 0x00, 0x00};
            public static final byte[] configHeader = new byte[] {0x30, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            public static final byte[] indexHeader = new byte[] {0x31};
            public static final byte[] dataBlockHeader = new byte[] {0x32};
            public static final byte[] payloadHeader = new byte[] {0x33};
            public static final byte[] requestHeader = new byte[] {0x34};
            public static final byte[] settingHeader = new byte[] {0x35, 0x00};
            public static final byte[] bufferSetupHeader = new byte[] {0x36, 0x00, 0x00, 0x00, 0x00, 0x00};
            public static final byte[] completeHeader = new byte[] {0x37};


            /**
             * Twelve bytes with every position after type 0x30 overwritten. Five single-byte
             * settings go at 1 to 5, mask0 and mask1 as lowByte, highByte pairs at 6 to 7 and 8 to
             * 9, mask2 at 10 and maskSetting at 11.
             */
            public static byte[] buildConfigMessage(int slotCount, int dataMode, int sampleInterval, int minorStep, int majorStep, int mask0, int mask1, int mask2, int maskSetting) {
                final byte[] result = new byte[configHeader.length];
                System.arraycopy(configHeader, 0, result, 0, configHeader.length);

                result[1] = asByte(slotCount);
                result[2] = asByte(dataMode);
                result[3] = asByte(sampleInterval);
                result[4] = asByte(minorStep);
                result[5] = asByte(majorStep);
                result[6] = lowByte(mask0);
                result[7] = highByte(mask0);
                result[8] = lowByte(mask1);
                result[9] = highByte(mask1);
                result[10] = asByte(mask2);
                result[11] = asByte(maskSetting);

                return result;
            }

            /**
             * The product of count and size must not exceed 512: 4 × 128 passes, while 5 × 128 =
             * 640 throws. The six bytes are 0x36, the count, then flag and size, each as lowByte
             * then highByte.
             */
            public static byte[] buildBufferSetup(int bufferCount, int bufferFlag, int bufferSize) {
                if ((bufferCount * bufferSize) > 512) {
                    throw new IllegalArgumentException("Total buffer cannot exceed 512 bytes");
                }

                final byte[] result = new byte[bufferSetupHeader.length];
                System.arraycopy(bufferSetupHeader, 0, result, 0, bufferSetupHeader.length);

                result[1] = asByte(bufferCount);
                result[2] = lowByte(bufferFlag);
                result[3] = highByte(bufferFlag);
                result[4] = lowByte(bufferSize);
                result[5] = highByte(bufferSize);

                return result;
            }

            /**
             * Prefixes up to 18 bytes with type 0x32, giving 1 to 19 bytes. An empty block yields
             * just the type byte, and a null block throws NullPointerException at
             * dataBlock.length.
             */
            public static byte[] buildDataBlock(byte[] dataBlock) {
                if (dataBlock.length > 18) {
                    throw new IllegalArgumentException("Message length must be <= 18");
                }
                final byte[] bytes = new byte[dataBlockHeader.length + dataBlock.length];
                System.arraycopy(dataBlockHeader, 0, bytes, 0, dataBlockHeader.length);
                System.arraycopy(dataBlock, 0, bytes, dataBlockHeader.length, dataBlock.length);

                return bytes;
            }

            /**
             * Requires the 12-byte configHeader length although only byte 1 is read. That byte is
             * returned signed.
             */
            public static int parseIndex(byte[] value) {
                requireLength(value, configHeader.length);
                if (value[0] != indexHeader[0]) throw new IllegalArgumentException("Invalid message type");

                return value[1];
            }

            /**
             * The count is the two bytes at offsets 1 and 2 of a 0x33 message. parsePayload reads
             * the rest of the same message.
             */
            public static int parseCount(byte[] value) {
                requireLength(value, 3);
                if (value[0] != payloadHeader[0]) throw new IllegalArgumentException("Invalid message type");

                return readUnsignedShort(value, 1);
            }

            /**
             * Returns the bytes from offset 3 onward, or null when the message has nothing past
             * the count, so callers must check for null.
             */
            public static byte[] parsePayload(byte[] value) {
                requireLength(value, 3);
                if (value[0] != payloadHeader[0]) throw new IllegalArgumentException("Invalid message type");

                final int payloadLen = value.length - 3;
                byte[] result = null;
                if (payloadLen > 0) {
                    result = new byte[payloadLen];
                    System.arraycopy(value, 3, result, 0, payloadLen);
                }
                return result;
            }

            /**
             * Both 0x09 parsers need 4 bytes. This one returns byte 1 signed, and parseShortValue
             * returns the value at offsets 2 and 3.
             */
            public static int parseSmallValue(byte[] value) {
                requireLength(value, 4);
                if (value[0] != valueHeader[0]) throw new IllegalArgumentException("Invalid message type");

                return value[1];
            }

            public static int parseShortValue(byte[] value) {
                requireLength(value, 4);
                if (value[0] != valueHeader[0]) throw new IllegalArgumentException("Invalid message type");

                return readUnsignedShort(value, 2);
            }

            public static int parseByteValue(byte[] value) {
                requireLength(value, 2);
                if (value[0] != 0x08) throw new IllegalArgumentException("Invalid message type");

                return value[1];
            }

            /**
             * Returns everything after the first two bytes of a 0x08 message. A two-byte message
             * yields an empty array, not null as parsePayload would return.
             */
            public static byte[] parseTail(byte[] value) {
                requireLength(value, 2);
                if (value[0] != 0x08) throw new IllegalArgumentException("Invalid message type");

                final int tailLen = value.length - 2;
                byte[] result = null;
                if (tailLen >= 0) {
                    result = new byte[tailLen];
                    System.arraycopy(value, 2, result, 0, tailLen);
                }
                return result;
            }
        }

    }
