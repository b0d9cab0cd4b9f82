/*
 * Signs PDFs with a detached PKCS#7 or CAdES signature and verifies the signatures already present
 * in a PDF. iText handles the PDF structure and CMSUtils builds and checks the CMS data. Signing
 * runs in order: open the source, prepare an incremental signature with its appearance, reserve
 * space for the contents, write the bytes to be signed to a temporary file, have CMSUtils sign
 * them and optionally add a timestamp, then pad the CMS into the reserved space and rename the
 * output into place. Verification extracts each signature's CMS, checks it with iText and against
 * its byte range, then lets CMSUtils produce the Signer result. It also flags the format by
 * subfilter.
 */
package pellavel.pdf;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.cms.CMSUtils;
import it.ralvanex.cms.SignatureVerify;
import it.ralvanex.cms.Signer;
import it.ralvanex.epc.EpcStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jce.X509Principal;
import org.slf4j.Logger;

public class PDFUtils {

	/**
	 * Shared by parseSignDate to read caller-supplied signing dates as day/month/year followed by
	 * a 24-hour time with seconds.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private static final Logger logger = PellaVelLogger.get();
	
	/**
	 * A null or empty string means the current time. Any other value must match dateFormat, or the
	 * ParseException reaches the caller.
	 */
	private static GregorianCalendar parseSignDate(String signDate) throws ParseException {
		GregorianCalendar cal = null;
		if (signDate != null && !signDate.equals("")) {
			try {

				cal = new GregorianCalendar();
				cal.setTime(dateFormat.parse(signDate));

			} catch (ParseException e) {
				throw e;
			}
		} else {
			cal = new GregorianCalendar();
		}
		return cal;
	}

	/**
	 * Resolves the provider by name before anything is opened. An unknown name throws
	 * ProviderException and no file is created.
	 */
	@SuppressWarnings("deprecation")
	public static void createPdfSignature(String filePath, String destinationPath, X509Certificate certificate,
			PrivateKey lKey, String provider_name, ConfigParameter config,
			ArubaPDFApparence pdf_aparence, boolean not_visible,
			boolean timestamp, EpcStore root_store, boolean cades,
			String signdate_nonvisible, PDFPasswordResolver password,
			String containerName) throws Exception {
		Provider provider=Security.getProvider(provider_name);
		if (provider!=null)
			createPdfSignature(filePath, destinationPath, certificate, lKey, provider, config, pdf_aparence, not_visible, timestamp, root_store, cades, signdate_nonvisible,password,containerName);
		else 
			throw new ProviderException("Impossibile trovare il provider "+provider_name);
	}

