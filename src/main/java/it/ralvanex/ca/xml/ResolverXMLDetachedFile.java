/*
 * Resolves signature references that point at local files, as a plugin for the Apache XML Security
 * resolver framework. engineCanResolve claims references whose value or base URI starts with
 * "file:", and engineResolve turns such a reference into a local path and returns the opened file
 * as signature input. The URI is built by getNewURI against the base, loses its fragment, is
 * percent-decoded and has its scheme prefix stripped before the file is opened. When built with a
 * ProgressMonitor, each resolve call updates the monitor's note and percentage from the shared
 * current counter and total, then aborts with an unchecked exception if the user has cancelled.
 */
package it.ralvanex.ca.xml;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import com.sun.jna.Platform;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.swing.ProgressMonitor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.xml.security.utils.resolver.implementations.ResolverLocalFilesystem;
import org.apache.xml.utils.URI;
import org.slf4j.Logger;
import org.w3c.dom.Attr;

/**
 * Classe di XMLdsig (è organizzato come un plugin). Viene utilizzato per recuperare risorse esterne.
 */
public class ResolverXMLDetachedFile extends ResourceResolverSpi {
    
    private final static Logger logger = PellaVelLogger.get();
    
    /**
     * Logs under the name of the library's ResolverLocalFilesystem class, so these debug messages
     * appear in that class's log category instead of this one's.
     */
    private static Log commonsLogger = LogFactory.getLog(ResolverLocalFilesystem.class.getName());
    
    /**
     * Progress state. With the no-arg constructor it stays null or zero, which turns progress
     * updates off. current counts successful resolves and is shared across calls on the same
     * instance.
     */
    private ProgressMonitor progressMonitor = null;
    private String[] notes = null;
    private int total;
    private int current;

    public ResolverXMLDetachedFile() {
        super();
    }

    /**
     * @param progressMonitor
     */
    public ResolverXMLDetachedFile(ProgressMonitor progressMonitor, String[] notes, int total) {
        // total is the divisor of the percentage, so a zero total makes engineResolve throw
        // ArithmeticException whenever notes has at least two entries.
        super();
        this.progressMonitor = progressMonitor;
        this.notes = notes;
        this.total = total;
        this.current = 0;
        print("called with progressMonitor ...");
    }

    /**
     * Method engineIsThreadSafe
     *
     * @return boolean
     */
    public boolean engineIsThreadSafe() {
        return true;
    }

    /**
     * Method engineResolve
     *
     * @param uri
     * @param BaseURI
     * @return XMLSignatureInput
     * @throws ResourceResolverException
     */
    public XMLSignatureInput engineResolve(Attr uri, String BaseURI)
            throws ResourceResolverException {
        XMLSignatureInput result = null;

        print("[engineResolve] uri class: " + uri.getClass());
        print("[engineResolve] start... ");

        if (progressMonitor == null) {
        } else {
        	// The note is built as notes[0] + position + notes[1] + " " + total, so it needs at
        	// least two entries. With notes {"File ", " of"}, current 0 and total 3 it reads "File
        	// 1 of 3 ...".
        	if (notes != null && notes.length  >=2) {
                print("[engineResolve] progressMonitor updating... ");
                print("[engineResolve] notes0: " + notes[0]);
                print("[engineResolve] notes1: " + notes[1]);

                print("[engineResolve] tot: " + total);
                print("[engineResolve] current: " + current);
                // The arithmetic is done on ints before widening: current 0 and total 3 give 100/3
                // = 33, stored as 33.0, and the third call gives 300/3 = 100.
                double percent = ((current+1) * 100) / total;
                print("[engineResolve] setProgress to: " + percent);
                progressMonitor.setNote(notes[0] + (current+1) + notes[1] + " " + total + " ...");
                progressMonitor.setProgress((new Double(percent)).intValue());
                print("[engineResolve] progressMonitor updated done.");
        	}
        }

        try {
            print("[engineResolve] uri nodevalue: " + uri.getNodeValue());
            URI uriNew = getNewURI(uri.getNodeValue(), BaseURI);
            URI uriNew2 = new URI(uriNew);
            // The fragment is removed, so "file:/dir/a.bin#x" opens a.bin.
            uriNew2.setFragment(null);
            print("[engineResolve] uri to string: " + uriNew2.toString());
            
            uriNew2.toString();
            String s = uriNew2.toString();
            try {
                // Turns escapes such as %20 into characters, and also turns '+' into a space,
                // before the string is used as a file-system path.
                s = URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException nseex) {
                nseex.printStackTrace();
                throw new ResourceResolverException("URISyntaxException", nseex, uri, BaseURI);
            }
            // strip the "file:" prefix to obtain the local path; on Windows also the slash
            // before the drive letter
            s=s.substring(Platform.isWindows() ? FILE_URI_LENGTH : FILE_URI_LENGTH - 1);
            print("[engineResolve] uri filename: " + s);
            // The stream is left open and handed to the returned input, which reads from it later.
            FileInputStream inputStreamClosureCAdESEST = new FileInputStream(s);
            BufferedInputStream bufferedInStream = new BufferedInputStream(inputStreamClosureCAdESEST);
            bufferedInStream.mark(0);
            result = new ZalmeNoXMLSignatureInput(bufferedInStream);
            // The source URI recorded here is the decoded local path, not the original URI string.
            result.setSourceURI(s);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ResourceResolverException("generic.EmptyMessage", ex, uri, BaseURI);
        }
        // Reached only after a successful open, so a failed resolve does not advance the progress
        // count.
        current++;
        if (progressMonitor == null) {
        } else if (progressMonitor.isCanceled()) {
            print("[engineResolve] progressMonitor interrupted ...");
            throw new RuntimeException("Interrupted by user");
        }

        print("[engineResolve] done ");
        return result;
    }

