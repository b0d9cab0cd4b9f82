/*
 * Opens a file stream that decrypts whatever is written to it with a block cipher in CBC mode and
 * padding. The algorithm OID selects a DES, triple-DES or AES engine, and the key and IV set up
 * the cipher. The result is wrapped in CryOutPutStream over a FileOutputStream, which must be
 * closed so the final padded block is processed.
 */
package it.ralvanex.cms;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoHelper {

    public CryptoHelper() {
    }

    public static OutputStream outputStream(String strFile, byte[] key, byte[] initv, String oid) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException, FileNotFoundException {
        // Security.addProvider returns -1 when the provider is already installed, so calling this
        // on every invocation adds nothing after the first time.
        Security.addProvider(new BouncyCastleProvider());

        InternalHelper.INSTANCE.getSymmetricCipherName(oid);
        BlockCipher objEngine = null;
        if (oid.equals("1.2.840.113549.3.7")) {
            objEngine = new DESedeEngine();
        }
        if (oid.equals("1.3.14.3.2.7")) {
            objEngine = new DESEngine();
        }
        // All three OIDs select the same AES engine; the key size comes from the length of the key
        // array.
        if (oid.equals("2.16.840.1.101.3.4.1.2") || oid.equals("2.16.840.1.101.3.4.1.22") || oid.equals("2.16.840.1.101.3.4.1.42")) {
            objEngine = new AESEngine();
        }
        KeyParameter key2 = new KeyParameter(key);
        CBCBlockCipher objChiper = new CBCBlockCipher(objEngine);
        // PaddedBufferedBlockCipher defaults to PKCS7 padding, which doFinal strips when the
        // stream is closed.
        PaddedBufferedBlockCipher objChiperPad = new PaddedBufferedBlockCipher(objChiper);

        // the returned stream decrypts what is written to it
        objChiperPad.init(false, new ParametersWithIV(key2, initv));

        // FileOutputStream creates or truncates strFile, and throws FileNotFoundException if it
        // cannot be opened.
        CryOutPutStream objReturn = new CryOutPutStream(new FileOutputStream(strFile), objChiperPad);
        return objReturn;

    }
}
