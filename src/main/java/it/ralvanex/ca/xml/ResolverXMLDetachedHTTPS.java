/*
 * Resolves signature references whose value starts with "https:" by downloading them through a
 * UrlClient and returning the bytes as signature input. The client is set through
 * engineSetHttpsClient, and that must happen before engineResolve, which uses it without a null
 * check. A missing client ends up wrapped in a ResourceResolverException.
 */
package it.ralvanex.ca.xml;

import it.ralvanex.urlutils.UrlClient;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.xml.utils.URI;
import org.w3c.dom.Attr;

public class ResolverXMLDetachedHTTPS extends ResourceResolverSpi {
	private static Log logger          =
			LogFactory.getLog(ResolverXMLDetachedHTTPS.class.getName());

	private UrlClient httpsClient = null;

	/**
	 * Constructor ResolverXMLDetachedHTTPS
	 * 
	 */
	public ResolverXMLDetachedHTTPS() {
		super();
	}

	public void engineSetHttpsClient (UrlClient httpsClient) {
		this.httpsClient = httpsClient;
	}

	/**
	 * Method engineIsThreadSafe
	 *
	 * @return boolean
	 */
	public boolean engineIsThreadSafe() {
		return true;
	}

	/**
	 * Method engineResolve
	 *
	 * @param uri
	 * @param BaseURI
	 * @return XMLSignatureInput
	 * @throws ResourceResolverException
	 */
	public XMLSignatureInput engineResolve(Attr uri, String BaseURI)
			throws ResourceResolverException {
		try {
			String uriNodeValue = uri.getNodeValue();
			// A non-empty base resolves the value relative to it; otherwise the value is parsed on
			// its own.
			URI uriNew = (BaseURI != null && !"".equals(BaseURI))
					? new URI(new URI(BaseURI), uriNodeValue)
					: new URI(uriNodeValue);
			URI uriNew2 = new URI(uriNew);
			uriNew2.setFragment(null);

			// The whole response body is loaded into memory as one byte array.
			byte[] data = httpsClient.downloadUrl(uriNew2.toString(), null, null).getData();

			XMLSignatureInput result = new XMLSignatureInput(data);

			result.setSourceURI(uriNew.toString());

			return result;
		} catch (IOException ex) {
			throw new ResourceResolverException("generic.EmptyMessage", ex, uri, BaseURI);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ResourceResolverException("generic.EmptyMessage", ex, uri, BaseURI);
		}
	}

	/**
	 * Method engineCanResolve
	 *
	 * @param uri
	 * @param BaseURI
	 * @return boolean
	 */
	public boolean engineCanResolve(Attr uri, String BaseURI) {
		if (uri == null) {
			logger.debug("quick fail, uri == null");

			return false;
		}

		String uriNodeValue = uri.getNodeValue();

		if (uriNodeValue.equals("") || (uriNodeValue.charAt(0) == '#')) {
			logger.debug("quick fail for empty URIs and local ones");
			return false;

		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("I was asked whether I can resolve " + uriNodeValue);
			}

			// The prefix test is case-sensitive, so "HTTPS:" is refused.
			if (uriNodeValue.startsWith("https:")) {
				if (logger.isDebugEnabled()) {
					logger.debug("I state that I can resolve " + uriNodeValue);
				}
			    return true;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("I state that I can't resolve " + uriNodeValue);
				}
				return false;
			}
		}
	}
}
