/*
 * Parses BER/DER data from a RandomAccessFile into a tree of BerObjectPointer nodes that record
 * offsets, header sizes and tags, builds new nodes for common universal types, and writes a tree
 * back out. buildObject reads a tag with readTagNumber and a length with readLength, then recurses
 * into constructed content; primitive values other than octet strings are decoded into Bouncy
 * Castle objects, while octet string content is only skipped, so it is not held in memory.
 * saveObjectPointer walks the same tree: nodes whose change flag is clear are copied byte for byte
 * from the source file by offset, and changed nodes are re-encoded from their object, an external
 * file or their children. The create helpers and appendChild keep the length and headerlength
 * fields consistent, so that writeHeader can emit the right definite length later. The octet
 * string helpers stream a node's content from the source file to an output and, in one case, into
 * a digest.
 */
package it.ralvanex.ca.ber;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERNumericString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DERUniversalString;
import org.bouncycastle.asn1.DERVisibleString;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * Classe di utilita' generali
 */
public class BerUtils {

    /**
     *  bin for boolean
     */
    public final static int BOOLEAN             = 0x01;

    /**
     *  bin for bigint
     */
    public final static int INTEGER             = 0x02;

    public final static int BIT_STRING          = 0x03;

    public final static int OCTET_STRING        = 0x04;

    /**
     *  bin for empty
     */
    public final static int NULL                = 0x05;

    public final static int OBJECT_IDENTIFIER   = 0x06;

    public final static int EXTERNAL           = 0x08;

    public final static int ENUMERATED           = 0x0a;

    /**
     *  bin for explode for sequences
     */
    public final static int SEQUENCE            = 0x10;

    /**
     *  bin for explode for sequences (alternate)
     */
    public final static int SEQUENCE_OF         = 0x10;

    /**
     *  bin for explode for sets
     */
    public final static int SET                 = 0x11;

    /**
     *  bin for explode for sets (alternate)
     */
    public final static int SET_OF              = 0x11;

    public final static int NUMERIC_STRING      = 0x12;

    public final static int PRINTABLE_STRING    = 0x13;

    public final static int T61_STRING          = 0x14;

    public final static int VIDEOTEX_STRING     = 0x15;

    public final static int IA5_STRING          = 0x16;

    /**
     *  bin for utc time
     */
    public final static int UTC_TIME            = 0x17;

    /**
     *  bin for generalized time
     */
    public final static int GENERALIZED_TIME    = 0x18;

    public final static int GRAPHIC_STRING      = 0x19;

    public final static int VISIBLE_STRING      = 0x1a;

    public final static int GENERAL_STRING      = 0x1b;

    public final static int UNIVERSAL_STRING    = 0x1c;

    public final static int BMP_STRING          = 0x1e;

    public final static int UTF8_STRING         = 0x0C;

    /**
     * Bit 6 of the identifier octet; buildObject tests it to decide whether to recurse into the
     * content.
     */
    public final static int CONSTRUCTED         = 0x20;

    /**
     * Bit 7 of the identifier octet; buildObject tests only this bit, so a tag with both class
     * bits set also matches.
     */
    public final static int APPLICATION         = 0x40;

    /**
     * Bit 8 of the identifier octet, set for the context-specific and private classes; buildObject
     * treats any tag with it as a tagged object.
     */
    public final static int TAGGED              = 0x80;

    /**
     *  size limit for a single object
     */
    public final static long MAX_OBJECT_SIZE           =  2147483647; //0x7fffffff

    public final static int BERUTILS_NODIGEST = -1;

    public final static int BERUTILS_DIGESTSHA256 = 1;

    public final static int BERUTILS_DIGESTSHA1 = 2;

    /**
     * the public method to call for parse the file
     * @param in  the input file
     * @return  BerObjectPointer
     * @throws IOException
     */
    public static BerObjectPointer parseBer(RandomAccessFile in) throws IOException {
        BerObjectPointer  objReturn = null;
        // The total file size bounds the scan of definite-length children throughout the
        // recursion.
        long inputsize = in.length();


        // Parses one top-level object starting at the current file pointer; null comes back when
        // the pointer is already at end of file.
        objReturn = buildObject(in, null, inputsize);
        return objReturn;
    }

