/*
 * Lets a BluetoothLEClientChar travel in a Parcel, for example inside a broadcast Intent.
 * writeToParcel flattens the char's path, value, client config descriptor and UUID into a Bundle
 * under fixed keys. The Parcel constructor rebuilds a new char from the path and then restores the
 * other three. A null char is written as the path string "null", which reading turns back into a
 * null clientChar.
 */
package com.galrelin.common.bluebuddy.ble.samsung;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galrelin.common.util.StreamUtil;
import com.samsung.bluetoothle.BluetoothLEClientChar;

/**
 * Methods for serializing BluetoothLEClientChar's and reinstantiating the BluetoothLEClientChar's in
 * another process.
 */

public class SamsungBLEClientCharParcel implements Parcelable {
    /**
     * Raw Creator whose required methods delegate to the typed helpers, so the result type is
     * fixed by parseParcel and newParcelArray.
     */
    public static final Parcelable.Creator<SamsungBLEClientCharParcel> CREATOR = new Parcelable.Creator() {
        public SamsungBLEClientCharParcel parseParcel(Parcel in) {
            return new SamsungBLEClientCharParcel(in);
        }

        public SamsungBLEClientCharParcel[] newParcelArray(int size) { return new SamsungBLEClientCharParcel[size]; }

        @Override
        public Object createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        @Override
        public Object[] newArray(int size) {
            return newParcelArray(size);
        }
    };
    private BluetoothLEClientChar clientChar;
    public SamsungBLEClientCharParcel(BluetoothLEClientChar clientChar) {
        this.clientChar = clientChar;
    }
    public SamsungBLEClientCharParcel(Parcel in) {
        Bundle bundle = in.readBundle();
        String charPath;
        charPath = bundle.getString("SamsungBLEClientCharParcel.path", null);
        // An empty path or the sentinel "null" leaves clientChar null, and getClientChar then
        // returns null.
        if (StreamUtil.isEmpty(charPath) || charPath.equals("null")) return;
        // The char is rebuilt from its path alone. Value and descriptor are applied afterwards
        // only when present, so a missing key keeps the constructor's defaults.
        clientChar = new BluetoothLEClientChar(charPath);
        byte[] charValue = bundle.getByteArray("SamsungBLEClientCharParcel.value");
        if (charValue != null) {
            clientChar.setCharValue(charValue);
        }
        byte[] clientDesc = bundle.getByteArray("SamsungBLEClientCharParcel.cccd");
        if (clientDesc != null) {
            clientChar.setClientConfigDesc(clientDesc);
        }
        // The default is the rebuilt char's own UUID, so a bundle without this key leaves the UUID
        // unchanged.
        clientChar.setcharUUID(bundle.getString(
                "SamsungBLEClientCharParcel.uuid", clientChar.getCharUUID()));
    }
    public BluetoothLEClientChar getClientChar() {
        return clientChar;
    }
    /**
     * Returns 0 because the Bundle holds only strings and byte arrays, with no file descriptors.
     */
    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        // The key strings here must match those read in the Parcel constructor, or the round trip
        // loses fields.
        if (clientChar != null) {
            bundle.putString("SamsungBLEClientCharParcel.path", clientChar.getCharPath());
            bundle.putByteArray("SamsungBLEClientCharParcel.value", clientChar.getCharVaule());
            bundle.putByteArray("SamsungBLEClientCharParcel.cccd", clientChar.getClientConfigDesc());
            bundle.putString("SamsungBLEClientCharParcel.uuid", clientChar.getCharUUID());
            dest.writeBundle(bundle);
        } else {
            Log.w("SamsungBLEClientCharParcel", "Attempting to parcel null value");
            // Sentinel the reading constructor checks for; the other keys are left out.
            bundle.putString("SamsungBLEClientCharParcel.path", "null");
            dest.writeBundle(bundle);
        }
    }
}
