/*
 * Wraps calls to a remote signing gateway as static methods: password and account checks, session
 * open and close, PIN, temporary-password and OTP requests, CNS session opening, certificate
 * listing, auth-method listing and credential retrieval. Most methods first return a fixed default
 * when the ConfigParameter or its user name is missing. They then push the configured network
 * settings and enforce mode into the shared clients, build an Auth identity and request, and call
 * one gateway operation. Most methods pick one of the two configured servers at random and retry
 * the other only when the first call throws. certList, auth_methods and retrive_credential instead
 * use one fixed URL whenever getASMUSTURL() is not null. Failures are logged and turned into
 * sentinel return values, except in userStatus, which reports them by throwing ACPException.
 */
package it.ralvanex.ca.provider.remotesign;

import zalmeno.asb.gw.GwClient;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.CloseSessionRequest;
import it.ralvanex.signservice.RetriveCredential;
import it.ralvanex.signservice.RetriveCredentialReturn;
import it.ralvanex.signservice.SendCredential;
import it.ralvanex.signservice.StrongCredential;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdRequestEx;
import it.ralvanex.signservice.TempPwdResponse;
import it.ralvanex.signservice.TempPwdResponseEx;
import it.ralvanex.urlutils.ArubaTrustStore;
import it.ralvanex.urlutils.UrlClient;

import java.io.IOException;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;

/**
 * Static helpers that call the remote-sign gateway. All methods share one static UrlClient and
 * GwClient and reconfigure them per call, so the calls take turns: a call keeps its network
 * settings and enforce mode to its end.
 */
public class ASUtilsRs {
	/**
	 * Shared by this class's own error logging and by gwClient, which receives it in its
	 * constructor.
	 */
	private static final Logger logger = PellaVelLogger.get();

	/**
	 * Used only to choose which of the two servers is tried first. It is touched only inside
	 * synchronized methods.
	 */
	private static Random random = null;

	/**
	 * gwClient is built around this client, so each method calls setConf here with the caller's
	 * network settings before using gwClient.
	 */
	private static UrlClient urlClient = null;
	private static GwClient gwClient = null;
	static {
		DocumentBuilderFactory.newInstance();
		random = new Random();
		urlClient = new UrlClient();
		// Built once for the class with the logger, a null argument, the trust store from
		// getTSRS() and two fixed flags.
		gwClient = new GwClient(urlClient, logger, null, ArubaTrustStore.getTSRS(),false,true);
	}

	/**
	 * Holds no state. Every member is static, so instances add nothing.
	 */
	public ASUtilsRs() {
	}
	
	
	/**
	 * Returns 0 when a certificate-list call made with the user, domain and key comes back with
	 * status "OK", and -1 for any other status. It returns -4 when the config or user name is
	 * missing, when the key is empty, or when both servers throw. Example: the first server throws
	 * and the second answers "KO", giving -1.
	 */
	public static synchronized int checkPassword(ConfigParameter configParameter, String key) {
		int error_code = -4;

		if (configParameter == null || configParameter.getUserNameAS() == null
				|| configParameter.getUserNameAS().equals(""))
			return error_code;

		// An empty key skips the network entirely, so the result stays -4.
		if (!key.equals("")) {
			String gwURL1;
			String gwURL2;
			// Sceglie a caso quale dei due server provare per primo
			int rnd = random.nextInt(2);
			if (rnd == 0) {
				gwURL1 = configParameter.getServerAS();
				gwURL2 = configParameter.getServerAS2();
			} else {
				gwURL1 = configParameter.getServerAS2();
				gwURL2 = configParameter.getServerAS();
			}

			urlClient.setConf(configParameter.getNetConf());
			// Enforce mode is on only when the configured value equals "S" exactly. Any other
			// value, including "s", turns it off.
			gwClient.setEnforceMode(configParameter.getEnforceMode().equals("S"));

			CertsListRequest certListReq = new CertsListRequest();
			Auth auth = new Auth();
			auth.setDomain(configParameter.getUserDomainAS());
			auth.setUser(configParameter.getUserNameAS());
			auth.setUserPWD(key);
			certListReq.setIdentity(auth);

			configParameter.getASMUSTURL();
			CertListResponse certListRes = null;
			try {
				// Any Exception from the first server, not only an I/O failure, triggers the
				// single attempt on the other server.
				certListRes = gwClient.certlistop(gwURL1, certListReq);
			} catch (Exception e) {
				logger.error("Errore Primario");
				logger.error(null, e);
				try {
					certListRes = gwClient.certlistop(gwURL2, certListReq);
				} catch (Exception e1) {
					logger.error("Errore Secondario");
					logger.error(null, e1);
				}
			}
			// A null response means both attempts threw, so the result keeps its initial -4.
			if (certListRes != null) {
				if (certListRes.getStatus().equals("OK")) { 
					error_code = 0;
				} else{ 
					error_code = -1;
				} 
			}
		}
		return error_code;
	}

