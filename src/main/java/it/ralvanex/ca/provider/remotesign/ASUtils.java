/*
 * Calls a remote signing service to check credentials and user status, open and close sessions,
 * fetch PINs, temporary passwords and credentials, and list authentication methods. Each public
 * method first checks whether the configured AS server address contains "webresource". If it does,
 * the method returns what the matching ASUtilsRs method gives. Otherwise it builds a SOAP envelope
 * by concatenating strings, escapes every inserted value with escapeXml, sends the envelope
 * through SOAPConnection with the tag "RS", and reads the reply by tag name using a DOM builder
 * from the one shared factory. Identity values come from ConfigParameter, and the caller adds a
 * password, OTP, session or blob where the operation needs it. checkStatus reports failure by
 * throwing ACPException; the other methods catch parsing errors, log them and return a fallback
 * such as KO, -4 or null.
 */
package it.ralvanex.ca.provider.remotesign;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.RetriveCredential;
import it.ralvanex.signservice.RetriveCredentialReturn;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds only static members. Apart from the logger, its one piece of shared state is the parser
 * factory below, which every SOAP branch uses after the static block has run.
 */
public class ASUtils  {
	private final static Logger logger = PellaVelLogger.get();
			
	/**
	 * The factory is never made namespace-aware, so the getElementsByTagName and getNodeName
	 * lookups below match names exactly as they are written in the reply, prefix included. An
	 * element written as ns2:status would not match "status".
	 */
	private static  DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	
	// responses are parsed without resolving external entities or DTDs
	static {
		try {
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// The failure is only logged, so the class still loads. Any setFeature calls after the
			// failing one in this try block are skipped, while the two setters that follow still
			// run.
			logger.error(null, e);
		}
		documentBuilderFactory.setXIncludeAware(false);
		documentBuilderFactory.setExpandEntityReferences(false);
	}
	