    /**
     * recursive method to get all info about all the objects in a container.
     * Octet string values are skipped and not loaded.
     * 
     * @param in file from where should execute the parsing
     * @param parent current parent object
     * @param filesize breadth of the file to parse, bounds the scan of definite-length children
     * @return BerObjectPointer with all the detailed info about current node in the three. NULL if the end of the file is reached
     * @throws IOException if we get into problem with the input file, if we meet an unexpected EndOfTheContentMarker or if we are unable to manage the current chunk of file
     */
    public static BerObjectPointer buildObject(
        RandomAccessFile            in, 
        BerObjectPointer       parent,
        long                        filesize)
    throws IOException
    {
        
        // Each call consumes one complete encoding and leaves the file pointer just past it, or
        // past its end-of-contents octets; the callers' loops rely on that position to find the
        // next sibling.
        BerObjectPointer  objReturn = new BerObjectPointer();
        // Offset of the identifier octet; endoffset and length are later measured from it.
        objReturn.setStartoffset(in.getFilePointer());
         
        
        objReturn.setParent(parent);
        
        // read() gives -1 at end of file and 0 for a zero byte.
        int tag = in.read();
        
        // A zero identifier byte is taken as a stray end-of-contents marker and rejected; -1 (end
        // of file) yields null instead.
        if (tag <= 0)
        {
            if (tag == 0)
            {
                throw new IOException("unexpected end-of-contents marker");
            }

            return null;
        }

        // For the high-tag-number form (low five bits all set), this also consumes the extra tag
        // octets.
        int tagNo = BerUtils.readTagNumber(in, tag);

        // Bit 6 of the identifier octet distinguishes constructed from primitive encodings.
        boolean            isConstructed = (tag & CONSTRUCTED) != 0;
        
        if (isConstructed)
        {
            // Constructed nodes start out marked as changed, so saveObjectPointer re-emits their
            // header and walks their children rather than copying their span.
            objReturn.setChange(true);
        }

        // The length octets follow the tag; a returned length of -1 means indefinite form.
        LengthInfo length = BerUtils.readLength(in, MAX_OBJECT_SIZE);
        
        objReturn.setUndeflen(length.getLength() < 0 );
        objReturn.setComplex(isConstructed);
        objReturn.setTag(tag);
        objReturn.setTagNo(tagNo);
        // The header counts one identifier octet, the first length octet and sizeLength further
        // octets; for 30 82 01 00, sizeLength is 2 and the header is 4 bytes.
        objReturn.setHeaderlength(length.getSizeLength() + 2);
        
        // Case 1: Application object
        if ((tag & APPLICATION) != 0)
        {
            // Application-class nodes get a context index of -1; the tagged check below overwrites
            // it when bit 8 is also set.
            objReturn.setContindex(-1);
        }

        // Case 2: Tagged object
        if ((tag & TAGGED) != 0)
        {
            // Tagged nodes keep the raw identifier byte but move the number into contindex and set
            // tagNo to -1, so callers of getTagNo() see -1; OctectString_DecryptAndSave accepts
            // them through isCont().
            objReturn.setTag(tag);
            objReturn.setTagNo(-1);
            objReturn.setContindex(tagNo);
            objReturn.setCont(true);

        }

        // Case 3: Undefinite length
        if (length.getLength() < 0)
        {
            // For indefinite length, a constructed node's end is found by parsing children until a
            // 00 00 pair follows one of them.
            if (isConstructed)
            {
                boolean eoc = false;
                // Children are parsed one at a time; after each child, up to two bytes are peeked
                // to see whether they form the end-of-contents pair.
                long pos = in.getFilePointer();
                
                while(!eoc)
                {
                    BerObjectPointer child = BerUtils.buildObject(in, objReturn, filesize);
                    // Records where the child ended, so that peeked bytes that are not an end
                    // marker can be given back with seek.
                    pos = in.getFilePointer();
                    if (child != null)
                    {
                        objReturn.getChilds().add(child);
                    }
                    // -1 here means the file ended before the end-of-contents pair, which raises
                    // EOFException.
                    int uno = in.read();
                    if(uno==0) {
                        int due = in.read();
                        if(due==0) {
                            eoc = true;
                        } else	{
                            // A zero followed by a non-zero byte is not an end marker; rewinding
                            // to the child's end makes both bytes readable again as the next
                            // child's identifier.
                            in.seek(pos);
                         }
                    } else if (uno < 0) {
                        throw new EOFException("EOF found inside indefinite-length object");
                    }else {
                        in.seek(pos);
                    }
                }
                // The pointer now sits just past 00 00, so length covers the header, all children
                // and the end-of-contents octets.
                pos = in.getFilePointer();
                objReturn.setEndoffset(pos);
                objReturn.setLength(objReturn.getEndoffset() - objReturn.getStartoffset());

            } else {
                // An indefinite-length primitive is not decoded: its content is skipped up to the
                // first 00 00 pair, and obj stays unset.
                BerUtils.moveTOEOC(in);
                long fine = in.getFilePointer();
                objReturn.setEndoffset(fine);
                objReturn.setLength(objReturn.getEndoffset() - objReturn.getStartoffset());
            }
        } else {
        	
        	// Case 4: normal length 
            objReturn.setEndoffset(objReturn.getStartoffset() + length.getLength() + length.getSizeLength() + 2);
            // Example: with the long form 81 C8, sizeLength is 1 and the content is 200 bytes, so
            // endoffset = start + 200 + 1 + 2 and length = 203.
            objReturn.setLength(objReturn.getEndoffset() - objReturn.getStartoffset());
            if (isConstructed)
            {
                
                // fine is the end of this node's content, measured from the first content byte
                // where readLength left the pointer.
                long fine = in.getFilePointer()+length.getLength();
                
                long pos = in.getFilePointer();
                // Children are parsed until the pointer reaches the content end; the filesize
                // bound also stops the loop when a declared length runs past the end of the file.
                while (pos > 0 && pos < fine && pos < filesize)
                {
                    BerObjectPointer child = BerUtils.buildObject(in, objReturn, filesize);
                    pos = in.getFilePointer();
                    if (child != null)
                    {
                        objReturn.getChilds().add(child);
                    }
                }
                
            } else {

                // Fits an int because readLength rejected lengths at or above MAX_OBJECT_SIZE.
                int len = (int) length.getLength();
                // Only primitives other than octet strings are loaded into memory; the bound check
                // rejects a declared end past the file before the buffer is allocated.
                if (tagNo != OCTET_STRING) {
                	if (objReturn.getEndoffset() > filesize)
                	{
                		throw new IOException("corrupted stream - out of bounds length found");
                	}
                	// The buffer holds the whole encoding (identifier, length octets and content),
                	// because ASN1Primitive.fromByteArray and most factories in
                	// createPrimitiveDERObject parse a complete encoding.
                	byte[] objects = new byte[len+2+length.getSizeLength()];
                	// Seeks back over the header already read so that the buffer starts at the
                	// identifier octet; the read leaves the pointer at endoffset.
                	in.seek(objReturn.getStartoffset());
                	in.read(objects);
                
                	// a tagged object's number is not a universal type: the tagged object itself is kept
                	ASN1Primitive objDer = (tag & TAGGED) != 0 ? ASN1Primitive.fromByteArray(objects)
                			: createPrimitiveDERObject(tagNo, objects);
                	objReturn.setObj(objDer);
                }
                else {
                	// Octet string content is skipped by seeking to its end and leaving obj null;
                	// the streaming helpers later reread it from startoffset plus headerlength.
                	in.seek(objReturn.getStartoffset()+2+length.getSizeLength());
                	in.seek(in.getFilePointer()+len);
                	objReturn.setObj(null);
                }
            }
        }

        return objReturn;

    }

