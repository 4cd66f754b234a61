/*
 * Records one scanned device: its address, name and signal strength, plus a decoder holding its
 * advertisement payload when the payload decodes. The raw-bytes constructor walks the
 * advertisement itself. The ScanResult constructor lets the Android scan record pull out the
 * manufacturer data for id 787, which is 0x0313. Both constructors pass the bytes to applyPayload,
 * which needs name to be set first.
 */
package com.galrelin.common.bluebuddy.model;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Build;

public class DiscoveredDevice {

    public BluetoothDevice device;
    public String address;
    public String name;
    public short rssi;
    public ScanDecoder payload;


    public DiscoveredDevice() {}

    public DiscoveredDevice(BluetoothDevice device, String address, String name, short rssi) {
        this.device = device;
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.payload = null;
    }

    /**
     * The four-argument constructor runs first so that name is set, because applyPayload does
     * nothing when name is null.
     */
    public DiscoveredDevice(BluetoothDevice device, String address, String name, short rssi, byte[] scanResponse) {
        this(device, address, name, rssi);

        if (scanResponse != null && scanResponse.length > 1) {
            int idx = 1;
            int blockLen = 0;
            int blockType = 0;

            // Walk the length/type blocks of the advertisement looking for manufacturer data (0xFF) with id 0x0313
            do {
                // Each block is a length byte followed by that many bytes, the first of which is
                // the type. For example, 06 FF 13 03 AA BB CC gives blockLen 6 and the three-byte
                // payload AA BB CC after the type and the two id bytes.
                blockLen = scanResponse[idx - 1];
                blockType = scanResponse[idx];

                if (blockType == (byte)0xFF && blockLen > 2 && scanResponse.length >= (idx + blockLen)) {

                    if (scanResponse[idx + 1] == 0x13 && scanResponse[idx + 2] == 0x03) {
                        byte[] payloadData = new byte[blockLen - 3];
                        System.arraycopy(scanResponse, idx + 3, payloadData, 0, payloadData.length);
                        applyPayload(payloadData);
                    }
                }
                // Skips the length byte plus the block. The loop also stops at a zero length or a
                // zero type. Every matching block calls applyPayload again, so the last one
                // decides payload.
                idx += blockLen + 1;
            } while (idx < scanResponse.length && blockLen != 0 && blockType != 0);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DiscoveredDevice(ScanResult scanResult) {
        this.device = scanResult.getDevice();
        this.address = this.device.getAddress();
        this.rssi = (short) scanResult.getRssi();

        // Without a scan record, name and payload stay null.
        if (scanResult.getScanRecord() != null) {
            this.name = scanResult.getScanRecord().getDeviceName();
            applyPayload(scanResult.getScanRecord().getManufacturerSpecificData(787));
        }
    }


    /**
     * Chooses the decoder by the exact advertised name: the gas-analyzer name in the switch gets a
     * GasAnalyzerGen2Scan decoder, and any other name gets a BlueBuddyScan one. If the decoder
     * rejects the bytes, payload is set back to null. If name is null, payload is left unchanged.
     */
    private void applyPayload(byte[] payloadData) {
        if (name != null) {
            switch (name) {
                case "GalreLin-GasAnalyzer":
                   payload = ScanType.GasAnalyzerGen2Scan.createDecoder();
                    break;
                default:
                    payload = ScanType.BlueBuddyScan.createDecoder();
                    break;
            }

            if (payload != null) {
                if (!payload.decode(payloadData)) {
                    payload = null;
                }
            }
        }
    }
}