	/**
	 * Produces the signed copy at destinationPath. The same signing date, taken from
	 * signdate_nonvisible or the current time, goes both into the PDF dictionaries and into the
	 * CMS signature.
	 */
	@SuppressWarnings("deprecation")
	public static void createPdfSignature(String filePath, String destinationPath, X509Certificate certificate,
			PrivateKey lKey, Provider provider, ConfigParameter config, ArubaPDFApparence pdf_aparence,
			boolean not_visible,boolean timestamp, EpcStore root_store, boolean cades,
			String signdate_nonvisible, PDFPasswordResolver password,
			String containerName) throws Exception {	
		       
		    
		    // The output is built under a ".parted" name and renamed only after the signature is
		    // complete. A failure therefore never leaves a partial file at destinationPath.
		    File tmp_result = new File(destinationPath + ".parted");

			// inTMP is iText's work file, rangeFile holds the bytes to be signed, inCMS receives
			// the CMS signature, and outCMS receives the timestamped version. The finally block
			// removes whichever ones still exist.
			File inTMP = File.createTempFile("PellaVel", ".tmp");
			File inCMS = File.createTempFile("PellaVel", ".p7m");
			File outCMS = File.createTempFile("PellaVel", ".p7m");
			File rangeFile = File.createTempFile("PellaVel", ".in");
			  
		    FileInputStream fin_tmp=null;
			PdfReader reader = null;
			PdfStamper stamper = null;
			PdfSignatureAppearance appearance = null;
 
		    boolean closed = false;
			
			FileOutputStream rout = null;
			try {

				if (password != null)
					isPermissionRestricted(filePath);

				FileOutputStream fout = new FileOutputStream(tmp_result);
				if (password != null) {
					// The password is converted with the platform default charset.
					reader = new PdfReader(filePath,password.getPassword().getBytes());
					// The '\0' version keeps the source PDF version. The final true appends an
					// incremental update, so the bytes covered by earlier signatures are left
					// unchanged.
					stamper = PdfStamper.createSignature(reader, fout, '\0',inTMP, true);

				} else {
					reader = new PdfReader(filePath, null);
					stamper = PdfStamper.createSignature(reader, fout, '\0',inTMP, true);

				}

				// The chain holds only the signer's certificate; below, its subject supplies the
				// default label.
				X509Certificate[] chain = new X509Certificate[1];
				chain[0] = certificate;

				appearance = stamper.getSignatureAppearance();
				// The rectangle takes lower-left and upper-right coordinates on the given page. A
				// null field name lets iText create a new signature field.
				if (!not_visible) {
					appearance.setVisibleSignature(new Rectangle(pdf_aparence.getLeftx(), pdf_aparence.getLefty(), pdf_aparence.getRightx(), pdf_aparence.getRighty()),pdf_aparence.getPage(), null); 
		
					if (pdf_aparence != null && pdf_aparence.getReason()!=null)
						appearance.setReason(pdf_aparence.getReason());

					if (pdf_aparence != null && pdf_aparence.getLocation()!=null)
						appearance.setLocation(pdf_aparence.getLocation());
				}
				
				appearance.setSignDate(parseSignDate(signdate_nonvisible));
				appearance.setCertificate(certificate);
				appearance.setAcro6Layers(true);
				
				if (!not_visible) {

					// With no image, only the text is drawn. With only_image, only the picture is
					// drawn. Otherwise both are drawn. A custom image path takes precedence over
					// the AWT image.
					if (pdf_aparence.getCustomImagePath() == null && pdf_aparence.getAwtImage() == null) {
						
						appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);

					} else {
						if (pdf_aparence.isOnly_image()) {
							appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
							if (pdf_aparence.getCustomImagePath() != null) {
								appearance.setSignatureGraphic(Image.getInstance(pdf_aparence.getCustomImagePath()));
							} else {
					
								appearance.setSignatureGraphic(Image.getInstance(pdf_aparence.getAwtImage(), null));

							}
						} else {

							appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);
							if (pdf_aparence.getCustomImagePath() != null) {
								appearance.setSignatureGraphic(Image.getInstance(pdf_aparence.getCustomImagePath()));
							} else {

								appearance.setSignatureGraphic(Image.getInstance(pdf_aparence.getAwtImage(), null));

							}

						}
					}

					// labels
					if (!pdf_aparence.isOnly_image()) {
						if (pdf_aparence.getTesto() != null) {
							appearance.setLayer2Text(pdf_aparence.getTesto());
						} else {

							
							X509Principal x500name = new X509Principal(chain[0].getSubjectX500Principal().getName());
            				String del = x500name.getValues(new ASN1ObjectIdentifier("2.5.4.3")).get(0).toString();
            				appearance.setLayer2Text("Firmato da \n"+del);
            				
						}
					}
				}