	/**
	 * Returns normally only when the gateway's return_code is "0000"; every other outcome throws
	 * ACPException. The call goes ahead when either the key or the configured delegated password
	 * is non-empty, so the key may be null here.
	 */
	public static synchronized void userStatus(ConfigParameter configParameter, String key) throws ACPException {
		
		String return_code = null;
		if (configParameter != null && configParameter.getUserNameAS() != null
				&& !configParameter.getUserNameAS().equals("")
				&& ((key != null && !key.equals("")) || (!configParameter.getAs_delegated_password().equals("")))) {
			String gwURL1;
			String gwURL2;
			int rnd = random.nextInt(2);
			if (rnd == 0) {
				gwURL1 = configParameter.getServerAS();
				gwURL2 = configParameter.getServerAS2();
			} else {
				gwURL1 = configParameter.getServerAS2();
				gwURL2 = configParameter.getServerAS();
			}

			urlClient.setConf(configParameter.getNetConf());
			gwClient.setEnforceMode(configParameter.getEnforceMode().equals("S"));

			CertsListRequest certListReq = new CertsListRequest();
			Auth auth = new Auth();
			auth.setDomain(configParameter.getUserDomainAS());
			auth.setUser(configParameter.getUserNameAS());
			auth.setUserPWD(key);
			// The delegated user, password and domain are copied into Auth only when a delegated
			// user is configured.
			if (configParameter.getAs_delegated_user() != null
					&& !configParameter.getAs_delegated_user().equals("")) {
				auth.setDelegated_user(configParameter.getAs_delegated_user());
				auth.setDelegated_password(configParameter.getAs_delegated_password());
				auth.setDelegated_domain(configParameter.getAs_delegated_domain());
			}
			certListReq.setIdentity(auth);

			configParameter.getASMUSTURL();
			CertListResponse certListRes = null;
			// Only IOException is caught here. Any other exception from certlistop leaves this
			// method unhandled and reaches the caller.
			try {
				certListRes = gwClient.certlistop(gwURL1, certListReq);
			} catch (IOException e) {
				logger.error("Errore Primario");
				logger.error(null, e);
				try {
					certListRes = gwClient.certlistop(gwURL2, certListReq);
				} catch (IOException e1) {
					logger.error("Errore Secondario");
					logger.error(null, e1);
				}
			}
			if (certListRes != null) {
				return_code = certListRes.getReturn_code();
			}
		}
		// A null code covers three cases: the preconditions skipped the call, both servers threw
		// IOException, or the response had no return code. All three become "Connection Error"
		// with code "FFFF". Codes 0001 to 0009 and 0011 get their own messages. Any other
		// non-"0000" code, such as "0010", becomes "UNKNOW ERROR".
		if(return_code!=null) {
		      if(!return_code.equals("0000")) {
		    	  if(return_code.equals("0001"))
					throw new ACPException("Invalid User","0001");
			      else if(return_code.equals("0002"))
						throw new ACPException("Invalid Password","0002");
				  else if(return_code.equals("0003"))
						throw new ACPException("Invalid OTP","0003");
				  else if(return_code.equals("0004"))
						throw new ACPException("Invalid Delegating User","0004");
				  else if(return_code.equals("0005"))
						throw new ACPException("Invalid Delegating Password","0005");
				  else if(return_code.equals("0006"))
						throw new ACPException("User Cert Change","0006");
				  else if(return_code.equals("0007"))
						throw new ACPException("User Lock","0007");
				  else if(return_code.equals("0008"))
						throw new ACPException("Delegating User Lock","0008");
				  else if(return_code.equals("0009"))
						throw new ACPException("Invalid User Status","0009");
				  else if(return_code.equals("0011"))
						throw new ACPException("User Cert Not Valid","0011");
				  else
				      throw new ACPException("UNKNOW ERROR","FFFF");
		       }
		}else 
			throw new ACPException("Connection Error","FFFF");
		
	}
	/**
	 * Passes only the session type and identity to gwClient, with no server URL and no retry. It
	 * returns the gateway's string, "KO" when the config or credentials are missing, or "KO-" plus
	 * the exception message when the call throws. An exception with a null message gives
	 * "KO-null".
	 */
	public static synchronized String createSession(String type, ConfigParameter configParameter, String key) {

		String res = "KO";
		if (configParameter == null || configParameter.getUserNameAS() == null
				|| configParameter.getUserNameAS().equals(""))
			return res;

		if ((key != null && !key.equals("")) || (!configParameter.getAs_delegated_password().equals(""))) {

			urlClient.setConf(configParameter.getNetConf());
			
			gwClient.setEnforceMode(configParameter.getEnforceMode().equals("S"));

			Auth auth = new Auth();
			auth.setDomain(configParameter.getUserDomainAS());
			auth.setUser(configParameter.getUserNameAS());
			auth.setUserPWD(key);

			try {
				res = gwClient.create_session(type, auth);
			} catch (Exception e) {
				res = "KO-"+e.getMessage();
				logger.error(null, e);
			}
		}
		return res;
	}
	/**
	 * Follows the same pattern as createSession and also sends sessionID. The result strings and
	 * their defaults are the same.
	 */
	public static synchronized String closeSession(String type, ConfigParameter configParameter, String key, String sessionID) {

		String res = "KO";
		if (configParameter == null || configParameter.getUserNameAS() == null
				|| configParameter.getUserNameAS().equals(""))
			return res;

		if ((key != null && !key.equals("")) || (!configParameter.getAs_delegated_password().equals(""))) {
			urlClient.setConf(configParameter.getNetConf());

			gwClient.setEnforceMode(configParameter.getEnforceMode().equals("S"));
		
			CloseSessionRequest closeSessionRequest = new CloseSessionRequest();
			Auth auth = new Auth();
			auth.setDomain(configParameter.getUserDomainAS());
			auth.setUser(configParameter.getUserNameAS());
			auth.setUserPWD(key);
			closeSessionRequest.setIdentity(auth);
			closeSessionRequest.setSession_id(sessionID);

			try {
				res = gwClient.close_session(type, closeSessionRequest);
			} catch (Exception e) {
				res = "KO-"+e.getMessage();
				logger.error(null, e);
			}
		}
		return res;
	}

	
	/**
	 * Calls only getServerAS(), with no second server. Any exception is logged by message only,
	 * and the result stays null. It returns the response key only when the status is "OK". It also
	 * returns null when the config or user name is missing or no credential is present.
	 */
	public static synchronized String retrivePin(String type, ConfigParameter configParameter, String otp) {
		String result = null;
		if (configParameter == null || configParameter.getUserNameAS() == null
				|| configParameter.getUserNameAS().equals(""))
			return result;

		if ((otp != null && !otp.equals("")) || (!configParameter.getAs_delegated_password().equals(""))) {
			urlClient.setConf(configParameter.getNetConf());
			
			gwClient.setEnforceMode(configParameter.getEnforceMode().equals("S"));
			
			CertsListRequest certListReq = new CertsListRequest();
			Auth auth = new Auth();
			auth.setDomain(configParameter.getUserDomainAS());
			auth.setUser(configParameter.getUserNameAS());
			auth.setUserPWD(otp);
			if (configParameter.getAs_delegated_user() != null
					&& !configParameter.getAs_delegated_user().equals("")) {
				auth.setDelegated_user(configParameter.getAs_delegated_user());
				auth.setDelegated_password(configParameter.getAs_delegated_password());
				auth.setDelegated_domain(configParameter.getAs_delegated_domain());
			}
			certListReq.setIdentity(auth);

			configParameter.getASMUSTURL();
			CertListResponse certListRes = null;
			String gwURL = configParameter.getServerAS();
			try {
				certListRes = gwClient.certlistop(gwURL, certListReq);
			} catch (Exception e) {
				logger.error("Errore Primario");
			}
			if (certListRes != null)
				if (certListRes.getStatus().equals("OK")) {
					result = certListRes.getKey();
				}
		}

		return result;
	}

	
	/**
	 * The identity carries the configured password from getPasswordAS() together with the given
	 * OTP. On status "OK" the temporary password is returned. Any other status string is returned
	 * unchanged: a response with status "KO-0002" yields "KO-0002". "KO" means the config was
	 * missing or neither server answered.
	 */
	public static synchronized String retriveTempPin(ConfigParameter configParameter, String otp) {
		String res = "KO";
		if (configParameter == null || configParameter.getUserNameAS() == null
				|| configParameter.getUserNameAS().equals(""))
			return res;

		// An empty OTP skips the call and returns "KO".
		if (!otp.equals("")) {
			String gwURL1;
			String gwURL2;
			int rnd = random.nextInt(2);
			if (rnd == 0) {
				gwURL1 = configParameter.getServerAS();
				gwURL2 = configParameter.getServerAS2();
			} else {
				gwURL1 = configParameter.getServerAS2();
				gwURL2 = configParameter.getServerAS();
			}

			urlClient.setConf(configParameter.getNetConf());

			gwClient.setEnforceMode(configParameter.getEnforceMode().equals("S"));
			
			TempPwdRequest request = new TempPwdRequest();
			Auth auth = new Auth();

			auth.setDomain(configParameter.getUserDomainAS());
			auth.setUser(configParameter.getUserNameAS());
			auth.setUserPWD(configParameter.getPasswordAS());
			auth.setOtpPwd(otp);

			request.setIdentity(auth);

			configParameter.getASMUSTURL();
			TempPwdResponse response = null;
			try {
				response = gwClient.temppwd(gwURL1, request);
			} catch (Exception e) {
				logger.error("Errore Primario");
				logger.error(null, e);
				try {
					response = gwClient.temppwd(gwURL2, request);
				} catch (Exception e1) {
					logger.error("Errore Secondario");
					logger.error(null, e1);
				}
			}
			if (response != null) {
				if (response.getStatus().equals("OK")) {
					res = response.getTmppwd();
				} else {
					res = response.getStatus();
				}
			}
		}
		return res;
	}

	
	/**
	 * Asks the gateway to send a credential of the given type, using the configured user and
	 * password. It returns whatever string send_credential produced. "KO" is returned only when
	 * the preconditions fail or both servers throw.
	 */
	public static synchronized String sendCred(ConfigParameter configParameter, String typeAuth) {

		String res = "KO";
		if (configParameter == null || configParameter.getUserNameAS() == null
				|| configParameter.getUserNameAS().equals(""))
			return res;

		if (!typeAuth.equals("")) {
			String gwURL1;
			String gwURL2;
			int rnd = random.nextInt(2);
			if (rnd == 0) {
				gwURL1 = configParameter.getServerAS();
				gwURL2 = configParameter.getServerAS2();
			} else {
				gwURL1 = configParameter.getServerAS2();
				gwURL2 = configParameter.getServerAS();
			}

			urlClient.setConf(configParameter.getNetConf());

			gwClient.setEnforceMode(configParameter.getEnforceMode().equals("S"));

			SendCredential request = new SendCredential();
			Auth auth = new Auth();

			auth.setDomain(configParameter.getUserDomainAS());
			auth.setUser(configParameter.getUserNameAS());
			auth.setUserPWD(configParameter.getPasswordAS());

			request.setIdentity(auth);
			request.setTypeAuth(typeAuth);

			configParameter.getASMUSTURL();
			String temppwd = null;
			try {
				temppwd = gwClient.send_credential(gwURL1, request);
			} catch (Exception e) {
				logger.error("Errore Primario");
				logger.error(null, e);
				try {
					temppwd = gwClient.send_credential(gwURL2, request);
				} catch (Exception e1) {
					logger.error("Errore Secondario");
					logger.error(null, e1);
				}
			}
			if (temppwd != null)
				res = temppwd;
		}
		return res;
	}

	
	/**
	 * Checks the OTP against the configured user and password through verify_otp, trying the
	 * second server on failure. It returns the gateway's string, or "KO" when the preconditions
	 * fail or both servers throw.
	 */
	public static synchronized String verifyPin(ConfigParameter configParameter, String otp) {
		String res = "KO";
		if (configParameter == null || configParameter.getUserNameAS() == null
				|| configParameter.getUserNameAS().equals(""))
			return res;

		if (!otp.equals("")) {
			String gwURL1;
			String gwURL2;
			int rnd = random.nextInt(2);
			if (rnd == 0) {
				gwURL1 = configParameter.getServerAS();
				gwURL2 = configParameter.getServerAS2();
			} else {
				gwURL1 = configParameter.getServerAS2();
				gwURL2 = configParameter.getServerAS();
			}

			urlClient.setConf(configParameter.getNetConf());

			gwClient.setEnforceMode(configParameter.getEnforceMode().equals("S"));

			StrongCredential request = new StrongCredential();
			Auth auth = new Auth();

			auth.setDomain(configParameter.getUserDomainAS());
			auth.setUser(configParameter.getUserNameAS());
			auth.setUserPWD(configParameter.getPasswordAS());
			auth.setOtpPwd(otp);

			request.setIdentity(auth);

			configParameter.getASMUSTURL();
			String temppwd = null;
			try {
				temppwd = gwClient.verify_otp(gwURL1, request);
			} catch (Exception e) {
				logger.error("Errore Primario");
				logger.error(null, e);
				try {
					temppwd = gwClient.verify_otp(gwURL2, request);
				} catch (Exception e1) {
					logger.error("Errore Secondario");
					logger.error(null, e1);
				}
			}
			if (temppwd != null)
				res = temppwd;
		}
		return res;
	}

	
	/**
	 * Error code -4 is the default for an empty blob, for no response, and for any status not
	 * handled below. Unlike the other methods, this one does not check configParameter, which is
	 * read directly. The identity has domain and user but no password. Authentication rests on the
	 * "CNS2" type and the blob.
	 */
	public static synchronized CNSSession openCNSSession(ConfigParameter configParameter, String userID, String domain, byte[] blobvalue) {
		
		CNSSession cnsSession = new CNSSession();
		cnsSession.setError_code(-4);
		
		if (blobvalue == null || blobvalue.length <= 0)
			return cnsSession;

			String gwURL1;
			String gwURL2;
			int rnd = random.nextInt(2);
			if (rnd == 0) {
				gwURL1 = configParameter.getServerAS();
				gwURL2 = configParameter.getServerAS2();
			} else {
				gwURL1 = configParameter.getServerAS2();
				gwURL2 = configParameter.getServerAS();
			}

			urlClient.setConf(configParameter.getNetConf());

			gwClient.setEnforceMode(configParameter.getEnforceMode().equals("S"));
			
			TempPwdRequestEx tmpPwdRequest = new TempPwdRequestEx();

			Auth auth = new Auth();
			auth.setDomain(configParameter.getUserDomainAS());
			auth.setUser(configParameter.getUserNameAS());

			tmpPwdRequest.setIdentity(auth);
			tmpPwdRequest.setTypeAuth("CNS2");
			tmpPwdRequest.setBlobvalue(blobvalue);

			configParameter.getASMUSTURL();
			TempPwdResponseEx tmpPwdResponse = null;
			try {
				tmpPwdResponse = gwClient.temppwd_ext(gwURL1, tmpPwdRequest);
			} catch (Exception e) {
				logger.error("Errore Primario");
				logger.error(null, e);
				try {
					tmpPwdResponse = gwClient.temppwd_ext(gwURL2, tmpPwdRequest);
				} catch (Exception e1) {
					logger.error("Errore Secondario");
					logger.error(null, e1);
				}
			}
			if (tmpPwdResponse != null) {
				if (tmpPwdResponse.getStatus().equals("OK")) {

					// A fresh session replaces the -4 placeholder. The user name and domain come
					// from the arguments, not from the config.
					cnsSession = new CNSSession();
					cnsSession.setTmp_password(tmpPwdResponse.getCns_session());
					cnsSession.setTmp_otp(tmpPwdResponse.getTmppwd());
					cnsSession.setUser_name(userID);
					cnsSession.setDomain(domain);
					cnsSession.setError_code(0);

				} else if(tmpPwdResponse.getStatus().equals("KO-0001")) {
					cnsSession.setError_code(1);
				}else if(tmpPwdResponse.getStatus().equals("KO-0002")) {
					cnsSession.setError_code(2);
				}else if(tmpPwdResponse.getStatus().equals("KO-0003")) {
					cnsSession.setError_code(3);
				}else if(tmpPwdResponse.getStatus().equals("KO-0004")) {
					cnsSession.setError_code(4);
				}
			}
		 
		return cnsSession;
	}
	
