/*
 * Holds a Bluetooth device's display name, address and starred flag, set once by the
 * package-private constructor and read through getters with no setters.
 */
package com.cytetor.aismtc;

public class AISBluetoothDevice {

    private String mName;
    private String mAddress;
    private boolean mStared;

    AISBluetoothDevice(String name, String address, boolean stared) {
        mName = name;
        mAddress = address;
        mStared = stared;
    }

    public String getName() { return mName; }
    public String getAddress() {
        return mAddress;
    }
    public boolean getStared() {
        return mStared;
    }
}
