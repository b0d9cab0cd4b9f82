/*
 * Supplies OCSP responses to iText's signing code: X509Utils builds a request for the checked
 * certificate's serial number under its issuer, sends it to the responder address read from the
 * checked certificate, and the encoded response is returned.
 */
package pellavel.pdf;

import com.itextpdf.text.pdf.security.OcspClient;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.X509Utils;

import java.security.cert.X509Certificate;

public class PDFOcspClient implements OcspClient {

	private ConfigParameter config = null;
	
	public PDFOcspClient(ConfigParameter config) {
		super();
		this.config = config;
	}

	@Override
	public byte[] getEncoded(X509Certificate checkCert, X509Certificate issuerCert, String url) {
		byte[] ocspRes = null;
		try {
			// Any failure while building, sending or encoding is logged and the method returns
			// null instead of throwing.
			ocspRes = X509Utils.downloadOCSP(X509Utils.retriveOCSPUrl(checkCert), X509Utils.generateOcspRequest(issuerCert, checkCert.getSerialNumber()).getEncoded(),config).getEncoded();
			} catch (Exception e) {
			PellaVelLogger.get().error(null, e);	
		}
		return ocspRes;
	}

}
