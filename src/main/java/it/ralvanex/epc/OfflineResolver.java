package it.ralvanex.epc;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;

/**
 * Claims every network reference (http, https, ftp) of a trusted-list signature and refuses it,
 * so that verifying the list never reaches the network.
 */
public class OfflineResolver extends ResourceResolverSpi {

	@Override
	public boolean engineIsThreadSafe() {
		return true;
	}

	@Override
	public XMLSignatureInput engineResolve(Attr uri, String baseURI) throws ResourceResolverException {
		// Claimed references always fail, so a signature pointing at the network fails to verify
		// instead of fetching.
		throw new ResourceResolverException("generic.EmptyMessage",
				new Object[] { "Riferimento di rete non risolto: " + uri.getNodeValue() }, uri, baseURI);
	}

	@Override
	public boolean engineCanResolve(Attr uri, String baseURI) {
		// A missing URI attribute is not claimed.
		if (uri == null) {
			return false;
		}
		// Lower-casing makes "HTTPS:" and "Ftp:" match too.
		String value = uri.getNodeValue().toLowerCase();
		return value.startsWith("http:") || value.startsWith("https:") || value.startsWith("ftp:");
	}
}
