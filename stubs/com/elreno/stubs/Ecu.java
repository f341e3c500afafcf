/*
 * Stand-in for the welding control unit (ECU), a device this machine does not have. It plays the
 * ECU's side of the protocol over the Bluetooth socket Robolectric gives the app: it sends the
 * command bytes the app answers (0x43 ping, 0x20 sync, 0x44 operator name, 0x46 handshake, 0x24
 * take photo), reads each answer frame, waits for the app's photo-done frame, sends 0x27 (add
 * joint), waits for 'C', then sends the weld record in 128-byte XMODEM blocks (SOH, block number,
 * its complement, data, two CRC bytes), waits for each ACK, and ends with EOT.
 */
package com.elreno.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Ecu extends Thread {

	static final int SOH = 0x01, EOT = 0x04, ACK = 0x06;
	static final int[] COMMANDS = {0x43, 0x20, 0x44, 0x46, 0x24, 0x27};
	static final long WAIT_MS = 60000;

	private final InputStream fromApp;
	private final OutputStream toApp;
	private final byte[] record;
	private final boolean badBlockFirst;

	/** The app's answer frames, one for each command in COMMANDS as far as the run got. */
	public final List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();
	public volatile boolean badBlockAcked;
	public volatile boolean sentEot;
	public volatile Exception failure;
	private volatile boolean closed;
	/** Set before start: the ECU asks for no photo and goes straight on to the weld record. */
	public boolean skipPhoto;

	/**
	 * With badBlockFirst, a block header with a wrong number (1 and 1) goes out before block 1.
	 */
	public Ecu(BluetoothSocket socket, byte[] record, boolean badBlockFirst) {
		fromApp = shadowOf(socket).getOutputStreamSink();
		toApp = shadowOf(socket).getInputStreamFeeder();
		this.record = record;
		this.badBlockFirst = badBlockFirst;
		setDaemon(true);
	}

	/**
	 * A weld record of 1038 bytes: weld number at offsets 4-7 (big-endian), the date's six bytes
	 * at 28-33, the status at 34 and an 8-character name at 1030-1037.
	 */
	public static byte[] record(int weldNumber, byte[] date, int status, String name) {
		byte[] record = new byte[1038];
		for (int i = 0; i < 4; i++) {
			record[4 + i] = (byte) (weldNumber >>> (24 - 8 * i));
		}
		System.arraycopy(date, 0, record, 28, 6);
		record[34] = (byte) status;
		System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, record, 1030, 8);
		return record;
	}

	/** Lets the thread end; until then it stays alive, as the app's reads need a live writer. */
	public void close() {
		closed = true;
	}

	@Override
	public void run() {
		try {
			for (int command : COMMANDS) {
				if (skipPhoto && command == 0x24) {
					continue;
				}
				send(command);
				frames.add(readFrame());
			}
			while (read(WAIT_MS) != 'C') {
			}
			if (badBlockFirst) {
				toApp.write(new byte[] {SOH, 1, 1});
				toApp.flush();
				badBlockAcked = read(1500) == ACK;
			}
			for (int start = 0; start < record.length; start += 128) {
				sendBlock(start / 128 + 1, Arrays.copyOfRange(record, start, Math.min(start + 128, record.length)));
				if (read(WAIT_MS) != ACK) {
					throw new IOException("block " + (start / 128 + 1) + " was not acknowledged");
				}
			}
			send(EOT);
			sentEot = true;
			while (!closed) {
				Thread.sleep(20);
			}
		} catch (Exception e) {
			failure = e;
		}
	}

	private void sendBlock(int number, byte[] data) throws IOException {
		byte[] block = new byte[128];
		Arrays.fill(block, (byte) 0x1A);
		System.arraycopy(data, 0, block, 0, data.length);
		int crc = crc16(block);
		toApp.write(new byte[] {SOH, (byte) number, (byte) (255 - number)});
		toApp.write(block);
		toApp.write(new byte[] {(byte) (crc >> 8), (byte) crc});
		toApp.flush();
	}

	/** XMODEM's CRC-16 (polynomial 0x1021, starting at 0). */
	static int crc16(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	private void send(int command) throws IOException {
		toApp.write(command);
		toApp.flush();
	}

	/** The app's frames start with SOH and end with EOT (0x00, 0x04). */
	private byte[] readFrame() throws IOException {
		StringBuilder frame = new StringBuilder();
		int b;
		do {
			b = read(WAIT_MS);
			if (b < 0) {
				throw new IOException("no answer frame after " + frame.length() + " bytes");
			}
			frame.append((char) b);
		} while (b != EOT);
		return frame.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * The next byte from the app, or -1 after timeoutMs. It waits on available() rather than a
	 * blocking read, since a pipe whose last writer thread has ended fails a blocking read.
	 */
	private int read(long timeoutMs) throws IOException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (fromApp.available() == 0) {
			if (System.currentTimeMillis() > end) {
				return -1;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return -1;
			}
		}
		return fromApp.read();
	}
}
