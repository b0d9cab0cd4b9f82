package it.ralvanex.ca.pcsc;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.IntByReference;

/**
 * The PC/SC binding on Windows (winscard), with the attribute read.
 */
public interface SCWin extends SCardImpl {

    /**
     * length holds the buffer size on entry and the attribute's length on return.
     */
    NativeLong SCardGetAttrib(NativeLong card, int attribute, byte[] buffer, IntByReference length);
}