    /**
    * read a string of bytes representing an Object Identifier.
    * <br>
    * ObjectIdentifier->String
    * @param bytes an OID is containes into a Byte array
    *
    * @return a string representation of the OID
    */
   public static String getObjectIdentify(byte[] bytes)  {
       // Decodes base-128 subidentifiers: each byte adds its low seven bits, and a byte with the
       // top bit clear ends the current number. An empty array gives an empty string.
       StringBuffer objId = new StringBuffer();
       long value = 0;
       BigInteger bigValue = null;
       boolean first = true;

       for (int i = 0; i != bytes.length; i++)
       {
           int b = bytes[i] & 0xff;

           // Below 2^55, one more shift by seven still fits in a long; larger subidentifiers
           // continue in a BigInteger.
           if (value < 0x80000000000000L)
           {
               value = value * 128 + (b & 0x7f);
               if ((b & 0x80) == 0)             // end of number reached
               {
                   if (first)
                   {
                       // The first subidentifier packs the first two arcs as 40*X+Y; for example
                       // 0x2A = 42 gives '1', then value 2, so the text starts 1.2. Any value of
                       // 80 or more becomes arc 2, with the rest as the second arc.
                       switch ((int)value / 40)
                       {
                       case 0:
                           objId.append('0');
                           break;
                       case 1:
                           objId.append('1');
                           value -= 40;
                           break;
                       default:
                           objId.append('2');
                           value -= 80;
                       }
                       first = false;
                   }

                   objId.append('.');
                   objId.append(value);
                   value = 0;
               }
           }
           else
           {
               // Switches to BigInteger the first time a number outgrows the long path, seeding it
               // with the bits gathered so far.
               if (bigValue == null)
               {
                   bigValue = BigInteger.valueOf(value);
               }
               bigValue = bigValue.shiftLeft(7);
               bigValue = bigValue.or(BigInteger.valueOf(b & 0x7f));
               if ((b & 0x80) == 0)
               {
                   objId.append('.');
                   objId.append(bigValue);
                   // Resetting both lets the next subidentifier start on the long path again.
                   bigValue = null;
                   value = 0;
               }
           }
       }

       return objId.toString();
   }

    /**
     * Builds a primitive DER object from its encoding.
     * @param tagNo universal tag number of the object
     * @param bytes full encoding of the object
     * @return ASN1Primitive, null for tag 0 and for octet strings
     * @throws IOException
     */
    static ASN1Primitive createPrimitiveDERObject(
    	    int           tagNo,
    	    byte[]        bytes
    	  ) throws IOException
    	{
    	        try 
    	        {
	    	    	// Dispatch is on the universal tag number; any tag not listed, such as
	    	    	// SEQUENCE, EXTERNAL or GRAPHIC_STRING, raises IOException.
	    	    	switch (tagNo)
					    	    {
					    	    case 0:
					    	        return null;
					    	    case BOOLEAN:
					    	        return DERBoolean.fromByteArray(bytes);
					    	    case INTEGER:
					    	        return DERInteger.fromByteArray(bytes);
					    	    case BIT_STRING:
					    	        return DERBitString.fromByteArray(bytes);
					    	    case OCTET_STRING:
					    	    	return null;
					    	    case NULL:
					    	        return DERNull.INSTANCE; // actual content is ignored (enforce 0 length?)
					    	    case OBJECT_IDENTIFIER:
					    	        return DERObjectIdentifier.fromByteArray(bytes);
					    	    case ENUMERATED:
					    	        return DEREnumerated.fromByteArray(bytes);
					    	    case UTF8_STRING:
					    	        return DERUTF8String.fromByteArray(bytes);
					    	    case NUMERIC_STRING:
					    	        return DERNumericString.fromByteArray(bytes);
					    	    case PRINTABLE_STRING:
					    	        return DERPrintableString.fromByteArray(bytes);
					    	    case T61_STRING:
					    	        return DERT61String.fromByteArray(bytes);
					    	    case IA5_STRING:
					    	        return DERIA5String.fromByteArray(bytes);
					    	    case VISIBLE_STRING:
					    	        return DERVisibleString.fromByteArray(bytes);
					    	    case GENERAL_STRING:
					    	        return DERGeneralString.fromByteArray(bytes);
					    	    case UNIVERSAL_STRING:
					    	        // Unlike the other cases, this passes the bytes to a
					    	        // constructor rather than to a parser.
					    	        return new DERUniversalString(bytes);
					    	    case BMP_STRING:
					    	        return DERBMPString.fromByteArray(bytes);
					    	    case UTC_TIME:

					    	        return DERUTCTime.fromByteArray(bytes);
					    	    case GENERALIZED_TIME:
					    	        return DERGeneralizedTime.fromByteArray(bytes);
					    	    default:
					    	        throw new IOException("unknown tag " + tagNo + " encountered");
					    	    }    	        }
    	        
    	        catch (IOException e)
    	        {
    	            throw e;
    	        }
    	}

    /**
     * Returns the node's whole encoding, header included, by reading length bytes from its start
     * offset; a span above MAX_OBJECT_SIZE or past the end of the file raises
     * IndexOutOfBoundsException.
     */
    public static byte[] retriveBinary(RandomAccessFile in, BerObjectPointer current)  throws IOException
    {
            if(current.getLength()>MAX_OBJECT_SIZE)
		      throw new IndexOutOfBoundsException("Troppo grande");
            if(current.getLength()>in.length()-current.getStartoffset())
		      throw new IndexOutOfBoundsException("Troppo grande");
    	    byte[] arrReturn = new byte[(int) current.getLength()];
    	    in.seek(current.getStartoffset());
    	    in.read(arrReturn);
    	    return arrReturn;
    } 

