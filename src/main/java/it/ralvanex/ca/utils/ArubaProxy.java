/*
 * Fetches a remote resource through a SOAP proxy service and returns its bytes. downloadUrl wraps
 * the target URL, a request type and optional POST data in a SOAP envelope and posts it with
 * URLUtils.post to the proxy URL from the configuration. It then parses the reply with the shared
 * static DocumentBuilder and Base64-decodes the text of the first "return" element. Any failure,
 * and the applet runtime, yields null.
 */
package it.ralvanex.ca.utils;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ArubaProxy {
    /**
     * Stays null if the builder cannot be created; parse then throws and downloadUrl returns null.
     */
    public static DocumentBuilder db=null;
    
    static {
	try {
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    // no DTDs or external entities in the proxy responses
	    try {
		// Rejects any DOCTYPE; if the parser lacks this feature, the error is logged and setup
		// goes on without it.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    } catch (ParserConfigurationException ex) {
		PellaVelLogger.get().error(null, ex);
	    }
	    factory.setExpandEntityReferences(false);
	    db = factory.newDocumentBuilder();
	} catch (ParserConfigurationException ex) {
	    PellaVelLogger.get().error(null, ex);
	}
    }//static
        
    public static byte[] downloadUrl(String url,byte[] postData,ConfigParameter conf,String type){
        byte[] result=null;
        byte[] xmlResponse=null;
        // Null or any unrecognised type is sent as "CRL"; only "TSA" and "RS" are passed through.
        String mType="CRL";
        if(type==null){
            mType="CRL";
        }
        
        if("TSA".equals(type))
            mType="TSA";
        
        if("RS".equals(type))
            mType="RS";        
        
        String xmlReq = "<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">";
	xmlReq += "<S:Body><ns2:proxy xmlns:ns2=\"http://proxy.aruba.it/\">";
	// mType is one of three fixed words, so only the caller's url needs escaping.
	xmlReq += "<type>"+mType+"</type><url>" + escapeXml(url) + "</url>";

	if (postData != null) {
	    xmlReq += "<postdate>" + new String(Base64.encode(postData))
		    + "</postdate>";
	}
	xmlReq += "</ns2:proxy>";
	xmlReq += "</S:Body>";
	xmlReq += "</S:Envelope>";                
        
	try {
	    // In the applet runtime no request is sent and the result is null.
	    if (conf.getRuntimetype() != ConfigParameter.CONFIG_RUNTIMETYPE_APPLET) {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "text/xml");
                    // The raw type argument, not mType, is handed on to URLUtils.post.
                    xmlResponse = URLUtils.post(conf.getArubaProxyUrl(),
			    xmlReq.getBytes(), conf, headers,type);
	    }
	} catch (Exception ex) {
	    PellaVelLogger.get().error(null, ex);
	}
        
        if(xmlResponse!=null){
            try{
                Document tsdoc=db.parse(new java.io.ByteArrayInputStream(xmlResponse));
                // A reply with no "return" element throws here, which is caught, leaving result
                // null.
                Element e = (Element) tsdoc.getElementsByTagName("return").item(0);
                result = org.bouncycastle.util.encoders.Base64.decode(e.getTextContent());                
            }catch(Exception ex){
                PellaVelLogger.get().error(null, ex);
            }
        }
                
        return result;
    }

    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // "&" is replaced first so that the entities added afterwards are not escaped again:
        // "a&b<c" becomes "a&amp;b&lt;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
