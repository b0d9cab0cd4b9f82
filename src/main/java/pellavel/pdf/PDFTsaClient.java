/*
 * Obtains RFC 3161 timestamp tokens for iText's signing code. TSAUtil builds a request from the
 * bytes iText passes in and sends it using the settings in the shared ConfigParameter. The
 * DER-encoded token is returned. Both digest methods name SHA-256.
 */
package pellavel.pdf;

import com.itextpdf.text.pdf.security.TSAClient;

import it.ralvanex.ca.tsd.TSAUtil;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public class PDFTsaClient implements TSAClient {
	private ConfigParameter config = null;
	
	public PDFTsaClient(ConfigParameter config) {
		super();
		this.config = config;
	}

	@Override
	public int getTokenSizeEstimate() {
		// iText reserves room for the token based on this estimate of 4096 bytes.
		return 4096;
	}

	public String getDigestAlgorithm() {
		return "SHA-256";
	}
	
	@Override
	public byte[] getTimeStampToken(byte[] message) throws Exception {
		byte[] time_stamp = null;
		
		try {
			// Unlike the OCSP client, failures are logged and then rethrown, so signing stops.
			time_stamp = TSAUtil.getMarkFromRequest(TSAUtil.generateMarkRequest(message, config), config).getTimeStampToken().getEncoded();
		
		} catch (Exception e) {	
			PellaVelLogger.get().error(null, e);	
			throw e;
		}

		return time_stamp;
	}

	@Override
	public MessageDigest getMessageDigest() throws GeneralSecurityException {
		return MessageDigest.getInstance("SHA-256");
	}
	
	
}