    /**
     * Returns the low five bits, or, for the high-tag-number form, the base-128 number carried in
     * the following octets; for example 1F 81 00 gives 128.
     */
    static int readTagNumber(RandomAccessFile s, int tag) throws IOException {
        int tagNo = tag & 0x1f;

        //
        // with tagged object tag number is bottom 5 bits, or stored at the start of the content
        //
        if (tagNo == 0x1f)
        {
            tagNo = 0;

            int b = s.read();

            // X.690-0207 8.1.2.4.2
            // "c) bits 7 to 1 of the first subsequent octet shall not all be zero."
            if ((b & 0x7f) == 0) // Note: -1 will pass
            {
                throw new IOException("corrupted stream - invalid high tag number found");
            }

            // Each continuation byte adds seven bits before the shift; the last byte, with its top
            // bit clear, is OR-ed in after the loop.
            while ((b >= 0) && ((b & 0x80) != 0))
            {
                tagNo |= (b & 0x7f);
                tagNo <<= 7;
                b = s.read();
            }

            if (b < 0)
            {
                throw new EOFException("EOF found inside tag value.");
            }

            tagNo |= (b & 0x7f);
        }

        return tagNo;
    }

    
    /**
     * Returns the content length and the count of long-form length octets after the first; the
     * file pointer ends at the first content byte.
     */
    static LengthInfo readLength(RandomAccessFile s, long limit) throws IOException {
        int length = s.read();
        long lngReturn = 0;
        LengthInfo objReturn = new LengthInfo();
        if (length < 0)
        {
            throw new EOFException("EOF found when length expected");
        }

        // 0x80 marks indefinite length, which is reported as -1.
        if (length == 0x80)
        {
            objReturn.setLength(-1);      // indefinite-length encoding
            return objReturn;
        }

        // Long form: the low seven bits give how many big-endian length octets follow; for example
        // 82 01 F4 is 500.
        if (length > 127)
        {
            int size = length & 0x7f;

            // Note: The invalid long form "0xff" (see X.690 8.1.3.5c) will be caught here
            if (size > 8)
            {
                throw new IOException("DER length more than 8 bytes: " + size);
            }

            objReturn.setSizeLength(size);
             
            lngReturn = 0;
             
             
            for (int i = 0; i < size; i++)
            {
                int next = s.read();

                if (next < 0)
                {
                    throw new EOFException("EOF found reading length");
                }

                lngReturn = (lngReturn << 8) + next;
            }

            // With up to eight octets, the shifted value can pass the positive long range, which
            // shows up as a negative number.
            if (lngReturn < 0)
            {
                throw new IOException("corrupted stream - negative length found");
            }

            if (lngReturn >= limit)   // after all we must have at least one byte
            {
                throw new IOException("corrupted stream - out of bounds length found");
            }
            
            objReturn.setLength(lngReturn);
        }
        else
        {
            // Short form: the byte itself, 0 to 127, is the length.
            objReturn.setLength(length);
        }

        return objReturn;
    }

    /**
     * Same decoding as the file version, applied to an encoding already in memory. Index 1 is
     * taken as the first length octet, so the array must start with a single identifier octet; the
     * create helpers use it to learn the count of long-form length octets.
     */
    static LengthInfo readLength(byte[] in, long limit) throws IOException {
    	int index = 1;
    	int length = in[index] & 0xff;
        long lngReturn = 0;
        LengthInfo objReturn = new LengthInfo();
        if (length < 0)
        {
            throw new EOFException("EOF found when length expected");
        }

        if (length == 0x80)
        {
            objReturn.setLength(-1);      // indefinite-length encoding
            return objReturn;
        }

        if (length > 127)
        {
            int size = length & 0x7f;

            // Note: The invalid long form "0xff" (see X.690 8.1.3.5c) will be caught here
            if (size > 8)
            {
                throw new IOException("DER length more than 8 bytes: " + size);
            }

            objReturn.setSizeLength(size);
             
            lngReturn = 0;
             
             
            for (int i = 0; i < size; i++)
            {
                int next = in[++index] & 0xff;

                if (next < 0)
                {
                    throw new EOFException("EOF found reading length");
                }

                lngReturn = (lngReturn << 8) + next;
            }

            if (lngReturn < 0)
            {
                throw new IOException("corrupted stream - negative length found");
            }

            if (lngReturn >= limit)   // after all we must have at least one byte
            {
                throw new IOException("corrupted stream - out of bounds length found");
            }
            
            objReturn.setLength(lngReturn);
        }
        else
        {
            objReturn.setLength(length);
        }

        return objReturn;
    }

    
    /**
     * Scans forward until a 00 00 pair and leaves the pointer just after it; reaching end of file
     * first raises IOException.
     */
    private static void moveTOEOC(RandomAccessFile in) throws IOException
    {
        do
        {
            int uno = in.read();
            if(uno==-1)
        	  throw new IOException("Fine del file non prevista");
            // A zero followed by a non-zero byte is consumed as a pair, and the scan goes on from
            // the byte after them.
            if(uno==0)
        	  { 
                int due = in.read();
                if(due==0)
              	   return;
        	  }
        }
        while(true);
    }

    /**
     * Maps each byte to the char with the same value, 0 to 255, as ISO-8859-1 would.
     */
    private static String getStringTime(byte[] bytes)
    {
        char[]  dateC = new char[bytes.length];

        for (int i = 0; i != dateC.length; i++)
        {
            dateC[i] = (char)(bytes[i] & 0xff);
        }
        return new String(dateC);

    }
    
