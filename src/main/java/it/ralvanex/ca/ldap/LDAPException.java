/*
 * Checked exception carrying only a message; its constructor is package-private.
 */
package it.ralvanex.ca.ldap;

public class LDAPException extends Exception {

    LDAPException(String string) {
        super(string);
    }

}