	/**
	 * Escapes the five XML special characters so that values can be placed inside element text. A
	 * null value becomes the literal text "null", because String.valueOf turns null into "null".
	 * For example, a&b<c becomes a&amp;b&lt;c.
	 */
	private static String escapeXml(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns 0 when the reply's first status element reads OK. It returns -1 when a return
	 * element exists but the status is anything else, and -4 when the guard fails, no return
	 * element comes back, or parsing throws. In the webresource case it returns whatever
	 * ASUtilsRs.checkPassword gives.
	 */
	public static int checkPassword(ConfigParameter pParam, String userPassword) {
		// -4 is the result on every path that never reaches a status element.
		int checkPasswordRes = -4;
		
		if(pParam.getServerAS() !=null && pParam.getServerAS().contains("webresource")){
			return ASUtilsRs.checkPassword(pParam, userPassword);
		}else{		
		// Proceeds only with a non-empty user name and either a non-empty caller password or a
		// non-empty delegated password. For example, an empty userPassword with a delegated
		// password set still sends the request, with an empty userPWD element.
		if(pParam != null && pParam.getUserNameAS()!=null && !pParam.getUserNameAS().equals("") && (userPassword !=null && !userPassword.equals("") ||(pParam.getAs_delegated_password().equals("") ==false))){
			// Sends a certificate-list request and judges the credentials from its status alone,
			// ignoring any certificates in the reply. Unlike checkStatus and retrivePin, it adds
			// no delegated-user elements.
			String cert_list = "<?xml version=\"1.0\" ?>"
			+ "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<S:Body>"
			+ "<ns2:certlistop xmlns:ns2=\"http://signservice.ralvanex.it/\">"
			+ "<request>"
			+ "<identity>"
			+ "<otpPwd></otpPwd>"
			+ "<typeHSM>cosign</typeHSM>"
			+ "<typeOtpAuth>"+escapeXml(pParam.getUserDomainAS())+"</typeOtpAuth>"
			+ "<user>"+escapeXml(pParam.getUserNameAS())+"</user>"
			+ "<userPWD>"+escapeXml(userPassword)+"</userPWD>"
			
			+ "</identity>"
			+ "</request>"
			+ "</ns2:certlistop>"
			+ "</S:Body></S:Envelope>";
			
			// sendXML returns a wrapper whose getXml holds the reply body, and that body is
			// printed to standard output before parsing.
			sendXmlReturn temp = SOAPConnection.sendXML(cert_list,pParam,"RS");
			System.out.println(temp.getXml());
			try {
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	            Document document = documentBuilder.parse(new ByteArrayInputStream(temp.getXml().getBytes()));
	            NodeList returnList = document.getElementsByTagName("return");
	            
	          
	            // The status element is searched across the whole document, not only inside the
	            // return element. If a return element exists but no status does, item(0) is null,
	            // and the exception that follows is caught below, leaving -4.
	            if(returnList.getLength() >0 ){
		                NodeList statusList = document.getElementsByTagName("status");
		                Element statusElement = (Element) statusList.item(0);
		                String status = statusElement.getTextContent();
	
		                if(status.equals("OK")){
		                	checkPasswordRes = 0;
		                }else{
		                	checkPasswordRes = -1;
		                }
		            }
	        } catch (Exception e) {
	        	PellaVelLogger.get().error(null, e);
	        } 
			
			
		}
		}	
		return checkPasswordRes;
	}  
	
	/**
	 * Returns normally when the service answers return_code 0000 and otherwise throws ACPException
	 * with a code. Webresource configurations instead call ASUtilsRs.userStatus and return, with
	 * no code mapping here.
	 */
	public static void checkStatus(ConfigParameter pParam, String userPassword) throws ACPException {
		
		String returnCode=null;
		if(pParam.getServerAS() !=null && pParam.getServerAS().contains("webresource")){
			ASUtilsRs.userStatus(pParam, userPassword);
			return;
		}else{		
			// When this guard fails, returnCode stays null, so the method ends by throwing the
			// Connection Error exception rather than returning quietly.
			if(pParam != null && pParam.getUserNameAS()!=null && !pParam.getUserNameAS().equals("") && (userPassword !=null && !userPassword.equals("") ||(pParam.getAs_delegated_password().equals("") ==false))){
			String cert_list = "<?xml version=\"1.0\" ?>"
			+ "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<S:Body>"
			+ "<ns2:certlistop xmlns:ns2=\"http://signservice.ralvanex.it/\">"
			+ "<request>"
			+ "<identity>"
			+ "<otpPwd></otpPwd>"
			+ "<typeHSM>cosign</typeHSM>"
			+ "<typeOtpAuth>"+escapeXml(pParam.getUserDomainAS())+"</typeOtpAuth>"
			+ "<user>"+escapeXml(pParam.getUserNameAS())+"</user>"
			+ "<userPWD>"+escapeXml(userPassword)+"</userPWD>";			
			// The delegated credentials are added only when a delegated user is set, and then all
			// three elements go in together. The delegated domain and password are escaped and
			// inserted even when they are empty.
			if(pParam.getAs_delegated_user()!=null &&! pParam.getAs_delegated_user().equals("")){
				
			
				cert_list += "<delegated_user>"+escapeXml(pParam.getAs_delegated_user())+"</delegated_user>" +
				"<delegated_password>"+escapeXml(pParam.getAs_delegated_password())+"</delegated_password>" +
				"<delegated_domain>"+escapeXml(pParam.getAs_delegated_domain())+"</delegated_domain>";
				
			}
			cert_list +="</identity>"
			+ "</request>"
			+ "</ns2:certlistop>"
			+ "</S:Body></S:Envelope>";
			
			
			sendXmlReturn temp = SOAPConnection.sendXML(cert_list,pParam,"RS");
			System.out.println(temp.getXml());
			try {
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	            Document document = documentBuilder.parse(new ByteArrayInputStream(temp.getXml().getBytes()));
	            NodeList returnList = document.getElementsByTagName("return");
	                       
	            if(returnList.getLength() >0 ){
		                // Reads the first return_code anywhere in the document. A missing return
		                // element and a parse failure both leave returnCode null.
		                NodeList statusList = document.getElementsByTagName("return_code");
		                Element statusElement = (Element) statusList.item(0);
		                returnCode = statusElement.getTextContent();
		            }
	        } catch (Exception e) {
	        	logger.error(null, e);
	        } 
			
			
		}
		}	
		// Maps service codes to ACPException. For example, 0002 throws Invalid Password with code
		// 0002, and an unlisted code such as 0010 falls to UNKNOW ERROR with code FFFF. A null
		// code, which comes from a failed guard, a reply without a return element or a parse
		// error, also uses FFFF but with the message Connection Error.
		if(returnCode !=null){			
			if(returnCode.equals("0000")){
				
			}else{
			
		        if(returnCode.equals("0001")){
		        	throw new ACPException("Invalid User","0001" );
		        }
		        else if(returnCode.equals("0002")){
		        	throw new ACPException("Invalid Password","0002"); 
		        }
		        else if(returnCode.equals("0003")){
		        	throw new ACPException("Invalid OTP","0003"); 
		        }
		        else if(returnCode.equals("0004")){
		        	throw new ACPException("Invalid Delegating User", "0004");
		        }
		        else if(returnCode.equals("0005")){
		        	throw new ACPException("Invalid Delegating Password","0005"); 
		        }
		        else if(returnCode.equals("0006")){
		        	 throw new ACPException("User Cert Change","0006"); 
		        }
		        else if(returnCode.equals("0007")){
		        	throw new ACPException("User Lock", "0007");
		        }
		        else if(returnCode.equals("0008")){
		        	throw new ACPException("Delegating User Lock", "0008"); 
		        }
		        else if(returnCode.equals("0009")){
		        	throw new ACPException("Invalid User Status", "0009"); 
		        }
		        else if(returnCode.equals("0011")){
		        	throw new ACPException("User Cert Not Valid","0011"); 
		        }
		        else{
		        	throw new ACPException("UNKNOW ERROR", "FFFF");
		        }
		        
		        
			}
		}else{
			throw new ACPException("Connection Error", "FFFF");
		}
		  
		      
	}  
	
	/**
	 * Returns the text of the first return element as a session id. It returns KO when the guard
	 * fails, no return element arrives, parsing fails, or the service itself answers KO.
	 */
	public static String createSession(String userId, ConfigParameter pParam, String password){
		String response = "KO";
		
		if(pParam.getServerAS() !=null && pParam.getServerAS().contains("webresource")){
			return ASUtilsRs.createSession(userId,pParam, password);
		}else{		
		if(pParam != null && pParam.getUserNameAS()!=null && !pParam.getUserNameAS().equals("") && (password !=null && !password.equals("") || (pParam.getAs_delegated_password().equals("") ==false))){
		
			// Unlike the certificate-list requests, this identity sends user and domain joined
			// into one value with no typeAuth element. User name u1 and domain d1 are therefore
			// sent as u1@d1.
			String message =  "<?xml version=\"1.0\" ?>"
				+"<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+"<S:Body>"
				+"<ns2:createSession xmlns:ns2=\"http://signservice.ralvanex.it/\">"
				+"<identity>"
				+"<otpPwd></otpPwd>"
				+"<typeHSM>cosign</typeHSM>"
				+"<user>"+escapeXml(pParam.getUserNameAS()+"@"+pParam.getUserDomainAS())+"</user>"
				+"<userPWD>"+escapeXml(password)+"</userPWD>"
				+"</identity>"
				+"</ns2:createSession>"
				+"</S:Body>"
				+"</S:Envelope>";
		
		// sendXMLUrl takes userId as its first argument and returns the reply as a plain String,
		// not the wrapper that sendXML returns.
		String temp = SOAPConnection.sendXMLUrl(userId,message,pParam,"RS");
		System.out.println(temp);
		
		

		  try {
			  
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new ByteArrayInputStream(temp.getBytes()));
            NodeList list = document.getElementsByTagName("return");
            
        
            if(list.getLength() >0 ){
    	                Element element = (Element) list.item(0);
    	                String sessionID = element.getTextContent();
    	                // Any text other than exactly KO is accepted as a session id, and that
    	                // includes an empty string from an empty return element.
    	                if(sessionID.equals("KO") == false){
    	                	response = sessionID;
    	                }
                
           }
        } catch (Exception e) {
        	PellaVelLogger.get().error(null, e);
        }
		}
		}
		return response;
	}
	/**
	 * Returns OK only when the first return element reads exactly OK. Every other outcome,
	 * including a failed guard, a parse error or an empty reply, yields KO. The session value goes
	 * in its own element beside the identity.
	 */
	public static String closeSession(String url, ConfigParameter pParam, String userPassword, String session){
		if(pParam.getServerAS() !=null && pParam.getServerAS().contains("webresource")){
			return ASUtilsRs.closeSession(url,pParam, userPassword,session);
		}else{	
		String result = "KO";
		
		if(pParam != null && pParam.getUserNameAS()!=null && !pParam.getUserNameAS().equals("") && (userPassword !=null && !userPassword.equals("") || (pParam.getAs_delegated_password().equals("") ==false))){
			
			String message =  "<?xml version=\"1.0\" ?>"
				+"<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+"<S:Body>"
				+"<ns2:closeSession xmlns:ns2=\"http://signservice.ralvanex.it/\">"
				+"<identity>"
				+"<otpPwd></otpPwd>"
				+"<typeHSM>cosign</typeHSM>"
				+"<user>"+escapeXml(pParam.getUserNameAS()+"@"+pParam.getUserDomainAS())+"</user>"
				+"<userPWD>"+escapeXml(userPassword)+"</userPWD>"
				+"</identity>"
				+"<session>"+escapeXml(session)+"</session>"
				+"</ns2:closeSession>"
				+"</S:Body></S:Envelope>";
			
			
			
			
			String temp = SOAPConnection.sendXMLUrl(url,message,pParam,"RS");
			System.out.println(temp);
			try {
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	            Document document = documentBuilder.parse(new ByteArrayInputStream(temp.getBytes()));
	            NodeList list = document.getElementsByTagName("return");
	            
	        
	            if(list.getLength() >0 ){
		                Element element = (Element) list.item(0);
		               
		                // The comparison is exact, so whitespace around OK in the element text
		                // makes the result KO.
		                if(element.getTextContent().equals("OK")){
		                	result = "OK";		                	
		                }
		                
		           }
	        } catch (Exception e) {
	        	PellaVelLogger.get().error(null, e);
	        } 


			
		
		}
		
		return result;
		}	
	}
	