    /**
     * Writes DER length octets: short form below 128, otherwise 0x80 | n followed by the n
     * big-endian bytes of the length; for example 300 becomes 82 01 2C.
     */
    private static void writeLength(long length, OutputStream out) throws IOException
    {
        if (length > 127)
        {
            int size = 1;
            long val = length;

            while ((val >>>= 8) != 0)
            {
                size++;
            }

            out.write((byte)(size | 0x80));

            for (int i = (size - 1) * 8; i >= 0; i -= 8)
            {
                out.write((byte)(length >> i));
            }
        }
        else
        {
            out.write((byte)length);
        }
    }

    /**
     * Counts the long-form length octets writeLength emits after the first one: 0 for lengths up
     * to 127, otherwise the byte count of the length; for example 200 gives 1 and 300 gives 2.
     * Adding 2 gives a header size in the same convention as sizeLength in buildObject.
     */
    private static int getLengthSize(long length)
    {
    	int byteread=0;
        if (length > 127)
        {
            int size = 1;
            long val = length;

            while ((val >>>= 8) != 0)
            {
                size++;
            }
            
            byteread = size;

        }
        
        return byteread;
    }

    
    /**
     * Emits the stored identifier byte, then either 0x80 for indefinite form or the definite
     * content length, taken as total length minus header length.
     */
    private static void writeHeader(OutputStream out, BerObjectPointer ptr, Boolean isBer) throws IOException {
        out.write(ptr.getTag());

        if(isBer)
        	out.write(0x80);
        else
        	writeLength(ptr.getLength()-ptr.getHeaderlength(), out);
    }
    
    /**
     * Copies the stream to the output until read returns -1; the caller closes the input.
     */
    private static void writeBinFile(OutputStream out, InputStream in ) throws IOException {
        int size;
    	byte buff[];
    	int bufsize = 65536+5;
    	buff = new byte[bufsize]; 
    	size = in.read(buff );
    	
    	while(size!=-1) {
    		out.write(buff, 0, size);
       		size = in.read(buff);
    	}
    }

    /**
     * Copies the half-open range [from, to) of the file to the output through a 65541-byte buffer.
     */
    private static void copyrange(RandomAccessFile in, OutputStream out, long from, long to) throws IOException {
        long residuo;
    	byte buff[];
    	int bufsize = 65536+5;
    	buff = new byte[bufsize];
    	
    	long diff = to-from;
    	
    	in.seek(from);
    	// Example: a 70000-byte range goes through one full buffer of 65541 bytes, then the
    	// remaining 4459.
    	if(diff<=bufsize) {
    		in.read(buff, 0 , (int) diff);
    		out.write(buff, 0, (int) diff);
    		return;
    	} else {
    		residuo = diff;
    		while(residuo>bufsize) {
    			in.read(buff);
    			out.write(buff);
    			
    			residuo = residuo - bufsize;
    		}
    		in.read(buff, 0 , (int)residuo);
    		out.write(buff, 0, (int)residuo);
    	}
    }    
    
    
    
    /**
     * Writes an object: unchanged objects are copied from the source file, changed ones are re-encoded.
     * @param currentfile source file
     * @param out destination stream
     * @param ptr object to write
     * @throws IOException 
     */
    public static void saveObjectPointer(RandomAccessFile currentfile, OutputStream out, BerObjectPointer ptr) throws IOException{
    	// Unchanged nodes keep their original bytes: the whole span from startoffset to endoffset
    	// is copied from currentfile.
    	if(ptr.isChange()) {
    		if(!ptr.isComplex()) {
    			// A changed primitive with an object is written from its DER encoding, which
    			// carries its own header; a changed primitive with neither an object nor an
    			// external file writes nothing.
    			if(ptr.getObj()!=null) {
    				out.write(ptr.getObj().getEncoded("DER"));
    			}
    			else
    				if(ptr.getExternalfilevalue()!=null) {
    					// Otherwise the content is streamed from the external file inside this
    					// node's header, and an indefinite-form node is closed with 00 00.
    					FileInputStream octin = new FileInputStream(ptr.getExternalfilevalue());
    					writeHeader(out, ptr, ptr.isUndeflen() );
    					writeBinFile(out, octin);
    	                octin.close();
    					if(ptr.isUndeflen()) {
        					out.write((byte) 0x00);
        					out.write((byte) 0x00);
    					}
    				}
    		} else {
				// Constructed nodes get a fresh header from their stored length, then each child
				// in list order, recursively, so unchanged descendants are still copied from
				// currentfile.
				writeHeader(out, ptr, ptr.isUndeflen());
    			if (ptr.getChilds().size()>0)
    					for(Iterator<BerObjectPointer> i= ptr.getChilds().iterator();i.hasNext();)
    					{
    						BerObjectPointer currentchild = i.next();
    						saveObjectPointer(currentfile, out, currentchild);
    					}
				if(ptr.isUndeflen()) {
					out.write((byte) 0x00);
					out.write((byte) 0x00);
				}
    		}
    	}
    	else {
    		copyrange(currentfile, out, ptr.getStartoffset(), ptr.getEndoffset());
    	}
    }
    
