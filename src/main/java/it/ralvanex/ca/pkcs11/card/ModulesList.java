/*
 * Builds the table of known card libraries for the running operating system once, when the class
 * loads, and offers lookups over it. Each entry carries regex patterns for the ATRs of its cards.
 * The static block fills the shared list in a fixed order. getFromAtr scans that list in order and
 * picks the modules whose patterns fully match a lowercase hex ATR, and lstToken hands out the
 * same list. resolveAppPath finds the directory that may hold a bundled library; when the file is
 * there, its absolute path replaces the bare library name. releaseModules later finalizes the
 * modules that callers flagged as initialized.
 */
package it.ralvanex.ca.pkcs11.card;

import it.ralvanex.ca.pkcs11.Platform;
import it.ralvanex.ca.utils.ApplicationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>This class contains the list of all the predefined modules.</p>
 */
public class ModulesList {
	
	/**
	 * Shared by all methods and filled only by the static block; its order becomes the order of
	 * getFromAtr's results. On an operating system that none of the three branches recognizes, it
	 * stays empty, and every lookup then returns an empty list.
	 */
	private static List<Module> modules;

	private final static Logger logger = Logger.getLogger(ModulesList.class.getName());

	static {
		
		modules = new ArrayList<Module>();

		// Windows is tested first, then Linux, then Mac; only the first true branch runs. The
		// Linux and Mac branches register OCS, INCNEW, INCV2, INC, ATH, SIM2 and HYPRPKI in the
		// same relative order as Windows. ETOK, EUT, SIM and the two CARDOSCARIGE entries exist
		// only on Windows.
		if (Platform.isWindows()) {
			// OCS
			Module ocs = new Module("OCS", "bit4opki", "12345", "12345678", 6);

			ocs.getAtr().add("3bff1800008131fe45006b04050100012101434e5310318059");
			ocs.getAtr().add("3bff1800008131fe45006b11050700012101434e531031804a");
			ocs.getAtr().add("3bff1800008131fe45006b04050100011101434e5310318069");
			// Each pattern is a regex that must match the whole ATR, and a dot stands for any
			// single character. So this one accepts any four characters after 0405 and any two at
			// the end.
			ocs.getAtr().add("3bff1800008131fe45006b0405....012101434e53103180..");
			ocs.getAtr().add("3bff1800008131fe45006b04050100011202485043ff318083");
			ocs.getAtr().add("3bff1800008131fe45006b0405010001210143494510318048");
			// A bracket accepts one character from its set: [01][14] takes 01, 04, 11 or 14 at
			// that spot, and 0[17] takes 01 or 07.
			ocs.getAtr().add("3bff1800008131fe45006b[01][14]050[17]00011202485043103180..");
			ocs.getAtr().add("3bff1800008131fe45006b0405....012101434945103180..");
			ocs.getAtr().add("3bdb960080b1fe451f830031c064c30801000f90009b");

			modules.add(ocs);

			//INCNew
			Module incNew = new Module("INCNEW", "inp11lib", "12345", "12345678", 16);
			
			// Patterns are lowercased because getFromAtr matches case-sensitively; the ATR passed
			// in must be lowercase hex too.
			incNew.getAtr().add("3BFF1800FF8131FE55006B02091303010101434E531031808D".toLowerCase());
			
			modules.add(incNew);

			//INCV2
			Module incV2 = new Module("INCV2", "bit4ipki", "12345678", "12345678", 4);

			incV2.getAtr().add("3BFF1800FF8131FE55006B02090200010101434E531031809F".toLowerCase());
			
			modules.add(incV2);
			
			//INC
			Module inc = new Module("INC", "bit4ipki", "12345", "12345678", 11);

			// One pattern here covers several ATRs: 0[23] takes 02 or 03, 0[03] takes 00 or 03,
			// and each pair of dots takes any two characters.
			inc.getAtr().add("3bff1800ff8131fe55006b02090[23]0[03]01..01434e53..3180..");
			// The final 9. accepts any one character after the 9, so an ATR ending in 31809f
			// matches as well as one ending in 318090.
			inc.getAtr().add("3bff1800ff8131fe55006b0209....010101434e531031809.");
			inc.getAtr().add("3BFF1800FF8131FE55006B02090300011101434E531131808F".toLowerCase());
			inc.getAtr().add("3BFF1800FF8131FE55006B02090200011101434E531131808E".toLowerCase());
			inc.getAtr().add("3BFF1800FF8131FE55006B0209020001010144534410318092".toLowerCase());
			inc.getAtr().add("3BFF1800FF8131FE55006B0209030301010144534410318090".toLowerCase());

			modules.add(inc);

			//eToken
			Module etok = new Module("ETOK", "eTPKCS11", "1234567890", "1234567890", 17);

			etok.getAtr().add("3BD5180081313A7D8073C8211030".toLowerCase());

			modules.add(etok);

			//ATHENA
			Module ath = new Module("ATH", "asepkcs", "12345", "12345678", 12);

			ath.getAtr().add("3bdf18008131fe7d006b150c0180010101434e53103180f9");
			ath.getAtr().add("3bdf18008131fe7d006b150c0181011101434e53103180e8");
			ath.getAtr().add("3bdf18008131fe7d006b1f0c0180010001434e53103180f2");
			ath.getAtr().add("3bdf18008131fe7d006b150c0180011101434e53103180e9");
			// toLowerCase changes only letters, so the dot wildcards pass through unchanged and
			// still work after lowercasing.
			ath.getAtr().add("3BDF18008131FE7D006B150C018101..01434E53103180..".toLowerCase());
			ath.getAtr().add("3b888001000000003381e1005a");

			modules.add(ath);

			//EUT
			Module eut = new Module("EUT", "cmP11", "11111111", "1111111111", 7);

			eut.getAtr().add("3BF4180002C10A31FE5856346376C5".toLowerCase());
			// The SIM entry below registers this same pattern, so a card with this ATR makes
			// getFromAtr return both EUT and SIM, with EUT first.
			eut.getAtr().add("3bf29800ffc11031fe55c80412".toLowerCase());

			modules.add(eut);

			//SIM
			Module sim = new Module("SIM", "SI_PKCS11", "12345678", "0123456789", 2);

			sim.getAtr().add("3bf29800ffc11031fe55c80412".toLowerCase());

			modules.add(sim);
			
			// Both branches register the same SIM2 pattern and support type; only the library name
			// depends on Platform.is64Bit().
			if (Platform.is64Bit()) {
				//SIM - CARDOS
				Module sim2 = new Module("SIM2", "cardos11_64", "12345678", "0123456789", 19);

				sim2.getAtr().add("3BFF1800FFC10A31FE55006B0508C80C011101434E5310318005".toLowerCase());
				
				modules.add(sim2);
			} else {
				//SIM - CARDOS
				Module sim2 = new Module("SIM2", "cardos11", "12345678", "0123456789", 19);

				sim2.getAtr().add("3BFF1800FFC10A31FE55006B0508C80C011101434E5310318005".toLowerCase());
				
				modules.add(sim2);
			}
			
			//CARDOS
			Module cardosCarige = new Module("CARDOSCARIGE", "siecap11", "12345678", "0123456789", 2);
			cardosCarige.getAtr().add("3bd21802c10a31fe58c80d51".toLowerCase());

			modules.add(cardosCarige);

			//CARDOS
			Module cardosCarige2 = new Module("CARDOSCARIGE2", "gclib", "12345678", "0123456789", 2);
			cardosCarige2.getAtr().add("3b7d94000080318065b0850200cf83019000".toLowerCase());

			modules.add(cardosCarige2);
			
			//HyprPKI
			String appPath=resolveAppPath();
			
			// Logging the searched directory shows where the bundled file was expected when the
			// bare name ends up being used instead.
			logger.info("Path ricerca p11 portable fetian:" + appPath);
			File f=null;
			if (Platform.is64Bit()) {
				f= new File(appPath + File.separator + "P11_64"+File.separator+"eps2003csp11.dll");
			} else {
				f= new File(appPath + File.separator + "P11x86"+File.separator+"eps2003csp11.dll");
			}
			Module hyprPki = null;
			// When the bundled file exists, its absolute path becomes the library. Otherwise the
			// bare name is stored, and how it resolves is left to whatever loads the module.
			if (f.exists()) {
				hyprPki = new Module("HYPRPKI", f.getAbsolutePath(), "12345678", "12345678", 20);
			} else {
				hyprPki = new Module("HYPRPKI", "eps2003csp11", "12345678", "12345678", 20);
			}

			// The six dots accept any six characters between 465305 and 71df, and the last two
			// dots accept any final pair.
			hyprPki.getAtr().add("3B9F958131FE9F0066465305......71DF0000000000..".toLowerCase());
			
			modules.add(hyprPki);
			

		}else if (Platform.isLinux()) {
			// OCS
			Module ocs = new Module("OCS", "libbit4opki.so", "12345", "12345678", 6);

			ocs.getAtr().add("3bff1800008131fe45006b04050100012101434e5310318059");
			ocs.getAtr().add("3bff1800008131fe45006b11050700012101434e531031804a");
			ocs.getAtr().add("3bff1800008131fe45006b04050100011101434e5310318069");
			ocs.getAtr().add("3bff1800008131fe45006b0405....012101434e53103180..");
			ocs.getAtr().add("3bff1800008131fe45006b04050100011202485043ff318083");
			ocs.getAtr().add("3bff1800008131fe45006b[01][14]050[17]00011202485043103180..");
			ocs.getAtr().add("3bff1800008131fe45006b0405....012101434945103180..");
			ocs.getAtr().add("3bdb960080b1fe451f830031c064c30801000f90009b");

			modules.add(ocs);
			
			// INCNew
			Module incnew = new Module("INCNEW", "libSafeDiveP11.so", "12345", "12345678", 16);
			incnew.getAtr().add("3BFF1800FF8131FE55006B02091303010101434E531031808D".toLowerCase());
			modules.add(incnew);

			//INCV2
			Module incV2 = new Module("INCV2", "libbit4ipki.so", "12345678", "12345678", 4);

			incV2.getAtr().add("3BFF1800FF8131FE55006B02090200010101434E531031809F".toLowerCase());
			
			modules.add(incV2);

			//INC
			Module inc = new Module("INC", "libbit4ipki.so", "12345678", "12345678", 11);

			inc.getAtr().add("3bff1800ff8131fe55006b02090[23]0[03]01..01434e53..3180..");
			inc.getAtr().add("3bff1800ff8131fe55006b0209....010101434e531031809.");
			inc.getAtr().add("3BFF1800FF8131FE55006B02090300011101434E531131808F".toLowerCase());
			inc.getAtr().add("3BFF1800FF8131FE55006B02090200011101434E531131808E".toLowerCase());
			inc.getAtr().add("3BFF1800FF8131FE55006B0209020001010144534410318092".toLowerCase());
			inc.getAtr().add("3BFF1800FF8131FE55006B0209030301010144534410318090".toLowerCase());

			modules.add(inc);

			//ATHENA
			Module ath = new Module("ATH", "libASEP11.so", "12345", "12345678", 12);

			ath.getAtr().add("3bdf18008131fe7d006b150c0180010101434e53103180f9");
			ath.getAtr().add("3bdf18008131fe7d006b150c0181011101434e53103180e8");
			ath.getAtr().add("3bdf18008131fe7d006b1f0c0180010001434e53103180f2");
			ath.getAtr().add("3bdf18008131fe7d006b150c0180011101434e53103180e9");
			ath.getAtr().add("3BDF18008131FE7D006B150C018101..01434E53103180..".toLowerCase());
			ath.getAtr().add("3b888001000000003381e1005a");

			modules.add(ath);

			if (Platform.is64Bit()) {
				//SIM - CARDOS
				Module sim2 = new Module("SIM2", "libcardos11_64.so", "12345678", "0123456789", 19);

				sim2.getAtr().add("3BFF1800FFC10A31FE55006B0508C80C011101434E5310318005".toLowerCase());
				
				modules.add(sim2);
			} else {
				//SIM - CARDOS
				Module sim2 = new Module("SIM2", "libcardos11.so", "12345678", "0123456789", 19);

				sim2.getAtr().add("3BFF1800FFC10A31FE55006B0508C80C011101434E5310318005".toLowerCase());
				
				modules.add(sim2);
			}

			//HYPRPKI
			String appPath=resolveAppPath();
			
			logger.info("Path ricerca p11 portable fetian:" + appPath);
			File f=null;
			if (Platform.is64Bit()) {
				f= new File(appPath + File.separator + "P11_64"+File.separator+"libcastle.so.1.0.0");
			} else {
				f= new File(appPath + File.separator + "P11x86"+File.separator+"libcastle.so.1.0.0");
			}

			Module hyprPki = null;
			if (f.exists()) {
				hyprPki = new Module("HYPRPKI", f.getAbsolutePath(), "12345678", "12345678", 20);
			} else {
				hyprPki = new Module("HYPRPKI", "libcastle", "12345678", "12345678", 20);
			}

			hyprPki.getAtr().add("3B9F958131FE9F0066465305......71DF0000000000..".toLowerCase());
			modules.add(hyprPki);
			
		}else if (Platform.isMac()) {
			// OCS
			Module ocs = new Module("OCS", "libbit4xpki.dylib", "12345", "12345678", 6);

			ocs.getAtr().add("3bff1800008131fe45006b04050100012101434e5310318059");
			ocs.getAtr().add("3bff1800008131fe45006b11050700012101434e531031804a");
			ocs.getAtr().add("3bff1800008131fe45006b04050100011101434e5310318069");
			ocs.getAtr().add("3bff1800008131fe45006b0405....012101434e53103180..");
			ocs.getAtr().add("3bff1800008131fe45006b04050100011202485043ff318083");
			ocs.getAtr().add("3bff1800008131fe45006b[01][14]050[17]00011202485043103180..");
			ocs.getAtr().add("3bff1800008131fe45006b0405....012101434945103180..");
			ocs.getAtr().add("3bdb960080b1fe451f830031c064c30801000f90009b");

			modules.add(ocs);

			//INCNew
			Module incnew = new Module("INCNEW", "libSafeDiveP11.dylib", "12345", "12345678", 16);
			incnew.getAtr().add("3BFF1800FF8131FE55006B02091303010101434E531031808D".toLowerCase());

			modules.add(incnew);

			//INCV2
			Module incV2 = new Module("INCV2", "libbit4xpki.dylib", "12345678", "12345678", 4);

			incV2.getAtr().add("3BFF1800FF8131FE55006B02090200010101434E531031809F".toLowerCase());
			
			modules.add(incV2);

			//INC
			Module inc = new Module("INC", "libbit4xpki.dylib", "12345", "12345678", 11);

			inc.getAtr().add("3bff1800ff8131fe55006b02090[23]0[03]01..01434e53..3180..");
			inc.getAtr().add("3bff1800ff8131fe55006b0209....010101434e531031809.");
			inc.getAtr().add("3BFF1800FF8131FE55006B02090300011101434E531131808F".toLowerCase());
			inc.getAtr().add("3BFF1800FF8131FE55006B02090200011101434E531131808E".toLowerCase());
			inc.getAtr().add("3BFF1800FF8131FE55006B0209020001010144534410318092".toLowerCase());
			inc.getAtr().add("3BFF1800FF8131FE55006B0209030301010144534410318090".toLowerCase());

			modules.add(inc);

			//ATHENA
			Module ath = new Module("ATH", "libASEP11.dylib", "12345", "12345678", 12);

			ath.getAtr().add("3bdf18008131fe7d006b150c0180010101434e53103180f9");
			ath.getAtr().add("3bdf18008131fe7d006b150c0181011101434e53103180e8");
			ath.getAtr().add("3bdf18008131fe7d006b1f0c0180010001434e53103180f2");
			ath.getAtr().add("3bdf18008131fe7d006b150c0180011101434e53103180e9");
			ath.getAtr().add("3BDF18008131FE7D006B150C018101..01434E53103180..".toLowerCase());
			ath.getAtr().add("3b888001000000003381e1005a");

			modules.add(ath);

			if (Platform.is64Bit()) {
				//SIM - CARDOS
				Module sim2 = new Module("SIM2", "libcardos11_64.dylib", "12345678", "0123456789", 19);

				sim2.getAtr().add("3BFF1800FFC10A31FE55006B0508C80C011101434E5310318005".toLowerCase());
				
				modules.add(sim2);
			} else {
				//SIM - CARDOS
				Module sim2 = new Module("SIM2", "libcardos11.dylib", "12345678", "0123456789", 19);

				sim2.getAtr().add("3BFF1800FFC10A31FE55006B0508C80C011101434E5310318005".toLowerCase());
				
				modules.add(sim2);
			}

			//HyprPKI MACOSX
			String appPath=resolveAppPath();
			
			logger.log(Level.INFO,"Path ricerca p11 portable fetian:" + appPath);
			File f=null;
			// Unlike Windows and Linux, the Mac lookup uses no bitness subdirectory; the file is
			// expected directly in the resolved directory.
			f= new File(appPath + File.separator + "libcastle.1.0.0.dylib");
			
			Module hyprPki = null;
			if (f.exists()) {
				hyprPki = new Module("HYPRPKI", f.getAbsolutePath(), "12345678", "12345678", 20);
			} else {
				hyprPki = new Module("HYPRPKI", "libcastle", "12345678", "12345678", 20);
			}

			hyprPki.getAtr().add("3B9F958131FE9F0066465305......71DF0000000000..".toLowerCase());
			modules.add(hyprPki);
		}
	}

