/*
 * Reads the ATR of smart cards in attached readers and returns it as lowercase hex. It uses the
 * javax.smartcardio code in SCardUtils16 or, on a 1.5 runtime, calls the native PC/SC library
 * through JNA. The native path runs in a fixed order: getinstance loads the library, openContext
 * gets a context handle, getLector lists reader names, and connectToCard gets a card handle per
 * reader. After that, readHexdAttribute reads the ATR attribute, and disconnectToCard and
 * closeContext release the handles. Handles pass between these methods as plain long values, and
 * the loaded SCardImpl is passed along as a parameter instead of being kept in a field.
 */
package it.ralvanex.ca.pcsc;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.NativeLongByReference;

import it.ralvanex.ca.utils.Hex;
import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class SCardUtils {

    private static final Logger logger = PellaVelLogger.get();

    /**
     * Picks the implementation from the java.version property. A value such as "1.8.0_292" goes to
     * SCardUtils16, and only a value beginning with "1.5", such as "1.5.0_22", goes to the JNA
     * code. Both return one lowercase hex ATR for each reader that answered.
     */
    public static List<String> retriveATR() {
        String jver = System.getProperty("java.version");
        if (!jver.startsWith("1.5")) {
            return SCardUtils16.retriveATR();
        } else {
            logger.info("Versione java 1.5 provo codice pcsc obsoleto");
            return retriveATR32Bit();
        }
    }

    /**
     * Uses the same version split as the list form, but returns the ATR of a reader whose name
     * contains terminalAlias, or the empty string when no reader matches or answers.
     */
    public static String retriveATR(String terminalAlias) {

        String jver = System.getProperty("java.version");
        if (!jver.startsWith("1.5")) {
            return SCardUtils16.retriveATR(terminalAlias);
        } else {
            logger.info("Versione java 1.5 provo codice pcsc obsoleto");
            return retriveATR32Bit(terminalAlias);
        }
    }

    /**
     * Chooses the library by platform: winscard on Windows, pcsclite on Linux and the PC/SC
     * framework path on macOS; any other system throws. Windows binds the SCWin interface and the
     * others bind SCUnix, and readAttribute later casts to the same type, so the two choices must
     * stay in step. A load failure is only logged, so callers get null and must check for it, as
     * retriveATR32Bit does.
     */
    public static SCardImpl getinstance() throws SCardException {
        String dllName;
        SCardImpl scSCardImpl = null;
        // Passed empty to Native.loadLibrary, so the binding gets no extra library options.
        Map iMap = new HashMap();
        if (Platform.isWindows()) {
            dllName = "winscard";
        } else if (Platform.isLinux()) {
            dllName = "pcsclite";
        } else if (Platform.isMac()) {
        dllName = "/System/Library/Frameworks/PCSC.framework/Versions/A/PCSC";
        } else {
            throw new SCardException("Errore Sistema operativo non supportato");
        }
        try {
            if (Platform.isWindows()) {
                scSCardImpl = (SCardImpl) Native.loadLibrary(dllName, it.ralvanex.ca.pcsc.SCWin.class, iMap);
            } else {
                scSCardImpl = (SCardImpl) Native.loadLibrary(dllName, it.ralvanex.ca.pcsc.SCUnix.class, iMap);
            }
        } catch (UnsatisfiedLinkError e) {
            PellaVelLogger.get().error(e.getMessage());
        } catch (Exception e2) {
            PellaVelLogger.get().error(e2.getMessage());
        }
        return scSCardImpl;
    }

    /**
     * Returns the context handle that SCardEstablishContext writes into its out parameter; a
     * non-zero return code throws with that code. The out parameter is a LongByReference on
     * Windows and a NativeLongByReference elsewhere, whose width follows the platform's native
     * long.
     */
    public static long openContext(SCardImpl sCardImpl) throws SCardException {
        if (Platform.isWindows()) {
            LongByReference refContext = new LongByReference(0);
            NativeLong result = sCardImpl.SCardEstablishContext(2, null, null, refContext);
            System.out.println("Ritorno Apertura contesto " + result.longValue());
            if (result.intValue() != 0) {
                throw new SCardException("Error on open context :" + result.intValue());
            }
            return refContext.getValue();
        } else {
            NativeLongByReference refContext = new NativeLongByReference(new NativeLong(0));
            NativeLong result = sCardImpl.SCardEstablishContext(2, null, null, refContext);
            System.out.println("Ritorno Apertura contesto " + result.longValue());
            if (result.intValue() != 0) {
                throw new SCardException("Error on open context :" + result.intValue());
            }
            return refContext.getValue().longValue();
        }
    }

    /**
     * Releases a context obtained from openContext; a non-zero return code throws with that code.
     */
    public static void closeContext(SCardImpl sCardImpl, long contesto) throws SCardException {
        NativeLong result = sCardImpl.SCardReleaseContext(contesto);
        System.out.println("Ritorno Chiusura contesto " + result.longValue());
        if (result.intValue() != 0) {
            throw new SCardException("Error on close context :" + result.intValue());
        }
    }

    /**
     * Lists reader names by calling the list function twice. The first call passes a null buffer
     * so the library writes the needed size into refSize, and the second passes a byte array of
     * that size. The filled buffer is a run of NUL-terminated names, which the loop below splits
     * into the returned list.
     */
    public static List<String> getLector(SCardImpl sCardImpl, long contesto) throws SCardException {
        List lettori = new ArrayList();
        byte[] nameBytes;
        NativeLong result;
        if (Platform.isWindows()) {
            NativeLongByReference refSize = new NativeLongByReference(new NativeLong(0));
            sCardImpl.SCardListReadersA(new NativeLong(contesto), null, null, refSize);
            nameBytes = new byte[refSize.getValue().intValue()];
            result = sCardImpl.SCardListReadersA(new NativeLong(contesto), null, nameBytes, refSize);
        } else {
            NativeLongByReference refSize = new NativeLongByReference(new NativeLong(0));
            int sizeResult = sCardImpl.SCardListReaders(new NativeLong(contesto), null, null, refSize).intValue();
            nameBytes = new byte[refSize.getValue().intValue()];
            if (sizeResult != 0) {
                throw new SCardException("Error on ListReaders :" + sizeResult);
            }
            result = sCardImpl.SCardListReaders(new NativeLong(contesto), null, nameBytes, refSize);
            System.out.println("Allocati " + refSize.getValue());

        }
        System.out.println("Ritorno ListaLettori contesto " + result.longValue());
        if (result.intValue() != 0) {
            throw new SCardException("Error on ListReaders :" + result.intValue());
        }
        // Example: bytes A,0,B,0,0 give "A" (2 < 5, keep B,0,0), then "B" (2 < 3, keep 0), then ""
        // where 1 is not below 1. That empties the array and ends the loop with [A, B].
        while (nameBytes.length > 0) {
            String string = Native.toString(nameBytes).trim();
            if (string.length() + 1 < nameBytes.length) {
                lettori.add(string);
                //NULL TERMINATOR
                nameBytes = Arrays.copyOfRange(nameBytes, string.length() + 1, nameBytes.length);
            } else {
                nameBytes = new byte[0];
            }
        }
        return lettori;
    }

    /**
     * Collects reader group names, using the same NUL-separated buffer format as getLector. On
     * Windows the buffer is sized and filled with SCardListReadersA, the same two-call pattern as
     * getLector. Elsewhere a fixed 54-byte buffer is passed to SCardListReaderGroups with its
     * length in refSize, so no sizing call is made.
     */
    public static List<String> getGroup(SCardImpl sCardImpl, long contesto) throws SCardException {
        List gruppi = new ArrayList();
        byte[] nameBytes;
        NativeLong result;
        if (Platform.isWindows()) {
            IntByReference refSize = new IntByReference(-1);
            sCardImpl.SCardListReadersA(new NativeLong(contesto), null, null, refSize);
            nameBytes = new byte[refSize.getValue()];
            result = sCardImpl.SCardListReadersA(new NativeLong(contesto), null, nameBytes, refSize);
        } else {
            IntByReference refSize = new IntByReference(54);
            nameBytes = new byte[54];
            result = sCardImpl.SCardListReaderGroups(contesto, nameBytes, refSize);
            System.out.println("Allocati " + refSize.getValue());

        }
        System.out.println("Ritorno ListaLettori contesto " + result.longValue());
        if (result.intValue() != 0) {
            throw new SCardException("Error on ListReaders :" + result.intValue());
        }
        // Every name is added, up to the empty one that ends the list or the buffer's unused bytes.
        while (nameBytes.length > 0) {
            String string = Native.toString(nameBytes).trim();
            if (string.length() == 0) {
                break;
            }
            gruppi.add(string);
            // Example: a 54-byte buffer holding "G",0,0 and zeros adds "G" and shrinks the array
            // to 52 bytes starting with 0, and the next pass breaks on the empty name.
            if (string.length() + 1 < nameBytes.length) {
                //NULL TERMINATOR
                nameBytes = Arrays.copyOfRange(nameBytes, string.length() + 1, nameBytes.length);
            } else {
                nameBytes = new byte[0];
            }
        }
        return gruppi;
    }

    /**
     * Connects to the card in the named reader and returns the card handle. The active protocol
     * written back into refActiveProtocal is not returned. Windows uses the SCardConnectA entry
     * point and other systems SCardConnect, with the same numeric share-mode and protocol
     * arguments; a non-zero return code throws.
     */
    public static long connectToCard(SCardImpl sCardImpl, long contesto, String lettore) throws SCardException {
        NativeLongByReference refCard;
        NativeLongByReference refActiveProtocal;
        if (Platform.isWindows()) {
            refCard = new NativeLongByReference();
            refActiveProtocal = new NativeLongByReference();
            NativeLong result = sCardImpl.SCardConnectA(new NativeLong(contesto), lettore, new NativeLong(2), new NativeLong(3), refCard, refActiveProtocal);
            System.out.println("Ritorno ListaLettori contesto " + result.longValue());
            if (result.intValue() != 0) {
                throw new SCardException("Error on ConnectToCard :" + result.intValue());
            }
            return refCard.getValue().longValue();
        } else {
            refCard = new NativeLongByReference();
            refActiveProtocal = new NativeLongByReference();
            NativeLong result = sCardImpl.SCardConnect(new NativeLong(contesto), lettore, new NativeLong(2), new NativeLong(3), refCard, refActiveProtocal);
            System.out.println("Ritorno ListaLettori contesto " + result.longValue());
            if (result.intValue() != 0) {
                throw new SCardException("Error on ConnectToCard :" + result.intValue());
            }
            return refCard.getValue().longValue();
        }

    }

    /**
     * Releases a card handle from connectToCard, passing 0 as the disposition argument; a non-zero
     * return code throws with that code.
     */
    public static void disconnectToCard(SCardImpl sCardImpl, long cardHandle) throws SCardException {

        NativeLong result = sCardImpl.SCardDisconnect(new NativeLong(cardHandle), 0);
        System.out.println("Ritorno Rilascio Connessione " + result.longValue());
        if (result.intValue() != 0) {
            throw new SCardException("Error on disconnectToCard :" + result.intValue());
        }

    }

    /**
     * Attribute id that both retriveATR32Bit methods pass to readHexdAttribute.
     */
    public final static int SCARD_ATTR_ATR_STRING = 0x00090303;

    /**
     * Reads an attribute with two calls: one with a null buffer that writes the required length
     * into byteDimension, then one with a buffer of that length. Only the second call's return
     * code is checked. The SCardImpl must be the SCWin instance on Windows and SCUnix elsewhere,
     * as getinstance returns, or the cast throws ClassCastException.
     */
    public static byte[] readAttribute(SCardImpl sCardImpl, long cardHandle, int attributo) throws SCardException {
        IntByReference byteDimension = new IntByReference(0);
        byte[] retBuffer;
        int result;
        if (Platform.isWindows()) {
            ((SCWin) sCardImpl).SCardGetAttrib(new NativeLong(cardHandle), attributo, null, byteDimension);
            retBuffer = new byte[byteDimension.getValue()];
            result = ((SCWin) sCardImpl).SCardGetAttrib(new NativeLong(cardHandle), attributo, retBuffer, byteDimension).intValue();
        } else {
            ((SCUnix) sCardImpl).SCardGetAttrib(new NativeLong(cardHandle), attributo, null, byteDimension);
            retBuffer = new byte[byteDimension.getValue()];
            result = ((SCUnix) sCardImpl).SCardGetAttrib(new NativeLong(cardHandle), attributo, retBuffer, byteDimension).intValue();
        }
        if (result != 0) {
            throw new SCardException("Errore Ritorno Attributo :" + result);
        }
        return retBuffer;
    }

    /**
     * Returns the attribute bytes as the hex text from Hex.getHex; the ATR callers lower-case it
     * afterwards.
     */
    public static String readHexdAttribute(SCardImpl sCardImpl, long cardHandle, int attributo) throws SCardException {

        byte[] datiBytes = readAttribute(sCardImpl, cardHandle, attributo);
        return Hex.getHex(datiBytes);
    }

    /**
     * Collects ATRs from the listed readers, calling the native steps in order. A failure on one
     * reader is logged and the loop moves to the next, so the list holds only readers that
     * connected and answered, and may be empty. An SCardException from opening or listing ends the
     * scan; it is logged and the method returns what was collected.
     */
    public static List<String> retriveATR32Bit() {
        SCardImpl sCardImpl = null;
        List atr = new LinkedList();
        long openContext = 0l;
        try {
            sCardImpl = SCardUtils.getinstance();
            if (sCardImpl != null) {
                openContext = SCardUtils.openContext(sCardImpl);
                List<String> lettori = getLector(sCardImpl, openContext);
                for (String nomeLettore : lettori) {
                    try {
                        long connectToCard = SCardUtils.connectToCard(sCardImpl, openContext, nomeLettore);
                        try {
                            String readHexdAttribute = SCardUtils.readHexdAttribute(sCardImpl, connectToCard, SCARD_ATTR_ATR_STRING);
                            PellaVelLogger.get().info("Trovato ATR:" + readHexdAttribute);
                            atr.add(readHexdAttribute.toLowerCase());
                        } finally {
                            // Runs even when reading the ATR fails, so a connected card handle is
                            // released before the next reader is tried.
                            SCardUtils.disconnectToCard(sCardImpl, connectToCard);
                        }
                    } catch (Exception e) {
                        PellaVelLogger.get().error(null, e);
                    }
                }

            }
        } catch (SCardException e) {
            PellaVelLogger.get().error(null, e);
        } finally {
            // Runs whenever the library loaded. A close error is logged rather than thrown, so it
            // does not replace the collected result.
            if (sCardImpl != null) {
                try {
                    SCardUtils.closeContext(sCardImpl, openContext);
                } catch (SCardException e) {
                    PellaVelLogger.get().error(null, e);
                }
            }
        }
        return atr;
    }

    /**
     * Follows the same flow as the list form, but connects only to readers whose name contains the
     * trimmed alias, compared in upper case; for example " reader " matches "USB Reader 0". When
     * several readers match, each later ATR replaces the earlier one, so the last matching reader
     * that answers wins. With no match the empty string is returned.
     */
    public static String retriveATR32Bit(String terminalAlias) {
        SCardImpl sCardImpl = null;
        String atr = "";
        long openContext = 0l;
        try {
            sCardImpl = SCardUtils.getinstance();
            if (sCardImpl != null) {
                openContext = SCardUtils.openContext(sCardImpl);
                List<String> lettori = getLector(sCardImpl, openContext);
                for (String nomeLettore : lettori) {
                    try {
                        if (nomeLettore.toUpperCase().contains(terminalAlias.trim().toUpperCase())) {
                            long connectToCard = SCardUtils.connectToCard(sCardImpl, openContext, nomeLettore);
                            try {
                                String readHexdAttribute = SCardUtils.readHexdAttribute(sCardImpl, connectToCard, SCARD_ATTR_ATR_STRING);
                                PellaVelLogger.get().info("Trovato ATR:" + readHexdAttribute);
                                atr = readHexdAttribute.toLowerCase();
                            } finally {
                                SCardUtils.disconnectToCard(sCardImpl, connectToCard);
                            }
                        }
                    } catch (Exception e) {
                        PellaVelLogger.get().error(null, e);
                    }
                }

            }
        } catch (SCardException e) {
            PellaVelLogger.get().error(null, e);
        } finally {
            if (sCardImpl != null) {
                try {
                    SCardUtils.closeContext(sCardImpl, openContext);
                } catch (SCardException e) {
                    PellaVelLogger.get().error(null, e);
                }
            }
        }
        return atr;
    }
}