	/**
	 * Returns the text of the first key element when the reply's status is OK, and null otherwise,
	 * including when the guard fails or parsing throws. Webresource configurations get what
	 * ASUtilsRs.retrivePin returns.
	 */
	public static String  retrivePin(String url, ConfigParameter pParam, String userPassword){
		
		if(pParam.getServerAS() !=null && pParam.getServerAS().contains("webresource")){
			return ASUtilsRs.retrivePin(url,pParam, userPassword);
		}else{		
		
		String returnValue = null;
		if(pParam != null && pParam.getUserNameAS()!=null && !pParam.getUserNameAS().equals("") && (userPassword !=null && !userPassword.equals("") || (pParam.getAs_delegated_password().equals("") ==false))){
			String cert_list = "<?xml version=\"1.0\" ?>"
					+"<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<S:Body>"
					+"<ns2:certlistop xmlns:ns2=\"http://signservice.ralvanex.it/\">"
					+"<request>"
					+"<identity>"
					+"<otpPwd></otpPwd>"
					+"<typeHSM>cosign</typeHSM>"
					+"<typeOtpAuth>"+escapeXml(pParam.getUserDomainAS())+"</typeOtpAuth>"
					+"<user>"+escapeXml(pParam.getUserNameAS())+"</user>"
					+"<userPWD>"+escapeXml(userPassword)+"</userPWD>";
					
					
					// This is the same delegated-credential block as in checkStatus, added only
					// for a non-empty delegated user.
					if(pParam.getAs_delegated_user()!=null &&! pParam.getAs_delegated_user().equals("")){
						
						
						cert_list += "<delegated_user>"+escapeXml(pParam.getAs_delegated_user())+"</delegated_user>" +
						"<delegated_password>"+escapeXml(pParam.getAs_delegated_password())+"</delegated_password>" +
						"<delegated_domain>"+escapeXml(pParam.getAs_delegated_domain())+"</delegated_domain>";
						
					}
					
					
					
					cert_list +="</identity>"
					+"</request>"
					+"</ns2:certlistop>"
					+"</S:Body></S:Envelope>";

			// Unlike checkStatus, the request goes to the caller's url through sendXMLUrl, and the
			// reply is not printed.
			String temp = SOAPConnection.sendXMLUrl(url,cert_list,pParam,"RS");
			
			try {
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	            Document document = documentBuilder.parse(new ByteArrayInputStream(temp.getBytes()));
	            NodeList returnList = document.getElementsByTagName("return");
	            if(returnList.getLength() >0 ){
	                NodeList statusList = document.getElementsByTagName("status");
	                Element statusElement = (Element) statusList.item(0);
	                String status = statusElement.getTextContent();
	                if(status.equals("OK")){
	                	// Like status, the key is searched across the whole document, and the
	                	// first key element in document order is used.
	                	NodeList keylist = document.getElementsByTagName("key");
	                	if(keylist.getLength() >0 ){
	                		Element keyElement = (Element)keylist.item(0);
	                		returnValue = keyElement.getTextContent();
	                	}	                	
	                }
	            }
	        } catch (Exception e) {
	        	PellaVelLogger.get().error(null, e);
	        } 
	        
		}
		
		return returnValue;
		}
	}
	