    /**
     * Builds a detached OBJECT IDENTIFIER node, marked changed, from a dotted string; length is
     * the full DER size, and the header size comes from reading back the encoding's length octets.
     */
    public static BerObjectPointer createObject(String id) throws IOException {
    	BerObjectPointer child1 = new BerObjectPointer();
    	child1.setTag(BerUtils.OBJECT_IDENTIFIER);
    	child1.setChange(true);
    	child1.setComplex(false);
    	DERObjectIdentifier objID = new DERObjectIdentifier(id);
        byte[] obj=objID.getEncoded("DER");

    	// Reading the encoding back gives the count of long-form length octets, so headerlength
    	// matches what writeHeader would produce for this length.
    	LengthInfo info = readLength(obj, MAX_OBJECT_SIZE);
    	child1.setLength(obj.length);
    	child1.setHeaderlength(info.getSizeLength()+2);
    	child1.setObj(objID);
    	return child1;
    }

    
    /**
     * Same construction as createObject, for an INTEGER built from the given value.
     */
    public static BerObjectPointer createInteger(BigInteger value) throws IOException {
    	BerObjectPointer child1 = new BerObjectPointer();
    	child1.setTag(BerUtils.INTEGER);
    	child1.setChange(true);
    	child1.setComplex(false);
    	DERInteger objInt = new DERInteger(value);
        byte[] obj=objInt.getEncoded("DER");

    	LengthInfo info = readLength(obj, MAX_OBJECT_SIZE);
    	child1.setLength(obj.length);
    	child1.setHeaderlength(info.getSizeLength()+2);
    	child1.setObj(objInt);
    	return child1;
    }

    /**
     * Builds an empty constructed context-specific node [index]; 0xA0 sets the context class and
     * constructed bits, so index 1 gives tag 0xA1.
     */
    public static BerObjectPointer createCont(int index) throws IOException {
    	BerObjectPointer info2 = new BerObjectPointer();
        
    	info2.setTag(0xA0 | index );
        info2.setCont(true);
        info2.setContindex(index);

        info2.setChange(true);
        info2.setComplex(true);
        // Length and header are both 2, meaning an empty body that appendChild grows as children
        // are added.
        info2.setLength(2);
        info2.setHeaderlength(2);
        return info2;
        
    }

    /**
     * Same construction as createObject, for a UTF8String.
     */
    public static BerObjectPointer createUTF8String(String value) throws IOException {
    	BerObjectPointer child1 = new BerObjectPointer();
    	child1.setTag(BerUtils.UTF8_STRING);
    	child1.setChange(true);
    	child1.setComplex(false);
    	DERUTF8String objStr = new DERUTF8String(value);
        byte[] obj=objStr.getEncoded("DER");

    	LengthInfo info = readLength(obj, MAX_OBJECT_SIZE);
    	child1.setLength(obj.length);
    	child1.setHeaderlength(info.getSizeLength()+2);
    	child1.setObj(objStr);
    	return child1;
	}

    /**
     * Same construction as createObject; a DER NULL has no content.
     */
    public static BerObjectPointer createNull() throws IOException {
    	BerObjectPointer child1 = new BerObjectPointer();
    	child1.setTag(BerUtils.NULL);
    	child1.setChange(true);
    	child1.setComplex(false);
    	DERNull objNull = new DERNull();
        byte[] obj=objNull.getEncoded("DER");

    	LengthInfo info = readLength(obj, MAX_OBJECT_SIZE);
    	child1.setLength(obj.length);
    	child1.setHeaderlength(info.getSizeLength()+2);
    	child1.setObj(objNull);
    	return child1;
	}

    /**
     * Same construction as createObject, for an IA5String.
     */
    public static BerObjectPointer createIA5String(String value) throws IOException {
    	BerObjectPointer child1 = new BerObjectPointer();
    	child1.setTag(BerUtils.IA5_STRING);
    	child1.setChange(true);
    	child1.setComplex(false);
    	DERIA5String objStr = new DERIA5String(value);
        byte[] obj=objStr.getEncoded("DER");

    	LengthInfo info = readLength(obj, MAX_OBJECT_SIZE);
    	child1.setLength(obj.length);
    	child1.setHeaderlength(info.getSizeLength()+2);
    	child1.setObj(objStr);
    	return child1;
	}

    /**
     * Same construction as createObject, for a BOOLEAN.
     */
    public static BerObjectPointer createBoolean(boolean value) throws IOException {
    	BerObjectPointer child1 = new BerObjectPointer();
    	child1.setTag(BerUtils.BOOLEAN);
    	child1.setChange(true);
    	child1.setComplex(false);
    	DERBoolean objStr = new DERBoolean(value);
        byte[] obj=objStr.getEncoded("DER");

    	LengthInfo info = readLength(obj, MAX_OBJECT_SIZE);
    	child1.setLength(obj.length);
    	child1.setHeaderlength(info.getSizeLength()+2);
    	child1.setObj(objStr);
    	return child1;
	}

    /**
     * 0x30 is SEQUENCE with the constructed bit; the node starts empty with a two-byte header.
     */
    public static BerObjectPointer createSequence() {
    	BerObjectPointer info2 = new BerObjectPointer();
        
    	info2.setTag(0x30);

        info2.setChange(true);
        info2.setComplex(true);
        info2.setLength(2);
        info2.setHeaderlength(2);
        return info2;
        
    }

    /**
     * 0x31 is SET with the constructed bit; the node starts empty with a two-byte header.
     */
    public static BerObjectPointer createSet() {
    	BerObjectPointer info2 = new BerObjectPointer();
        
    	info2.setTag(0x31);

        info2.setChange(true);
        info2.setComplex(true);
        info2.setLength(2);
        info2.setHeaderlength(2);
        return info2;
        
    }

