/*
 * Declares PC/SC functions for JNA to bind by method name in the native library; each returns the
 * PC/SC status code as a NativeLong, and results such as the context, reader list, card handle and
 * active protocol come back through the reference or buffer arguments.
 */
package it.ralvanex.ca.pcsc;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;

/**
 * The PC/SC calls SCardUtils makes, bound with JNA (winscard, pcsclite or the PCSC framework).
 */
public interface SCardImpl extends Library {

    NativeLong SCardEstablishContext(int scope, Pointer reserved1, Pointer reserved2, ByReference context);

    NativeLong SCardReleaseContext(long context);

    NativeLong SCardListReaders(NativeLong context, String groups, byte[] readers, ByReference size);

    /**
     * The A-suffixed variants carry the ANSI export names that Windows winscard uses; the plain
     * names match pcsclite.
     */
    NativeLong SCardListReadersA(NativeLong context, String groups, byte[] readers, ByReference size);

    NativeLong SCardListReaderGroups(long context, byte[] groups, IntByReference size);

    NativeLong SCardConnect(NativeLong context, String reader, NativeLong shareMode, NativeLong protocols,
            NativeLongByReference card, NativeLongByReference activeProtocol);

    NativeLong SCardConnectA(NativeLong context, String reader, NativeLong shareMode, NativeLong protocols,
            NativeLongByReference card, NativeLongByReference activeProtocol);

    NativeLong SCardDisconnect(NativeLong card, int disposition);
}