	/**
	 * Requests a temporary password with an OTP. The identity's userPWD is the configured AS
	 * password from pParam, not a caller value. Returns the tmppwd text when the status is OK, the
	 * status text itself for any other status, and KO when no return element arrives or parsing
	 * fails.
	 */
	public static String retriveTempPin(ConfigParameter pParam, String otpPwd){
		String result="KO";
		
		if(pParam.getServerAS() !=null && pParam.getServerAS().contains("webresource")){
			return ASUtilsRs.retriveTempPin(pParam, otpPwd);
		}else{		
		
		// otpPwd must be non-null because equals is called on it directly, and an empty OTP skips
		// the request and returns KO.
		if(pParam != null && pParam.getUserNameAS()!=null && !pParam.getUserNameAS().equals("") &&  otpPwd.equals("") ==false){
			
			String xmlRequest =  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sig=\"http://signservice.ralvanex.it/\">"
					+"   <soapenv:Header/>"
					+"   <soapenv:Body>"
					+"      <sig:temppwd>"
					+"         <!--Optional:-->"
					+"         <request>"
					+"            <!--Optional:-->"
					+"            <identity>"
					+"               <!--Optional:-->"
					+"               <otpPwd>"+escapeXml(otpPwd)+"</otpPwd>"
					+"               <!--Optional:-->"
					+"               <typeHSM>cosign</typeHSM>"
					+"               <!--Optional:-->"
					+"               <typeOtpAuth>"+escapeXml(pParam.getUserDomainAS())+"</typeOtpAuth>"
					+"               <!--Optional:-->"
					+"               <user>"+escapeXml(pParam.getUserNameAS())+"</user>"
					+"               <!--Optional:-->"
					+"               <userPWD>"+escapeXml(pParam.getPasswordAS())+"</userPWD>"
					+"            </identity>"
					+"         </request>"
					+"      </sig:temppwd>"
					+"   </soapenv:Body>"
					+"</soapenv:Envelope>";
			
			// The reply body is read straight from the sendXML wrapper and, unlike most methods
			// here, is not printed.
			String response = SOAPConnection.sendXML(xmlRequest, pParam, "RS").getXml();
			
			try {
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	            Document document = documentBuilder.parse(new ByteArrayInputStream(response.getBytes()));
	            NodeList returnList = document.getElementsByTagName("return");
	                       
	            if(returnList.getLength() >0 ){
		                NodeList statusList = document.getElementsByTagName("status");
		                Element statusElement = (Element) statusList.item(0);
		                String status = statusElement.getTextContent();
	
		                // A status of OK without a tmppwd element leaves KO. Any other status text
		                // is returned as it is, so a caller tells a temporary password from an
		                // error only by the content of the string.
		                if(status.equals("OK")){
		                	NodeList tmpPwd = document.getElementsByTagName("tmppwd");
		                	if(tmpPwd.getLength() >0 ){		                		
	        	                Element element = (Element) tmpPwd.item(0);
	        	                result = element.getTextContent();	        	                
		                	}
		                }else{
		                	Element element = statusElement;
		        	        result = element.getTextContent();
		                }
		                
		           }
	        } catch (Exception e) {
	        	logger.error(null, e);
	        } 
			
	}
		
	}
		return result;
	}
	