    /**
     * Adds a child and grows this node's length, plus that of each definite-length ancestor, by
     * the child's length and any header growth below it. The child's length must already be final,
     * since later changes to the child are not propagated.
     */
    public static void appendChild(BerObjectPointer current, BerObjectPointer child) {
    	current.setChange(true);
    	current.getChilds().add(child);
    	child.setParent(current);
        // prevSize is the content size; diff below is how much the header grows when the new
        // content size needs more length octets.
        long prevSize = current.getLength()-current.getHeaderlength();
        long prevSizeHead = current.getHeaderlength();
        long newsize = prevSize+child.getLength();
        long size = BerUtils.getLengthSize(newsize);
        long diff = size+2-prevSizeHead;
        current.setHeaderlength(current.getHeaderlength()+(int)diff);
        // Example: an empty sequence (length 2, header 2) given a 130-byte child gets content 130,
        // which needs one long-form octet, so diff is 1, the header is 3 and the length is 133.
        current.setLength(newsize+diff+prevSizeHead);
        
        // propagate the size change up to the first indefinite-length ancestor
        if(current.getParent()!=null) {
        	// Propagation stops at the first indefinite-length ancestor, whose header carries no
        	// length; if the direct parent is indefinite, nothing above is touched.
        	if(!current.getParent().isUndeflen()) {
                BerObjectPointer currentparent = current.getParent();
                while(currentparent!=null && !currentparent.isUndeflen()) {
                	currentparent.setChange(true);
                	prevSize = currentparent.getLength()-currentparent.getHeaderlength();
                	prevSizeHead = currentparent.getHeaderlength();
                	// Each ancestor's content grows by the child's length plus the accumulated
                	// header growth below it; for example, a parent with content 120 grows to 120
                	// + 130 + 1 = 251, and its header and length become 3 and 254.
                	newsize = prevSize+child.getLength()+diff;
                	size = BerUtils.getLengthSize(newsize);
                	long diffC = size+2-prevSizeHead;
                	currentparent.setHeaderlength(currentparent.getHeaderlength()+(int)diffC);
                	currentparent.setLength(newsize+diffC+prevSizeHead);
                	diff = diff+diffC;
                	currentparent = currentparent.getParent();
                }
        	}
        }
    }

    /**
     * Same span as retriveBinary, but an oversized span or a short read yields null instead of an
     * exception.
     */
    public static byte[] ExtractBin(RandomAccessFile in, BerObjectPointer current) throws FileNotFoundException, IOException {
        byte[] arrReturn = null;
        long dimezione = current.getLength();
        
        if(dimezione>MAX_OBJECT_SIZE || dimezione>in.length()-current.getStartoffset())
          return null;
        
        arrReturn = new byte[(int) dimezione];
        
        in.seek(current.getStartoffset());
        
        int letti = in.read(arrReturn);
        
        if(letti!=dimezione)
          return null;
        
        return arrReturn;
    }
    
    /**
     * Copies the content bytes of an octet string node to objOut, if it is non-null, and then
     * closes it; the result is always null.
     */
    public static byte[] OctectString_DecryptAndSave(RandomAccessFile in, BerObjectPointer current, OutputStream objOut) throws FileNotFoundException, IOException {
        int lenBuf = 65536+5; // dimensione non multipla del blocco
        byte[] data = new byte[lenBuf];
    	// Tagged nodes pass through isCont(), since their tagNo is -1.
    	if(current.getTagNo()!=OCTET_STRING && !current.isCont())
         throw new IOException("No corret TAG");
    	
    	// A primitive is read straight from after its header; a constructed one is treated as a
    	// list of segments, and each child's content is copied in order without its header.
    	if(!current.isComplex()) {
    		long dimezione = current.getLength()-current.getHeaderlength();
    		int dimheader = current.getHeaderlength();
    		in.seek(current.getStartoffset()+dimheader);
    		// Contents under 65541 bytes take a single read; larger ones loop over full buffers,
    		// so 200000 bytes become three reads of 65541 and a final read of 3377.
    		if(dimezione<lenBuf) {
    			in.read(data, 0, (int)dimezione);
    			
    			if (objOut!=null)
    				objOut.write(data, 0, (int)dimezione);
    		} else {
        		long residuo = dimezione;
        		while(residuo>lenBuf){
        			in.read(data);
        			if (objOut!=null)
        				objOut.write(data);
        			residuo = residuo-lenBuf;
        		}
    			in.read(data, 0, (int)residuo);
    			if (objOut!=null)
    				objOut.write(data, 0, (int)residuo);
    		}
    	}
    	else
    		for (Iterator<BerObjectPointer> i = current.getChilds().iterator(); i.hasNext();)
            {
                // Each child is assumed to be a primitive segment whose content sits right after
                // its own header.
                BerObjectPointer child = i.next();
        		long dimezione = child.getLength()-child.getHeaderlength();
        		int dimheader = child.getHeaderlength();
        		in.seek(child.getStartoffset()+dimheader);
        		if(dimezione<lenBuf) {
        			in.read(data, 0, (int)dimezione);
        			
        			if (objOut!=null)
        				objOut.write(data, 0, (int)dimezione);
        		} else {
            		long residuo = dimezione;
            		while(residuo>lenBuf){
            			in.read(data);
            			if (objOut!=null)
            				objOut.write(data);
            			residuo = residuo-lenBuf;
            		}
        			in.read(data, 0, (int)residuo);
        			if (objOut!=null)
        				objOut.write(data, 0, (int)residuo);
        		}
            }
    	// objOut is closed here although the caller supplied it, so it cannot be written to
    	// afterwards.
    	if (objOut!=null)
			objOut.close();
    	return null;
    }
    