    /**
     * Six characters, for "file:/". It is public and not final, so any change to it alters the
     * slicing. On Windows "file:/C:/d/x.bin".substring(6) gives "C:/d/x.bin"; elsewhere
     * "file:/home/x.bin".substring(5) gives "/home/x.bin".
     */
    public static int FILE_URI_LENGTH = "file:/".length();

    /**
     * @param uri
     * @param BaseURI
     */
    public boolean engineCanResolve(Attr uri, String BaseURI) {
    	print("[engineCanResolve] engineCanResolve start...");
        if (uri == null) {
            return false;
        }

        String uriNodeValue = uri.getNodeValue();

        // An "https:" value does not start with "http:", so it falls through to the next test and
        // can be accepted when the base URI is a file URI.
        if (uriNodeValue.equals("") || (uriNodeValue.charAt(0) == '#') ||
                (uriNodeValue.startsWith("http:"))) {
        	print("[engineCanResolve] engineCanResolve return false.");
            return false;
        } else {
            try {
                if (commonsLogger.isDebugEnabled()) {
                	commonsLogger.debug("I was asked whether I can resolve " + uriNodeValue);
                }
                // A relative value such as "data.bin" with base "file:/dir/sig.xml" is accepted
                // through the base. A null base throws here only when the value itself is not a
                // file URI, and that exception is swallowed, so the method returns false.
                if (uriNodeValue.startsWith("file:") || BaseURI.startsWith("file:")) {
                    if (commonsLogger.isDebugEnabled()) {
                    	commonsLogger.debug("I state that I can resolve " + uriNodeValue);
                    }
                    print("[engineCanResolve] engineCanResolve return true.");
                    return true;
                }
            } catch (Exception e) {
            }
            commonsLogger.debug("But I can't");
            print("[engineCanResolve] engineCanResolve return false.");
            return false;
        }
    }

    /**
     * Method getNewURI
     *
     * @param uri
     * @param BaseURI
     * @return URI
     * @throws URI.MalformedURIException
     */
    public static URI getNewURI(String uri, String BaseURI)
            throws org.apache.xml.utils.URI.MalformedURIException {
        print("[engineResolve] getNewURI...");
        print("[engineResolve] getNewURI - Baseri: " + BaseURI);
        print("[engineResolve] getNewURI - uri: " + uri);
        // ok now setup the URI
        URI uriNew;
        // With base "file:/dir/sig.xml" and uri "data.bin" the result is "file:/dir/data.bin"; a
        // null or empty base parses the uri on its own.
        if ((BaseURI == null) || "".equals(BaseURI)) {
            uriNew = new URI(uri);
        } else {
        	URI baseURI = new URI(BaseURI);
            uriNew = new URI(baseURI, uri);
        }
        return uriNew;
    }

    /**
     * Logs at info level with a class prefix. It is static so that getNewURI can use it.
     */
    protected static void print(String title) {
        logger.info("[ResolverXMLDetachedFile] " + title);
    }
}
