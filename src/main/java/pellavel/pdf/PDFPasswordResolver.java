/*
 * Supplies the password used to open a protected PDF for signing.
 */
package pellavel.pdf;

public interface PDFPasswordResolver {
	
	public String getPassword();

}
