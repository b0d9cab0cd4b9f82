package it.ralvanex.ca.utils;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * An SNTP query (RFC 4330): the server's time, corrected by half the round trip.
 */
public class SntpClient {

	private static final int NTP_PORT = 123;
	/** Seconds from 1900 (NTP) to 1970 (Java). */
	private static final long OFFSET_1900_TO_1970 = 2208988800L;

	private long ntpTime;

	/** Asks host for the time; false when it does not answer within timeoutMs. */
	public boolean requestTime(String host, int timeoutMs) {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(timeoutMs);
			// The same 48-byte buffer holds the request and then the reply.
			byte[] buffer = new byte[48];
			buffer[0] = 0x1B; // version 3, client mode
			InetAddress address = InetAddress.getByName(host);
			long sent = System.currentTimeMillis();
			socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long received = System.currentTimeMillis();
			// Byte 40 starts the server's transmit timestamp: 32-bit seconds, then a 32-bit
			// fraction.
			long transmit = readTimestamp(buffer, 40);
			// Half the round trip is added as the one-way delay. Sent at 1000 ms and received at
			// 1100 ms adds 50 ms.
			ntpTime = transmit + (received - sent) / 2;
			return true;
		} catch (Exception ex) {
			PellaVelLogger.get().info("Ora di rete non disponibile da " + host + ": " + ex.getMessage());
			return false;
		}
	}

	/** The time of the last answer, in milliseconds since 1970. */
	public long getNtpTime() {
		// 0 until a request succeeds.
		return ntpTime;
	}

	private static long readTimestamp(byte[] b, int off) {
		long seconds = 0;
		long fraction = 0;
		for (int i = 0; i < 4; i++) {
			seconds = (seconds << 8) | (b[off + i] & 0xff);
			fraction = (fraction << 8) | (b[off + 4 + i] & 0xff);
		}
		// The fraction counts units of 1/2^32 s, so 0x80000000 is 500 ms. Subtracting the
		// 1900-to-1970 seconds moves the count to the Java epoch.
		return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
	}
}