				PdfSignature dic = null;
				// The cades flag selects the ETSI.CAdES.detached subfilter; otherwise
				// adbe.pkcs7.detached is used. The date is set again after the branch for both
				// cases.
				if (cades) {
					dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("ETSI.CAdES.detached"));
					dic.setDate(new PdfDate(appearance.getSignDate()));
				}
				else
					 dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
				
				// The extra entry is added only for a non-empty container name. It stores a fixed
				// version string and the name under the signature dictionary.
				if (containerName!=null && !containerName.equals("")){
					PdfDictionary dic2 = new PdfDictionary();
					PdfString aprovider = new PdfString("1.0.0");
					PdfString cont = new PdfString(containerName);
					dic2.put(new PdfName("version"), aprovider);
					dic2.put(new PdfName("EncContainer"), cont);
		            dic.put(new PdfName("aruba_signature"), dic2);
				}
	            
				dic.setDate(new PdfDate(appearance.getSignDate()));
				
				
				
				// Reason and location reach the dictionary only when they were set on the visible
				// appearance.
				if (appearance.getReason() != null)
					dic.setReason(appearance.getReason());

				if (appearance.getLocation() != null)
					dic.setLocation(appearance.getLocation());

				appearance.setCryptoDictionary(dic);
	           
				 // Reserve space for the signature contents and prepare the byte range

				HashMap<PdfName,Integer> exc = new HashMap<PdfName, Integer>();
	     
	            // The reserved space is measured in hex characters and includes the two string
	            // delimiters. 20001 * 2 = 40002 characters hold 20000 bytes, which matches the
	            // outc buffer below.
	            exc.put(PdfName.CONTENTS, new Integer(20001 * 2));
	         
	            // After preClose, every byte of the file except the reserved contents is fixed,
	            // and getRangeStream returns exactly the bytes the signature must cover.
	            appearance.preClose(exc);
	            
	            // The range is copied in 400-byte chunks to a file because CMSUtils works on
	            // paths.
	            InputStream out = appearance.getRangeStream();
	            int read = 0;
	            byte[] bbuf = new byte[400];
	            rout = new FileOutputStream(rangeFile);
	          
		        read = out.read(bbuf);
		        while (read != -1) {
		          	rout.write(bbuf, 0, read);
		          	read = out.read(bbuf);}
		        rout.close();
		        
		        CMSUtils.createCadesSignatureDER(rangeFile.getAbsolutePath(), inCMS.getAbsolutePath(), certificate, lKey, provider,true,cades,signdate_nonvisible);

				// To add the mark, the fresh CMS is first parsed back without certificate
				// checking. The timestamp is then attached to its first signer and written to
				// outCMS.
				if (timestamp){
						PellaVelLogger.get().info("Marca file :"+inCMS.getAbsolutePath());
						SignatureVerify signatureVerify = CMSUtils.verifySignature_noVerCert(inCMS.getAbsolutePath(), null ,root_store, new Date(),config);
						CMSUtils.addMarkToSignature(inCMS.getAbsolutePath(),outCMS.getAbsolutePath(), signatureVerify.getSigner().get(0) ,config);
				
				}
				rangeFile.delete();
				if (timestamp)
					fin_tmp = new FileInputStream(outCMS);
				else 
					fin_tmp = new FileInputStream(inCMS);
				
				ByteArrayOutputStream baos_pkcs = new ByteArrayOutputStream();

				
				int read2 = fin_tmp.read(bbuf);
				while (read2 != -1) {
					baos_pkcs.write(bbuf, 0, read2);
					read2 = fin_tmp.read(bbuf);
				}

				fin_tmp.close();

				byte[] cms = baos_pkcs.toByteArray();
				baos_pkcs.close();

				// Bytes after the CMS stay zero as padding. A CMS longer than 20000 bytes makes
				// arraycopy throw, and the catch below reports it.
				byte[] outc = new byte[20000];

				PdfDictionary dic2 = new PdfDictionary();
				
				System.arraycopy(cms, 0, outc, 0, cms.length);

				dic2.put(PdfName.CONTENTS, new PdfString(outc).setHexWriting(true));

				// This fills the placeholder and writes the rest of the file. Setting closed
				// afterwards keeps the finally block from closing the appearance a second time.
				appearance.close(dic2);
				inCMS.delete();
				outCMS.delete();
				reader.close();
				closed=true;
				fout.close();
				
				 File target = new File(destinationPath);
				 // The existing destination is removed first so the finished ".parted" file can
				 // take its name.
				 target.delete();
					 tmp_result.renameTo(target);
		      } catch (Throwable e) {
			    PellaVelLogger.get().error("ERRORE FIRMA PDF -----------");
			    PellaVelLogger.get().error("Errore",e);
			    PellaVelLogger.get().error("FINE -----------------------");
		    	  if (e instanceof Exception)
		    		  throw (Exception) e;
		    	  else
		    		  throw new Exception("Firma non creata errore interno");
		      } finally {
		        if (appearance != null) {
		        	 // If signing stopped after the appearance was created, it is closed with 8000
		        	 // zero bytes only to release iText's resources. Any error here is ignored.
		        	 if (!closed) {
		        		 try {
			        	 byte[] outc = new byte[8000];
			             PdfDictionary dic2 = new PdfDictionary();
			             dic2.put(PdfName.CONTENTS, new PdfString(outc).setHexWriting(true));
			             appearance.close(dic2);
		        		 } catch (Exception e2) {}
			        }
		        	try {
		        		// This removes iText's own temporary file and closes the stamper; errors
		        		// are ignored so the remaining cleanup still runs.
		        		appearance.getTempFile().delete();
		        		stamper.close();
		        	} catch (Exception e) {
					}
		        }
		        if (reader != null) {
		        	try {
		        		reader.close();
		        	} catch (Exception e) {
					}
			        	
		        }
		        if(inTMP.exists())
		        	inTMP.delete();
		        if(inCMS.exists())
		        	inCMS.delete();
		        if(outCMS.exists())
		        	outCMS.delete();
		        
		        if (rout!=null)
		        	try {
						rout.close();
					} catch (Exception e) {}
		        
		        if(rangeFile.exists())
		        	rangeFile.delete();
		        
		        if (fin_tmp!=null)
		        	try {
		        		fin_tmp.close();
		        	} catch (Exception e) {
					}
		        
		      }
	}

	@SuppressWarnings("deprecation")
	private static boolean isPermissionRestricted(String pdf) {
		boolean permissionRestricted = false;
		FileInputStream fin = null;
		PdfReader reader = null;

		try {
			fin = new FileInputStream(pdf);
			RandomAccessFileOrArray ra = new RandomAccessFileOrArray(fin);
			reader = new PdfReader(ra, null);// the second parameter is the
												// password
			boolean isFullPermissions = reader.isOpenedWithFullPermissions();

			permissionRestricted = !isFullPermissions;

		} catch (IOException e) {
			logger.error(null, e);
		} finally {
			if (fin != null)
				try {
					fin.close();
				} catch (IOException e) {
					logger.error(null, e);
				}
			if (reader != null)
				reader.close();
		}
		return permissionRestricted;
	}
	
	
	/**
	 * Builds one Signer per signature field, in the order getSignatureNames returns them. A
	 * signature counts as valid only if the iText check, the coverage rule and the byte-range
	 * check all pass. CMSUtils then verifies it against root_store at data_ver.
	 */
	public static PDFSignatureVerify verifyPdf(String source_path, ConfigParameter config,EpcStore root_store,Date data_ver) throws IOException, DocumentException,Exception{

	
		PDFSignatureVerify response = new PDFSignatureVerify(); 
		
		PdfReader reader = new PdfReader(source_path,null);
		AcroFields af = reader.getAcroFields();
		ArrayList<String> names = af.getSignatureNames();
		
		for (int k = 0; k < names.size(); ++k) {
			
			String name = names.get(k);
			
			// CMSUtils takes a path, so each signature's /Contents bytes, including any zero
			// padding, are written to their own temporary file.
			File tmpPKCS7 = File.createTempFile("PellaVel", ".p7m");
			
			FileOutputStream fot = new FileOutputStream(tmpPKCS7);
			PdfDictionary v = af.getSignatureDictionary(name);			
			PdfString contents = (PdfString) PdfReader.getPdfObject(v.get(PdfName.CONTENTS));
			PdfName subfilter = (PdfName) PdfReader.getPdfObject(v.get(PdfName.SUBFILTER));
			byte[] raw_pkcs7=contents.getBytes();			
			fot.write(raw_pkcs7);
			fot.close();
			
			PdfPKCS7 pkcs7 = af.verifySignature(name);
			System.out.println("Signature covers whole document: "+af.signatureCoversWholeDocument(name));
			// Only the last name in the list must cover the whole document. Earlier signatures are
			// expected to cover only their own revision.
			boolean is_last_signarure = true;
			if (k == names.size() - 1)
				is_last_signarure = af.signatureCoversWholeDocument(name);
			// This checks the CMS digest against the bytes that the byte range covers.
			boolean validPKCS7 = pkcs7.verify();
			if (validPKCS7 && is_last_signarure) {

				PdfArray byte_range = (PdfArray) PdfReader.getPdfObject(v.get(PdfName.BYTERANGE));

				logger.info("Revisione firma :"+af.getRevision(name));
				logger.info("Copre L'intero documento :"+af.signatureCoversWholeDocument(name));

				// The revision ending at this signature is reloaded so the byte range can be
				// compared with that revision's length rather than the whole file.
				RandomAccessFileOrArray docs = new RandomAccessFileOrArray(af.extractRevision(name));
				PdfReader reader_ver = new PdfReader(new RandomAccessFileOrArray(docs), null);
				logger.info("Byte range dichiarato ----> "+byte_range);
				// rectd is the gap between the two ranges minus the two hex delimiters, and rectc
				// is the hex length of the stored contents. With the 40002-character space
				// reserved by createPdfSignature, rectd = 40002 - 2 = 40000 and rectc = 20000 * 2
				// = 40000.
				int rectd = byte_range.getAsNumber(2).intValue() - byte_range.getAsNumber(1).intValue() - 2;
				int rectc = raw_pkcs7.length << 1;
				int reale_border = byte_range.getAsNumber(2).intValue() + byte_range.getAsNumber(3).intValue() ;
				long reale_size = reader_ver.getFileLength();

				// The first range must start at offset 0, the gap must be exactly the contents,
				// and the second range must end at the revision's end. Otherwise the signature is
				// marked invalid.
				if (byte_range.getAsNumber(0).intValue() != 0 || rectd != rectc || reale_border != reale_size) {
					validPKCS7 = false;
					logger.info("Byte Range non valido");
				}

			}
			
			SignatureVerify signatureVerify = CMSUtils.verifySignature(tmpPKCS7.getAbsolutePath(), null,root_store,data_ver,config) ;
			
			// Only the first signer of each CMS is taken.
			Signer s = signatureVerify.getSigner().get(0);
			s.setValidsignature(validPKCS7 && is_last_signarure);
			s.setSignType("PDF");
			if (s.getMark()!=null && s.getMark().size()>0)
				s.getMark().get(0).getSigner().setSignType("PDF");
			
      		        	
    			
       	 	// An unknown subfilter marks both the format and the PAdES filter invalid.
       	 	// ETSI.CAdES.detached is a format error only if CMSUtils flagged a BES attribute
       	 	// problem. The two adbe.pkcs7 subfilters only raise a PAdES warning and clear the BES
       	 	// flag.
       	 	if (!(subfilter.equals(PdfName.ADBE_PKCS7_SHA1)
       	 			|| subfilter.equals(PdfName.ADBE_PKCS7_DETACHED)
       	 					|| subfilter.equals(new PdfName("ETSI.CAdES.detached"))
       	 					)) {

       	 		s.setInvalid_format(true);
                s.setInvalid_pades_filter(true);
            } else {
            	
            	if (!(subfilter.equals(PdfName.ADBE_PKCS7_SHA1)
           	 			|| subfilter.equals(PdfName.ADBE_PKCS7_DETACHED)))
           	 					{
           	 
            		if (s.isInvalid_bes_attribute())
            			s.setInvalid_format(true);

	           } else {
            	s.setPades_warning(true);
            	s.setInvalid_bes_attribute(false);
            	
            	
            }
       	 	}
            
            // For a CAdES signature with no signing time in the CMS, the /M date from the
            // signature dictionary is used instead.
            if (s.getSigningTime() == null && subfilter.equals(new PdfName("ETSI.CAdES.detached"))) {
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            	PdfString date = (PdfString) PdfReader.getPdfObject(v.get(PdfName.M));

            	s.setSigningTime(PdfDate.decode(date.toString()).getTime());

            }
            
			
            response.getSigner().add(s);
            // Each signature's temporary file is deleted once its result has been added.
            tmpPKCS7.delete();
			
		} 
		
		reader.close();
		return response;
	}
}
