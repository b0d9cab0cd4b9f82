/*
 * Signs a list of input files on a background worker thread, one at a time, as CMS, PDF or XML
 * according to fileFormat, and with cadesMode choosing a plain signature, a co-signature or a
 * counter-signature. Each signature is written to a temporary file, which is then moved to the
 * output file at the same index. runSigning records one result string per processed file, either
 * "OK" or an error message, and stores them in results. done() then runs and reads results
 * alongside inputFiles and outputFiles to build an HTML report, so all three arrays must be
 * index-aligned.
 */
package it.ralvanex.pellavel.gui;

import pellavel.pdf.ArubaPDFApparence;
import pellavel.pdf.PDFUtils;

import it.ralvanex.ca.provider.remotesign.ASUtils;
import it.ralvanex.ca.tsd.TSDUtils;
import it.ralvanex.ca.utils.FileUtils;
import it.ralvanex.ca.x509.X509Verify;
import it.ralvanex.ca.xml.XMLSignatureType;
import it.ralvanex.ca.xml.XMLUtils;
import it.ralvanex.ca.xml.XmlSigner;
import it.ralvanex.cms.CMSUtils;
import it.ralvanex.cms.SignatureVerify;
import it.ralvanex.cms.Signer;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public final class SignatureTask extends SwingWorker
{
	JProgressBar progressBar = null;
	JLabel statusLabel = null;
	File[] inputFiles = null;
	File[] outputFiles = null;
	/**
	 * Only set at the end of runSigning, so it stays null if the key lookup throws and done() then
	 * reports every file as not processed.
	 */
	private String[] results = null;
	SignatureFrame context = null;
	X509Verify verifier;
	KeyStore keyStore;
	char[] pin;

	boolean wrapOutput = false;
	int cadesMode = 0; // 0 firma; 1 cofirma; 2 controfirma
	Signer counterSigner = null;

	int fileFormat = 0; // 0 cms, 1 pdf, 2 xml

	int timestampMode = 1; // 0 marca sulla firma, 1 busta TSD

	ArubaPDFApparence appearance = null;

	private Void runSigning() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		statusLabel.setText(Messages.bundle.getString("SignatureTask.init"));
		this.progressBar.setMaximum(100);

		// result
		ArrayList<String> res = new ArrayList<String>();
		String pv = new String(this.pin);
		// The temporary PIN is fetched only when more than one file is being signed; with a single
		// file the typed PIN is used directly.
		if (this.inputFiles.length > 1)
		{
			// firma multipla con firma remota: PIN temporaneo
			if (verifier.getPublicAlias().startsWith("AS"))
			{
				pv = ASUtils.retriveTempPin(this.context.config, pv);
				// A recorded failure here makes res non-empty, which skips the whole loop, so
				// results ends up holding just this one message and done() shows it against the
				// first file.
				if (pv.startsWith("KO")) { res.add(Messages.bundle.getString("SignatureTask.pinvl")); } 
			}
		}
		int maxd = inputFiles.length;

		String alias = verifier.getPublicAlias();
		// The key is unlocked with pv, which is either the typed PIN or the temporary one fetched
		// above.
		PrivateKey priv = (PrivateKey) this.keyStore.getKey(alias,pv.toCharArray());
		
		if (res.size() == 0)
		{
			for (int i = 0; i < this.inputFiles.length; i++)
			{
				statusLabel.setText(Messages.bundle.getString("SignatureTask.elfl") + inputFiles[i].getAbsolutePath());
				try
				{
					// output su file temporaneo
					File outf = File.createTempFile("pellavel", ".tmp");
					// only a branch that writes the output makes it exist again
					outf.delete();
					// Each branch below adds "OK" only after its library call returns; an
					// exception jumps to the catch, which adds the error message in its place
					// instead.
					if (this.fileFormat == 0)
					{
						if (cadesMode == 0)// firma
						{
							// cms firma
							String outS = outf.getAbsolutePath();
							// With wrapping on, the bare signature goes to its own .p7m temporary
							// file so that the timestamp step can read it and write the final
							// result into outf.
							if (this.wrapOutput)
							{
								outS = File.createTempFile("signed", ".p7m").getAbsolutePath();
							}
							CMSUtils.createCadesSignature(//
									inputFiles[i].getAbsolutePath()// source
									, outS // output
									, this.verifier.getCert()//
									, priv//
									, "ACProvider"//
									, false //useImplicitSigningTime
									, null//URL tsaUrl 
									);

							if (this.wrapOutput)
							{
								if (this.timestampMode == 0)// marca sulla firma
								{
									
									// The signer returned by verification is needed as the target
									// of the timestamp added on the next call.
									SignatureVerify sig = CMSUtils.verifySignature(
											outS, //source
											null, //output
											this.context.store,//truststore
											new Date(),
											this.context.config);
									
									CMSUtils.addMarkToSignature(
											outS,		//source
											outf.getAbsolutePath(), //output
											sig.getSigner().get(0), //signer
											this.context.config);
								}
								else
									if (this.timestampMode == 1)// busta TSD
									{
										TSDUtils.createTsd(
												outS, //source
												outf.getAbsolutePath(), //output
												inputFiles[i].getName(),// customName
												"application/pkcs7-mime", //mimetype
												this.context.config);
									}
							}
							// The intermediate .p7m is removed once the timestamp step has
							// produced outf.
							if (this.wrapOutput)
							{
								new File(outS).delete();
							}

							res.add("OK");
						}
						else
							if (cadesMode == 1)// cofirma
							{
								// cofirma
								String outS = outf.getAbsolutePath();
								CMSUtils.addCadesSignature(inputFiles[i].getAbsolutePath(), outS, this.verifier.getCert(), priv, "ACProvider", this.context.config, this.wrapOutput, null);
								res.add("OK");
							}
							else
								if (cadesMode == 2)// controfirma
								{
									// controfirma
									String outS = outf.getAbsolutePath();
									CMSUtils.createCadesCounterSignature(inputFiles[i].getAbsolutePath(), outS, verifier.getCert(), priv, "ACProvider", this.counterSigner, context.config, wrapOutput, null);
									res.add("OK");
								}
					}
					else
						if (this.fileFormat == 1)
						{
							// pdf
							if (cadesMode == 0 || cadesMode == 1)// firma o cofirma
							{

								File source = inputFiles[i];
								// Conversion happens only when the converter asks for it and the
								// name does not end in ".pdf" (compared case-insensitively through
								// toUpperCase); otherwise the original file is signed as it is.
								if (PdfConverter.needsConversion(inputFiles[i].getAbsolutePath()))
								{
									if (!inputFiles[i].getAbsolutePath().toUpperCase().endsWith(".PDF"))
									{
										// converto
										if ( (source = PdfConverter.convert(inputFiles[i])) == null )
										{
											// Thrown inside the try, so it becomes this file's
											// result message rather than ending the task.
											throw new Exception("PDF conversion error");
										}
									}
								}

								String outS = outf.getAbsolutePath();
								PDFUtils.createPdfSignature(//
										source.getAbsolutePath()// source
										, outS // output
										, this.verifier.getCert()//
										, priv//
										, "ACProvider" //
										, context.config//
										, this.appearance//
										, (appearance == null)
										, this.wrapOutput//
										, context.store//
										, true //useImplicitSigningTime
										, null //path tsdFolder
										, null //path tsdCert
										, null //tsaUrl 
										);
								res.add("OK");
							}
						}
						else
							if (this.fileFormat == 2)
							{
								// xml
								if (cadesMode == 0 || cadesMode == 1)// firma o cofirma
								{

									String outS = outf.getAbsolutePath();
									XMLUtils.createXmlSignature(
											inputFiles[i].getAbsolutePath()//fileInput
											, outS//fileOutput
											, verifier.getCert()//cert
											, priv//
											, "ACProvider" //privateProvider
											, XMLSignatureType.XMLDETACHED_INTERNAL//
											, "http://www.w3.org/2006/12/xml-c14n11#WithComments"//canonicalization
											, null //referenceCommentURI
											, null //ds:Object da applicare
											, this.wrapOutput//pemOutput
											, null //timeStampProperties
											, context.config  //context
											, null //algorithm
											);
									res.add("OK");
								}
								else
									if (cadesMode == 2)// controfirma
									{

										// controfirma
										String outS = outf.getAbsolutePath();
										XMLUtils.createCounterSignatureXml(
												inputFiles[i].getAbsolutePath(),
												outS,
												verifier.getCert(),
												priv,
												"ACProvider",
												(XmlSigner) counterSigner,
												null, //elementId(signature elementId)
												wrapOutput,
												context.config);
										res.add("OK");
									}
							}

					// outf exists only if a branch wrote to it, so a format and mode pair with no
					// branch moves nothing.
					if (outf.exists())

					{
						// sposto il file temporaneo nella destinazione
						if (!outputFiles[i].getParentFile().exists())
						{
							outputFiles[i].getParentFile().mkdirs();
						}
						// The old output is removed first because renameTo may fail when the
						// target already exists.
						outputFiles[i].delete();
						if (!outf.renameTo(outputFiles[i]))
						{
							// on another file system the file is copied; if that fails too, the
							// failure takes the place of this file's "OK"
							res.remove(res.size() - 1);
							FileUtils.copyfile(outf, outputFiles[i]);
							outf.delete();
							res.add("OK");
						}
					}
				}
				catch (Exception e)
				{
					String msg = e.getMessage();
					// The message is taken from the SignatureException itself or from a wrapped
					// one; "KO-OTP" is then replaced by the localized PIN error text.
					if ( ((e instanceof SignatureException) || (e.getCause() != null && e.getCause() instanceof SignatureException)))
					{
						if (e.getCause() != null && e.getCause() instanceof SignatureException)
						{
							msg = e.getCause().getMessage();
						}
						else
						{
							msg = e.getMessage();
						}

						if ("KO-OTP".equals(msg))
						{
							msg = Messages.bundle.getString("SignatureTask.pinnnvl");
						}
					}

					// a failure without message is told by its kind
					if (msg == null)
					{
						msg = e.toString();
					}
					res.add(msg);

					// PIN errato: interrompo l'elaborazione dei file restanti
					if (msg.endsWith("PIN_INCORRECT") || msg.endsWith(Messages.bundle.getString("SignatureTask.pinnnvl")))
					{
						break;
					}
				}
				try
				{
					// Integer division spreads progress over the files: with 3 files the values
					// are 33, 66 and 100.
					setProgress(100 * (i + 1) / maxd);
				}
				catch (Exception e)
				{
				}
			}
		}
		// salvo i risultati
		this.results = res.toArray(new String[res.size()]);
		return null;
	}

	/**
	 * Runs after doInBackground finishes, even when it threw, and builds an HTML list. Each entry
	 * shows a file link for the input, one for the output and the result, with a red font for
	 * anything other than "OK".
	 */
	@Override
	public final void done()
	{
		statusLabel.setText(Messages.bundle.getString("SignatureTask.opfrmtr"));
		this.progressBar.setValue(this.progressBar.getMaximum());
		this.context.setStep(3);
		JLabel outputLabel = context.donePanel.outputLabel;
		String msg = "<html>" + Messages.bundle.getString("SignatureTask.estopfrm") + "<ul>";

		for (int i = 0; i < this.inputFiles.length; i++)
		{
			msg += "<li>" + "<font>" + "File <A HREF=\"file:/" + inputFiles[i].getAbsolutePath() + "\">" + inputFiles[i].getAbsolutePath() + "</font>\n";
			msg += "<ol>" + "<li>" + "<font>" + "Output <A HREF=\"file:/" + outputFiles[i].getAbsolutePath() + "\">" + outputFiles[i].getAbsolutePath() + "</font>\n";

			// Files beyond the end of results, or all files when results is null, get the
			// not-processed message.
			if (this.results != null && i < this.results.length)
			{
				if (this.results[i].equals("OK"))
				{
					msg += "<li>" + "<font>" + Messages.bundle.getString("SignatureTask.msges") + " " + (this.results[i]) + "</font>\n" + "</ol>";
				}
				else
				{
					msg += "<li>" + "<font color=red>" + Messages.bundle.getString("SignatureTask.msges") + " " + (this.results[i]) + "</font>\n" + "</ol>";
				}
			}
			else
			{
				msg += "<li><font color=red>" + Messages.bundle.getString("SignatureTask.msgesnnel") +
							"</font>\n" + "</ol>";
			}
		}
		outputLabel.setText(msg + "</ul></html>");
	}

	@Override
	protected final Object doInBackground() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		// A key-store exception from the key lookup propagates out of here, before any file is
		// processed.
		return runSigning();
	}
}