	/**
	 * Returns a CertListResponseInfo only when the status is "OK", and null otherwise. The request
	 * is sent exactly as the caller built it. The config supplies only the server choice and the
	 * network settings.
	 */
	public static synchronized CertListResponseInfo certList(ConfigParameter configParameter, CertsListRequest certsListRequest) {
		CertListResponseInfo certListResponse = null;
		String asmusturl = null;
		if (configParameter == null || configParameter.getUserNameAS() == null
				|| configParameter.getUserNameAS().equals(""))
			return certListResponse;

			String gwURL1 = "";
			String gwURL2;
			// When getASMUSTURL() is set, that URL is the only target. gwURL2 is left empty and is
			// never used, because the fallback below checks the same condition.
			if (configParameter.getASMUSTURL() != null ) {
				gwURL1 = configParameter.getASMUSTURL();
				gwURL2 = ""; 
			} else {
				int rnd = random.nextInt(2);
				if (rnd == 0) {
					gwURL1 = configParameter.getServerAS();
					gwURL2 = configParameter.getServerAS2();
				} else {
					gwURL1 = configParameter.getServerAS2();
					gwURL2 = configParameter.getServerAS();
				}
			}
			
			urlClient.setConf(configParameter.getNetConf());

			gwClient.setEnforceMode(configParameter.getEnforceMode().equals("S"));

			CertListResponse certListResponseTmp = null;
			try {
				certListResponseTmp = gwClient.certlistop(gwURL1, certsListRequest);
				// This assignment runs only after certlistop returns. asmusturl therefore names
				// the server that actually answered, and it is stored as serviceurl.
				asmusturl = gwURL1;
			} catch (Exception e) {
				logger.error("Errore Primario");
				logger.error(null, e);
				if(configParameter.getASMUSTURL() == null) {
					try {
						certListResponseTmp = gwClient.certlistop(gwURL2, certsListRequest);
						asmusturl = gwURL2;
					} catch (Exception e1) {
						logger.error("Errore Secondario");
						logger.error(null, e1);
					}
				}
			}
			if (certListResponseTmp != null) {
				if (certListResponseTmp.getStatus().equals("OK")) {

					certListResponse = new CertListResponseInfo();

					certListResponse.setCertlist(certListResponseTmp.getCertlist());
					certListResponse.setDescription(certListResponseTmp.getDescription());
					certListResponse.setKey(certListResponseTmp.getKey());
					certListResponse.setReturn_code(certListResponseTmp.getReturn_code());
					certListResponse.setStatus(certListResponseTmp.getStatus());
					certListResponse.setServiceurl(asmusturl);
				}
			}
			
		return certListResponse;
	}
	
	
	/***
	 * Chiamata auth_methods
	 * 
	 * **/
	
