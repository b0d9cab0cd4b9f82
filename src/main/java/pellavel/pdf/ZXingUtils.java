/*
 * Encodes a byte payload as Base64 text and renders it as a 150 by 150 pixel QR code image,
 * returning null and logging the error if encoding fails.
 */
package pellavel.pdf;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.awt.image.BufferedImage;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

public class ZXingUtils {
	private static final Logger logger = PellaVelLogger.get();
	
	public static BufferedImage byteToQrImage (byte[] payload) {
		
		BufferedImage bi = null;
		// Base64 turns arbitrary bytes into ASCII text, which the QR writer takes as a string.
		String data = new String (Base64.encode (payload));
		Writer writer = new QRCodeWriter ();
		try {
			BitMatrix bm = writer.encode (data, BarcodeFormat.QR_CODE, 150, 150);
			bi = MatrixToImageWriter.toBufferedImage (bm);
		}
		catch (Exception e) {
			// On failure bi stays null, so callers must handle a null image.
			logger.error (null, e);
		}
		
		return bi;
	}
}
