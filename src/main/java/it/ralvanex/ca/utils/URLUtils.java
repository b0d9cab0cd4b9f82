package it.ralvanex.ca.utils;

import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.urlutils.Parameters;
import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.urlutils.UrlReturn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

/**
 * Downloads through UrlClient with the network settings of a ConfigParameter.
 */
public final class URLUtils {

	private URLUtils() {
	}

	/**
	 * GET (post null) or POST of url. type "TSA", "OCSP" or "CRL" sets the request's content type;
	 * "TSA" also sends the configured TSA user and password.
	 *
	 * @return the bytes received, or null on any failure
	 */
	public static byte[] downloadUrl(String url, byte[] post, ConfigParameter conf, String type) {
		RequestData data = new RequestData();
		data.setType(type);
		data.setPostdata(post);
		// Basic authentication is sent only for TSA requests with a non-empty user. A null
		// password is sent as empty, so user "u" encodes "u:".
		if ("TSA".equals(type) && conf.getTSAUser() != null && !conf.getTSAUser().equals("")) {
			String pwd = conf.getTSAPassword() == null ? "" : conf.getTSAPassword();
			String auth = new String(Base64.encode((conf.getTSAUser() + ":" + pwd).getBytes()));
			data.getParam().add(new Parameters("Authorization", "Basic " + auth));
		}
		return send(url, data, conf);
	}

	/**
	 * POST of body with the given headers.
	 *
	 * @return the bytes received, or null on any failure
	 */
	public static byte[] post(String url, byte[] body, ConfigParameter conf, HashMap<String, String> headers,
			String type) {
		RequestData data = new RequestData();
		data.setType(type);
		data.setPostdata(body);
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				data.getParam().add(new Parameters(h.getKey(), h.getValue()));
			}
		}
		return send(url, data, conf);
	}

	/**
	 * The content of url, or of a plain file path.
	 */
	public static InputStream getStream(String url, ConfigParameter conf) throws IOException {
		// A URL scheme puts at least two characters before ":/". So "C:/dati/a.p7m" (index 1) and
		// any text without ":/" (index -1) are opened as local files.
		if (url.indexOf(":/") < 2) {
			return new FileInputStream(new File(url));
		}
		byte[] data = downloadUrl(url, null, conf, "");
		// A failed download becomes an IOException here, so a returned stream is never null.
		if (data == null) {
			throw new IOException("Impossibile scaricare " + url);
		}
		return new ByteArrayInputStream(data);
	}

	private static byte[] send(String url, RequestData data, ConfigParameter conf) {
		try {
			// Every call builds a new UrlClient from the configuration's network settings.
			UrlReturn ret = new UrlClient(conf.getNetConf(), PellaVelLogger.get()).downloadUrl(url, data, null);
			// Any status other than "OK", and any exception, is logged and ends in null. Nothing
			// is thrown to the caller.
			if ("OK".equals(ret.getStatus())) {
				return ret.getData();
			}
			PellaVelLogger.get().error("Download di " + url + " fallito: " + ret.getStatusMessage());
		} catch (Exception ex) {
			PellaVelLogger.get().error("Download di " + url + " fallito", ex);
		}
		return null;
	}
}
