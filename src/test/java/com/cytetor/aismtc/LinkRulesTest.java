package com.cytetor.aismtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * The link's rules the screens rest on: CRC framing both ways, bad CRCs and silence, and the
 * firmware branches of the state read.
 */
public class LinkRulesTest extends AppTestBase {

    /**
     * Each int is cast to a byte so callers can write values such as 0xE2 without casts; the CRC
     * covers all given bytes in order.
     */
    private static byte crc(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        return StandInSensor.crc(data, 0, data.length);
    }

    @Test
    public void longMessagesGoInAcknowledgedChunksThenTheirCrc() throws Exception {
        byte[] answer = {0x34, 0x12};
        // The feed holds the sensor's side in read order: the CRC of the first four-byte chunk
        // (command, length 4, data 1 and 2), the CRC of the second chunk (data 3 and 4), then the
        // two answer bytes and their CRC.
        InputStream in = new ByteArrayInputStream(new byte[]{crc(0xE2, 4, 1, 2), crc(3, 4), 0x34, 0x12, crc(0x34, 0x12)});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertArrayEquals(answer, CRCUtils.sendWithCRC(1000, in, out, (byte) 0xE2, new byte[]{1, 2, 3, 4}, 2));
        // The acknowledgements do not change what is written: the frame is command, length, the
        // four data bytes and one CRC over all six.
        assertArrayEquals(new byte[]{(byte) 0xE2, 4, 1, 2, 3, 4, crc(0xE2, 4, 1, 2, 3, 4)}, out.toByteArray());

        out.reset();
        // Input {0, 0} is one zero answer byte and its CRC, which is 0 because CRC-8 starting from
        // 0 leaves a zero byte at 0.
        CRCUtils.sendWithCRC(new ByteArrayInputStream(new byte[]{0, 0}), out, (byte) 0xDF);
        assertArrayEquals(new byte[]{(byte) 0xDF, 0, crc(0xDF, 0)}, out.toByteArray());
    }

    @Test
    public void wrongChunkAcknowledgementBadAnswerCrcAndSilenceFail() throws Exception {
        try {
            // The only byte offered, 0x55, is read as the first chunk's acknowledgement and does
            // not match that chunk's CRC.
            CRCUtils.sendWithCRC(1000, new ByteArrayInputStream(new byte[]{0x55}), new ByteArrayOutputStream(), (byte) 0xE2, new byte[]{1, 2, 3, 4}, 0);
            fail("a wrong acknowledgement is accepted");
        } catch (IOException expected) {
        }
        try {
            // Answer byte 0 needs CRC 0, so the trailing 1 must be rejected.
            CRCUtils.sendWithCRC(new ByteArrayInputStream(new byte[]{0x00, 0x01}), new ByteArrayOutputStream(), (byte) 0xDF);
            fail("a bad answer CRC is accepted");
        } catch (IOException expected) {
        }
        try {
            // An empty stream gives no answer at all, which is reported as TimeoutException rather
            // than the IOException of a corrupted exchange.
            CRCUtils.sendWithCRC(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), (byte) 0x10, 2);
            fail("silence is accepted");
        } catch (TimeoutException expected) {
        }
    }

    @Test
    public void aCorruptedAnswerIsACommunicationError() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The test itself plays the sensor through this socket's shadow streams; no StandInSensor
        // runs here.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandInSensor.ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Reading the error empties it, so the last assertion sees only the error this exchange
        // causes.
        handler.readAndFlushError();
        handler.openConnection(StandInSensor.ADDRESS);
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        // A message with no data is command, zero length and CRC; draining these three bytes makes
        // the fed bytes the reply to it.
        for (int i = 0; i < 3; i++)
            sent.read();
        // Byte 0 with CRC 1 fails the check, which must drop the link and leave "Communication
        // error".
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{0x00, 0x01});
        waitFor("the link to drop", () -> handler.getState() == AISDeviceHandler.STATE_DISCONNECTED);
        assertEquals("Communication error", handler.readAndFlushError());
    }

    @Test
    public void stateReadFollowsTheFirmware() throws Exception {
        // The sensor starts muted, with a gray range from 1000 and a hide point of (120, 40), so
        // each field of the long state read can be checked.
        pairSensor(293);
        sensor.settings.beeperMuted = true;
        sensor.settings.grayStart = 1000;
        sensor.hidden = true;
        sensor.hideX = 120;
        sensor.hideY = 40;
        startMain();
        openDisplay(0);
        waitFor("the hide point to be sent back", () -> handler.getHideStatus());
        assertTrue(handler.getBipperMuted());
        assertTrue(handler.getMuteGray());
        assertTrue(sensor.receivedCommands().contains(0xD8));
        // hideX still at 120 shows that the point sent back is the one read.
        assertEquals(120, sensor.hideX);
        display.get().finish();
        returnToList();
        // Stopping ends the first sensor's thread before a second sensor is paired on the same
        // address.
        sensor.stop();

        // Firmware 292 reads the short state and keeps no mute or gray setting from it.
        pairSensor(292);
        openDisplay(0);
        assertTrue(handler.getBipperMuted());
        assertTrue(sensor.receivedCommands().contains(0xD7));
        assertFalse(sensor.receivedCommands().contains(0xD8));
        // The second sensor starts with hidden false, and the handler follows it.
        assertFalse(handler.getHideStatus());
    }
}
