package it.ralvanex.ca.base64;

import java.io.OutputStream;

import com.sun.mail.util.BASE64EncoderStream;

/**
 * javax.mail's BASE64EncoderStream (MIME lines of 76 characters) under the name M7MUtils uses.
 */
public class InternalBase64EncoderStream extends BASE64EncoderStream {

	public InternalBase64EncoderStream(OutputStream out) {
		super(out);
	}
}
