package it.ralvanex.ca.tsd;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.epc.EpcStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMultipart;

import com.sun.mail.util.BASE64EncoderStream;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.encoders.Base64;

/**
 *Classe per la creazione/verifica della busta M7M tra una busta CMS e una marca temporale
 **/
public class M7MUtils{

	/**
	 * Reads bytes up to '\n' as single-byte chars and returns the line without the '\n'; a '\r'
	 * stays at the end. Returns "" at end of file, never null.
	 */
	private static String readline(RandomAccessFile in) throws IOException
	{
		String strReturn = null;
		int ch = 0;
		String strAppoggio = "";
		ch = in.read();
		while (ch != -1 && (char) ch != '\n')
		{
			strAppoggio = strAppoggio + ((char) ch);
			ch = in.read();

		}
		strReturn = strAppoggio;

		return strReturn;

	}

	/**
	 * Leaves the pointer two bytes after the boundary, skipping the line terminator; at end of
	 * file it just stops.
	 */
	private static void moveAfterBoundary(RandomAccessFile in, String boundary) throws IOException
	{
		int ch = 0;
		int idx = 0;
		String strAppoggio = "";
		ch = in.read();
		while (ch != -1)
		{
			// Il Carattere Letto è uguale a quello atteso
			if (boundary.charAt(idx) == ((char) ch))
			{
				strAppoggio = strAppoggio + ((char) ch);
				// Boundary Trovato
				if (strAppoggio.equals(boundary))
				{
					// si posiziona sulla stringa successiva
					ch = in.read();
					ch = in.read();
					break;
				}
				else
				{
					// Nessuna False Partenza incremento il pointer e mi sposto avanti
					ch = in.read();
					idx++;
				}
			}
			else
			{
				// Nel boundary non c'è; dopo una falsa partenza il carattere viene riesaminato
				strAppoggio = "";
				// On a false start the same byte is examined again against the start of the
				// boundary, so "--b" matches inside "---b".
				if (idx == 0) { ch = in.read(); }
				idx = 0;
			}
		}

	}

	// Legge dal file il prossimo Content-Type se Esistente
	private static String readNextContentType(RandomAccessFile in, String boundary) throws IOException
	{
		String strContentType = null;
		moveAfterBoundary(in, boundary);
		String strAppoggio = readline(in);
		if (strAppoggio != null && strAppoggio.toUpperCase().startsWith("CONTENT-TYPE"))
		{
			strContentType = strAppoggio;
		}
		return strContentType;
	}

