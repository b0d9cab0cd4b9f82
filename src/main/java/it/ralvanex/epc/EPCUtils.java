/*
 * Builds an EpcStore of certificates from an EPC source: a signed XML file or URL, a CAdES-signed
 * zip file or URL, or a plain zip. For XML, xmlVer first checks the XML signature and its
 * certificate against a root, and only then is the file parsed again with the shared static
 * builder db to collect every base64 certificate element. For zips, CMSUtils extracts the signed
 * content to a temporary zip, and createEPCFromZip adds each entry's bytes. The URL variants
 * download to a temporary file and then delegate to the file variant.
 */
package it.ralvanex.epc;

import it.ralvanex.ca.error.FileFormatException;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.URLUtils;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.cms.CMSUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.crypto.MarshalException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class EPCUtils {
	

	/**
	 * The factory and builder below are shared by every call; df is not set namespace-aware, so
	 * getElementsByTagName on documents from db matches prefixed names such as
	 * "tsl:X509Certificate" literally.
	 */
	private static DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
	private static DocumentBuilder db = null;

 	private static final Logger logger = PellaVelLogger.get();

	
	static{
		disableExternalEntities(df);
		try {
			
			 // If this fails the error is only logged, db stays null, and createEPCFromSignedXml
			 // then fails with a NullPointerException when it parses.
			 db = df.newDocumentBuilder();
					} catch (Exception ex) {

						logger.info(ex.getMessage());
					}

		
	}

	// Blocca il caricamento di entita' e DTD esterni durante il parsing
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		// All three features share one try, so if one is rejected, those after it are not set;
		// entity expansion is still turned off below either way.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException ex) {
			logger.info(ex.getMessage());
		}
		factory.setExpandEntityReferences(false);
	}
	

	public static EpcStore createEPCFromSignedXmlUrl(String strUrl , ConfigParameter objConf) throws IOException, FileNotFoundException, FileFormatException, CertificateException, InvalidKeyException, SAXException, MarshalException, ParserConfigurationException, XPathExpressionException, KeyResolverException, XMLSignatureException, XMLSecurityException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {

		EpcStore objRet 		= null;
		File objOut2 			= null;
		FileOutputStream objOuts = null;

		
		try {
			// The download goes to a temp file because createEPCFromSignedXml reads from a path,
			// and xmlVer uses that file's URL as the signature base URI.
			objOut2 =  File.createTempFile("EPC",".xml");
			objOuts 		= new FileOutputStream(objOut2);
			
			InputStream in 	= URLUtils.getStream(strUrl, objConf);
			
			int letti 	= 0;
	       	byte [] buf 	= new byte[1024];
	       	
	       	letti = in.read(buf);
	       	while (letti != - 1){
	       		objOuts.write(buf,0,letti);
	       		letti = in.read(buf);
	       	}
	       	// Closing before parsing makes sure all bytes are on disk; setting it to null stops
	       	// the finally block from closing it again.
	       	objOuts.close();
	       	objOuts=null;

			objRet = createEPCFromSignedXml(objOut2.getAbsolutePath());
			// The finally block also deletes the file, so it is removed even when parsing or
			// verification throws; a second delete is harmless.
			objOut2.delete();


		} catch (IOException ex) {
			throw ex;
		}
		finally{
			
			if(objOuts!=null)
				try{
					objOuts.close();
					} catch (Exception ex) {}
			
			if (objOut2 != null){
				try {
					objOut2.delete();
					} catch (Exception ex) {}
					
					}
		}
		
		return objRet;

	}
	
	private static void xmlVer(String strXml) throws CertificateException, IOException, InvalidKeyException, ParserConfigurationException, SAXException, XPathExpressionException, KeyResolverException, XMLSignatureException, XMLSecurityException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException{
		// Initializes the Apache XML Security library, which must happen before an XMLSignature is
		// built.
		Init.init();

		// Presente il file nel disco verifichiamo la firma
		EpcStore s = new EpcStore();
		
		String signatureFileName = strXml;
		 
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed so the XPath below can resolve the ds prefix through
		// DSNamespaceContext.
		dbf.setNamespaceAware(true);
		dbf.setAttribute("http://xml.org/sax/features/namespaces", Boolean.TRUE);
		disableExternalEntities(dbf);
		File f = new File(signatureFileName);
		System.out.println("Try to verify " + f.toURI().toURL().toString());
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setErrorHandler(new ErrorHandler() {
		 
			@Override
			public void warning(SAXParseException exception) throws SAXException {
				logger.warn(null ,exception);
			}
	 
			@Override
			public void error(SAXParseException exception) throws SAXException {
				logger.warn(null,exception);
			}
	 
			@Override
			public void fatalError(SAXParseException exception)
			throws SAXException {
				logger.warn(null,exception);
			}
		});
		Document doc = db.parse(new FileInputStream(f));
		// Marking "Id" as an ID attribute lets same-document references such as "#someId" in the
		// signature resolve to the root element.
		doc.getDocumentElement().setIdAttribute("Id", true);
		XPathFactory xpf = XPathFactory.newInstance();
		XPath xpath = xpf.newXPath();
		xpath.setNamespaceContext(new DSNamespaceContext());
		String expression = "//ds:Signature[1]";
		// Of all nodes matching the expression, NODE returns the first in document order.
		Element sigElement = (Element) xpath.evaluate(expression, doc, XPathConstants.NODE);
		XMLSignature signature = new XMLSignature(sigElement, f.toURI().toURL().toString());
		
		
		signature.getElement().setIdAttribute("Id", true);
		
		// Tries the prefixed name first, then the unprefixed one; if neither exists, item(0) is
		// null and a NullPointerException follows.
		if(signature.getElement().getElementsByTagName("xades:SignedProperties").getLength() > 0)
			((Element) signature.getElement().getElementsByTagName("xades:SignedProperties").item(0)).setIdAttribute("Id", true);
		else
			((Element) signature.getElement().getElementsByTagName("SignedProperties").item(0)).setIdAttribute("Id", true);
		
		signature.addResourceResolver(new OfflineResolver());
		
		
		// Verification succeeds only by returning normally: a missing KeyInfo, no X509Data, no
		// root, a certificate not signed by that root, or a bad signature value all end in an
		// exception.
		KeyInfo ki = signature.getKeyInfo();
		if (ki != null){
		if (!ki.containsX509Data()){
		System.out.println("Could find a X509Data element in the KeyInfo");
		throw new CertificateException("Cert non valido");
		}
		X509Certificate cert = signature.getKeyInfo().getX509Certificate();
		
		
	X509Certificate root = s.retriveroot(cert);
	if (root==null)
		throw new CertificateException("Root non trovata");
	
	// Checks just one level: the signing certificate must be signed directly by the root returned
	// by retriveroot, and it throws if not.
	cert.verify(root.getPublicKey());
	if (cert == null)
	throw new CertificateException("Cert non valido");
	if (!signature.checkSignatureValue(cert)){
	System.out.println("Xml Signature is bad!!!");
	throw new SignatureException("Firma Xml non valida");
	}else{
	System.out.println("Xml Signature is good!!!");
	}
	}else{
	System.out.println("Did not find a KeyInfo");
	throw new CertificateException("Cert non valido");
	}
	// Se la firma non e' valida viene generata un'eccezione
		
	}

	
	public static EpcStore createEPCFromSignedXml(String strEPCFile) throws IOException, FileNotFoundException, FileFormatException, CertificateException, InvalidKeyException, SAXException, MarshalException, ParserConfigurationException, XPathExpressionException, KeyResolverException, XMLSignatureException, XMLSecurityException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
		
		EpcStore objRet = new EpcStore();  
		
		// The certificates are read only after the signature check passes, so no store is returned
		// for a file that fails verification.
		xmlVer(strEPCFile);
		
				
		Document doc= db.parse(new FileInputStream(strEPCFile));
		
		// Prefixed tsl elements are collected first and unprefixed X509Certificate elements after
		// them; with the non-namespace-aware db, other prefixes such as "ds:X509Certificate" match
		// neither list.
		NodeList nl2 =doc.getElementsByTagName("tsl:X509Certificate");
       
        CertificateFactory.getInstance("X.509");
       
        for (int i=0;i<nl2.getLength();i++){
        	Node n = nl2.item(i);
       		// Each element's full text is decoded, and the whole byte array is passed to the
       		// store.
       		byte[]c = Base64.decode(n.getTextContent());
       		objRet.add(c, 0, c.length);
       		
       	}
        
        nl2=doc.getElementsByTagName("X509Certificate");
        for (int i=0;i<nl2.getLength();i++){
        	Node n = nl2.item(i);
       		byte[]c = Base64.decode(n.getTextContent());
       		objRet.add(c, 0, c.length);
       		
       	}
        
        return objRet;
        
	} 
	
	
	@Deprecated
	public static EpcStore createEPCFromSignedZipUrl(String strUrl , ConfigParameter objConf) throws IOException, FileNotFoundException, FileFormatException, CertificateException, InvalidKeyException {

		EpcStore objRet 	= null;
		// Two temp files are used: the downloaded signed envelope (.zip.p7m) and the zip extracted
		// from it, which createEPCFromZip reads.
		File objOut2 		= File.createTempFile("EPC",".zip.p7m");
		FileOutputStream objOuts = new FileOutputStream(objOut2);
		
		
		File objOut = File.createTempFile("EPC",".zip");
		
		InputStream in 	= URLUtils.getStream(strUrl, objConf);
		
		int letti 	= 0;
       	byte [] buf 	= new byte[1024];
       	
       	letti = in.read(buf);
       	while (letti != - 1){
       		objOuts.write(buf,0,letti);
       		letti = in.read(buf);
       		}
       	objOuts.close();
	
	
		String tmpFile = objOut.getAbsolutePath();
		// Writes the content carried inside the CAdES envelope to tmpFile.
		CMSUtils.extractDataFromCades(objOut2.getAbsolutePath(), tmpFile, true, true, false);
		
		// Cerchiamo ora i certificati dentro il file
		objRet =  createEPCFromZip(tmpFile);
		objOut.delete();
		objOut2.delete();
		return objRet;
	} 
	
	@Deprecated
	public static EpcStore createEPCFromSignedZip(String strEPCFile) throws IOException, FileNotFoundException, FileFormatException, CertificateException, InvalidKeyException {
		
		EpcStore objRet = null;  
		
		File objOut = File.createTempFile("EPC",".zip");
		String tmpFile = objOut.getAbsolutePath();
		// Same steps as the URL variant, but the signed envelope is already a local file, so only
		// the extracted zip needs a temp file.
		CMSUtils.extractDataFromCades(strEPCFile, tmpFile, true, true, false);
		
		// Cerchiamo ora i certificati dentro il file
		objRet =  createEPCFromZip(tmpFile);
		objOut.delete();
		
		return objRet; 
	} 
	
	public static EpcStore createEPCFromZip(String strEPCFile) throws FileNotFoundException, IOException, CertificateException, InvalidKeyException{
		
		EpcStore objRet = new EpcStore();  
	    ZipInputStream zis = new ZipInputStream(new FileInputStream(strEPCFile));
	       CertificateFactory.getInstance("X.509"); 
	       ZipEntry entry;
	       // Every entry that is not a directory and not an .rtf file is added as certificate
	       // bytes, whatever its extension.
	       while ((entry = zis.getNextEntry()) != null)
	       {
	    	   // A fresh 64000-byte read buffer is allocated for each entry; content gathers that
	    	   // entry's bytes whatever its size.
	    	   byte [] buffer = new byte[64000];
      	     PellaVelLogger.get().info("Extracting: " +entry);
      	    if(entry.isDirectory() ||entry.getName().endsWith(".rtf")){continue;}
      	    
      	   PellaVelLogger.get().info("File:"+ entry.getName());
  	 		
      	 	if(entry.getName().endsWith("TSA_ActalisTSCA_2.cer")){
      	 		PellaVelLogger.get().info("stop");
      	 	}
  	 		

  	 		ByteArrayOutputStream content = new ByteArrayOutputStream();
  	 		
  	 		// read() puo' restituire meno byte di quelli richiesti
  	 		int read;
  	 		// zis.read returns -1 at the end of the current entry rather than the end of the
  	 		// archive, so this loop reads exactly one entry.
  	 		while ((read = zis.read(buffer, 0, buffer.length)) != -1) {
  	 			content.write(buffer, 0, read);
  	 		}
  	 	
  	 		byte[] data = content.toByteArray();
  	 		objRet.add(data, 0, data.length);
	        
     	}
	       // The logged count is the size of the store's certificate collection after all entries
	       // have been added.
	       PellaVelLogger.get().info("Trovati Certificati :"+objRet.getCert().size());
	       zis.close();
	 
	       return objRet;
	 
		} 
	
	/**
	 * Steps through every entry of the stream and logs it, and also logs the name of each entry
	 * that is not a directory; it leaves the stream at its end and does not close it.
	 */
	public static void unzip(ZipInputStream zis, String strPath) throws IOException
	{
	       ZipEntry entry;
	       while ((entry = zis.getNextEntry()) != null)
	       {
      	     PellaVelLogger.get().info("Extracting: "+entry );
      	    if(!entry.isDirectory()){
      	    	PellaVelLogger.get().info("File:"+ entry.getName());
      	    }
	        
	 
	     }
	 
	 } 
	

}