    /**
     * Streams an octet string's content bytes, as OctectString_DecryptAndSave does, into an
     * optional new file and an optional digest seeded with initdata. It returns the digest value,
     * or null when digestalgo is null.
     */
    public static byte[] OctectString_DigestAndSave(RandomAccessFile in, BerObjectPointer current, String digestalgo, byte[] initdata, String savetofile) throws FileNotFoundException, IOException {
        int lenBuf = 65536+5; // dimensione non multipla del blocco
        byte[] data = new byte[lenBuf];
        Digest digest = null;
        FileOutputStream objOut = null;
        
        // The first OID string selects SHA-256, the second selects SHA-1, and any other non-null
        // value falls back to SHA-256.
        if(digestalgo!=null) {
            if(digestalgo.equals("2.16.840.1.101.3.4.2.1")) { 
            	digest = new SHA256Digest();
    	        digest.reset();
            }
            else
                if(digestalgo.equals("1.3.14.3.2.26")) {
                	digest = new SHA1Digest();
                }
                else
                	digest = new SHA256Digest();
        }
        
        if(savetofile!=null) {
        	objOut = new FileOutputStream (savetofile);
        }
        
        // initdata is fed in before the content, so the digest covers initdata followed by the
        // content bytes; passing it requires a non-null digestalgo.
        if (initdata!=null) {
        	digest.update ( initdata, 0, initdata.length );
        }
        	
        	
        // Only getTagNo() is checked here, so tagged nodes, whose tagNo is -1, are rejected.
        if(current.getTagNo()!=OCTET_STRING )
         throw new IOException("No corret TAG");
    	
    	
    	if(!current.isComplex()) {
    		long dimezione = current.getLength()-current.getHeaderlength();
    		int dimheader = current.getHeaderlength();
    		in.seek(current.getStartoffset()+dimheader);
    		if(dimezione<lenBuf) {
    			in.read(data, 0, (int)dimezione);
    			
    			if (objOut!=null)
    				objOut.write(data, 0, (int)dimezione);
    	        if(digest!=null)
    	        	digest.update(data, 0, (int)dimezione);
    		} else {
        		long residuo = dimezione;
        		while(residuo>lenBuf){
        			in.read(data);
        			if (objOut!=null)
        				objOut.write(data);
        	        if(digest!=null)
        	        	digest.update(data, 0, data.length);
        			residuo = residuo-lenBuf;
        		}
    			in.read(data, 0, (int)residuo);
    			if (objOut!=null)
    				objOut.write(data, 0, (int)residuo);
    	        if(digest!=null)
    	        	digest.update(data, 0, (int)residuo);
    		}
    	}
    	else
    		for (Iterator<BerObjectPointer> i = current.getChilds().iterator(); i.hasNext();)
            {
                BerObjectPointer child = i.next();
        		long dimezione = child.getLength()-child.getHeaderlength();
        		int dimheader = child.getHeaderlength();
        		in.seek(child.getStartoffset()+dimheader);
        		if(dimezione<lenBuf) {
        			in.read(data, 0, (int)dimezione);
        			
        			if (objOut!=null)
        				objOut.write(data, 0, (int)dimezione);
        	        if(digest!=null)
        	        	digest.update(data, 0, (int)dimezione);
        		} else {
            		long residuo = dimezione;
            		while(residuo>lenBuf){
            			in.read(data);
            			if (objOut!=null)
            				objOut.write(data);
            	        if(digest!=null)
            	        	digest.update(data, 0, data.length);
            			residuo = residuo-lenBuf;
            		}
        			in.read(data, 0, (int)residuo);
        			if (objOut!=null)
        				objOut.write(data, 0, (int)residuo);
        	        if(digest!=null)
        	        	digest.update(data, 0, (int)residuo);
        		}
            }
    	if (objOut!=null)
			objOut.close();
    	// doFinal writes the hash into ret and resets the digest; the size is 32 bytes for SHA-256
    	// and 20 for SHA-1.
    	if (digest!=null) {
   			byte[] ret = new byte[digest.getDigestSize()];

   			digest.doFinal(ret, 0);
    		
    		return ret;
    	}

    	return null;
    }


    /**
     * Parses the first object in the input with ASN1InputStream and wraps its DER encoding in a
     * node marked changed. The stored tag is INTEGER whatever the input holds, while the bytes
     * written come from getObj().
     */
    public static BerObjectPointer createBinary(byte[] input) throws IOException {
    	ASN1InputStream objIn = new ASN1InputStream(new ByteArrayInputStream(input));
        ASN1Primitive object = objIn.readObject();
    	
    	BerObjectPointer child1 = new BerObjectPointer();
    	child1.setTag(BerUtils.INTEGER);
    	child1.setChange(true);
    	child1.setComplex(false);
        byte[] obj=object.getEncoded("DER");

    	LengthInfo info = readLength(obj, MAX_OBJECT_SIZE);
    	child1.setLength(obj.length);
    	child1.setHeaderlength(info.getSizeLength()+2);
    	child1.setObj(object);
    	return child1;
    }

    /**
     * Same as createBinary for an already-built object; the stored tag is INTEGER, while
     * saveObjectPointer writes getObj()'s encoding.
     */
    public static BerObjectPointer createDerObject(ASN1Primitive object) throws IOException {
    	
    	BerObjectPointer child1 = new BerObjectPointer();
    	child1.setTag(BerUtils.INTEGER);
    	child1.setChange(true);
    	child1.setComplex(false);
        byte[] obj=object.getEncoded("DER");

    	LengthInfo info = readLength(obj, MAX_OBJECT_SIZE);
    	child1.setLength(obj.length);
    	child1.setHeaderlength(info.getSizeLength()+2);
    	child1.setObj(object);
    	return child1;
    }
    
    /**
     * Builds an octet string node whose content is the named file, which is opened here only to
     * read its size; saveObjectPointer streams the file at write time.
     */
    public static BerObjectPointer createOctectStringFromFile(String filein) throws FileNotFoundException, IOException {
    	BerObjectPointer child1 = new BerObjectPointer();
    	child1.setTag(BerUtils.OCTET_STRING);
    	child1.setChange(true);
    	child1.setComplex(false);
    	
    	File fin = new File (filein);
        RandomAccessFile objFile = new RandomAccessFile ( fin, "r");
    	
        // Example: a 1000-byte file needs two long-form length octets (82 03 E8), so the header is
        // 4 bytes and the length is 1004.
        child1.setLength(objFile.length()+getLengthSize(objFile.length())+2);
    	child1.setHeaderlength(getLengthSize(objFile.length())+2);
    	// The file must still exist and keep the same size when the tree is saved, since the
    	// header is written from the size recorded here.
    	child1.setExternalfilevalue(filein);
    	objFile.close();
    	
    	return child1;
    }

}