	/**
	 * Skips the part headers up to the blank line, then copies the body to objOut: raw bytes if
	 * the encoding is binary, otherwise base64 decoded line by line.
	 */
	private static void writeToBoundary(RandomAccessFile in, String boundary, OutputStream objOut) throws IOException
	{
		String strAppoggio = readline(in);
		BufferedOutputStream bufferedOut = new BufferedOutputStream(objOut);
		boolean binary = true;

		while (strAppoggio != null && !strAppoggio.trim().equals("")) {
			if (strAppoggio.toLowerCase().startsWith("content-transfer-encoding")) {
				String[] arr = strAppoggio.split(":");

				// A header value other than binary selects base64 decoding; with no
				// Content-Transfer-Encoding header the body is treated as binary.
				if (!arr[1].trim().toLowerCase().equals("binary")) {
					binary = false;
				}
			}

			strAppoggio = readline(in);
		}

		if (strAppoggio != null) {
			// Calcolo dove mi devo far ritornare se il boundary matchato non è valido
			if (binary) {

				// Se danno binario devo filtrare anche i \r\n
				int ch, c;
				// The binary body ends at "\r\n--" plus the boundary; the pointer is put back to
				// before that "\r\n" so the next read sees the delimiter.
				long pos = in.getFilePointer();

				ch = in.read();

				while(ch != -1) {

					if ( (char) ch == '\r') {
						c = in.read();

						if ( (char) c =='\n') {
							// Ora bisognerebbe verificare se c'è il boundary
							c = in.read();

							if ( (char) ch == '-') {
								ch = in.read();

								if ((char) ch == '-') {
									// verifico se alla prossima posizione mi trovo un boundary
									byte[] boundaryBytes = new byte[boundary.length()];
									long afterDashes = in.getFilePointer();
									in.read(boundaryBytes);

									if (new String(boundaryBytes).equals(boundary)) {
										// Se è il boundary ritorno alla posizione di prima e chiudo
										in.seek(pos);
										bufferedOut.close();
										break;
									} else {
										// Non c'è il boundary quindi dobbiamo scrivere i terminatori ed
										// anche i 2 trattini precedenti, saltiamo al prossimo ciclo
										bufferedOut.write('\r');
										bufferedOut.write('\n');
										// Written straight to objOut, past the buffer, so their
										// order against earlier buffered bytes is not kept.
										objOut.write('-');
										objOut.write('-');
										objOut.write(ch);
										in.seek(afterDashes);
									}
								} else {
									// Il carattere precedente non era il - quindi scrivo anche quello
									bufferedOut.write('\r');
									bufferedOut.write('\n');
									objOut.write('-');
									objOut.write(ch);
								}

							} else {
								// dentro la read di sotto mi sono mangiato il carattere di inizio
								bufferedOut.write('\r');
								bufferedOut.write('\n');
								bufferedOut.write(ch);
							}
						} else {
							// dentro la read di sotto mi sono mangiato il carattere di inizio
							bufferedOut.write('\r');
							bufferedOut.write(c);
						}
					} else {
						bufferedOut.write(ch);
					}

					pos = in.getFilePointer();
					ch = in.read();
				}
				bufferedOut.close();

			} else {
				// Caricamento Base-64
				strAppoggio = readline(in);
				long pos = in.getFilePointer();

				// Base64 body lines end at a blank line, the delimiter line, or end of file.
				while(strAppoggio != null && !strAppoggio.trim().equals("") && !strAppoggio.startsWith("--" + boundary)) {
					bufferedOut.write(Base64.decode(strAppoggio));
					strAppoggio = readline(in);
				}

				if (strAppoggio.startsWith("--" + boundary))
					in.seek(pos);

				bufferedOut.close();
			}
		} else {
			throw new IOException("Errore nella lettura del file");
		}
	}

	/*Divisione del file da verificare in file separati per verify MARCA*/
	public static void divide(String in, String tsrFile, String dataFile) throws FileNotFoundException, IOException, MessagingException {

		//Conterrà il messaggio MIME caricato interamente
		Multipart mp = new MimeMultipart(new FileDataSource(in));

		// Legge i 2 AttachMent (marca e Busta CMS)
		for (int i = 0; i < mp.getCount(); i++) {

			BodyPart part = mp.getBodyPart(i);

			// Only the application/timestamp-reply part goes to tsrFile; every other part is
			// written to dataFile, and a later one overwrites an earlier.
			if (part.getContentType().indexOf("application/timestamp-reply") != -1) {
				//Ottenimento dei data del file TSR

				FileOutputStream out = new FileOutputStream(tsrFile);
				InputStream inS = part.getInputStream();

				byte[] buffer = new byte[64000];

				for (int letti = inS.read(buffer); letti != -1; letti = inS.read(buffer))
					out.write(buffer, 0, letti);

				inS.close();
				out.close();

			} else {
				//Ottenimento dei data del file CMS

				FileOutputStream out = new FileOutputStream(dataFile);
				InputStream inS = part.getInputStream();

				byte[] buffer = new byte[64000];

				for (int letti = inS.read(buffer); letti != -1; letti = inS.read(buffer))
					out.write(buffer, 0, letti);

				inS.close();
				out.close();
			}
		}
	}