	/**
	 * Asks the service to send a credential of the given typeAuth using the configured AS user and
	 * password. Returns the text of the first return element, or KO when the guard fails, nothing
	 * comes back or parsing throws.
	 */
	public static String sendCred(ConfigParameter pParam, String typeAuth){
		String result="KO";
		if(pParam.getServerAS() !=null && pParam.getServerAS().contains("webresource")){
			return ASUtilsRs.sendCred(pParam, typeAuth);
		}else{		
		
		// typeAuth must be non-null because equals is called on it, and an empty value skips the
		// request.
		if(pParam != null && pParam.getUserNameAS()!=null && !pParam.getUserNameAS().equals("") && typeAuth.equals("") ==false){
		
			String xmlRequest = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sig=\"http://signservice.ralvanex.it/\">" +
					"   <soapenv:Header/>" +
					"   <soapenv:Body>" +
					"      <sig:send_credential>" +
					"         <!--Optional:-->"+
					"         <request>" +
					"            <!--Optional:-->" +
					"            <identity>" +
					"               <!--Optional:-->" +
					"               <otpPwd></otpPwd>" +
					"               <!--Optional:-->" +
					"               <typeHSM>COSIGN</typeHSM>" +
					"               <!--Optional:-->" +
					"               <typeOtpAuth>"+escapeXml(pParam.getUserDomainAS())+"</typeOtpAuth>" +
					"               <!--Optional:-->" +
					"               <user>"+escapeXml(pParam.getUserNameAS())+"</user>" +
					"               <!--Optional:-->" +
					"               <userPWD>"+escapeXml(pParam.getPasswordAS())+"</userPWD>" +
					"            </identity>" +
					"            <!--Optional:-->" +
					"            <typeAuth>"+escapeXml(typeAuth)+"</typeAuth>" +
					"         </request>"+
					"         <!--Optional:-->" +
					"         <addinfo>?</addinfo>" +
					"     </sig:send_credential>" +
					"   </soapenv:Body>" +
					"</soapenv:Envelope>";

			// The read timeout in pParam is raised to at least 30000 for this call and restored
			// afterwards. A configured 10000 becomes 30000 during the send, while 45000 is left
			// unchanged. The configured value must parse as an int, and because pParam itself is
			// changed, anything else reading this object sees the raised value until the restore.
			String readTimeOut = pParam.getReadTimeOut();
			if(Integer.parseInt(pParam.getReadTimeOut()) < 30000){
				pParam.setReadTimeOut("30000");
			}

			String response = SOAPConnection.sendXML(xmlRequest, pParam, "RS").getXml();
			System.out.println(response);
			try {
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	            Document document = documentBuilder.parse(new ByteArrayInputStream(response.getBytes()));
	            NodeList returnList = document.getElementsByTagName("return");
	           
	            if(returnList.getLength()>0){	            	
                	// getTextContent joins all descendant text, so if the return element has child
                	// elements, their texts are concatenated with no separator.
                	NodeList tmpPwd = document.getElementsByTagName("return");               		                	
                    Element element = (Element) tmpPwd.item(0);
                    result = element.getTextContent();	        	                
                	
	            }
	        } catch (Exception e) {
	        	ASUtils.logger.error(null, e);
	        } 

			// Puts back the original timeout string. It runs after the catch, so a parse failure
			// still restores it.
			pParam.setReadTimeOut(readTimeOut);
		}	
		
		}
		
		
		
		return result;
	}
	
