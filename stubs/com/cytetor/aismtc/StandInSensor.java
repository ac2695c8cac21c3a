package com.cytetor.aismtc;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN for the metal-detecting sensor, which cannot be had here. It sits on the far end of
 * Robolectric's Bluetooth socket streams and speaks the sensor's side of the link as the app's
 * own code reads it (shared/SENSOR-PROTOCOL.md): CRC-8 framing with chunk acknowledgements, one
 * answer per command, every answer computed from the state below. A test or the start places a
 * target vector under it; set-commands change its settings, save keeps them, reset restores the
 * factory values. Switched off, it still takes the bytes but answers nothing.
 */
public class StandInSensor implements Runnable {

    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final short NO_POINT = -32000;

    /** The settings the state read returns; one copy is live, one is in flash. */
    public static class Settings implements Cloneable {
        public short sensitivity = 2;
        public short angleStart = 8192;
        public short angleStop = 16384;
        public short temperatureAlgoOff = 0;
        public short reference = 0;
        public short toleranceGround = 60;
        public short tolerance = 20;
        public short groundFollowerAlgoOff = 0;
        public boolean beeperMuted = false;
        public boolean muteOutOfOrange = false;
        public short grayStart = 0;
        public short grayStop = 0;

        Settings copy() {
            try {
                return (Settings) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public final short firmware;
    public volatile Settings settings = new Settings();
    public volatile Settings flash = new Settings();
    public volatile boolean hidden = false;
    public volatile short hideX = 0;
    public volatile short hideY = 0;
    public volatile short temperatureCompensation = 0;
    public volatile int batteryMilliVolts = 17400;
    /** Every command byte received, in order. */
    public final List<Integer> commands = new ArrayList<>();

    private volatile int targetX = 0;
    private volatile int targetY = 0;
    private volatile boolean on = true;
    private volatile boolean running = true;
    private int invalidPointsToSend = 0;
    private int batteryReads = 0;
    private volatile BluetoothSocket socket;
    private final Thread thread = new Thread(this, "stand-in sensor");

    public StandInSensor(int firmware) {
        this.firmware = (short) firmware;
    }

    /** Pairs the sensor under the given name and starts listening for the app. */
    public BluetoothDevice pair(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        listen();
        thread.start();
        return device;
    }

    /** Takes the socket the app's next connection will get. */
    private void listen() {
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(SERIAL_PORT);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void placeTarget(int x, int y) {
        targetX = x;
        targetY = y;
    }

    public void switchOff() {
        on = false;
    }

    public void switchOn() {
        on = true;
    }

    public synchronized List<Integer> receivedCommands() {
        return new ArrayList<>(commands);
    }

    public void stop() throws InterruptedException {
        running = false;
        thread.interrupt();
        thread.join(5000);
    }

    @Override
    public void run() {
        while (running) {
            InputStream in = shadowOf(socket).getOutputStreamSink();
            OutputStream out = shadowOf(socket).getInputStreamFeeder();
            try {
                while (running) {
                    serve(in, out);
                }
            } catch (IOException e) {
                // The app closed its ends of the link: the session is over.
            }
            if (running) {
                // A closed socket stays closed, so the next connection needs a new one.
                ShadowBluetoothDevice.reset();
                listen();
            }
        }
    }

    private static int read(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0)
            throw new IOException("link closed");
        return b;
    }

    /** Reads one framed command and answers it. */
    private void serve(InputStream in, OutputStream out) throws IOException {
        int cmd = read(in);
        int len = read(in);
        byte[] message = new byte[2 + len];
        message[0] = (byte) cmd;
        message[1] = (byte) len;
        if (len <= 1) {
            for (int i = 2; i < message.length; i++)
                message[i] = (byte) read(in);
        } else {
            // Long messages come in chunks of four, each acknowledged with its own CRC.
            for (int start = 0; start < message.length; start += 4) {
                int end = Math.min(start + 4, message.length);
                for (int i = Math.max(start, 2); i < end; i++)
                    message[i] = (byte) read(in);
                if (on) {
                    out.write(crc(message, start, end));
                    out.flush();
                }
            }
        }
        int crc = read(in);
        synchronized (this) {
            commands.add(cmd);
        }
        if (!on || (byte) crc != crc(message, 0, message.length))
            return;
        byte[] answer = answer(cmd, message);
        byte[] framed = new byte[Math.max(answer.length, 1) + 1];
        System.arraycopy(answer, 0, framed, 0, answer.length);
        framed[framed.length - 1] = crc(framed, 0, framed.length - 1);
        out.write(framed);
        out.flush();
    }

    private static short data(byte[] message, int index) {
        return (short) ((message[2 + 2 * index] & 0xFF) | (message[3 + 2 * index] << 8));
    }

    private static void put(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
    }

    private static short angle(double x, double y) {
        return (short) Math.round(Math.toDegrees(Math.atan2(y, x)) * 32768.0 / 180.0);
    }

    private synchronized byte[] answer(int cmd, byte[] message) {
        Settings s = settings;
        byte[] answer;
        switch (cmd) {
            case 0x10:
                answer = new byte[2];
                put(answer, 0, firmware);
                return answer;
            case 0xD7:
            case 0xD8:
                answer = new byte[cmd == 0xD8 ? 37 : 31];
                put(answer, 0, hidden ? 1 : 0);
                put(answer, 10, hideX);
                put(answer, 12, hideY);
                put(answer, 14, s.sensitivity);
                put(answer, 16, s.angleStart);
                put(answer, 18, s.angleStop);
                put(answer, 20, s.temperatureAlgoOff);
                put(answer, 22, s.reference);
                put(answer, 24, s.toleranceGround);
                put(answer, 26, s.tolerance);
                put(answer, 28, s.groundFollowerAlgoOff);
                answer[30] = (byte) (s.beeperMuted ? 1 : 0);
                if (cmd == 0xD8) {
                    put(answer, 31, s.muteOutOfOrange ? 1 : 0);
                    put(answer, 33, s.grayStart);
                    put(answer, 35, s.grayStop);
                }
                return answer;
            case 0xDC:
            case 0xDD:
                if (cmd == 0xDD)
                    s.sensitivity = data(message, 0);
                // The sensor settles for two measurements after a calibration or a new
                // sensitivity, and has no valid point meanwhile.
                invalidPointsToSend = 2;
                return new byte[10];
            case 0xDA:
            case 0xE9:
                answer = new byte[cmd == 0xDA ? 4 : 6];
                boolean valid = invalidPointsToSend == 0;
                if (!valid)
                    invalidPointsToSend--;
                put(answer, 0, valid ? targetX : NO_POINT);
                put(answer, 2, valid ? targetY : NO_POINT);
                if (cmd == 0xE9)
                    put(answer, 4, groundQuantity());
                return answer;
            case 0xE3:
                answer = new byte[16];
                int x = hidden ? targetX - hideX : targetX;
                int y = hidden ? targetY - hideY : targetY;
                put(answer, 0, targetX);
                put(answer, 2, targetY);
                // The drift the temperature compensation takes out, along X.
                put(answer, 4, temperatureCompensation);
                put(answer, 8, battery());
                put(answer, 10, (int) Math.min(32767, Math.round(Math.hypot(x, y))));
                put(answer, 12, groundQuantity());
                put(answer, 14, angle(x, y));
                return answer;
            case 0xD9:
                answer = new byte[2];
                put(answer, 0, battery());
                return answer;
            case 0xE8:
                answer = new byte[2];
                put(answer, 0, temperatureCompensation);
                return answer;
            case 0xDE:
                hidden = true;
                hideX = data(message, 0);
                hideY = data(message, 1);
                return new byte[0];
            case 0xE1:
                hidden = false;
                return new byte[2];
            case 0xE2:
                s.angleStart = data(message, 0);
                s.angleStop = data(message, 1);
                return new byte[0];
            case 0xE4:
                s.grayStart = data(message, 0);
                s.grayStop = data(message, 1);
                return new byte[0];
            case 0xE6:
                s.toleranceGround = data(message, 0);
                s.tolerance = data(message, 1);
                return new byte[0];
            case 0xEC:
                s.temperatureAlgoOff = data(message, 0);
                return new byte[0];
            case 0xEE:
                s.groundFollowerAlgoOff = data(message, 0);
                return new byte[0];
            case 0xED:
                s.reference = data(message, 0);
                return new byte[0];
            case 0xEA:
                flash = s.copy();
                return new byte[2];
            case 0xE7:
                settings = new Settings();
                flash = new Settings();
                return new byte[2];
            case 0xEF:
                s.beeperMuted = !s.beeperMuted;
                return new byte[0];
            case 0xF2:
                s.muteOutOfOrange = !s.muteOutOfOrange;
                return new byte[0];
            default:
                // 0xDF, 0xE0 and 0xEB are plain acknowledgements.
                return new byte[0];
        }
    }

    /**
     * The voltage as the sensor measures it, with a few millivolts of noise: the app takes a
     * reading that never changes for a failing battery.
     */
    private int battery() {
        batteryReads++;
        return batteryMilliVolts + (batteryReads * 7) % 21 - 10;
    }

    /** The ground signal taken out in hide mode: the length of the hide point. */
    private short groundQuantity() {
        return hidden ? (short) Math.min(32767, Math.round(Math.hypot(hideX, hideY))) : 0;
    }

    /** CRC-8, polynomial 0x07, initial value 0, over bytes from..to-1. */
    static byte crc(byte[] data, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
        }
        return (byte) crc;
    }
}
