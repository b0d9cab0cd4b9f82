/*
 * Checks BerUtils.parseBer on small BER files: a context tag and a BIT STRING inside a SEQUENCE,
 * then an indefinite-length SEQUENCE cut short, which must throw EOFException.
 */
package it.ralvanex.ca.ber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file parser under every signed and encrypted file. */
public class BerUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * parseBer reads from a RandomAccessFile, so the bytes go through a temporary file, which is
     * closed even when parsing throws.
     */
    private BerObjectPointer parse(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            // The cast keeps the low eight bits, so 0xa5 written as an int becomes the byte -91.
            b[i] = (byte) bytes[i];
        }
        File f = tmp.newFile();
        Files.write(f.toPath(), b);
        RandomAccessFile in = new RandomAccessFile(f, "r");
        try {
            return BerUtils.parseBer(in);
        } finally {
            in.close();
        }
    }

    /**
     * The timeout makes a parser that loops on the truncated input fail instead of hanging.
     */
    @Test(timeout = 10000)
    public void taggedValuesAndBitStringsAreReadAndATruncatedFileEnds() throws Exception {
        // SEQUENCE { [7] 127.0.0.1 (an IP address in a general name), BIT STRING 0xA5 }
        BerObjectPointer seq = parse(0x30, 0x0a, 0x87, 0x04, 127, 0, 0, 1, 0x03, 0x02, 0x00, 0xa5);
        // Tag byte 0x87 is context class 0x80 plus tag 7. The outer length 0x0a counts its 6 bytes
        // plus the 4 bytes of the BIT STRING, whose leading 00 means no unused bits.
        assertEquals(7, ((ASN1TaggedObject) seq.getChilds().get(0).getObj()).getTagNo());
        assertEquals(new DERBitString(new byte[] {(byte) 0xa5}, 0), seq.getChilds().get(1).getObj());
        // an indefinite-length SEQUENCE without its end-of-contents marker
        try {
            parse(0x30, 0x80, 0x02, 0x01, 0x05);
            fail("a truncated file was parsed");
        } catch (EOFException expected) {
        }
    }
}
