/*
 * Builds a PDF verification report with iText for a chain of Verify levels and writes it to a
 * file. For each level, createReport adds a summary table whose rows come from addSignerRow via
 * addSignerRows. Those rows are collected into one list, and each row's position in that list
 * fixes the number of its detail page. createReport then walks the list and writes one detail page
 * per signature or timestamp, with an anchor named after that number so the summary links resolve.
 * It collects the distinct root certificates into a map for a closing appendix. The icons, fonts
 * and date format are static and shared by every call.
 */
package it.ralvanex.pellavel.gui;

import com.itextpdf.text.Anchor;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import it.ralvanex.ca.tsd.MarkVerify;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.X509Verify;
import it.ralvanex.cms.Signer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

/**
 * Holds no instance state, so every call shares the static icons, fonts and date format below.
 */
public class SignatureReportGenerator {
	private static final Logger logger = PellaVelLogger.get();
	/**
	 * These icons stay null if their resource fails to load in the static block; the rows and
	 * status lines that use them are built all the same.
	 */
	private static Image validImage = null;
	private static Image notValidImage = null;
	private static Image warningImage = null;

	private static Image signSchemaImage = null;
	private static Image stampSchemaImage = null;

	private static Font titleFont = new Font(Font.FontFamily.HELVETICA, 35, Font.BOLD, BaseColor.BLACK);
	private static Font textFont = new Font(Font.FontFamily.HELVETICA, 10);
	private static Font boldTextFont = new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD);
	private static Font headingFont = new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD);

	/**
	 * Formats the verification date and the certificate validity bounds; the summary header builds
	 * its own formatter with the same pattern.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	static {
		// A single try covers every load, so the first failure leaves that image and all later
		// ones null; the error is logged and class initialization still completes.
		try {
			validImage = Image.getInstance(SignatureReportGenerator.class.getResource("/it/ralvanex/pellavel/gui/resource/valid.jpg"));
			validImage.scaleAbsolute(25, 25);
			notValidImage = Image.getInstance(SignatureReportGenerator.class.getResource("/it/ralvanex/pellavel/gui/resource/not_valid.jpg"));
			notValidImage.scaleAbsolute(25, 25);
			warningImage = Image.getInstance(SignatureReportGenerator.class.getResource("/it/ralvanex/pellavel/gui/resource/warning.jpg"));
			warningImage.scaleAbsolute(25, 25);

			signSchemaImage = Image.getInstance(SignatureReportGenerator.class.getResource("/it/ralvanex/pellavel/gui/resource/schema_sign.jpg"));
			signSchemaImage.scaleAbsolute(20, 20);
			stampSchemaImage = Image.getInstance(SignatureReportGenerator.class.getResource("/it/ralvanex/pellavel/gui/resource/schema_stamp.jpg"));
			stampSchemaImage.scaleAbsolute(20, 20);
		} catch (Exception e) {
			logger.error(null, e);
		}
	}

	// aggiunge alla tabella riassuntiva la riga di una firma o di una marca temporale
	private static void addSignerRow(PdfPTable table, Object o, boolean mark, int numpages) {
		// o is either a MarkVerify, whose row describes its timestamp signer, or a Signer itself;
		// any other type fails on the cast.
		Signer s = null;
		if (o instanceof MarkVerify)
			s = ((MarkVerify) o).getSigner();
		else
			s = (Signer) o;

		// Nesting is shown by indentation: a signer at depth 0 is flush left, and one at depth 2
		// is indented 20 points.
		int indent = s.getSignerdeep() * 10;
		Font myFont = new Font(Font.FontFamily.HELVETICA, 10);

		PdfPCell cella1 = new PdfPCell();
		Paragraph pignome = new Paragraph();
		// The schema icon follows the mark flag, not the runtime type of o; addSignerRows and
		// createReport pass true only for MarkVerify entries.
		if (mark)
			pignome.add(new Chunk(stampSchemaImage, 0, 0, true));
		else
			pignome.add(new Chunk(signSchemaImage, 0, 0, true));

		pignome.add(new Chunk("  " + s.toString(), myFont));
		pignome.setIndentationLeft(indent);
		pignome.setSpacingAfter(5);
		cella1.addElement(pignome);
		cella1.setBorder(Rectangle.NO_BORDER);
		table.addCell(cella1);

		// The second column shows the CN of the verified root certificate, or a localized
		// placeholder when no root was found.
		X509Verify r = s.getCert().getRoot();

		Font myFont2 = new Font(Font.FontFamily.HELVETICA, 10);
		PdfPCell cella2 = new PdfPCell();
		String ver = null;
		if (r != null)
			ver = r.getAttrs().get("CN");
		else
			ver = Messages.bundle.getString("PDFReportUtils.ver");

		Paragraph pr = new Paragraph(ver, myFont2);
		pr.setSpacingAfter(5);
		cella2.addElement(pr);
		cella2.setBorder(Rectangle.NO_BORDER);
		table.addCell(cella2);

		// The page column is a local link to "#page" plus the number, which must equal the anchor
		// name that createReport gives this entry's detail page.
		int numero = numpages;
		Font myFont3 = new Font(Font.FontFamily.HELVETICA, 10);
		PdfPCell cella4 = new PdfPCell();
		Anchor chunck = new Anchor("" + numero, myFont3);
		chunck.setReference("#page" + numero);
		cella4.setHorizontalAlignment(Element.ALIGN_CENTER);
		Paragraph pc = new Paragraph();
		pc.setAlignment(Paragraph.ALIGN_CENTER);
		pc.setSpacingAfter(5);
		pc.add(chunck);
		cella4.addElement(pc);
		cella4.setBorder(Rectangle.NO_BORDER);
		table.addCell(cella4);

		Object objToVerify = o;
		Font myFont5 = new Font(Font.FontFamily.HELVETICA, 10);
		PdfPCell cella6 = new PdfPCell();
		Paragraph verifica = new Paragraph();
		// The warning state takes precedence: the valid or invalid icon is chosen only when the
		// signer reports no warning.
		if (objToVerify instanceof MarkVerify) {
			MarkVerify mv = (MarkVerify) objToVerify;
			if (!mv.getSigner().warning()) {
				if (mv.isValid()) {
					verifica.add(new Chunk(validImage, 0, 0, true));
				} else {
					verifica.add(new Chunk(notValidImage, 0, 0, true));
				}
			} else
				verifica.add(new Chunk(warningImage, 0, 0, true));
		} else {
			Signer sig = (Signer) objToVerify;
			if (!sig.warning()) {
				if (sig.isValid()) { // Da verificare il riporto che sia al netto di eventuali verifiche della marca
										// temporale
					verifica.add(new Chunk(validImage, 0, 0, true));
				} else {
					verifica.add(new Chunk(notValidImage, 0, 0, true));
				}
			} else
				verifica.add(new Chunk(warningImage, 0, 0, true));
		}
		verifica.setAlignment(Paragraph.ALIGN_CENTER);
		cella6.setBorder(Rectangle.NO_BORDER);
		cella6.addElement(verifica);
		table.addCell(cella6);
	}

	/**
	 * Appends each signer, then its timestamps, then its countersigners recursively, to the entry
	 * list, adding one table row per entry. Page numbers start at numpages + 1 and go up by one
	 * per entry, in list order. It returns the list that received the entries.
	 */
	private static java.util.List addSignerRows(java.util.List lista, java.util.List signerpages, PdfPTable table,
			int numpages) {
		// A non-null signerpages is appended to in place and returned, so the caller's list and
		// the returned list are the same object.
		java.util.List ret = signerpages;
		if (ret == null) {
			ret = new ArrayList();
		}
		int positionpage = numpages;
		Iterator itr = lista.iterator();
		while (itr.hasNext()) {
			Signer s = (Signer) itr.next();
			ret.add(s);
			// Incrementing before the row means that with numpages = 2, a signer gets page 3 and
			// its single timestamp gets page 4, matching their list positions.
			positionpage++;
			addSignerRow(table, s, false, positionpage);
			Iterator itr2 = s.getMark().iterator();
			while (itr2.hasNext()) {
				MarkVerify m = (MarkVerify) itr2.next();
				ret.add(m);
				positionpage++;
				addSignerRow(table, m, true, positionpage);
			}
			// The countersigner subtree takes the numbers after positionpage; the entries after it
			// go on from there.
			int before = ret.size();
			ret = addSignerRows(s.getCountersigner(), ret, table, positionpage);
			positionpage += ret.size() - before;
		}
		return ret;
	}

	private static PdfPCell createHeaderCell(String label, boolean centered) {
		Font myFont = new Font(Font.FontFamily.HELVETICA, 10);
		PdfPCell cell;
		Paragraph nom;
		cell = new PdfPCell();
		nom = new Paragraph(label, myFont);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		if (centered) {
			nom.setAlignment(Paragraph.ALIGN_CENTER);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
		}
		nom.setSpacingAfter(5);
		cell.addElement(nom);
		cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
		cell.setBorder(Rectangle.NO_BORDER);
		return cell;
	}

	/**
	 * Counts the same entries that addSignerRows adds: each signer, its timestamps and its
	 * countersigners, recursively; a null list counts as 0.
	 */
	private static int countSignerEntries(List signerList) {
		int count = 0;
		if (signerList != null) {
			count += signerList.size();
			for (Signer s : (List<Signer>) signerList) {
				count += countSignerEntries(s.getCountersigner());
				if (s.getMark() != null && s.getMark().size() > 0) {
					count += s.getMark().size();
				}
			}
		}
		return count;
	}

	/**
	 * Adds 3 for every level and also for the null level that ends the chain. A single level
	 * holding 2 signers with one timestamp each gives 3 + 4 + 3 = 10.
	 */
	private static int countVerifyEntries(Verify verify) {
		int count = 3;
		if (verify != null) {
			count += countSignerEntries(verify.getSigner());
			if (verify.getMark() != null && verify.getMark().size() > 0) {
				count += verify.getMark().size();
			}
			count += countVerifyEntries(verify.getSubLevel());
		}
		return count;
	}

	/**
	 * Writes the whole report to fName, overwriting any existing file. signer is printed as the
	 * file name in each level heading, and dtCreazione serves as the verification date.
	 * m_sSignType is the default format text. Any failure removes the partial file and surfaces as
	 * an IOException.
	 */
	public static void createReport(String fName, Verify vrfy, String signer, Date dtCreazione, String m_sSignType)
			throws IOException {

		FileOutputStream fOut = null;
		try {
			java.util.List aList = new ArrayList();
			java.util.List bList = new ArrayList();
			HashMap h = new HashMap();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			int npages = 0;

			// Lists the registered font names on standard output only; nothing here changes the
			// PDF.
			for (String fontname : FontFactory.getRegisteredFonts())
				System.out.println("" + fontname);

			// The stream is opened before the document so the catch block can close it and delete
			// the file on failure.
			fOut = new FileOutputStream(fName);
			Document document = new Document(PageSize.A4);
			PdfWriter writer = PdfWriter.getInstance(document, fOut);
			document.open();
			document.addTitle(Messages.bundle.getString("PDFReportUtils.rpp"));

			Paragraph title2 = new Paragraph(Messages.bundle.getString("PDFReportUtils.rpp"), titleFont);
			title2.setAlignment(Paragraph.ALIGN_CENTER);
			document.add(title2);
			document.add(Chunk.NEWLINE);
			int i = 1;
			// Estimates the summary's length at 20 rows per page: 10 counted rows give 1 page, and
			// 43 give 43 / 20 + 1 = 3. Detail page numbers are offset by this estimate.
			int numrows = countVerifyEntries(vrfy);
			npages = numrows / 20 + 1;

			while (vrfy != null) {
				PdfPTable table = new PdfPTable(4);
				table.setWidthPercentage(100);
				// The first row of each table is repeated as a header on every page the table
				// spans.
				table.setHeaderRows(1);
				table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

				PdfPCell cell = createHeaderCell(Messages.bundle.getString("PDFReportUtils.frm"), false);
				table.addCell(cell);
				cell = createHeaderCell(Messages.bundle.getString("PDFReportUtils.atem"), false);
				table.addCell(cell);
				cell = createHeaderCell(Messages.bundle.getString("PDFReportUtils.pg"), true);
				table.addCell(cell);

				cell = createHeaderCell(Messages.bundle.getString("PDFReportUtils.esit"), true);
				table.addCell(cell);
				float wt[] = new float[4];
				wt[0] = 201f;
				wt[1] = 201f;
				wt[2] = 45f;
				wt[3] = 65f;

				// This overrides the 100 percent width set above. The widths add up to 512 against
				// a 522-point reference width, so the table takes about 98 percent of the page
				// width, split 201:201:45:65 among the columns.
				table.setWidthPercentage(wt, new Rectangle(522, 770));

				Paragraph title = new Paragraph();
				// i counts the Verify levels from 1 and appears in each level's heading.
				title.add(new Chunk(Messages.bundle.getString("PDFReportUtils.nmfllv") + i + ": ", textFont));
				title.add(new Chunk(signer + "\n", boldTextFont));
				title.add(new Chunk(Messages.bundle.getString("PDFReportUtils.dtver") + " ", textFont));
				title.add(new Chunk(sdf.format(dtCreazione), boldTextFont));
				document.add(title);
				document.add(Chunk.NEWLINE);
				// Passing npages + bList.size() continues the numbering from the previous levels,
				// so every entry in every level keeps the page number npages + (its 1-based
				// position in bList).
				bList = addSignerRows(vrfy.getSigner(), bList, table, npages + bList.size());
				if (vrfy.getMark() != null) {
					Iterator itr3 = vrfy.getMark().iterator();
					while (itr3.hasNext()) {
						MarkVerify mv = (MarkVerify) itr3.next();
						// The timestamp is added before its number is computed, so bList.size() +
						// npages is its own 1-based position plus npages, matching the detail
						// loop.
						bList.add(mv);
						addSignerRow(table, mv, true, bList.size() + npages);
					}
				}
				document.add(table);
				i++;
				vrfy = vrfy.getSubLevel();
			}
			// Each entry in bList gets its own page after the npages summary pages. pageNUm is
			// incremented before use, so the anchors are named after the page numbers of the
			// summary rows, "page" + (npages + 1) first, and later ones follow in list order.
			Iterator itr2 = bList.iterator();
			int pageNUm = npages;
			while (itr2.hasNext()) {
				Object o = itr2.next();
				document.newPage();
				pageNUm++;

				// Resets to the caller's format for each entry; only the Signer branch below can
				// replace it, so a timestamp page always shows m_sSignType.
				String stype = m_sSignType;

				Object my = o;

				if (my instanceof Signer) {
					Signer mysign = (Signer) my;

					// un tipo di firma diverso da Cades prevale su quello indicato
					if (mysign.getSignType() != null)
						if (!mysign.getSignType().equals("Cades"))
							stype = mysign.getSignType();

					Anchor anchor = new Anchor(mysign.toString(), headingFont);
					// This name is the target of the "#page" + number link in the summary row for
					// this same entry.
					anchor.setName(("page" + pageNUm));
					Paragraph ppag = new Paragraph();
					ppag.setSpacingBefore(50);
					ppag.add(anchor);
					document.add(ppag);
					document.add(Chunk.NEWLINE);
					document.add(new LineSeparator());

					// Checks are nested from the outside in: warning state, signature validity,
					// certificate time validity, then root and signature of the certificate; each
					// failing level prints one negative line and skips the rest.
					if (!mysign.warning()) {
						if (mysign.isValidsignature()) {

							Paragraph line1 = createValidLine(Messages.bundle.getString("PDFReportUtils.frmin"));
							document.add(line1);
							document.add(new Paragraph(
									"   " + Messages.bundle.getString("PDFReportUtils.frmfrm") + " " + stype, textFont));
							if (mysign.getCert().isValidtime()) {
								if (mysign.getCert().isValidroot() && mysign.getCert().isValidsign()) {
									Paragraph line2 = createValidLine(
											Messages.bundle.getString("PDFReportUtils.crtatt"));
									document.add(line2);

									// Only a qualified certificate gets the extra lines on
									// qcStatement retention and, when isSSCD holds, on the key
									// device.
									if (mysign.getCert().isQualified()) {
										Paragraph line3 = createValidLine(
												Messages.bundle.getString("PDFReportUtils.crtvlle"));
										line3.add(Chunk.NEWLINE);
										line3.add(new Chunk("   " + Messages.bundle.getString("PDFReportUtils.crtec"),
												textFont));
										line3.add(Chunk.NEWLINE);
										line3.add(new Chunk("   "
												+ Messages.bundle.getString("PDFReportUtils.crtcnsca") + " "
												+ mysign.getCert().getQcStatementRetention() + " "
												+ Messages.bundle.getString("PDFReportUtils.crtcnsca2"),
												textFont));

										if (mysign.getCert().isSSCD()) {
											line3.add(Chunk.NEWLINE);
											line3.add(new Chunk(
													"   " + Messages.bundle.getString("PDFReportUtils.keycrtec"),
													textFont));
										}
										document.add(line3);
									} else if (mysign.toString().equals("Ufficio Sicurezza")
											&& mysign.getCert().isValidroot()) {
										Paragraph line3 = createValidLine(
												Messages.bundle.getString("PDFReportUtils.crtvlleg"));
										Paragraph para1 = new Paragraph(
												"   " + Messages.bundle.getString("PDFReportUtils.crtnnqua"), textFont);
										document.add(para1);
									} else {
										Paragraph line3 = createInvalidLine(
												Messages.bundle.getString("PDFReportUtils.crtnnvalstt"));
										document.add(line3);

									}
									Paragraph line4;
									// Status OK is tested first and SUSPEND before the general
									// "> 0" test, so a suspension gets its own message. Negative
									// values fall through to the "no revocation info" message.
									if (mysign.getCert().getCertstatus().getStatus() == X509Verify.CERT_STATUS_OK) {
										line4 = createValidLine(Messages.bundle.getString("PDFReportUtils.crtnnrev"));
										line4.add(Chunk.NEWLINE);
										line4.add(new Chunk(
												"   " + Messages.bundle.getString("PDFReportUtils.verfdta") + " "
														+ dateFormat.format(dtCreazione), textFont));
									} else if (mysign.getCert().getCertstatus().getStatus() == X509Verify.CERT_STATUS_SUSPEND) {
										line4 = createInvalidLine(Messages.bundle.getString("PDFReportUtils.crtsosp"));
										line4.add(Chunk.NEWLINE);
										line4.add(new Chunk(
												"   " + Messages.bundle.getString("PDFReportUtils.verfdta") + " "
														+ dateFormat.format(dtCreazione), textFont));
									} else if (mysign.getCert().getCertstatus().getStatus() > 0) {
										line4 = createInvalidLine(Messages.bundle.getString("PDFReportUtils.crtrev"));
										line4.add(Chunk.NEWLINE);
										line4.add(new Chunk(
												"   " + Messages.bundle.getString("PDFReportUtils.verfdta") + " "
														+ dateFormat.format(dtCreazione), textFont));

									} else {
										line4 = createInvalidLine(Messages.bundle.getString("PDFReportUtils.nninfrev"));
										line4.add(Chunk.NEWLINE);
										line4.add(new Chunk(
												"   " + Messages.bundle.getString("PDFReportUtils.verfdta") + " "
														+ dateFormat.format(dtCreazione), textFont));
									}
									document.add(line4);

								} else {
									// The negative line says the certificate is not attested and
									// gives the reason: an unknown root when the root check
									// failed, otherwise the failed signature check on the
									// certificate.
									Paragraph line2 = createInvalidLine(
											Messages.bundle.getString("PDFReportUtils.crtnnatt"));
									if (!mysign.getCert().isValidroot()) {
										line2.add(Chunk.NEWLINE);
										line2.add(new Chunk(
												"   " + Messages.bundle.getString("PDFReportUtils.autscon"),
												textFont));

									}
									// Add frmnnval
									else {
										line2.add(Chunk.NEWLINE);
										line2.add(new Chunk(
												"   " + Messages.bundle.getString("PDFReportUtils.frmnnval"),
												textFont));

									}

									line2.add(Chunk.NEWLINE);
									line2.add(new Chunk(
											"   " + Messages.bundle.getString("PDFReportUtils.verfdta") + " "
													+ dateFormat.format(dtCreazione), textFont));

									document.add(line2);
								}
							} else {
								Paragraph line2 = createInvalidLine(
										Messages.bundle.getString("PDFReportUtils.crtoutval"));
								document.add(line2);
							}

						} else {
							Paragraph line1 = createInvalidLine(Messages.bundle.getString("PDFReportUtils.frmnnval"));
							document.add(line1);
						}
					} else {
						// In the warning state the validity checks are replaced by a list of
						// format anomalies. These lines are added under a fixed heading line.
						Paragraph line1 = createWarningLine(Messages.bundle.getString("PDFReportUtils.flnncnipa"));
						document.add(line1);
						Paragraph para1 = new Paragraph(
								"   " + Messages.bundle.getString("PDFReportUtils.eleanom"), textFont);
						document.add(para1);
						// The cutoff is parsed again for every entry; the format checks below
						// apply only when dtCreazione is strictly after it.
						Date d = null;
						try {
							SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							d = sdf2.parse("2011-06-30 23:59:59");
						} catch (ParseException e) {

						}
						// controlli di formato per le verifiche successive al 30/06/2011
						if (dtCreazione.after(d)) {
							// The missing-attribute checks run only for a non-CAdES signature. A
							// countersignature is exempt from the content-type and
							// signing-certificate attribute checks but not from the message-digest
							// check.
							if (!mysign.isCades()) {
								para1 = new Paragraph("   - " + Messages.bundle.getString("PDFReportUtils.frmnncades"), textFont);
								document.add(para1);

								if (!(mysign.isContenteTypeAtt() || mysign.isCountersig())) {
									para1 = new Paragraph("   - " + Messages.bundle.getString("PDFReportUtils.nnatttype"),
											textFont);
									document.add(para1);
								}
								if (!(mysign.isMessageDigestAtt())) {
									para1 = new Paragraph("   - " + Messages.bundle.getString("PDFReportUtils.nnattdgs"),
											textFont);
									document.add(para1);
								}

								if (!(mysign.isHaveEssv2Att() || mysign.isCountersig())) {
									para1 = new Paragraph("   - " + Messages.bundle.getString("PDFReportUtils.nnattsgn"),
											textFont);
									document.add(para1);
								}
							}
							// The digest check applies to every signature past the cutoff, CAdES
							// or not; any identifier other than the SHA-256 one adds the error
							// line.
							if (!(mysign.getDigestalgo()
									.equals("2.16.840.1.101.3.4.2.1"))) {
								para1 = new Paragraph("   - " + Messages.bundle.getString("PDFReportUtils.sha256err"), textFont);
								document.add(para1);
							}
						}

						// A non-empty old-algorithm value on the certificate adds one more line,
						// whatever the date.
						if (!mysign.getCert().getOldalgorith().equals("")) {
							para1 = new Paragraph("   - " + Messages.bundle.getString("PDFReportUtils.crtemsha256"),
									textFont);
							document.add(para1);
						}

					}
					// Certificate details follow on every signer page, whatever the outcome of the
					// checks above.
					addCertificateDetails(document, mysign.getCert(), false);

				} else if (my instanceof MarkVerify) {

					Signer stamp = ((MarkVerify) my).getSigner();
					MarkVerify mv = (MarkVerify) my;

					// Same anchor scheme as the signer branch, with the timestamp signer's name as
					// the heading.
					Anchor anchor = new Anchor(stamp.toString(), headingFont);
					anchor.setName("page" + pageNUm);
					Paragraph ppag = new Paragraph();
					ppag.setSpacingBefore(50);
					ppag.add(anchor);
					document.add(ppag);
					document.add(Chunk.NEWLINE);
					document.add(new LineSeparator());

					if (!stamp.warning()) {
						if (stamp.isValidsignature()) {

							Paragraph line1 = createValidLine(Messages.bundle.getString("PDFReportUtils.frmmarint"));
							document.add(line1);
							document.add(new Paragraph(
									"   " + Messages.bundle.getString("PDFReportUtils.marcfrm") + " " + stype, textFont));
							if (stamp.getCert().isValidtime()) {
								// For a timestamp the certificate must be valid for the TSA scope
								// instead of passing the plain signature check used for signers.
								if (stamp.getCert().isValidroot()
										&& stamp.getCert().isValid(X509Verify.CERT_SCOPE_TSA)) {
									Paragraph line2 = createValidLine(
											Messages.bundle.getString("PDFReportUtils.crtatt"));
									document.add(line2);
									// Unlike the signer branch, the verification date also appears
									// directly under the attested line, and the revocation message
									// below carries no date of its own.
									document.add(new Paragraph(
											"   " + Messages.bundle.getString("PDFReportUtils.vraldt") + " "
													+ dateFormat.format(dtCreazione),
											textFont));
									Paragraph line4;
									// This follows the same status ordering as the signer branch:
									// OK first, then SUSPEND, then any other positive value, with
									// everything else falling through. The timestamp's
									// verification-date line is added once after the message
									// rather than inside each branch.
									if (stamp.getCert().getCertstatus().getStatus() == X509Verify.CERT_STATUS_OK) {
										line4 = createValidLine(Messages.bundle.getString("PDFReportUtils.crtnnrev"));
									} else if (stamp.getCert().getCertstatus().getStatus() == X509Verify.CERT_STATUS_SUSPEND) {
										line4 = createInvalidLine(
												Messages.bundle.getString("PDFReportUtils.crtsosp"));
									} else if (stamp.getCert().getCertstatus().getStatus() > 0) {
										line4 = createInvalidLine(Messages.bundle.getString("PDFReportUtils.crtrev"));
									} else {
										line4 = createInvalidLine(Messages.bundle.getString("PDFReportUtils.nninfrev"));
									}

									document.add(line4);
									document.add(new Paragraph(
											"   " + Messages.bundle.getString("PDFReportUtils.verfdta") + " "
													+ dateFormat.format(dtCreazione),
											textFont));

									document.add(Chunk.NEWLINE);
									document.add(new Paragraph(Messages.bundle.getString("PDFReportUtils.dttmrc"),
											boldTextFont));
									// These details come from the token's TimeStampInfo. They are
									// printed only when the TSA certificate passes the time, root
									// and TSA-scope validity checks.
									document.add(new Paragraph(Messages.bundle.getString("PDFReportUtils.mrceme")
											+ dateFormat.format(mv.getToken().getTimeStampInfo().getGenTime()),
											textFont));
									document.add(new Paragraph(Messages.bundle.getString("PDFReportUtils.plid")
											+ mv.getToken().getTimeStampInfo().getPolicy(), textFont));
									document.add(new Paragraph(Messages.bundle.getString("PDFReportUtils.nser")
											+ mv.getToken().getTimeStampInfo().getSerialNumber(), textFont));
									document.add(new Paragraph(Messages.bundle.getString("PDFReportUtils.tsa")
											+ mv.getSigner().getCert().toString(), textFont));
									document.add(new Paragraph(Messages.bundle.getString("PDFReportUtils.alghsh")
											+ mv.getToken().getTimeStampInfo().getMessageImprintAlgOID(), textFont));

								} else {
									Paragraph line2 = createInvalidLine(
											Messages.bundle.getString("PDFReportUtils.crtnnatt"));
									document.add(line2);
									if (!stamp.getCert().isValidroot()) {
										document.add(new Paragraph(
												"   " + Messages.bundle.getString("PDFReportUtils.autscon"),
												textFont));

									} // Add frmnnval
									else {
										document.add(new Paragraph(
												"   " + Messages.bundle.getString("PDFReportUtils.frmnnval"),
												textFont));

									}
									document.add(new Paragraph(
											"   " + Messages.bundle.getString("PDFReportUtils.verfdta") + " "
													+ dateFormat.format(dtCreazione),
											textFont));
								}
							} else {
								Paragraph line2 = createInvalidLine(
										Messages.bundle.getString("PDFReportUtils.crtoutval"));
								document.add(line2);
							}
						} else {
							Paragraph line1 = createInvalidLine(Messages.bundle.getString("PDFReportUtils.frmnnval"));
							document.add(line1);
						}
					} else {
						Paragraph line1 = createWarningLine(Messages.bundle.getString("PDFReportUtils.flnncnipa"));
						document.add(line1);
						// In this branch the formatted verification date is appended straight
						// after each anomaly text, with no separator.
						Paragraph para1 = new Paragraph(
								"   " + Messages.bundle.getString("PDFReportUtils.eleanom") + dateFormat.format(dtCreazione),
								textFont);
						document.add(para1);

						Date d = null;
						try {
							SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							d = sdf2.parse("2011-06-30 23:59:59");
						} catch (ParseException e) {

						}
						// controlli di formato per le verifiche successive al 30/06/2011
						if (dtCreazione.after(d)) {
							if (!stamp.isCades()) {

								if (!(stamp.isContenteTypeAtt() || stamp.isCountersig())) {
									para1 = new Paragraph(
											"   - " + Messages.bundle.getString("PDFReportUtils.nnatttype")
													+ dateFormat.format(dtCreazione),
											textFont);
									document.add(para1);
								}
								if (!(stamp.isMessageDigestAtt())) {
									para1 = new Paragraph(
											"   - " + Messages.bundle.getString("PDFReportUtils.nnattdgs")
													+ dateFormat.format(dtCreazione),
											textFont);
									document.add(para1);
								}

								if (!(stamp.isHaveEssv2Att() || stamp.isCountersig())) {
									para1 = new Paragraph(
											"   - " + Messages.bundle.getString("PDFReportUtils.nnattsgn")
													+ dateFormat.format(dtCreazione),
											textFont);
									document.add(para1);
								}
							}
							if (!(stamp.getDigestalgo()
									.equals("2.16.840.1.101.3.4.2.1"))) {
								para1 = new Paragraph("   - " + Messages.bundle.getString("PDFReportUtils.mrcnnsha256")
										+ dateFormat.format(dtCreazione), textFont);
								document.add(para1);
							}
						}

						if (!stamp.getCert().getOldalgorith().equals("")) {
							para1 = new Paragraph("   - " + Messages.bundle.getString("PDFReportUtils.crtemsha256"),
									textFont);
							document.add(para1);
						}
					}
					addCertificateDetails(document, stamp.getCert(), false);

				}
				// Records the root of each entry's certificate chain for the appendix. The key is
				// the Base64 text of the root's subject key identifier extension, so a root shared
				// by several entries overwrites itself and appears only once.
				if (o instanceof Signer) {
					Signer s = (Signer) o;
					if (s.getCert().getRoot() != null) {

						h.put(new String(Base64.encode(s.getCert().getRoot().getCert()
								.getExtensionValue(X509Extension.subjectKeyIdentifier.getId()))),
								s.getCert().getRoot());
					}
				} else if (o instanceof MarkVerify) {
					MarkVerify m = (MarkVerify) o;
					if (m.getSigner().getCert().getRoot() != null) {

						h.put(new String(Base64.encode(m.getSigner().getCert().getRoot().getCert()
								.getExtensionValue(X509Extension.subjectKeyIdentifier.getId()))),
								m.getSigner().getCert().getRoot());
					}
				}

			}

			// The appendix comes after every detail page, so those pages keep the numbers the
			// summary links point to.
			addRootCertificates(document, h);

			document.close();

		} catch (Throwable e) {
			// Every failure, including an Error, ends here. The cause is only logged, and the
			// thrown IOException carries a fixed message.
			logger.error(null, e);
			if (fOut != null) {
				try {
					fOut.close();
					// Clearing fOut stops the finally block from closing the stream a second time;
					// if this close fails, fOut stays set and finally tries again.
					fOut = null;
				} catch (IOException e1) {
					logger.error(null, e1);
				}
				// The partial file is deleted only when the stream had been opened; a failure
				// before that leaves any existing file alone.
				File delFile = new File(fName);
				delFile.delete();
			}
			throw new IOException("Errore generazione Rapporto");
		} finally {
			// After a successful run this closes the output stream, which is not held by anything
			// once the document is closed.
			try {
				if (fOut != null)
					fOut.close();
			} catch (IOException e) {
				logger.error(null, e);
			}
		}
	}

	/**
	 * Starts a new page with the appendix heading and lists each collected root as A.1.1, A.1.2
	 * and so on, followed by its short certificate details. The order follows HashMap iteration,
	 * which is not tied to the order in which the roots were found.
	 */
	private static void addRootCertificates(Document document, HashMap h) throws DocumentException {
		// pagina finale con l'elenco dei certificati radice usati per la verifica
		int i = 1;
		document.newPage();
		Paragraph my = new Paragraph(Messages.bundle.getString("PDFReportUtils.apa"), headingFont);
		document.add(my);
		my = new Paragraph(Messages.bundle.getString("PDFReportUtils.crtatr"), boldTextFont);
		document.add(my);
		Iterator itr = h.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			X509Verify r = (X509Verify) h.get(key);
			my = new Paragraph("A.1." + i + " " + r.toString(), boldTextFont);
			document.add(my);
			addCertificateDetails(document, r, true);
			document.add(Chunk.NEWLINE);
			i++;
		}
	}

	/**
	 * The icon chunk is offset by -5 on both axes, and its changeLeading flag raises the line
	 * height to fit the 25-point image; the text follows in bold.
	 */
	private static Paragraph createValidLine(String text) {
		Chunk img = new Chunk(validImage, -5, -5, true);
		Paragraph line = new Paragraph();
		line.add(img);
		Chunk description = new Chunk(text, boldTextFont);
		line.add(description);
		return line;
	}

	private static Paragraph createInvalidLine(String text) {
		Chunk img = new Chunk(notValidImage, -5, -5, true);
		Paragraph line = new Paragraph();
		line.add(img);
		Chunk description = new Chunk(text, boldTextFont);
		line.add(description);
		return line;
	}

	private static Paragraph createWarningLine(String text) {
		Chunk img = new Chunk(warningImage, -5, -5, true);
		Paragraph line = new Paragraph();
		line.add(img);
		Chunk description = new Chunk(text, boldTextFont);
		line.add(description);
		return line;
	}

	/**
	 * Renders the label in the regular font and the value in bold, with no separator; callers put
	 * any spacing or colon inside the label.
	 */
	private static Paragraph createLabelValueLine(String labelle, String value) {
		Paragraph paragraph = new Paragraph();

		Chunk name = new Chunk(labelle, textFont);
		paragraph.add(name);

		Chunk val = new Chunk(value, boldTextFont);
		paragraph.add(val);

		return paragraph;
	}

	/**
	 * With offline set, as for the root appendix, the heading, SERIALNUMBER, T and O lines are
	 * left out; name, country, serial number, policy and validity period are always printed.
	 */
	private static void addCertificateDetails(Document document, X509Verify certificate, boolean offline)
			throws DocumentException {
		if (!offline) {
			document.add(Chunk.NEWLINE);
			Paragraph my = new Paragraph(Messages.bundle.getString("PDFReportUtils.dttcrt"), boldTextFont);
			document.add(my);
		}
		Paragraph p1 = createLabelValueLine(Messages.bundle.getString("PDFReportUtils.nmcgsg") + " ",
				certificate.toString());
		document.add(p1);

		// Missing attributes are printed as a localized placeholder instead of null.
		String codiceFiscale = certificate.getAttrs().get("SERIALNUMBER");
		if (!offline) {
			document.add(createLabelValueLine(Messages.bundle.getString("PDFReportUtils.cdfiva") + " : ",
					codiceFiscale == null ? Messages.bundle.getString("PDFReportUtils.nnd") : codiceFiscale));

			String t = certificate.getAttrs().get("T");
			document.add(createLabelValueLine(Messages.bundle.getString("PDFReportUtils.t") + " : ",
					t == null ? Messages.bundle.getString("PDFReportUtils.nnd") : t));
			String o = certificate.getAttrs().get("O");
			document.add(createLabelValueLine(Messages.bundle.getString("PDFReportUtils.or") + " : ",
					o == null ? Messages.bundle.getString("PDFReportUtils.nnd") : o));
		}
		String c = certificate.getAttrs().get("C");
		document.add(createLabelValueLine(Messages.bundle.getString("PDFReportUtils.nz") + " : ",
				c == null ? Messages.bundle.getString("PDFReportUtils.nnd") : c));

		// The serial number is shown in lowercase hexadecimal, so a serial of 255 prints as "ff".
		document.add(createLabelValueLine(Messages.bundle.getString("PDFReportUtils.nmserie") + " : ",
				certificate.getCert().getSerialNumber().toString(16)));

		// Only the first policy of the certificate is shown; with no policies a localized
		// placeholder is printed instead.
		if (certificate.getPolicies().size() > 0)
			document.add(createLabelValueLine(Messages.bundle.getString("PDFReportUtils.crtsp") + " ",
					certificate.getPolicies().get(0)));
		else
			document.add(createLabelValueLine(
					"" + Messages.bundle.getString("PDFReportUtils.crtsp"),
					"" + Messages.bundle.getString("PDFReportUtils.scn")));

		// The validity period is printed as one line running from notBefore to notAfter, both in
		// the shared date format.
		document.add(createLabelValueLine(Messages.bundle.getString("PDFReportUtils.vldal") + " ",
				dateFormat.format(certificate.getCert().getNotBefore()) + " "
						+ Messages.bundle.getString("PDFReportUtils.vlal") + " "
						+ dateFormat.format(certificate.getCert().getNotAfter())));

	}

}
