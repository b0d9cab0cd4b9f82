/*
 * Holds the library's version numbers as constants and joins them as major.minor.bugfix, followed
 * by a space and the note text.
 */
package pellavel.pdf;

public class InfoPdf {
    public static final int major = 2;
    public static final int minor = 5;
    public static final int bugfix = 0;
    public static final String note = "";
    
public static String getVersion() {
  StringBuffer v = new StringBuffer();
  v.append(major);
  v.append('.');
  v.append(minor);
  v.append('.');
  v.append(bugfix);
  v.append(' ');
  v.append(note);
  return v.toString();
 }
}