	/**
	 * Finds the base directory for bundled libraries from the location of this class file. The
	 * path of the class file's resource URL goes to ApplicationUtils.getAppPathByClassUrl. A
	 * non-empty result gets a parent step appended, so /opt/app/lib becomes /opt/app/lib/.. with
	 * the platform separator. An empty result falls back to ".", the working directory.
	 */
	private static String resolveAppPath() {
		String className = ModulesList.class.getSimpleName() + ".class";
		// A resource name without a leading slash resolves relative to the class's own package, so
		// this finds ModulesList.class itself.
		String classPath = ModulesList.class.getResource(className).getPath();
		String retString=ApplicationUtils.getAppPathByClassUrl(classPath);
		String ret="";
		if (retString.equals("")) {
			ret=".";	
		} else {
			ret=retString+File.separator+"..";
		}
		return ret;
	}


	/**
	 * This method returns a list of all the predefined module.
	 *
	 * @return the list of all the predefined modules.
	 */
	public static List<Module> lstToken() {
		// Returns the shared list itself, not a copy, so any change a caller makes also changes
		// what getFromAtr scans.
		return modules;
	}

	/**
	 * This method returns the list of modules having at least one ATR pattern
	 * that matches the ATR passed as argument.
	 *
	 * @param atrHex															
	 *            The card ATR, as a hex string.
	 * @return the list of matching modules
	 */
	public static List<Module> getFromAtr(String atrHex) {
		List<Module> lst = new ArrayList<Module>();

		// Modules are visited in registration order, so the result keeps that order. The break
		// after the first matching pattern means each module is added at most once.
		for (Module module : modules) {
			// This INC check only writes a log line; it has no effect on matching.
			String info = "bundle_key";
			if (module.getName().equals("INC")) {
				logger.log(Level.INFO, info);
			}
			for (String pattern : module.getAtr()) {
				// Patterns are compiled again on every call. matches() requires the whole ATR to
				// fit, so a pattern that covers only a prefix does not count. atrHex must not be
				// null, because building a Matcher on null throws NullPointerException. An empty
				// string matches none of the patterns, which gives an empty list.
				Pattern r = Pattern.compile(pattern);
				Matcher m = r.matcher(atrHex);
				if (m.matches()) {
					lst.add(module);
					break;
				}
			}
		}

		return lst;
	}

	/**
	 * This method "finalizes" all the initialized modules in the list.
	 */
	public static void releaseModules() {
		List<Module> toRemove = new ArrayList<Module>();
		for (Module module : modules) {
			// Only modules flagged with setInit(true) are finalized, and each of them must already
			// hold its PKCS#11 module from setPkcs11.
			if (module.isInit()) {
				// Catching Throwable stops one failing finalize, or a NullPointerException from a
				// module with no PKCS#11 module set, from ending the loop early. The error is only
				// logged, and the init flags and the list stay as they were.
				try {
					module.getPkcs11().getPKCS11Module().finalize();
				} catch (Throwable ex) {
					Logger.getLogger(ModulesList.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}
}