	/**
	 * Submits an OTP for verification with typeAuth fixed to OTP and empty blobvalue and value
	 * elements. Returns the first return element's text, or KO. otp must be non-null because
	 * equals is called on it, and an empty otp skips the request.
	 */
	public static String  verifyPin(ConfigParameter pParam, String otp){
		String result="KO";
		if(pParam.getServerAS() !=null && pParam.getServerAS().contains("webresource")){
			return ASUtilsRs.verifyPin(pParam, otp);
		}else{		
		
		if(pParam != null && pParam.getUserNameAS()!=null && !pParam.getUserNameAS().equals("") && otp.equals("") ==false){
			
			String xmlRequest =  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sig=\"http://signservice.ralvanex.it/\">"+
					"   <soapenv:Header/>"+
					 "   <soapenv:Body>"+
					 "      <sig:verify_otp>"+
					 "         <!--Optional:-->"+
					 "         <request>"+
					 "            <!--Optional:-->"+
					 "            <blobvalue></blobvalue>"+
					 "            <!--Optional:-->"+
					 "            <identity>"+
					 "               <!--Optional:-->"+
					 "               <otpPwd>"+escapeXml(otp)+"</otpPwd>"+
					 "               <!--Optional:-->"+
					 "               <typeHSM>COSIGN</typeHSM>"+
					"               <!--Optional:-->"+
					 "               <typeOtpAuth>"+escapeXml(pParam.getUserDomainAS())+"</typeOtpAuth>"+
					 "               <!--Optional:-->"+
					 "               <user>"+escapeXml(pParam.getUserNameAS())+"</user>"+
					 "               <!--Optional:-->"+
					 "               <userPWD>"+escapeXml(pParam.getPasswordAS())+"</userPWD>"+
					 "            </identity>"+
					"            <!--Optional:-->"+
					"            <typeAuth>OTP</typeAuth>"+
					"            <!--Optional:-->"+
					"            <value></value>"+
					 "         </request>"+
					 "      </sig:verify_otp>"+
					 "   </soapenv:Body>"+
					 "</soapenv:Envelope>";


			String response = SOAPConnection.sendXML(xmlRequest, pParam, "RS").getXml();
			System.out.println(response);
			
			try {
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	            Document document = documentBuilder.parse(new ByteArrayInputStream(response.getBytes()));
	            NodeList returnList = document.getElementsByTagName("return");
	            
	            if(returnList.getLength()>0){	            	
                	NodeList tmpPwd = document.getElementsByTagName("return");               		                	
                    Element element = (Element) tmpPwd.item(0);
                    result = element.getTextContent();	        	                
                	
	            }
	        } catch (Exception e) {
	        	PellaVelLogger.get().error(null, e);
	        } 
		}
		}
		return result;
	}
	

