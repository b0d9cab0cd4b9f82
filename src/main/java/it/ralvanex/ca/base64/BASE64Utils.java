/*
 * Turns an input file that may be PEM armored text, bare Base64 or raw binary into a readable
 * binary view, and parses that view with BerUtils.parseBer. Both public methods test the file with
 * checkPem, then checkB64, and otherwise treat it as binary. Text inputs are decoded by
 * convertFromPEMorB64 into a temp file that is then reopened read-only. Results go into a
 * SecureOpen, and any failure is logged and rethrown as an IOException with one fixed message.
 */
package it.ralvanex.ca.base64;

import it.ralvanex.ca.ber.BerObjectPointer;
import it.ralvanex.ca.ber.BerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.PEMUtil;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Base64Encoder;

public class BASE64Utils {

	public static void read() {
		Base64Encoder encoder = null;
		PEMUtil objUtil = null;

	}

	private static final Logger logger = Logger.getLogger(BASE64Utils.class.getName());

	/**
	 * Drops lines that start with five dashes, drops blank lines, and Base64-decodes every other
	 * line into a new temp file. For a header, two body lines and a footer, only the two body
	 * lines are written. The temp file is closed before it is reopened read-only, and any
	 * exception becomes IOException "NO B64".
	 */
	private static SecureOpen convertFromPEMorB64(String in, SecureOpen objReturn) throws FileNotFoundException,
			IOException {

		FileInputStream input = null;
		FileOutputStream out = null;

		try {
			input = new FileInputStream(in);
			PEMParser parser = new PEMParser(new InputStreamReader(input));

			File objOut = null;
			objOut = File.createTempFile("TMP", ".bin");
			objReturn.setTmpname(objOut.getAbsolutePath());
			out = new FileOutputStream(objOut);
			String line = parser.readLine();
			while (line != null) {
				if (line != null && !line.startsWith("-----") && !line.trim().equals("")) {
					out.write(Base64.decode(line));
				}
				line = parser.readLine();
			}
			// Setting out to null stops the finally block from closing the stream a second time.
			out.close();
			out = null;

			objReturn.setObjFile(new RandomAccessFile(objOut, "r"));

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "NO B64");
			throw new IOException("NO B64");
		} finally {
			if (out != null)
				out.close();

			if (input != null)
				input.close();
		}
		return objReturn;
	}

	/**
	 * Returns true only when the first five bytes are dashes; an empty file reads -1 and returns
	 * false.
	 */
	private static boolean checkPem(RandomAccessFile in) throws IOException {
		boolean blnReturn = false;
		byte[] buf = new byte[5];

		in.seek(0);
		int letti = in.read(buf);

		if (letti != -1) {
			blnReturn = (new String(buf)).equals("-----");
		}

		return blnReturn;
	}

	/**
	 * Any decoder exception on the first block read, up to 64 bytes, makes the result false.
	 */
	private static boolean checkB64(RandomAccessFile in) throws IOException {
		boolean blnReturn = false;
		byte[] buf = new byte[64];

		in.seek(0);
		int letti = in.read(buf);

		if (letti != -1) {
			try {
				Base64.decode(buf);
				blnReturn = true;
			} catch (Exception ex) {
			}
		}

		return blnReturn;
	}

	/**
	 * For binary input the detection handle itself becomes objFile and stays open, so the caller
	 * owns closing it. Otherwise objFile is the temp file, and originalformat records which text
	 * form the input was.
	 */
	public static SecureOpen openfile(String in) throws FileNotFoundException, IOException {
		SecureOpen objRet = new SecureOpen();
		RandomAccessFile objIn = new RandomAccessFile(in, "r");
		BerObjectPointer objPoint = null;

		if (checkPem(objIn)) {
			try {
				objIn.close();
				objRet = convertFromPEMorB64(in, objRet);
				objPoint = BerUtils.parseBer(objRet.getObjFile());
				objRet.setOriginalformat(SecureOpen.FORMAT_PEM);
			} catch (Throwable ex) {
				if (objIn != null) {
					objIn.close();
					objRet.setObjFile(null);
				}
				logger.log(Level.SEVERE, "Fomato file non valido");
				throw new IOException("Fomato file non valido");

			}

		} else if (checkB64(objIn)) {
			try {
				objIn.close();
				objRet = convertFromPEMorB64(in, objRet);
				objPoint = BerUtils.parseBer(objRet.getObjFile());
				objRet.setOriginalformat(SecureOpen.FORMAT_B64);
			} catch (Throwable ex) {
				if (objIn != null) {
					objIn.close();
					objRet.setObjFile(null);
				}
				logger.log(Level.SEVERE, "Fomato file non valido");
				throw new IOException("Fomato file non valido");
			}
		} else {
			try {
				// Rewinds because the checks left the pointer past their read, and parsing must
				// start at byte 0.
				objIn.seek(0);
				objRet.setObjFile(objIn);

				objPoint = BerUtils.parseBer(objIn);
				objRet.setOriginalformat(SecureOpen.FORMAT_DER);
			} catch (Throwable ex) {
				if (objIn != null) {
					objIn.close();
					objRet.setObjFile(null);
				}
				logger.log(Level.SEVERE, "Fomato file non valido");
				throw new IOException("Fomato file non valido");
			}
		}
		objRet.setObjPointer(objPoint);

		return objRet;
	}

	/**
	 * Uses the same detection as openfile but returns a path to binary bytes: the temp file for
	 * text input, or the input path itself for binary input. Parsing here only validates, and the
	 * file is closed before the path is returned.
	 */
	public static String convertToDer(String file) throws FileNotFoundException, IOException {
		RandomAccessFile objIn = new RandomAccessFile(file, "r");
		SecureOpen objRet = new SecureOpen();
		BerObjectPointer objPoint = null;

		if (checkPem(objIn)) {
			try {
				objIn.close();
				objRet = convertFromPEMorB64(file, objRet);
				objPoint = BerUtils.parseBer(objRet.getObjFile());
			} catch (Throwable ex) {
				if (objIn != null) {
					objIn.close();
					objRet.setObjFile(null);
				}
				logger.log(Level.SEVERE, "Fomato file non valido");
				throw new IOException("Fomato file non valido");
			}

		} else if (checkB64(objIn)) {
			try {
				objIn.close();
				objRet = convertFromPEMorB64(file, objRet);
				objPoint = BerUtils.parseBer(objRet.getObjFile());
			} catch (Throwable ex) {
				if (objIn != null) {
					objIn.close();
					objRet.setObjFile(null);
				}
				logger.log(Level.SEVERE, "Fomato file non valido");
				throw new IOException("Fomato file non valido");
			}
		} else {
			try {
				objIn.seek(0);
				objRet.setObjFile(objIn);
				objRet.setTmpname(file);
				objPoint = BerUtils.parseBer(objIn);
			} catch (Throwable ex) {
				if (objIn != null) {
					objIn.close();
					objRet.setObjFile(null);
				}
				logger.log(Level.SEVERE, "Fomato file non valido");
				throw new IOException("Fomato file non valido");
			}
		}
		objRet.setObjPointer(objPoint);

		objRet.getObjFile().close();
		return objRet.getTmpname();
	}

}