	public static synchronized String[] auth_methods(ConfigParameter configParameter, Auth auth) {
		// Uses the same server choice as certList: the fixed URL alone when getASMUSTURL() is set,
		// otherwise a random order with one retry. The caller's Auth is forwarded unchanged.
		String[] authMethods = null;
		if (configParameter == null || configParameter.getUserNameAS() == null
				|| configParameter.getUserNameAS().equals(""))
			return authMethods;

			String gwURL1 = "";
			String gwURL2;
			if (configParameter.getASMUSTURL() != null ) {
				gwURL1 = configParameter.getASMUSTURL();
				gwURL2 = ""; 
			} else {
				int rnd = random.nextInt(2);
				if (rnd == 0) {
					gwURL1 = configParameter.getServerAS();
					gwURL2 = configParameter.getServerAS2();
				} else {
					gwURL1 = configParameter.getServerAS2();
					gwURL2 = configParameter.getServerAS();
				}
			}

			urlClient.setConf(configParameter.getNetConf());

			gwClient.setEnforceMode(configParameter.getEnforceMode().equals("S"));

			String[] authMethodsTmp = null;
			try {
				authMethodsTmp = gwClient.auth_methods(gwURL1, auth);
			} catch (Exception e) {
				logger.error("Errore Primario");
				logger.error(null, e);
				if(configParameter.getASMUSTURL() == null) {
					try {
						authMethodsTmp = gwClient.auth_methods(gwURL2, auth);
					} catch (Exception e1) {
						logger.error("Errore Secondario");
						logger.error(null, e1);
					}
				}
			}
			// The result is null when the config is missing, when every attempt threw, or when the
			// gateway returned null.
			if (authMethodsTmp != null) {
				authMethods = authMethodsTmp;
			}
			
		return authMethods;
	}
	
	
	/***
	 * Chiamata retrive_credential
	 * 
	 * **/
	
