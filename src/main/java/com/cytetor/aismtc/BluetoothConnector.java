package com.cytetor.aismtc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Opens an RFCOMM link to a device. Each service UUID is tried in order and the first socket that
 * connects is returned.
 */
public class BluetoothConnector {

    private final BluetoothDevice mDevice;
    private final boolean mSecure;
    private final BluetoothAdapter mAdapter;
    private final List<UUID> mUuids;

    public BluetoothConnector(BluetoothDevice device, boolean secure, BluetoothAdapter adapter, List<UUID> uuids) {
        mDevice = device;
        mSecure = secure;
        mAdapter = adapter;
        mUuids = uuids;
    }

    /**
     * Discovery slows a connection down, so it is cancelled first. Throws the last failure when no
     * UUID gives a connected socket.
     */
    public BluetoothSocketWrapper connect() throws IOException {
        if (mAdapter != null) {
            mAdapter.cancelDiscovery();
        }
        IOException failure = new IOException("No service to connect to");
        for (UUID uuid : mUuids) {
            BluetoothSocket socket = null;
            try {
                socket = mSecure ? mDevice.createRfcommSocketToServiceRecord(uuid)
                        : mDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                socket.connect();
                return new BluetoothSocketWrapper(socket);
            } catch (IOException e) {
                failure = e;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e1) {
                    }
                }
            }
        }
        throw failure;
    }

    /**
     * The connected socket, as the link's worker uses it.
     */
    public static class BluetoothSocketWrapper {

        private final BluetoothSocket mSocket;

        BluetoothSocketWrapper(BluetoothSocket socket) {
            mSocket = socket;
        }

        public InputStream getInputStream() throws IOException {
            return mSocket.getInputStream();
        }

        public OutputStream getOutputStream() throws IOException {
            return mSocket.getOutputStream();
        }

        public void close() throws IOException {
            mSocket.close();
        }
    }
}
