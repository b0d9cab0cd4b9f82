/*
 * Produces a keyed stamp on a PDF. The input stream is copied to a temporary file while it is fed
 * into an HMAC-SHA256 keyed with the API key, and then the document size, a date and the user ID
 * are fed in as text lines. The PDF is reopened from that file in append mode, and a new A4 page
 * is added after the last one. That page carries a QR code of the Base64 MAC plus those lines, and
 * the same content as justified text. The temporary files are deleted whether stamping succeeds or
 * fails.
 */
package pellavel.pdf;

import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;

public class ESignUtils {

    /**
     * Day/month/year with 24-hour time, used only when the caller passes no signDate.
     */
    private static SimpleDateFormat dateSdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Copies the input to a temp file while computing an HMAC-SHA256 keyed with apikey, then
     * appends a page carrying the MAC and the signed data as text and as a QR code. signDate is
     * used as the date string.
     */
    public static void pdf_esign(InputStream input, OutputStream output, String user, String apikey, String signDate, PDFPasswordResolver pswResolver) throws Exception {
        // Set only after the stamper and reader close normally; the finally block cleans up only
        // while it is still false, otherwise the code after the finally block does.
        boolean fileClosed = false;
        File bufferMD = File.createTempFile("PellaVel", ".tmp");
        File sig_p7m = File.createTempFile("PellaVel", ".p7m");
        File sig_p7s = File.createTempFile("PellaVel", ".p7m");
        File inFile = File.createTempFile("PellaVel", ".in");
        PdfReader reader = null;

        // The key is the API key's bytes in the platform default charset; the MAC covers the whole
        // file and then the three text lines in that order, so any check must feed the same bytes
        // identically.
        Mac mac = new HMac(new SHA256Digest());
        mac.init(new KeyParameter(apikey.getBytes()));

        FileOutputStream fos = new FileOutputStream(bufferMD);

        // Reads in chunks of up to 640000 bytes, updating the MAC and the temp copy with the same
        // count until read returns -1 at end of stream.
        byte[] buffer = new byte[640000];
        int len = input.read(buffer);
        while (len != -1) {
            mac.update(buffer, 0, len);
            fos.write(buffer, 0, len);
            len = input.read(buffer);
        }
        fos.close();

        // Equals the number of bytes copied; for example, a 12345-byte input gives the line
        // DocSize:12345.
        long docSize = bufferMD.length();

        String signedAppData1 = "DocSize:" + docSize;
        // without an explicit date the current one is signed
        if (signDate == null) {
            signDate = dateSdf.format(new Date());
        }
        // The labels' padding spaces are part of the signed bytes and of the printed text, so they
        // must not be changed on one side only.
        String signedAppData2 = "Date      :" + signDate;
        String signedAppData3 = "ID          :" + user;
        // The lines are fed without separators, so the MAC input is the file bytes followed
        // directly by the three lines concatenated.
        mac.update(signedAppData1.getBytes(), 0, signedAppData1.getBytes().length);
        mac.update(signedAppData2.getBytes(), 0, signedAppData2.getBytes().length);
        mac.update(signedAppData3.getBytes(), 0, signedAppData3.getBytes().length);

        // HMAC-SHA256 yields 32 bytes, which Base64-encode to 44 characters in the QR payload and
        // the printed text.
        byte[] bufferSigned = new byte[mac.getMacSize()];
        mac.doFinal(bufferSigned, 0);

        FileInputStream templateInputStream = new FileInputStream(bufferMD);
        try {
            try {

                PdfStamper stamper;
                if (pswResolver != null) {
                    // With a resolver, its password bytes open the PDF. In both branches the
                    // stamper keeps the original PDF version ('\0') and, with append true, writes
                    // the new page as an incremental update after the original bytes.
                    reader = new PdfReader(new RandomAccessFileOrArray(templateInputStream), pswResolver.getPassword().getBytes());
                    stamper = new PdfStamper(reader, output, '\0', true);
                } else {
                    reader = new PdfReader(new RandomAccessFileOrArray(templateInputStream), null);
                    stamper = new PdfStamper(reader, output, '\0', true);
                }

                // The new page goes after the last existing one; for example, a 3-page PDF gets
                // page 4.
                int pageNum = reader.getNumberOfPages() + 1;
                stamper.insertPage(pageNum, PageSize.A4);
                // Both the QR image and the text are drawn into the new page's under-content
                // layer.
                PdfContentByte cb = stamper.getUnderContent(pageNum);


                // QR payload: the Base64 MAC, then the DocSize, Date and ID lines, joined with
                // commas.
                String parametri = new StringBuilder(new String(Base64.encode(bufferSigned)))
                        .append(",")
                        .append(signedAppData1)
                        .append(",")
                        .append(signedAppData2)
                        .append(",")
                        .append(signedAppData3)
                        .toString();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The QR bitmap is encoded as BMP in memory so that iText can load it as an image,
                // and is then placed at the page origin in the bottom-left corner.
                ImageIO.write(ZXingUtils.byteToQrImage(parametri.getBytes()), "BMP", baos);
                Image img = Image.getInstance(baos.toByteArray());
                img.setAbsolutePosition(0, 0);
                cb.addImage(img);

                // The text box spans the A4 page minus 80-point side margins and 36-point top and
                // bottom margins, with 15-point leading.
                ColumnText ct = new ColumnText(cb);
                float llx = 80;
                float lly = 36;
                float urx = PageSize.A4.getWidth() - 80;
                float ury = PageSize.A4.getHeight() - 36;
                float leading = 15;
                int alignment = Element.ALIGN_JUSTIFIED;
                ct.setSimpleColumn(new Phrase("ESign    :" + new String(Base64.encode(bufferSigned)) + "\n" + signedAppData1 + "\n" + signedAppData2 + "\n" + signedAppData3),
                        llx, lly, urx, ury, leading, alignment);
                ct.go();

                stamper.close();

                sig_p7m.delete();
                sig_p7s.delete();

                reader.close();
                fileClosed = true;
            } catch (Throwable ioe) {
                PellaVelLogger.get().error("ERRORE FIRMA PDF -----------");
                PellaVelLogger.get().error("Errore", ioe);
                PellaVelLogger.get().error("FINE -----------------------");

                // Checked and runtime exceptions are rethrown unchanged; Errors and other
                // throwables become a generic Exception.
                if (ioe instanceof Exception) {
                    throw (Exception) ioe;
                }
                throw new Exception("Firma non creata errore interno");

            }
        } finally {
            // On failure the reader is closed quietly and every temp file is removed before the
            // exception leaves the method.
            if (!fileClosed) {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception iex2) {
                    }
                }
                if (bufferMD.exists()) {
                    bufferMD.delete();
                }
                if (sig_p7m.exists()) {
                    sig_p7m.delete();
                }
                if (sig_p7s.exists()) {
                    sig_p7s.delete();
                }
                if (inFile.exists()) {
                    inFile.delete();
                }
            }
        }

        // Reached only on success; the reader was already closed in the try block, and errors from
        // closing it again are ignored.
        try {
            reader.close();
        } catch (Exception ex2) {
        }

        if (bufferMD.exists()) {
            bufferMD.delete();
        }
        if (sig_p7m.exists()) {
            sig_p7m.delete();
        }
        if (sig_p7s.exists()) {
            sig_p7s.delete();
        }
        if (inFile.exists()) {
            inFile.delete();
        }
    }
}
