package it.ralvanex.pellavel.gui;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * Turns text files and images into a temporary PDF, so that they can be signed as PDF.
 */
public final class PdfConverter {

    /**
     * Entries are lower case, to match what extension() returns.
     */
    private static final List<String> TEXT = Arrays.asList("txt");
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");

    private PdfConverter() {
    }

    private static String extension(String path) {
        int dot = path.lastIndexOf('.');
        // "a.TXT" gives "txt" and "x.tar.gz" gives "gz". A name with no dot gives "", which
        // neither list holds.
        return dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** True for the file types this class turns into PDF. */
    public static boolean isConvertible(String path) {
        String ext = extension(path);
        return TEXT.contains(ext) || IMAGES.contains(ext);
    }

    public static boolean needsConversion(String path) {
        return isConvertible(path);
    }

    /** The file as a temporary PDF: the text on A4 pages, or the image fitted to one page. */
    public static File toPdf(File file) throws IOException {
        // The original name is the prefix of the temporary file. The file is deleted when the JVM
        // exits.
        File pdf = File.createTempFile(file.getName(), ".pdf");
        pdf.deleteOnExit();
        Document doc = new Document(PageSize.A4);
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            PdfWriter.getInstance(doc, out);
            doc.open();
            // Only images are told apart here: any other file is read as UTF-8 text, so
            // isConvertible decides what may be passed in.
            if (IMAGES.contains(extension(file.getName()))) {
                Image img = Image.getInstance(file.getAbsolutePath());
                // The image is fitted inside the page margins, keeping its aspect ratio.
                img.scaleToFit(PageSize.A4.getWidth() - doc.leftMargin() - doc.rightMargin(),
                        PageSize.A4.getHeight() - doc.topMargin() - doc.bottomMargin());
                doc.add(img);
            } else {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                    for (String line; (line = in.readLine()) != null;) {
                        // A blank line is added as a single space, so it is still laid out as a
                        // line.
                        doc.add(new Paragraph(line.isEmpty() ? " " : line));
                    }
                }
            }
            doc.close();
        } catch (DocumentException ex) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException(ex.getMessage(), ex);
        }
        return pdf;
    }

    /** As toPdf, null when the file can't be turned into PDF. */
    public static File convert(File file) {
        try {
            return toPdf(file);
        } catch (IOException ex) {
            // The failure is logged, not shown; the caller gets null and has to handle it.
            PellaVelLogger.get().error("Conversione in PDF non riuscita: " + file, ex);
            return null;
        }
    }
}
