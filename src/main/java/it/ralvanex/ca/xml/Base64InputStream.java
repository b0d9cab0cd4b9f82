package it.ralvanex.ca.xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Decodes from Base64 notation.</p>
 * 
 *
 */
final class Base64InputStream extends java.io.InputStream
{
	private InputStream in;

	/**
	 * Holds up to three decoded bytes; decodedPos and decodedCount track what is left to return.
	 */
	private int[] decoded = new int[3]; // the decoded triplet
	private int decodedPos = 0;
	private int decodedCount = 0;

	private int[] quad = new int[4]; // the decoded quad

	private static final int[] decodeTable = new int[256];

	static
	{
		// Every byte not in the alphabet maps to -1, so whitespace and line breaks are skipped.
		for (char i = 0; i < 256; i++) decodeTable[(int) i] = -1;

		int idx = 0;
		for (char i = 'A'; i <= 'Z'; i++) decodeTable[(int) i] = idx++;
		for (char i = 'a'; i <= 'z'; i++) decodeTable[(int) i] = idx++;
		for (char i = '0'; i <= '9'; i++) decodeTable[(int) i] = idx++;
		decodeTable[(int) '+'] = 62;
		decodeTable[(int) '/'] = 63;
	}

	/* ********  C O N S T R U C T O R S  ******** */

	/**
	 * Constructs a {@link Base64InputStream} in DECODE mode.
	 * 
	 * @param input the Base64 encoded
	 *            {@link java.io.InputStream}
	 */
	public Base64InputStream(InputStream input)
	{
		in = new BufferedInputStream(input,1024);
	}

	/**
	 * Decodes one four-character group at a time and returns its bytes one by one.
	 */
	public final int read() throws IOException
	{
		if (decodedCount == 0)
		{
			// Decode it
			int quadIdx = 0;
			while (quadIdx < 4)
			{
				int bite = -1;
				// The bytes read here are always 0-255, so the table index is always in range.
				bite = in.read(); // read next char from stream
				if (bite != -1)
				{
					quad[quadIdx] = decodeTable[bite];
					// Padding '=' fills a slot as -1, so "QQ==" decodes to a single byte.
					if (quad[quadIdx] != -1 || bite == '=') quadIdx++;
				}
				else if (quadIdx % 4 != 0) throw new IOException(
				        "InputStream did not end on a multiple of 4 bytes");
				else if (quadIdx == 0) return -1;
				else
				// EOF (-1) encountered
				break;
			}

			// first byte
			decoded[decodedCount++] = ((quad[0] << 2) & 0xFC) | ((quad[1] >> 4) & 0x03);

			// second byte, absent if the third char is padding
			if (quad[2] != -1)
			{
				decoded[decodedCount++] = ((quad[1] << 4) & 0xF0) | ((quad[2] >> 2) & 0x0F);

				// third byte, absent if the fourth char is padding
				if (quad[3] != -1)
					decoded[decodedCount++] = ((quad[2] << 6) & 0xC0) | (quad[3] & 0x3F);
			}
			decodedPos = 0;
		}

		// Return one byte of the buffer and advance: {position, count} for next time.
		decodedCount--;
		// Values are already masked to 0-255, so a data byte is never mistaken for end of stream.
		return decoded[decodedPos++];
	}
}
