/*
 * A Jackson-mapped bean of nine string properties, each with a plain getter and setter and no
 * checks. Jackson takes the property names from the accessor names, so getDelegated_user maps to
 * "delegated_user" and getUserPWD maps to "userPWD". Incoming JSON must therefore use these exact
 * names, including the underscores, while any extra fields are ignored. Unset fields stay null.
 */
package it.ralvanex.signservice;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The identity of a remote-signing user, with the optional delegating user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Auth {

	private String user;
	private String userPWD;
	private String domain;
	private String otpPwd;
	private String typeHSM;
	private String typeOtpAuth;
	/**
	 * The three delegated fields keep underscores in their accessor names, unlike the fields
	 * above. Changing those names also changes the JSON property names.
	 */
	private String delegated_user;
	private String delegated_password;
	private String delegated_domain;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUserPWD() {
		return userPWD;
	}

	public void setUserPWD(String userPWD) {
		this.userPWD = userPWD;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getOtpPwd() {
		return otpPwd;
	}

	public void setOtpPwd(String otpPwd) {
		this.otpPwd = otpPwd;
	}

	public String getTypeHSM() {
		return typeHSM;
	}

	public void setTypeHSM(String typeHSM) {
		this.typeHSM = typeHSM;
	}

	public String getTypeOtpAuth() {
		return typeOtpAuth;
	}

	public void setTypeOtpAuth(String typeOtpAuth) {
		this.typeOtpAuth = typeOtpAuth;
	}

	public String getDelegated_user() {
		return delegated_user;
	}

	public void setDelegated_user(String delegated_user) {
		this.delegated_user = delegated_user;
	}

	public String getDelegated_password() {
		return delegated_password;
	}

	public void setDelegated_password(String delegated_password) {
		this.delegated_password = delegated_password;
	}

	public String getDelegated_domain() {
		return delegated_domain;
	}

	public void setDelegated_domain(String delegated_domain) {
		this.delegated_domain = delegated_domain;
	}
}
