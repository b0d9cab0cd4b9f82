/*
 * Holds the signing, timestamp, remote-signing, CRL and network settings for one runtime type, and
 * saves them as a one-section INI file in the .arDigiSign directory under the user's home. The
 * constructor builds each value in layers: the field defaults, then the zalmeno.default.* system
 * properties, then the INI file picked by runtime type, then upgrade steps based on the file's
 * version. On a first run, when the directory does not exist, it writes the defaults instead.
 * Proxy and timeout settings live in a NetworkConfig, and the accessors here forward to it. save()
 * rewrites the whole file from the current fields, and the constructor also sets the JVM default
 * Locale from lang.
 */
package it.ralvanex.ca.utils;

import it.ralvanex.ca.provider.remotesign.CNSSession;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.urlutils.NetworkConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Locale;
import java.util.prefs.Preferences;

import org.ini4j.Ini;
import org.ini4j.IniPreferences;
import org.ini4j.Profile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigParameter implements KeyStore.LoadStoreParameter  {
	
	/**
	 * The runtime type picks the INI file name and some defaults: the server type starts with
	 * p11on and crlOnMemory set to F, only the applet type builds its NetworkConfig with true, and
	 * only the app type gets the remote-sign URL and proxy-discovery upgrades.
	 */
	public static final int CONFIG_RUNTIMETYPE_APPLET=0;
	public static final int CONFIG_RUNTIMETYPE_APP=1;
	public static final int CONFIG_RUNTIMETYPE_SRV=2;
	
	public static final String CONFIG_DEFAULT_ARUBAPROXYURL="http://192.168.46.106:8080/ArubaProxy/ProxyRequest";
	/**
	 * Not final, because the constructor replaces it from the zalmeno.default.tsaurl system
	 * property. The change then affects every later instance.
	 */
	public static String CONFIG_DEFAULT_TSAURL="https://tsa.example/tsa/ngrequest.php";
	public static final String CONFIG_DEFAULT_REMOTESIGN1="https://app1.signer.example/ArubaSignerService/webresources/signerservice";
	public static final String CONFIG_DEFAULT_REMOTESIGN2="https://app2.signer.example/ArubaSignerService/webresources/signerservice";
	public static final String CONFIG_DEFAULT_PPTURL="https://papertoken.example/ArubaIDFe/papertoken";
	
	/**
	 * Yes/no options are kept as the strings S (on) and F (off), the same encoding save() uses for
	 * autoProxy.
	 */
	private String cacheCRL="F"; 
	private String preferOCSP="F";
	private int runtimeType=CONFIG_RUNTIMETYPE_APP;	
	private String arubaProxyUrl=CONFIG_DEFAULT_ARUBAPROXYURL;
	private String TSAUrl=CONFIG_DEFAULT_TSAURL;
	private String TSAAlternativeUrl="";
	private String serverAS=CONFIG_DEFAULT_REMOTESIGN1;
	private String userNameAS="";
	private String serverAS2=CONFIG_DEFAULT_REMOTESIGN2;
	private String userDomainAS="firma";
	private String passwordAS="";
	private String ASUseCNS="F";
	private String TSAPolicy="";
	private String TSAUser=""; 
	private String TSAPassword="";
	private String userHome="";
	private String userDir="";
	private String p11on="S";
	
	private String session="NOSESSION";	
	private String ASMUSTURL=null;
	
	private String asDelegatedUser = ""; 
	private String asDelegatedPassword = ""; 
	private String asDelegatedDomain = ""; 
	private String p11override="";
	private String ignoreAtr="F";
	private String preferPdfCades="S";
	/**
	 * The constructor reads the file's version only into a local for the upgrade steps and leaves
	 * this field at 4. The next save() therefore stamps 4, and each upgrade runs once.
	 */
	private String version="4";
	private String crlOnMemory="F";
	private String disableVerCertStatus="F";
		
	private String crlProxy="";
	private String crlProxyPort="";
	
	private String pptUrl=CONFIG_DEFAULT_PPTURL;
	
	/**
	 * The constructor creates this for every runtime type before it reads anything, so the
	 * forwarding accessors can rely on it after construction.
	 */
	private NetworkConfig netConf = null;
	
	public boolean isAutomaticProxyDiscovery() {
		return netConf.isAutomaticProxyDiscovery();
	}
	public void setAutomaticProxyDiscovery(boolean val) {		
		this.netConf.setAutomaticProxyDiscovery(val);
	}
	public String getDisableVerCertStatus() {
		return disableVerCertStatus;
	}
	public void setDisableVerCertStatus(String disableVerCertStatus) {
		this.disableVerCertStatus = disableVerCertStatus;
	}
	public NetworkConfig getNetConf() {
		return netConf;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getEnforceMode() {
		return this.netConf.getEnforceMode();
	}
	public void setEnforceMode(String enforceMode) {
		this.netConf.setEnforceMode(enforceMode);		
	}
	public String getConnectionTimeOut() {
		return this.netConf.getConnectionTimeOut();
	}
	public void setConnectionTimeOut(String connectionTimeOut) {
		this.netConf.setConnectionTimeOut(connectionTimeOut);		
	}
	public String getReadTimeOut() {
		return this.netConf.getReadTimeOut();
	}
	public void setReadTimeOut(String readTimeOut) {
		this.netConf.setReadTimeOut(readTimeOut);
	}
	public String getPreferpdfcades() {
		return preferPdfCades;
	}
	public void setPreferpdfcades(String preferpdfcades) {
		this.preferPdfCades = preferpdfcades;
	}
	public String getIgnoreatr() {
		return ignoreAtr;
	}
	public void setIgnoreatr(String ignoreatr) {
		this.ignoreAtr = ignoreatr;
	}
	public String getP11override() {
		return p11override;
	}
	public void setP11override(String p11override) {
		this.p11override = p11override;
	}
	public String getASMUSTURL() {
		return ASMUSTURL;
	}
	public void setASMUSTURL(String aSMUSTURL) {
		ASMUSTURL = aSMUSTURL;
	}
	public String getCrlOnMemory() {
		return crlOnMemory;
	}
	public void setCrlOnMemory(String crlOnMemory) {
		this.crlOnMemory = crlOnMemory;
	}
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigParameter.class.getName());
	private CNSSession cnssession=null;
	
	/**
	 * Passes the class logger to NetworkConfig.
	 */
	public ConfigParameter(int runtimeType) {
		this(runtimeType,  LOGGER);
	}
	private String lang="";
	private String scriptStatus="0";
	private String ntlmsupoort="F";
	public ConfigParameter(int runtimeType, Logger arubaLogger) {
		// The overridden default is set before the file is read, so an empty ArFDTsaUrl key falls
		// back to the property value.
		String CONFIG_DEFAULT_TSAURL_PROP = System.getProperty("zalmeno.default.tsaurl");
		lang=System.getProperty("user.language");
	    if (CONFIG_DEFAULT_TSAURL_PROP!=null && !CONFIG_DEFAULT_TSAURL_PROP.equals(""))
	    	CONFIG_DEFAULT_TSAURL=CONFIG_DEFAULT_TSAURL_PROP;
	    
		// igo ends up as the non-empty property value or F, and it is the fallback when the INI
		// ignoreatr key is empty, so a property value survives a file that leaves the key blank.
		String igo="F";
		if ((igo=System.getProperty("zalmeno.default.ignoreatr"))!=null && !igo.equals(""))
		  ignoreAtr = igo;
		else igo="F";
		
		// Same pattern as igo: ppde is the non-empty property value or S, and it is the fallback
		// for an empty preferpdfcades key.
		String ppde="S";
		if ((ppde=System.getProperty("zalmeno.default.preferpdfcades"))!=null && !ppde.equals(""))
			preferPdfCades = ppde;
		else ppde="S";


		this.runtimeType=runtimeType;
		if (runtimeType!=ConfigParameter.CONFIG_RUNTIMETYPE_APPLET)
			netConf = new NetworkConfig(arubaLogger, false);
		else
			netConf = new NetworkConfig(arubaLogger, true);
		
		userHome=System.getProperty("user.home");
		userDir=System.getProperty("user.dir");
		
		String arDigiDir=userHome+File.separator+".arDigiSign";
		File arDigiFile=new File(arDigiDir);
		// In-memory CRL handling starts on for every runtime but the server one; a non-empty
		// crlOnMemory key in the file overrides it.
		if (this.runtimeType!=ConfigParameter.CONFIG_RUNTIMETYPE_SRV)
			crlOnMemory="S";
		else crlOnMemory="F";

		if (arDigiFile.exists()) {
			
			try {				
				File f = null;
				// An unknown runtime type throws here; the catch below logs it, and every setting
				// keeps its default.
				if (runtimeType==ConfigParameter.CONFIG_RUNTIMETYPE_APP) 
					f = new File(arDigiDir+File.separator+"arDigiCore.ini");
				else if  (runtimeType==ConfigParameter.CONFIG_RUNTIMETYPE_APPLET)
						f = new File(arDigiDir+File.separator+"arDigiCore_applet.ini");
				else if  (runtimeType==ConfigParameter.CONFIG_RUNTIMETYPE_SRV)
					f = new File(arDigiDir+File.separator+"arDigiCore_srv.ini");					
				else throw new Exception("Errore tipo runtime non supportato");

				if (f.exists()) {
					
					// ini4j's IniPreferences exposes each INI section as a Preferences node. Every
					// value below comes from the arDigiSign section, and get() returns the given
					// default when a key is missing.
					Preferences preferences = new IniPreferences(new Ini(f));
					

					// A missing or empty ArFDTsaUrl keeps the default TSA URL instead of an empty
					// one.
					if (preferences.node("arDigiSign").get("ArFDTsaUrl", "").equals(""))
						this.TSAUrl=CONFIG_DEFAULT_TSAURL;
					else this.TSAUrl=preferences.node("arDigiSign").get("ArFDTsaUrl", "");
					TSAAlternativeUrl=preferences.node("arDigiSign").get("TSAAlternativeUrl", "");
					TSAUser=preferences.node("arDigiSign").get("ArFDTsaUser", "");
					TSAPassword=preferences.node("arDigiSign").get("ArFDTsaPassword", "");
					TSAPolicy=preferences.node("arDigiSign").get("ArFDTsaPolicy", "");
					netConf.setProxy(preferences.node("arDigiSign").get("ArFDProxyName", ""));
					netConf.setProxyPort(preferences.node("arDigiSign").get("ArFDProxyPort", ""));
					netConf.setUserProxy(preferences.node("arDigiSign").get("ArFDProxyUser", ""));
					netConf.setPasswordProxy(preferences.node("arDigiSign").get("ArFDProxyPassword", ""));
					netConf.setSocksProxy(preferences.node("arDigiSign").get("ArFDSocks5Name", ""));
					netConf.setSocksProxyPort(preferences.node("arDigiSign").get("ArFDSocks5Port", ""));
					netConf.setSocksUserProxy(preferences.node("arDigiSign").get("ArFDSocks5User", ""));
					netConf.setSocksPasswordProxy(preferences.node("arDigiSign").get("ArFDSocks5Password", ""));
					// For these three flags, a missing or empty value becomes F.
					cacheCRL=(preferences.node("arDigiSign").get("cacheCRL", "").equals(""))? "F":preferences.node("arDigiSign").get("cacheCRL", "");   
					preferOCSP=(preferences.node("arDigiSign").get("preferOCSP", "").equals(""))?"F":preferences.node("arDigiSign").get("preferOCSP", "");  
					ASUseCNS=(preferences.node("arDigiSign").get("ASUseCNS", "").equals(""))?"F":preferences.node("arDigiSign").get("ASUseCNS", "");					
					p11override=preferences.node("arDigiSign").get("p11override", "");
				
					ignoreAtr=(preferences.node("arDigiSign").get("ignoreatr", "").equals(""))?igo:preferences.node("arDigiSign").get("ignoreatr", "");
					preferPdfCades=(preferences.node("arDigiSign").get("preferpdfcades", "").equals(""))?ppde:preferences.node("arDigiSign").get("preferpdfcades", "");
					// Timeouts stay as strings; a missing or empty key gives 14000 for reading and
					// 4000 for connecting.
					netConf.setReadTimeOut(preferences.node("arDigiSign").get("readTimeOut", "").equals("")? "14000":preferences.node("arDigiSign").get("readTimeOut", "")); 
					netConf.setConnectionTimeOut(preferences.node("arDigiSign").get("connectionTimeOut", "").equals("")? "4000":preferences.node("arDigiSign").get("connectionTimeOut", ""));
					
					// A missing autoProxy key reads as S, which turns discovery on; any value
					// other than S turns it off.
					netConf.setAutomaticProxyDiscovery(preferences.node("arDigiSign").get("autoProxy", "S").equals("S"));
					
					crlProxy=preferences.node("arDigiSign").get("crlProxy", "");
					crlProxyPort=preferences.node("arDigiSign").get("crlProxyPort", "");
					// lang from the file replaces the user.language value set earlier, and an
					// empty value restores it.
					lang=preferences.node("arDigiSign").get("lang", "");
					scriptStatus=preferences.node("arDigiSign").get("script_status", "0");
					
					if (lang.equals("")) {
						lang=System.getProperty("user.language");
					}
					
					// Read only to drive the upgrade steps below; it is not stored in a field.
					String versionS=preferences.node("arDigiSign").get("version", "");
					
					// For crlOnMemory, ServerAS, ServerAS2 and pptUrl, an empty value keeps the
					// earlier default instead of blanking the setting.
					if (!preferences.node("arDigiSign").get("crlOnMemory", "").equals(""))
						crlOnMemory=preferences.node("arDigiSign").get("crlOnMemory", "");
					
					if (!preferences.node("arDigiSign").get("ServerAS", "").equals(""))
						serverAS=preferences.node("arDigiSign").get("ServerAS", "");				
					
					userNameAS=preferences.node("arDigiSign").get("UserNameAS", "");	
					
					if (!preferences.node("arDigiSign").get("ServerAS2", "").equals(""))
						serverAS2=preferences.node("arDigiSign").get("ServerAS2", "");					
					
					if (!preferences.node("arDigiSign").get("pptUrl", "").equals(""))
						pptUrl=preferences.node("arDigiSign").get("pptUrl", "");
					
					// A missing key falls back to the zalmeno.default.rsdomain property, then
					// "firma". An empty value present in the file is kept as empty.
					userDomainAS=preferences.node("arDigiSign").get("UserDomainAS", System.getProperty("zalmeno.default.rsdomain","firma")) ; 
					
					// S sets the NetworkConfig provider name to ApacheHttpClientProvider; any
					// other value leaves the provider unchanged.
					ntlmsupoort=preferences.node("arDigiSign").get("ntlmsupoort", "F") ;
					if (ntlmsupoort.equals("S")) {
						netConf.setProvidername("ApacheHttpClientProvider");
					}
					
					// A missing or empty p11on becomes S for the app and applet runtimes and F for
					// the server runtime.
					if (!preferences.node("arDigiSign").get("p11on", "").equals(""))
						p11on=preferences.node("arDigiSign").get("p11on", "");					
					else { 
						if (this.runtimeType!=ConfigParameter.CONFIG_RUNTIMETYPE_SRV)
							p11on="S";
						else p11on="F";
					}
				
			        // upgrade settings written by older config versions
			        int iversion=0;
			        // A missing, empty or non-numeric version counts as 0, and 0 runs every step
			        // below. For example, version 2 in the app runtime skips the first two steps
			        // and runs the URL step and the proxy-discovery step.
			        if (versionS!=null && !versionS.equals("")) {
			        	try {
			               	iversion=Integer.parseInt(versionS);
						} catch (Exception e) {
								iversion=0;
								
						}						
			        }
			        
			    	// Each step forces its value whatever the file says, so an old file's explicit
			    	// F for preferOCSP still becomes S.
			    	if (iversion<=0) {
			    		 preferPdfCades="S";		    	
			    	}			        				       			        	
			        if (iversion<2) {
			        	 preferOCSP="S"; 
			        	
			        }			       
			        // Only URLs with these prefixes are rewritten; any other stored remote-sign
			        // URL is kept.
			        if (iversion<3 && this.runtimeType==ConfigParameter.CONFIG_RUNTIMETYPE_APP) {
			        	if (serverAS.startsWith("https://app1.signer.example/ArubaSignerService/SignerService")) {
			        		serverAS=CONFIG_DEFAULT_REMOTESIGN1;
			        	}
			        	if (serverAS2.startsWith("https://app2.signer.example/ArubaSignerService/SignerService")) {
			        		serverAS2=CONFIG_DEFAULT_REMOTESIGN2;		        		
			        	}
			        }  
			        // This overrides a stored autoProxy of F in files older than version 4.
			        if (iversion<4 && this.runtimeType==ConfigParameter.CONFIG_RUNTIMETYPE_APP) { 
			        	this.setAutomaticProxyDiscovery(true);
			        }
			        
			        Integer.parseInt(version);
			    	
				}
				else {
					// The directory exists but this runtime has no INI file: the defaults change
					// in memory only, and nothing is written until save() is called.
					if (this.runtimeType!=ConfigParameter.CONFIG_RUNTIMETYPE_SRV) {
						p11on="S";	
						userDomainAS=System.getProperty("zalmeno.default.rsdomain","firma");
					}
					else p11on="F";
					
					if (this.runtimeType==ConfigParameter.CONFIG_RUNTIMETYPE_APP)
						netConf.setAutomaticProxyDiscovery(true);
				}
				
			} catch (Exception e) {				
				// Catches read and parse failures and the unsupported-runtime exception alike.
				// Fields assigned before the failure keep their new values, and the rest stay at
				// their defaults.
				PellaVelLogger.get().error(null, e);
			}
			
			// Runs whether or not loading succeeded, but only when the directory exists; the
			// first-run branch does not set it.
			netConf.setPreferBasic(true); 
			
		}
		else { //first time
			// as without an INI file, the server runtime starts with PKCS#11 off
			if (this.runtimeType==ConfigParameter.CONFIG_RUNTIMETYPE_SRV)
				p11on="F";
			// Creates the directory and writes the current defaults, so the next construction
			// takes the loading branch.
			save();
		}
		
		// Changes the default Locale for the whole JVM, not just for this object.
		Locale.setDefault(fromString(lang));
		
	}

	/**
	 * Splits on underscores, and the -1 limit keeps trailing empty parts. One part gives a
	 * language, two give language and country, and three give language, country and variant. A
	 * third part starting with # is dropped, so sr_RS_#Latn gives sr_RS, and with four or more
	 * parts only the first three are used.
	 */
	public static Locale fromString(String locale) {
        String[] parts = locale.split("_",-1);
        if (parts.length == 1) {
            return new Locale(parts[0]);
        } else if (parts.length == 2
                || parts.length == 3 && parts[2].startsWith("#")) {
            return new Locale(parts[0], parts[1]);
        } else {
            return new Locale(parts[0], parts[1], parts[2]);
        }
    }
	
	/**
	 * Builds a fresh INI holding only the arDigiSign section and writes it over this runtime's
	 * file, so any other keys or sections in the file are lost. The key names match those the
	 * constructor reads. Fields such as passwordAS, session, the delegated credentials,
	 * arubaProxyUrl and disableVerCertStatus are not written and live only in memory.
	 */
	public void save() {
		
		String arDigiDir=userHome+File.separator+".arDigiSign";
		File arDigiFile=new File(arDigiDir);
		
		// mkdir creates only .arDigiSign itself, not any missing parent directory.
		if (!arDigiFile.exists()) {
			arDigiFile.mkdir();
		}
		File f = null;
		try {
			if (runtimeType==ConfigParameter.CONFIG_RUNTIMETYPE_APP) 
				f = new File(arDigiDir+File.separator+"arDigiCore.ini");
			else if  (runtimeType==ConfigParameter.CONFIG_RUNTIMETYPE_APPLET)
					f = new File(arDigiDir+File.separator+"arDigiCore_applet.ini");			
			else if  (runtimeType==ConfigParameter.CONFIG_RUNTIMETYPE_SRV)
				f = new File(arDigiDir+File.separator+"arDigiCore_srv.ini");
			else throw new Exception("Errore tipo runtime non supportato");
			
			Ini iniFile = new Ini();
            
			Profile.Section section = iniFile.add("arDigiSign");
			section.add("ArFDTsaUrl",TSAUrl);
			section.add("TSAAlternativeUrl",TSAAlternativeUrl);
			section.add("ArFDTsaUser",TSAUser);
			section.add("ArFDTsaPassword",TSAPassword);
			section.add("ArFDTsaPolicy",TSAPolicy);
			section.add("ArFDProxyName",netConf.getProxy());
			section.add("ArFDProxyPort",netConf.getProxyPort());
			section.add("ArFDProxyUser",netConf.getUserProxy());
			section.add("ArFDProxyPassword",netConf.getPasswordProxy());
			section.add("ArFDSocks5Name",netConf.getSocksProxy());
			section.add("ArFDSocks5Port",netConf.getSocksProxyPort());
			section.add("ArFDSocks5User",netConf.getSocksUserProxy());
			section.add("ArFDSocks5Password",netConf.getSocksPasswordProxy());						
			section.add("ServerAS",serverAS);
			section.add("ServerAS2",serverAS2);
			section.add("pptUrl",pptUrl);
			section.add("UserNameAS",userNameAS);
			section.add("UserDomainAS",userDomainAS);
			section.add("cacheCRL",cacheCRL);   
			section.add("preferOCSP",preferOCSP);
			section.add("p11on",p11on);
			section.add("p11override",p11override);
			section.add("ignoreatr",ignoreAtr);
			section.add("preferpdfcades",preferPdfCades);
			section.add("readTimeOut",netConf.getReadTimeOut());
			section.add("connectionTimeOut",netConf.getConnectionTimeOut());
			section.add("version",version);
			section.add("crlOnMemory",crlOnMemory); 
			section.add("crlProxy",crlProxy);
			section.add("crlProxyPort",crlProxyPort);
			section.add("ASUseCNS",ASUseCNS);
			section.add("lang",lang);
			section.add("script_status",scriptStatus);
			
			// Stored as S or F, which the constructor reads back by comparing with S.
			if (netConf.isAutomaticProxyDiscovery()) {
				section.add("autoProxy","S");
			}
			else {
				section.add("autoProxy","F");
			}
			section.add("ntlmsupoort",ntlmsupoort);
			
			// The finally block closes the stream even if store fails. Any exception, including
			// the unsupported-runtime one, is caught below and does not reach the caller.
			FileOutputStream out = new FileOutputStream(f);
			try {
				iniFile.store(out);
			} finally {
				out.close();
			}
		} catch (Exception e) {			
		}

		
	}

	public String getP11on() {
		return p11on;
	}
	public void setP11on(String p11on) {
		this.p11on = p11on;
	}	
	public void setTSAPolicy(String tSAPolicy) {
		TSAPolicy = tSAPolicy;
	}
	public String getCacheCRL() {
		return cacheCRL;
	}
	public void setCacheCRL(String cacheCRL) {
		this.cacheCRL = cacheCRL;
	}
	public String getPreferOCSP() {
		return preferOCSP;
	}
	public void setPreferOCSP(String preferOCSP) {
		this.preferOCSP = preferOCSP;
	}
	public String getServerAS() {
		return serverAS;
	}
	public void setServerAS(String serverAS) {
		this.serverAS = serverAS;
	}	
	public String getServerAS2() {
		return serverAS2;
	}
	public void setServerAS2(String serverAS) {
		this.serverAS2 = serverAS;
	}
	public String getUserDomainAS() {
		return userDomainAS;
	}
	public void setUserDomainAS(String userDomainAS) {
		this.userDomainAS = userDomainAS;
	}

	public String getUserNameAS() {
		return userNameAS;
	}
	public void setUserNameAS(String userNameAS) {
		this.userNameAS = userNameAS;
	}
	public String getUserdir() {
		return userDir;
	}    
	public String getTSAPolicy() {
		return TSAPolicy;
	}
	public String getUserhome() {
		return userHome;
	}
	public String getTSAPassword() {
		return TSAPassword;
	}
	public void setTSAPassword(String tSAPassword) {
		TSAPassword = tSAPassword;
	}
	public String getTSAUrl() {
		return TSAUrl;
	}
	public void setTSAUrl(String tSAUrl) {
		TSAUrl = tSAUrl;
	}
	

	public String getTSAAlternativeUrl() {
		return TSAAlternativeUrl;
	}
	public void setTSAAlternativeUrl(String tSAAlternativeUrl) {
		TSAAlternativeUrl = tSAAlternativeUrl;
	}
	public String getTSAUser() {
		return TSAUser;
	}
	public void setTSAUser(String tSAUser) {
		TSAUser = tSAUser;
	}	
	public  String getSocksPasswordProxy() {
		return netConf.getSocksPasswordProxy();
	}
	public  void setSocksPasswordProxy(String password) {
		netConf.setSocksPasswordProxy( password);
	}
	public  String getSocksProxy() {
		return netConf.getSocksProxy();
	}
	public  void setSocksProxy(String s) {
		netConf.setSocksProxy(s);
	}	
	public  String getSocksProxyPort() {
		return netConf.getSocksProxyPort();
	}
	public  void setSocksProxyPort(String port) {
		netConf.setSocksProxyPort(port);
	}
	public  String getSocksUserProxy() {
		return netConf.getSocksUserProxy();
	}
	public  void setSocksUserProxy(String user) {
		netConf.setSocksUserProxy(user);
	}
	public String getArubaProxyUrl() {
		return arubaProxyUrl;
	}
	public void setArubaProxyUrl(String arubaProxyUrl) {
		this.arubaProxyUrl = arubaProxyUrl;
	}
	public String getPasswordProxy() {
		return netConf.getPasswordProxy();
	}
	
	public void setPasswordProxy(String password) {
		netConf.setPasswordProxy(password);
	}
	public String getProxy() {
		return netConf.getProxy();
	}
	public void setProxy(String s) {
		netConf.setProxy(s);
	}
	public String getProxyPort() {
		return netConf.getProxyPort();
	}
	public void setProxyPort(String port) {
		netConf.setProxyPort(port);
	}
	
	public int getRuntimetype() {
		return runtimeType;
	}
	
	public String getUserProxy() {
		return netConf.getUserProxy();
	}
	public void setUserProxy(String user) {
		netConf.setUserProxy(user);
	}
	/**
	 * Required by KeyStore.LoadStoreParameter; returning null means this object gives a KeyStore
	 * load no password or callback.
	 */
	@Override
	public KeyStore.ProtectionParameter getProtectionParameter() {
		return null;
	}
	public String getPasswordAS() {
		return passwordAS;
	}
	public void setPasswordAS(String passwordAS) {
		this.passwordAS = passwordAS;
	}
	public String getSession() {
		return session;
	}
	public void setSession(String session) {
		this.session = session;
	}
	public String getCrlProxy() {
		return crlProxy;
	}
	public void setCrlProxy(String crlProxy) {
		this.crlProxy = crlProxy;
	}
	public String getCrlProxyPort() {
		return crlProxyPort;
	}
	public void setCrlProxyPort(String crlProxyPort) {
		this.crlProxyPort = crlProxyPort;
	}
	public String getASUseCNS() {
		return ASUseCNS;
	}
	public void setASUseCNS(String aSUseCNS) {
		ASUseCNS = aSUseCNS;
	}
	public CNSSession getCnssession() {
		return cnssession;
	}
	public void setCnssession(CNSSession cnssession) {
		this.cnssession = cnssession;
	}
	public String getAs_delegated_user() {
		return asDelegatedUser;
	}
	public void setAs_delegated_user(String as_delegated_user) {
		this.asDelegatedUser = as_delegated_user;
	}
	public String getAs_delegated_password() {
		return asDelegatedPassword;
	}
	public void setAs_delegated_password(String as_delegated_password) {
		this.asDelegatedPassword = as_delegated_password;
	}
	public String getAs_delegated_domain() {
		return asDelegatedDomain;
	}
	public void setAs_delegated_domain(String as_delegated_domain) {
		this.asDelegatedDomain = as_delegated_domain;
	}
	public String getPptUrl() {
		return pptUrl;
	}
	public void setPptUrl(String pptUrl) {
		this.pptUrl = pptUrl;
	}
	public String getLang() {
		return lang;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}
	public String getScript_status() {
		return scriptStatus;
	}
	public void setScript_status(String script_status) {
		this.scriptStatus = script_status;
	}

	public String getNtlmsupoort() {
		return ntlmsupoort;
	}
	public void setNtlmsupoort(String val) {
	  // Same rule as the constructor: S sets the provider name, while other values only update the
	  // field and do not undo an earlier switch.
	  if (val.equals("S")) netConf.setProvidername("ApacheHttpClientProvider");
		ntlmsupoort = val;
	}

	
	

}