	/**
	 * Returns the text of every return element in document order. It returns null when there are
	 * none or parsing fails. For example, a reply with two return elements A and B yields an array
	 * of length 2. No guard is applied, so the request is sent even with an empty user name.
	 */
	public static String[] auth_methods(ConfigParameter pParam){
		String[] result= null;
		if(pParam.getServerAS() !=null && pParam.getServerAS().contains("webresource")){
			// For webresource servers, the AS domain, user and password are packed into an Auth
			// object and passed to ASUtilsRs together with pParam.
			Auth auth = new Auth();
			auth.setDomain(pParam.getUserDomainAS());
			auth.setUser(pParam.getUserNameAS());
			auth.setUserPWD(pParam.getPasswordAS());
			return ASUtilsRs.auth_methods(pParam, auth);
		}else{	
		String xmlRequest =  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sig=\"http://signservice.ralvanex.it/\">\n" +
				"   <soapenv:Header/>\n" +
				"   <soapenv:Body>\n" +
				"      <sig:auth_methods>\n" +
				"         <!--Optional:-->\n" +
				"         <identity>\n" +
				"              <!--Optional:-->\n" +
				"               <domain>"+escapeXml(pParam.getUserDomainAS())+"</domain>         \n" +
				"               <!--Optional:-->\n" +
				"               <user>"+escapeXml(pParam.getUserNameAS())+"</user>\n" +
				"               <!--Optional:-->\n" +
				"               <userPWD>"+escapeXml(pParam.getPasswordAS())+"</userPWD>\n" +
				"         </identity>\n" +
				"      </sig:auth_methods>\n" +
				"   </soapenv:Body>\n" +
				"</soapenv:Envelope>";		
		
		String xmlResponse = SOAPConnection.sendXML(xmlRequest, pParam, "RS").getXml();
		System.out.println(xmlResponse);
		
		try {
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new ByteArrayInputStream(xmlResponse.getBytes()));
            NodeList returnList = document.getElementsByTagName("return");
            
            // The array is sized from the same NodeList that fills it, so its length always
            // matches the number of return elements found.
            if(returnList.getLength()>0){	   
            	result = new String[returnList.getLength()];
            	
            	for(int i=0;i<returnList.getLength();i++){
            		result[i] = returnList.item(i).getTextContent();
            	}
            	
            }
            
        } catch (Exception e) {
        	logger.error(null, e);
        } 
		
		}	
		
