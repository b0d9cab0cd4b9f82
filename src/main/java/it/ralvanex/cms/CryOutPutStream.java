/*
 * Decrypts or encrypts bytes on the fly as they are written, passing each written range through a
 * BouncyCastle BufferedBlockCipher and forwarding whatever output it produces. close runs doFinal
 * to release the last buffered, padded block and then closes the underlying stream, so callers
 * must close it to get complete output. Single-byte writes are rejected.
 */
package it.ralvanex.cms;

import it.ralvanex.ca.utils.logging.PellaVelLogger;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;

public class CryOutPutStream extends FilterOutputStream {

    BufferedBlockCipher cip;
    byte[] residuo;
    byte[] buffer;
    int lenresiduo = 0;

    public CryOutPutStream(OutputStream out, BufferedBlockCipher cip) {
        super(out);
        buffer = new byte[cip.getBlockSize()];
        this.cip = cip;
    }

    @Override
    public void write(int b) throws IOException {
        throw new IOException("Not Iplemented");
    }

    @Override
    public void write(byte data[], int offset, int length) throws IOException {
           
        // The cipher may hold back up to one block and emit it with the new data, so the buffer
        // gets one block of headroom. Example: a 16-byte block and a 100-byte array give a
        // 116-byte buffer.
        buffer = new byte[data.length + cip.getBlockSize()];
        int outputsize = cip.processBytes(data, offset, length, buffer, 0);
        out.write(buffer, 0, outputsize);

    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        try {
            buffer = new byte[cip.getBlockSize()];
            int outputsize = cip.doFinal(buffer, 0);
            
            out.write(buffer, 0, outputsize);
        } catch (DataLengthException ex) {
            PellaVelLogger.get().error(null, ex);
            throw new IOException(ex);
        } catch (IllegalStateException ex) {
            PellaVelLogger.get().error(null, ex);
        } catch (InvalidCipherTextException ex) {
                PellaVelLogger.get().error(null, ex);
                throw new IOException(ex);
        } finally {
            // The underlying stream is closed even when doFinal fails.
            out.close();
            
        }
    }
}
