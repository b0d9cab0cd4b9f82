package pellavel.pdf;

import java.awt.Image;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import org.icepdf.core.pobjects.PDimension;

/**
 * Opens a FrmViewer for a PDF and turns the annotation placed there into a ArubaPDFApparence. The
 * language and the FrmViewer settings are static, so they are shared by every instance.
 */
public class PDFViewer {

	/** Current dictionary, Italian by default */
	public static ResourceBundle dictionary = ResourceBundle.getBundle("pellavel.pdf.Dictionary-IT");
	
	/** Italian Language <br> Can be used to set the locale language*/
	public static final String IT = "IT";
	/** English Language <br> Can be used to set the locale language*/
	public static final String EN = "EN";
	/** German Language <br> Can be used to set the locale language*/
	public static final String DE = "DE";

	private Image formIcon = null;
	private Logger logger = null;
	
	public PDFViewer() {}
	/**
	 * Set the dictionary
	 * @param lan use the static attribute of this class: IT, EN, DE
	 * @throws Exception if the language is not supported or the dictionary can't be found
	 */
	public void setLan (String lan) throws Exception {
		try {
			// Matching is by prefix and ignores case, so "it_IT" or "english" are accepted. A null
			// lan raises NullPointerException, which the second catch prints and rethrows.
			if (lan.toUpperCase().startsWith(IT))
				dictionary = ResourceBundle.getBundle("pellavel.pdf.Dictionary-IT");
			else if (lan.toUpperCase().startsWith(EN))
				dictionary = ResourceBundle.getBundle("pellavel.pdf.Dictionary-EN");
			else if (lan.toUpperCase().startsWith(DE))
				dictionary = ResourceBundle.getBundle("pellavel.pdf.Dictionary-DE");
			else
				throw new Exception("User language: " + lan + " is not supported" );		
		}
		catch (MissingResourceException mre) {
			mre.printStackTrace();
			throw mre;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * This and the next two setters write static FrmViewer fields, so they affect every viewer
	 * opened afterwards.
	 */
	public void setAlwaysOnTop (boolean flag) {
		FrmViewer.alwaysOnTop = flag;
	}

	public void setLastCustomStamp (String file) {
		FrmViewer.lastStampPath = file;
	}
	
	public void setDefaultStamp (String file){
		FrmViewer.defaultStamp = file;
	}
	
	public void setFormIcon (Image icon) {
		this.formIcon = icon;
	}
	
	public void setLogger (Logger log) {
		this.logger = log;
	}
	
	public ArubaPDFApparence checkApparence (String filePdf) {
		return checkApparence(filePdf, null, null);
	}
	
	public ArubaPDFApparence checkApparence (URL url) {
		return checkApparence(url, null, null);
	}
	
	public ArubaPDFApparence checkApparence (String filePdf, String luogo, String motivo) {
		return createApparence(new FrmViewer(null, true, logger, formIcon, filePdf, luogo, motivo));
	}
	
	public ArubaPDFApparence checkApparence (URL url, String luogo, String motivo) {
		return createApparence(new FrmViewer(null, true, logger, formIcon, url, luogo, motivo));
	}
	
	/**
	 * Returns null when the viewer holds no annotation component. Otherwise the page is 1-based
	 * and the coordinates are in PDF user space.
	 */
	private ArubaPDFApparence createApparence (FrmViewer fv) {
	
		ArubaPDFApparence ap = new ArubaPDFApparence();
		
		fv.setVisible(true);

		if (fv.getAnnotation().annotationComponent != null) {
			PDimension d = fv.getAnnotation().annotationComponent.getDocument()
				.getPageDimension(fv.getAnnotation().annotationComponent.getPageIndex(), 0.0f);
			
			if (logger != null)
				logger.log(Level.INFO, "PDimension: " + d);
			

			// The page index is 0-based, so index 0 is stored as page 1.
			ap.setPage(fv.getAnnotation().annotationComponent.getPageIndex() + 1);

			float w = fv.getAnnotation().annotationComponent.getAnnotation().getUserSpaceRectangle().width;
			float h = fv.getAnnotation().annotationComponent.getAnnotation().getUserSpaceRectangle().height;
			float x = fv.getAnnotation().annotationComponent.getAnnotation().getUserSpaceRectangle().x;
			float y = fv.getAnnotation().annotationComponent.getAnnotation().getUserSpaceRectangle().y;

			// Origin and size are truncated separately: x=10.7, w=20.6 gives left 10 and right
			// 10+20=30.
			ap.setLeftx((int)x);
			ap.setLefty((int)y);
			ap.setRightx((int)x + (int)w);
			ap.setRighty((int)y + (int)h);

			String timbro = fv.getTimbro();
			String luogo = fv.getLocality();
			String motivo = fv.getReason();
	
			// A null, empty or whitespace-only stamp means no image and no path.
			if (timbro == null || timbro.trim().equals("")) {
				if (logger != null)
					logger.log(Level.INFO, "No timbro.");
				ap.setAwtImage(null);
				ap.setCustomImagePath(null);
			}
			else {
				// This label selects the stamp named by FrmViewer.defaultStamp, loaded as a
				// classpath resource. Any failure falls back to no image instead of failing the
				// call.
				if (timbro.equals("- use default -")) {
					try {
						if (logger != null)
							logger.log(Level.INFO, "Use default timbro");
									
						ap.setAwtImage(new ImageIcon(ArubaPDFApparence.class.getResource(FrmViewer.defaultStamp)).getImage());
						ap.setCustomImagePath(null);
					}
					catch (Exception ex) {
						if (logger != null)
							logger.log(Level.WARNING, "cannot save default timbro. " + ex.getMessage());
						if (logger != null)
							logger.log(Level.INFO, "No timbro configured");
						ap.setAwtImage(null);
						ap.setCustomImagePath(null);
					}
				}
				else {
					if (logger != null)
						logger.log(Level.INFO, "Chosen timbro: " + timbro);
					// Any other value is treated as an image file path and kept, so the caller can
					// reuse it.
					ap.setAwtImage(new ImageIcon(timbro).getImage());
					ap.setCustomImagePath(timbro);
				}
			}
			ap.setReason(motivo);
			ap.setLocation(luogo);
	
			fv.destroy();
			fv.dispose();
	
			return ap;
		}
		else {
			fv.destroy();
			fv.dispose();
			return null;
		}
	}
}