	/**
	 * Creazione della busta M7M, contenente la firma CMS e la marca temporale
	 *
	 * @param in File da marcare
	 * @param out File marcato in uscita
	 * @param objConf Configuration
	 * @throws IOException
	 */
	public static void create(String in, String out, ConfigParameter objConf) throws IOException {

		FileInputStream objIn = null;
		FileOutputStream objOut = null;
		String error = "";
		File fout = new File(out);
		File ftmp = new File(out + ".parted");

		try {

			objIn = new FileInputStream(in);
			objOut = new FileOutputStream(out + ".parted");

			TimeStampResponse objResp = TSAUtil.getMark(objIn, objConf);

			if (objResp != null) {
				objIn.close();
				objIn = null;
				// getMark read the input to the end, so the file is reopened to copy it into the
				// envelope.
				objIn = new FileInputStream(in);

				// Fixed boundary "ArFD": first the input file base64-encoded as a CMS part, then
				// the time-stamp response as a second part.
				String strHeader = "Mime-Version: 1.0\r\n" +
						"Content-type: multipart/mixed; boundary=\"ArFD\"\r\n" +
						"\r\n";

				objOut.write(strHeader.getBytes());

				String strHeaderTSR = "--ArFD\r\n" +
						"Content-type: application/pkcs7-mime; smime-type=signed-data; name=\"" + in + "\"\r\n" +
						"Content-Transfer-Encoding: base64\r\n" +
						"Content-Disposition: attachment; filename=\"" + in + "\"\r\n" +
						"Content-Description: Signed envelope\r\n" +
						"\r\n";

				objOut.write(strHeaderTSR.getBytes());

				BASE64EncoderStream enco = new BASE64EncoderStream(objOut);

				byte[] buffer = new byte[64000];

				for (int letti = objIn.read(buffer); letti != -1; letti = objIn.read(buffer))
					enco.write(buffer, 0, letti);

				enco.flush();
				objOut.write("\r\n".getBytes());

				String strHeaderData = "--ArFD\r\n" +
						"Content-Type: application/timestamp-reply; name=\"" + in + ".tsr\"\r\n" +
						"Content-Transfer-Encoding: base64\r\n" +
						"Content-Disposition: attachment; filename=\"" + in + ".tsr\"\r\n" +
						"Content-Description: time-stamp response\r\n" +
						"\r\n";

				objOut.write(strHeaderData.getBytes());

				// The same encoder is reused for the token; it was flushed after the first part so
				// that part's output is complete before the next header.
				enco.write(objResp.getEncoded());
				enco.flush();
				objOut.write("\r\n\r\n--ArFD--\r\n".getBytes());
				enco.close();
				objOut.close();

				if (fout.exists()) { fout.delete(); }

				if (!ftmp.renameTo(fout)) {
					error = "Ippossibile copiare il file temporaneo";
				}

			} else {
				error = "impossibile scaricare la marca";
			}
		} catch (Throwable th) {
			error = th.getMessage() != null ? th.getMessage() : th.toString();
    	PellaVelLogger.get().error(th.getMessage(), th);
		} finally {
				try {
					if(objIn!=null)
					objIn.close();
				} catch (IOException ex) {
					Logger.getLogger(M7MUtils.class.getName()).log(Level.SEVERE, null, ex);
				}
				try {
					if(objOut!=null)
					objOut.close();
				} catch (IOException ex) {
					Logger.getLogger(M7MUtils.class.getName()).log(Level.SEVERE, null, ex);
				}

				// Any recorded error is rethrown as IOException; the temporary file is deleted
				// only on success (on success the rename has already moved it).
				if (!error.equals("")) { throw new IOException(error); }

				if (ftmp.exists()) { ftmp.delete(); }
		}
	}

	/**
	 * With a null out the extracted content goes to a temporary file deleted afterwards; otherwise
	 * it is kept at out.
	 */
	public static TSRVerify M7MVerify(String in, String out, ConfigParameter objConf, EpcStore objRootStore, Date ControlData) throws IOException, FileNotFoundException, TSPException, NoSuchAlgorithmException, CMSException, NoSuchProviderException, CertStoreException, MessagingException, CertificateException{
		File objTsr = null;
		File objData = null;
		TSRVerify objReturn = null;

		try{
			objTsr = File.createTempFile("PellaVel", ".tsr");//marca temporale

			if(out == null){
				objData = File.createTempFile("TMP", ".bin");
			}else{
				objData = new File(out);
			}

			divide(in,objTsr.getAbsolutePath(),objData.getAbsolutePath());
			objReturn = TSAUtil.TSR_verify(objTsr.getAbsolutePath(),objData.getAbsolutePath(), objConf, objRootStore, ControlData);
		}finally{
			if(objTsr != null){
				objTsr.delete();
			}

			if((out == null)&&(objData != null)){
				objData.delete();
			}
		}

		return objReturn;

	}

}