	public static synchronized RetriveCredentialReturn retrive_credential(ConfigParameter configParameter, RetriveCredential request) {
		// The caller's RetriveCredential is forwarded unchanged. The config is used only for the
		// user-name check, the choice of server and the network settings. The result is null when
		// the preconditions fail or no attempt succeeds.
		RetriveCredentialReturn retCred = null;
		if (configParameter == null || configParameter.getUserNameAS() == null
				|| configParameter.getUserNameAS().equals(""))
			return retCred;

			String gwURL1 = "";
			String gwURL2;
			if (configParameter.getASMUSTURL() != null ) {
				gwURL1 = configParameter.getASMUSTURL();
				gwURL2 = ""; 
			} else {
				int rnd = random.nextInt(2);
				if (rnd == 0) {
					gwURL1 = configParameter.getServerAS();
					gwURL2 = configParameter.getServerAS2();
				} else {
					gwURL1 = configParameter.getServerAS2();
					gwURL2 = configParameter.getServerAS();
				}
			}

			urlClient.setConf(configParameter.getNetConf());

			gwClient.setEnforceMode(configParameter.getEnforceMode().equals("S"));

			RetriveCredentialReturn credential = null;
			try {
				credential = gwClient.retrive_credential(gwURL1, request);
			} catch (Exception e) {
				logger.error("Errore Primario");
				logger.error(null, e);
				// Without a fixed URL the other server gets one attempt. With a fixed URL the
				// first failure is final.
				if(configParameter.getASMUSTURL() == null) {
					try {
						credential = gwClient.retrive_credential(gwURL2, request);
					} catch (Exception e1) {
						logger.error("Errore Secondario");
						logger.error(null, e1);
					}
				}
			}
			if (credential != null) {
				retCred = credential;
			}
			
		return retCred;
	}
	 
}