		return result;
	}
	
	/**
	 * Fills a RetriveCredentialReturn from the direct children of the first return element. It
	 * returns null when no return element exists or parsing fails. In the webresource case, the
	 * caller's request object goes to ASUtilsRs.retrive_credential.
	 */
	public static RetriveCredentialReturn retrive_credential(ConfigParameter pParam, RetriveCredential request){
		RetriveCredentialReturn result = null;
        
		if(pParam.getServerAS() !=null && pParam.getServerAS().contains("webresource")){            
   		
			Auth auth = new Auth();
			auth.setDomain(pParam.getUserDomainAS());
			auth.setUser(pParam.getUserNameAS());
			auth.setUserPWD(pParam.getPasswordAS());
			result = ASUtilsRs.retrive_credential(pParam, request);
			
		}else{		
		
			// Only typeAuth is taken from the caller's request, while domain, user and password
			// all come from pParam.
			String xmlRequest = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sig=\"http://signservice.ralvanex.it/\">\n" +
				"   <soapenv:Header/>\n" +
				"   <soapenv:Body>\n" +
				"      <sig:retrive_credential>\n" +
				"         <!--Optional:-->\n" +
				"         <retrive_request>\n" +
				"            <!--Optional:-->\n" +
				"            <addInfo></addInfo>\n" +
				"            <!--Optional:-->\n" +
				"            <identity>\n" +
				"               <domain>"+escapeXml(pParam.getUserDomainAS())+"</domain>         \n" +
				"               <!--Optional:-->\n" +
				"               <user>"+escapeXml(pParam.getUserNameAS())+"</user>\n" +
				"               <!--Optional:-->\n" +
				"               <userPWD>"+escapeXml(pParam.getPasswordAS())+"</userPWD>\n" +
				"            </identity>\n" +
				"            <!--Optional:-->\n" +
				"            <typeAuth>"+escapeXml(String.valueOf(request.getTypeAuth()))+"</typeAuth>\n" +
				"         </retrive_request>\n" +
				"      </sig:retrive_credential>\n" +
				"   </soapenv:Body>\n" +
				"</soapenv:Envelope>";
			
			
			String xmlResponse = SOAPConnection.sendXML(xmlRequest, pParam, "RS").getXml();
			
			try {
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	            Document document = documentBuilder.parse(new ByteArrayInputStream(xmlResponse.getBytes()));
	            NodeList returnList = document.getElementsByTagName("return");
	            
	            
	            if(returnList.getLength()>0){	   
	            	// Only direct children are examined, so values nested deeper are not picked
	            	// up. Whitespace text nodes between elements have names like #text and match
	            	// none of the checks. For a child that is absent, its setter is simply never
	            	// called.
	            	NodeList returnElementList = returnList.item(0).getChildNodes();
	            	
	            	result = new RetriveCredentialReturn();	            	
	            	
	            	for(int k=0;k<returnElementList.getLength();k++){
	            		if(returnElementList.item(k).getNodeName().equals("description")){
	            			result.setDescription(returnElementList.item(k).getTextContent());
	            		}
	            		if(returnElementList.item(k).getNodeName().equals("return_code")){
	            			result.setReturn_code(returnElementList.item(k).getTextContent());
	            		}
	            		if(returnElementList.item(k).getNodeName().equals("status")){
	            			result.setStatus(returnElementList.item(k).getTextContent());
	            		}
	            		if(returnElementList.item(k).getNodeName().equals("textvalue")){
	            			result.setTextvalue(returnElementList.item(k).getTextContent());
	            		}
	            	}
	            }            
	        } catch (Exception e) {
	        	logger.error(null, e);
	        } 
		}
		return result;
	}
	
	/**
	 * Opens a session from a binary blob. The result carries a temporary password, a temporary OTP
	 * and an error code. Error code 0 means success, and the statuses KO-0001 to KO-0004 map to 1
	 * to 4. An empty blob, an OK reply without cns_session, any other status text, and a parse
	 * failure all keep -4.
	 */
	public static CNSSession openCNSSession(ConfigParameter pParam, String user_name,String domain, byte[] blobvalue){
		CNSSession rtv = new CNSSession();
		rtv.setError_code(-4);
		if(pParam.getServerAS() !=null && pParam.getServerAS().contains("webresource")){
			 return ASUtilsRs.openCNSSession(pParam, user_name, domain, blobvalue);
		}else{
			
		// A null or empty blob sends nothing and returns the preset -4.
		if(blobvalue !=null && blobvalue.length > 0){
			
			// Base64 output uses only letters, digits, plus, slash and equals, so the encoded blob
			// needs no XML escaping. Domain and user are escaped, and no password element is sent.
			String xml =  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sig=\"http://signservice.ralvanex.it/\">"+
					"   <soapenv:Header/>"+
					"   <soapenv:Body>"+
					"      <sig:temppwd_ext>"+
					"         <!--Optional:-->"+
					"         <request>"+
					"            <!--Optional:-->"+
					"            <blobvalue>"+new String(Base64.encode(blobvalue))+"</blobvalue>"+
					"            <!--Optional:-->"+
					"            <identity>"+
					"               <!--Optional:-->"+
					"               <domain>"+escapeXml(domain)+"</domain>"+
					"               <!--Optional:-->"+
					"               <user>"+escapeXml(user_name)+"</user>"+
					"            </identity>"+
					"            <!--Optional:-->"+
					"            <typeAuth>CNS2</typeAuth>"+
					"         </request>"+
					"      </sig:temppwd_ext>"+
					"   </soapenv:Body>"+
					"</soapenv:Envelope>";
			
			String temp = SOAPConnection.sendXML(xml,pParam,"RS").getXml();
			
			
			try {
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	            Document document = documentBuilder.parse(new ByteArrayInputStream(temp.getBytes()));
	            // This method reads status without first checking for a return element. If no
	            // status exists, the null element raises an exception, which is caught and leaves
	            // -4.
	            NodeList list = document.getElementsByTagName("status");
	            Element element = (Element) list.item(0);
                if (element.getTextContent().equals("OK")){
                	NodeList tempPwdList = document.getElementsByTagName("cns_session");
	                if(tempPwdList.getLength() >0 ){
		                	Element tempPwdElement = (Element) tempPwdList.item(0);
		                	// A fresh CNSSession replaces the preset one, and it gets error code 0
		                	// only after both the cns_session and tmppwd values have been stored.
		                	rtv = new CNSSession();
		                	rtv.setTmp_password(tempPwdElement.getTextContent());
		                	tempPwdList = document.getElementsByTagName("tmppwd");
		                	Element tmpOtpPwd = (Element) tempPwdList.item(0);
		                	rtv.setTmp_otp(tmpOtpPwd.getTextContent());
		                	rtv.setUser_name(user_name);
		                	rtv.setDomain(domain);
		                	rtv.setError_code(0);
		                	
	                }
                }else{
                	// Status texts are compared exactly. For example, KO-0003 gives error code 3,
                	// while KO-0005 or any other text leaves -4.
                	if (element.getTextContent().equals("KO-0001")){
                		rtv.setError_code(1);
                	}else if (element.getTextContent().equals("KO-0002")){
                    	rtv.setError_code(2);
                	}else if (element.getTextContent().equals("KO-0003")){
                		rtv.setError_code(3);
                	}else if (element.getTextContent().equals("KO-0004")){
                		rtv.setError_code(4);
                	}
                }               
	        } catch (Exception e) {
	        	PellaVelLogger.get().error(null, e);
	        } 
			
		}
		}
		return rtv;
	
	}
	
	
	
	
	
}
