/*
 * Frames commands for a byte stream as [cmd | data length | data], followed by a CRC-8 with
 * polynomial 0x07 and initial value 0. It then reads back a reply whose last byte is a CRC over
 * the bytes before it. The public sendWithCRC overloads all lead to the timeout-taking variant.
 * That variant writes messages with at most one data byte in a single write and hands longer ones
 * to sendWithCRCLong, which sends the message in 4-byte chunks, checks a one-byte CRC returned by
 * the peer after each chunk, and then sends the whole-message CRC. Waits busy-poll available() and
 * throw TimeoutException once the timeout in milliseconds passes; CRC mismatches throw
 * IOException.
 */
package com.cytetor.aismtc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeoutException;

public class CRCUtils {

    /**
     * Bitwise CRC-8, most significant bit first. Each byte is XORed into the register, then
     * shifted eight times, XORing in 0x07 whenever bit 7 is set before the shift. Bits that climb
     * above bit 7, including sign-extended bits from negative bytes, never shift back down, and
     * the final mask keeps only the low byte. For example, {0x01} reaches 0x80 after seven shifts,
     * and the eighth gives 0x100 ^ 0x07, which returns 0x07.
     */
    private static byte calculateCRC(byte data[])
    {
        int crc = 0x00;           // initial value
        int polynomial = 0x07;

        for (byte b : data)
        {
            crc ^= b;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x80) != 0) {
                    crc = (crc << 1) ^ polynomial;
                } else {
                    crc <<= 1;
                }
            }
        }

        return (byte) (crc & 0xFF);
    }

    /**
     * Treats the last byte as the received CRC and compares it with the CRC of all bytes before
     * it; data must hold at least one byte, or the copy array gets a negative size. A received
     * 0x5F is also accepted when the computed value is 0x5E.
     */
    private static boolean checkCRC(byte[] data) {

        byte[] datacopy = new byte[data.length - 1];

        System.arraycopy(data, 0, datacopy, 0, data.length - 1);

        byte result = calculateCRC(datacopy);

        if (result == data[data.length - 1])
            return true;
        else if (result == (byte) 0x5E && data[data.length - 1] == (byte) 0x5F)
            return true;
        else
            return false;
    }

    /**
     * Returns a new array one byte longer with the CRC of data appended; data itself is left
     * unchanged.
     */
    private static byte[] addCRC(byte[] data) {
        byte[] result = new byte[data.length + 1];

        System.arraycopy(data, 0, result, 0, data.length);
        result[data.length] = calculateCRC(data); // add the CRC byte

        return result;
    }


    private static byte[] sendWithCRCLong(int timeout, InputStream inputStream, OutputStream outputStream, byte cmd, byte[] data, int expectedAnswerLength) throws Exception {

        byte[] message = new byte[2 + data.length]; // [cmd|data length|data]
        message[0] = cmd;
        message[1] = (byte) data.length;
        System.arraycopy(data, 0, message, 2, data.length);

        byte[] messagecrc = addCRC(message);

        // The reply is expectedAnswerLength answer bytes plus one trailing CRC byte, so an
        // expected length of 3 gives a 4-byte buffer.
        int answerBufferlen = expectedAnswerLength + 1;
        if (expectedAnswerLength == 0)
            answerBufferlen++; // with no expected answer, still read two bytes
        byte[] res = new byte[expectedAnswerLength];
        byte[] bufferecho = new byte[answerBufferlen];

        int i = 0;
        // Sends full 4-byte chunks. For example, 3 data bytes make a 5-byte message: bytes 0-3 go
        // out here, i ends at 4, and byte 4 is the remainder sent below.
        for (i = 0; i + 4 <= message.length; i += 4) {
            // The fifth slot receives the peer's CRC byte so checkCRC can verify the four sent
            // bytes against it; only the first four bytes are written.
            byte[] sendecho = new byte[5];
            System.arraycopy(message, i, sendecho, 0, 4);
            outputStream.write(sendecho, 0, sendecho.length - 1);
            outputStream.flush();

            long cur = System.currentTimeMillis();
            while (inputStream.available() == 0) {
                if (System.currentTimeMillis() - cur > timeout) {
                    throw new TimeoutException("Timeout");
                }
            }
            // Only one byte is read per chunk, into the start of bufferecho; that slot is later
            // overwritten by the final reply.
            inputStream.read(bufferecho, 0, 1);
            sendecho[sendecho.length - 1] = bufferecho[0];

            if (checkCRC(sendecho) == false) {
                throw new IOException("Incorrect CRC, corrupted data");
            }
        }

        if (message.length % 4 > 0) {
            // Same chunk handshake for the leftover 1 to 3 bytes, with one extra slot for the
            // peer's CRC byte.
            byte[] sendemp = new byte[message.length % 4 + 1];
            System.arraycopy(message, i, sendemp, 0, message.length % 4);
            outputStream.write(sendemp, 0, sendemp.length - 1);
            outputStream.flush();

            long cur = System.currentTimeMillis();
            while (inputStream.available() == 0) {
                if (System.currentTimeMillis() - cur > timeout) {
                    throw new TimeoutException("Timeout");
                }
            }
            inputStream.read(bufferecho, 0, 1);
            sendemp[sendemp.length - 1] = bufferecho[0];

            if (checkCRC(sendemp) == false) {
                throw new IOException("Incorrect CRC, corrupted data");
            }
        }

        // After the chunks, the CRC of the whole message, not of any single chunk, is sent on its
        // own.
        byte[] crcByte = new byte[1];
        crcByte[0] = messagecrc[messagecrc.length-1];

        outputStream.write(crcByte, 0, crcByte.length );
        outputStream.flush();

        int rcvd = 0;
        // read may return fewer bytes than requested, so the loop keeps filling bufferecho at
        // offset rcvd until the whole reply has arrived; the timeout restarts on each pass.
        while (answerBufferlen > 0) {

            long cur = System.currentTimeMillis();
            while (inputStream.available() == 0) {
                if (System.currentTimeMillis() - cur > timeout) {
                    throw new TimeoutException("Timeout");
                }
            }
            int val = inputStream.read(bufferecho, rcvd, answerBufferlen);
            answerBufferlen -= val;
            rcvd += val;
        }

        // The whole buffer, answer plus CRC, is checked. On success only the answer bytes are
        // copied out, so an expected length of 0 returns an empty array.
        if (checkCRC(bufferecho)) {
            if (expectedAnswerLength > 0) {
                System.arraycopy(bufferecho, 0, res, 0, expectedAnswerLength);
            }
            return res;
        }
        else {
            throw new IOException("Incorrect CRC, corrupted data");
        }
    }


    private static byte[] sendWithCRC(InputStream inputStream, OutputStream outputStream, byte cmd, byte[] data, int expectedAnswerLength) throws Exception {
        // Private shortcut that fixes the timeout at 1000 ms.
        return sendWithCRC(1000, inputStream, outputStream, cmd, data, expectedAnswerLength);
    }


    public static byte[] sendWithCRC(int timeout, InputStream inputStream, OutputStream outputStream, byte cmd, byte[] data, int expectedAnswerLength) throws Exception {

        // More than one data byte selects the chunked path. Zero or one data byte goes out in a
        // single write of 3 or 4 bytes: cmd, length, an optional data byte, and the CRC.
        if (data.length > 1) // send long message
            return sendWithCRCLong(timeout, inputStream, outputStream, cmd, data, expectedAnswerLength);


        byte[] message = new byte[2 + data.length]; // [cmd|data length|data]
        message[0] = cmd;
        // The length is cast to byte, so only its low 8 bits are sent.
        message[1] = (byte) data.length;

        System.arraycopy(data, 0, message, 2, data.length);

        byte[] messagecrc = addCRC(message);


        int answerBufferlen = expectedAnswerLength + 1;
        if (expectedAnswerLength == 0)
            answerBufferlen++; // with no expected answer, still read two bytes
        byte[] res = new byte[expectedAnswerLength];
        byte[] bufferecho = new byte[answerBufferlen];

        // The whole frame and its CRC go out together, with no per-chunk CRC exchange.
        outputStream.write(messagecrc, 0, messagecrc.length);
        outputStream.flush();

        int rcvd = 0;
        while (answerBufferlen > 0) {

            long cur = System.currentTimeMillis();
            while (inputStream.available() == 0) {
                if (System.currentTimeMillis() - cur > timeout) {
                    throw new TimeoutException("Timeout");
                }
            }
            int val = inputStream.read(bufferecho, rcvd, answerBufferlen);
            answerBufferlen -= val;
            rcvd += val;
        }

        if (checkCRC(bufferecho)) {
            if (expectedAnswerLength > 0) {
                System.arraycopy(bufferecho, 0, res, 0, expectedAnswerLength);
            }
            return res;
        }
        else
            throw new IOException("Incorrect CRC, corrupted data");
    }



    // A default timeout of 1 second.
    public static byte[] sendWithCRC(InputStream inputStream, OutputStream outputStream, byte cmd, int expectedAnswerLength) throws Exception {
        // Sends a command with no data and returns the answer bytes, using the 1000 ms timeout of
        // the private overload.
        return sendWithCRC(inputStream, outputStream, cmd, new byte[0], expectedAnswerLength);
    }

    public static void sendWithCRC(int timeout, InputStream inputStream, OutputStream outputStream, byte cmd, int expectedAnswerLength) throws Exception {
        // Like the overload above but with a caller-supplied timeout; the reply is still read and
        // CRC-checked, and only the answer is discarded.
        sendWithCRC(timeout, inputStream, outputStream, cmd, new byte[0], expectedAnswerLength);
    }

    public static void sendWithCRC(InputStream inputStream, OutputStream outputStream, byte cmd, byte[] data) throws Exception {

        // Sends the data and waits only for the short two-byte acknowledgement, using the 1000 ms
        // default.
        sendWithCRC(inputStream, outputStream, cmd, data, 0);
    }
    // A default timeout of 1 second.
    public static void sendWithCRC(InputStream inputStream, OutputStream outputStream, byte cmd) throws Exception {

        sendWithCRC(inputStream, outputStream, cmd, 0);
    }
    public static void sendWithCRC(int timeout, InputStream inputStream, OutputStream outputStream, byte cmd) throws Exception {

        sendWithCRC(timeout, inputStream, outputStream, cmd, 0);
    }
}
