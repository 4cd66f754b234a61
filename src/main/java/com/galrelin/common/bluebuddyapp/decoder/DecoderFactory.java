/*
 * Picks a decoder subclass from packet.type and, for type 1, from packet.state; it returns null
 * for any combination it doesn't list, so callers must check the result before calling parse.
 */
package com.galrelin.common.bluebuddyapp.decoder;

import com.galrelin.common.bluebuddyapp.dcdownload.DownloadPacket;

public class DecoderFactory {
    public static DecoderBase create(DownloadPacket packet) {
        // A type 1 packet with a state outside both lists breaks out of the switch and reaches the
        // null return.
        switch (packet.type) {
            case 1:
                switch (packet.state) {
                    case 14:
                    case 15:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                        return new Model18Decoder(packet);
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 30:
                        return new IndexedLogParser(packet);
                }
                break;
            case 2:
                return new TrailerLogParser(packet);
            case 17:
            case 18:
            case 19:
                // Types 17, 18 and 19 share BlockDecoder, which does its own dispatch on
                // packet.state.
                return new BlockDecoder(packet);
            case 33:
                return new Model33Decoder(packet);
            case 34:
                return new Model34Decoder(packet);
        }

        return null;
    }
}
