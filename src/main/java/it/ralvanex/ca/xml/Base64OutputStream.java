package it.ralvanex.ca.xml;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * <p>Encodes to (encode true) or decodes from (encode false) Base64 notation, the counterpart of
 * {@link Base64InputStream}. Encoding writes MIME lines of 76 characters; close() writes the last
 * group and closes the wrapped stream.</p>
 */
final class Base64OutputStream extends FilterOutputStream
{
	private final boolean encode;
	private final OutputStream target;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public Base64OutputStream(OutputStream output, boolean encode)
	{
		// When encoding, writes go through the JDK MIME encoder wrapped around output. Closing it
		// writes the last padded group and the wrapped stream.
		super(encode ? Base64.getMimeEncoder().wrap(output) : output);
		this.encode = encode;
		this.target = output;
	}

	public void write(int b) throws IOException
	{
		if (encode) out.write(b);
		else pending.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		if (encode) out.write(b, off, len);
		else pending.write(b, off, len);
	}

	public void close() throws IOException
	{
		// Decoding buffers every byte and decodes only here, so a group split across writes still
		// decodes. The decoded bytes must be written before super.close() closes the target.
		if (!encode) target.write(Base64.getMimeDecoder().decode(pending.toByteArray()));
		super.close();
	}
}
