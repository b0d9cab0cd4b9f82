package it.ralvanex.ca.xml;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.io.Streams;

/**
 * Static helpers for Base64, PEM, dates, hex and PKCS#7 envelopes; failures surface as
 * CapiException with a numeric code.
 */
public class Util {
	
	/**
	 * Non emette nessun warning, sottointeso che sia valida la regola
	 * delibera 45
	 */
	public static final int noWarning = 0;
	
	/**
	 * Esiste almeno una impronta che non e' uno di
	 * SHA1, SHA-1, SHA, SHA256, SHA-256
	 */
	public static final int DigestNotCompliant = 1;
	
	/**
	 * Sono state rilevate firme o marche SHA1
	 * di data successiva all 1 luglio 2011 (non conformi alla delibera45).
	 */
	public static final int SHA1NotCompliant = 2;
	
	/**
	 * Rileva che c'e' almeno una firma di data successiva
	 * all 1 luglio 2011
	 * che pero' non ha come impronta nell'annotated-signing-certificate il campo sha256thumbprint
	 */
	public static final int NoSignerCertV2 = 3;
	
	private static boolean initialized = false;
	/**
	 * Latin-1 maps each byte 0-255 to one char and back unchanged, so binary data survives a round
	 * trip through newString and getBytes.
	 */
	public static final String enchar =  "ISO8859_1";
	
	/**
	 * The onlyFromBuffer flag is ignored; null input yields null and any decoding failure becomes
	 * code 5001.
	 */
	public static byte[] base64Decode(byte[] base64Data,boolean onlyFromBuffer) throws CapiException
	{		
		if (base64Data == null)
			return null;
		
		try
		{
			ByteArrayInputStream bis=new ByteArrayInputStream(base64Data);
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			base64Decode(bis,bos);
			return bos.toByteArray();
		}
		catch(Exception e)
		{
			throw new CapiException("Wrong Base64 format",CapiException.B64_DECODE);
		}	
	}
	
	/** Ritorna la data dal timestamp
	 * 
	 */
	public static Date getDateFromTStamp(TimeStampToken ts)
	{
		Date ritorno;
		if (ts==null)
			return null;
		try
		{
			// Any failure reading the token's generation time is reported as null rather than
			// thrown.
			ritorno=ts.getTimeStampInfo().getGenTime();
		}
		catch(Exception e)
		{
			ritorno=null;
		}
		return ritorno;
	}

	
	/** Verifica se il file inizia con una SEQUENCE DER (0x30)
	 * 
	 */
	public static boolean isDerSequence(String fileName) throws IOException
	{
		FileInputStream fis=new FileInputStream(fileName);
		int primoByte=fis.read();
		fis.close();
		if (primoByte==0x30)
			return true;
		else
			return false;
	}
	
	/** Verifica se i dati iniziano con una SEQUENCE DER (0x30)
	 * 
	 */
	public static boolean isDerSequence(byte []data) 
	{
		// Throws on a null or empty array, since byte 0 is read without a length check.
		if (((int)data[0] )==0x30)
			return true;
		else
			return false;
	}

	public static byte[] base64Decode(byte[] base64Data) throws CapiException
	{
		return base64Decode(base64Data,false);
	}
	
	public static byte[] base64DecodeStr(String base64Str) throws CapiException
	{
		if (base64Str==null)
			return null;
		// Unlike the byte[] overloads, this decodes with the BouncyCastle decoder, not
		// Base64InputStream.
		return org.bouncycastle.util.encoders.Base64.decode(base64Str);
	}
	
	
	/**
	 * The onlyFromBuffer flag has no effect here either.
	 */
	public static void base64Decode(InputStream input,OutputStream output,boolean onlyFromBuffer) throws CapiException
	{
		base64Decode(input,output);
	}
	
	
	/** Decodifica da Base64 il contenuto di input scrivendolo su output.
	 * Al termine chiude entrambi gli stream.
	 * @throws CapiException 
	 */
	public static void base64Decode(InputStream input,OutputStream output) throws CapiException
	{
		// A null input or output is a silent no-op, and no stream gets closed in that case.
		if (input==null)
			return;
		
		if (output==null)
			return;
		
		Base64InputStream in=new Base64InputStream(input);
		try
		{
			byte[] buffer=new byte[1024*2];
			int letti;
			while((letti=in.read(buffer, 0, buffer.length))!=-1)
				output.write(buffer,0,letti);
			output.flush();	
		}
		catch(Exception e)
		{
			throw new CapiException("Wrong Base64 format",CapiException.B64_DECODE);
		}
		finally
		{
			// All three streams are closed even on failure, so callers must not reuse input or
			// output afterwards.
			try{in.close();}catch(Exception e){}
			try{output.close();}catch(Exception e){}
			try{input.close();}catch(Exception e){}
		}	
	}
	
	/** Crea un Input Stream che decodifica base64.
	 * 
	 * @param input the Base64 stream
	 * @return The Base64 decoder
	 */
	public static InputStream base64Decode(InputStream input) throws CapiException
	{
		if (input==null)
			return null;
		try
		{
			// The returned stream is not closed here; the caller owns it and the wrapped input.
			return new Base64InputStream(input);
		}
		catch(Exception e)
		{
			throw new CapiException("Wrong Base64 decoding",CapiException.INTERNAL_ERR);
		}
	}
	
	/** CODIFICA in Base64
	 * 
	 */
	public static byte[] base64Encode(byte[] binaryData)
	{
		byte[] ritorno=null;
		if (binaryData==null)
			return null;
		
		ritorno=org.bouncycastle.util.encoders.Base64.encode(binaryData);	
		return ritorno;
	}
	
	static String base64EncodeToString(byte[] binaryData)
	{

		if (binaryData==null)
			return null;

		return newString(base64Encode(binaryData));
	}
	
	/** CODIFICA in Base64
	 * 
	 */
	public static void base64Encode(InputStream input,OutputStream output) throws CapiException
	{
		if (input==null)
			return;
		
		if (output==null)
			return;
		
		Base64OutputStream out=null;
		try
		{	
			byte[] buffer=new byte[1024*2];
			int letti;
			// The second argument is passed as true to Base64OutputStream on every call from this
			// class.
			out=new Base64OutputStream(output,true);
			while((letti=input.read(buffer, 0, buffer.length))!=-1)
				out.write(buffer,0,letti);
			// Flush runs before close so buffered encoded bytes reach output while it is still
			// open.
			out.flush();			
		}
		catch(Exception e)
		{
			throw new CapiException("Wrong Base64 format",CapiException.INTERNAL_ERR);
		}
		finally
		{
			try{out.close();}catch(Exception e){}
			try{output.close();}catch(Exception e){}
			try{input.close();}catch(Exception e){}
		}	
	}
	
	/** Ritorna un OutputStream che codifica in base64.
	 * 
	 * @param output the binary data stream.
	 * @return The base64 encoding stream
	 * @throws CapiException
	 */
	public static OutputStream base64Encode(OutputStream output) throws CapiException
	{
		if (output==null) return null;
		
		try
		{	
			// The caller must close the returned stream to emit any trailing partial group.
			Base64OutputStream out=new Base64OutputStream(output,true);
			return out;
		}
		catch(Exception e)
		{
			throw new CapiException("Wrong Base64 format",CapiException.INTERNAL_ERR);
		}
	}
	
	/** Legge dal FileSystem.
	 * 
	 * @param fileName the filename path to read from.
	 * @return the binary array of the file content.
	 * @throws CapiException
	 */
	public static byte[]  readFile(String fileName) throws CapiException
	{
		byte[] ritorno=null;
		if (fileName==null)
			throw new CapiException("Null parameters",CapiException.NULL_ARGS);
		
		try
		{
			// A missing file maps to code 4002, any other read failure to 4000.
			try (FileInputStream fis=new FileInputStream(fileName)) {
				ritorno=Streams.readAll(fis);
			}
		}
		catch(FileNotFoundException fnfe)
		{
			throw new CapiException("File not found",CapiException.FILE_NOT_FOUND);
		}
		catch(Exception e)
		{
			throw new CapiException("File read error",CapiException.FILE_READ_ERROR);
		}
		return ritorno;
	}
	
	/** Scrive su FileSystem.
	 * 
	 * @param toSave the binary content to save into the given file.
	 * @param fileName the filename path to save to.
	 * @throws CapiException
	 */
	public static void saveToFile(byte []toSave,String fileName) throws CapiException 
	{
		if (toSave==null)
			throw new CapiException("Null parameters",CapiException.NULL_ARGS);
		if (fileName==null)
			throw new CapiException("Null parameters",CapiException.NULL_ARGS);
		try
		{
			FileOutputStream fos=new FileOutputStream(fileName);
			fos.write(toSave);
			fos.close();
		}
		catch(Exception e)
		{
			throw new CapiException("File write error",CapiException.FILE_WRITE_ERROR);
		}
	}
	
	/** Confronta 2 array di byte
	 * 
	 */
	public static boolean equalsBlock(byte [] b1,byte[] b2) throws CapiException {
		if (b1==null ||b2==null)
			throw new CapiException("Null parameters",CapiException.NULL_ARGS);
		
		return Arrays.areEqual(b1, b2);
	}
	
	/** Trasformazione di un BogIntger in una stringa esadecimale.
	 * 
	 * @param number the BigInteger
	 * @return the hexadecimal string, of even length.
	 * @throws CapiException
	 */
	public static String bigIntToHexStr(BigInteger number) throws CapiException {
		if (number==null)
			throw new CapiException("Null parameters",CapiException.NULL_ARGS);
		
		String numberHex=number.toString(16);
		// toString(16) drops leading zeros, so odd lengths get one pad digit; 255 gives "ff" and
		// 256 gives "0100".
		if ((numberHex.length()%2)==0)
			return numberHex;
		else
			return "0"+numberHex;	}
		
	/** Trasforma una stringa esadecimale in un BigInteger
	 * 
	 */
	public static BigInteger bigIntFromHexStr(String number) throws CapiException	
	{
		BigInteger ritorno=null;
		if (number==null)
			throw new CapiException("Null parameters",CapiException.NULL_ARGS);
		
		try
		{
		// Accepts an optional sign prefix, so "-ff" parses to -255; anything non-hex maps to code
		// 6001.
		ritorno=new BigInteger(number,16);
		}
		catch(Exception e)
		{
			throw new CapiException("Wrong format",CapiException.NUMBER_FORMAT);
		}
		
		return ritorno;
	}
	
	/** Ritorna l'RDN
	 * 
	 */
	public static String getRDN(String subject,String rdnName)
	{
		String field=null;
		
		if (subject==null) return null;
		if (rdnName==null) return null;
		
		// Splits on commas only, so a value containing an escaped comma is cut at that comma.
		StringTokenizer stok=new StringTokenizer(subject,",",false);
		// Matching is case-insensitive on the name, but a space before "=" or after the comma
		// prevents a match.
		rdnName=rdnName.toUpperCase()+"=";
		
		while(stok.hasMoreTokens())
		{
			String token=stok.nextToken();
			if (token.toUpperCase().startsWith(rdnName))
			{
				// Returns the first match only, with the value as written, including any spaces
				// after the "=".
				field=token.substring(rdnName.length());
				break;
			}
				

		}
		
		return field;
	}
	
	public static String fromPemString(String inString, boolean skipheader)
	{
		String eol = System.getProperty("line.separator");	

		// Null or empty input is returned as given.
		if (inString == null || inString.equals(""))
		return inString;

		StringBuffer retbuf = new StringBuffer();
		try
		{
			BufferedReader in = new BufferedReader (new StringReader(inString));
			retbuf.setLength(0);
			int state = 0; // 0 - non iniziato, 1 - iniziato, 2- finito
			String liner;
			while ((liner = in.readLine()) != null)
			{				
				// A later BEGIN line discards whatever was collected so far, so only the last
				// block is kept.
				if (liner.startsWith("-----BEGIN"))
				{
					retbuf.setLength(0);
					state = 1;
				}
				else if (skipheader && state == 0)
				{
					break;
				}
				else if (state == 1 && liner.startsWith("-----END"))
				{
					state = 2;
					break;
				}
				else
				{
					// Each kept line is trimmed and re-terminated with the platform line
					// separator.
					retbuf.append(liner.trim());
					retbuf.append(eol);
				}
			}

			// No BEGIN seen means the input is returned unchanged; BEGIN without END returns
			// everything after it.
			if (state==0)
			return inString;
			else
			return (retbuf.toString());
		}
		catch (IOException e)
		{
			String ret = inString;
			// non mostro traccia di errore.
			return ret;
		}
	}
	
	
	/**
	 * Ritorna la data formatta secondo il pattern
	 * @param date la data da formattare
	 * @param pattern il patter secondo la SimpleDataFormat di java
	 * @return la data formattata
	 */
	public static String formatDate(Date date,String pattern) throws CapiException {
		return formatDate(date,pattern,null);
	}
	
	/**
	 * Ritorna la stringa relativa a uan data, data una esatta
	 * timezone.
	 * Si segue il formato della SimpleDateFormat di java
	 * @param date la data da formattare
	 * @param pattern il patter secondo la SimpleDataFormat di java
	 * @param timezone la timezone sotto la quale vogliamo rappressentare la data (es. GMT)
	 * @return la data formattata
	 */
	public static String formatDate(Date date,String pattern,String timezone) throws CapiException
	{
		// A null pattern defaults to the compact form, e.g. 20110701120000.
		if (pattern==null)
			pattern="yyyyMMddHHmmss";

		try
		{
			SimpleDateFormat sdf=new SimpleDateFormat(pattern);

			TimeZone tzz=null;

			if (timezone==null)
			{
				tzz=TimeZone.getDefault();
			}
			else
			{
				// getTimeZone never returns null for an unknown ID; it falls back to GMT, so the
				// 6002 check does not catch typos.
				tzz=TimeZone.getTimeZone(timezone);
			}
			if (tzz==null)
			throw new CapiException("Timezone not present",CapiException.DATE_TIMEZONE);

			sdf.setTimeZone(tzz);

			// A null date makes format throw, which surfaces as code 6000.
			return sdf.format(date);
		}
		catch(CapiException ce)
		{
			throw ce;
		}
		catch(Exception e)
		{
			throw new CapiException("Format date error",CapiException.DATE_FORMAT);
		}
	}
	
	/** Parsa una stringa rappresentante una data.
	 * Si segue il formato della SimpleDateFormat di java
	 * @param date la stringa rappresentante la data
	 * @param pattern il patter secondo la SimpleDataFormat di java
	 * @return la data formattata in base al patter
	 */
	public static Date parseDate(String date,String pattern) throws CapiException {
		return parseDate( date, pattern,null);
	}
	
	/**
	 * Parsa una stringa rappresentante una data sotto la Timezone indicata
	 * Si segue il formato della SimpleDateFormat di java
	 * @param date la stringa rappresentante la data
	 * @param pattern il patter secondo la SimpleDataFormat di java
	 * @param timezone la timezone sotto la quale la data e' rappresentata (es. GMT)
	 * @return la data formattata in base al patter
	 */
	public static Date parseDate(String date,String pattern,String timezone) throws CapiException
	{
		if (pattern==null)
			pattern="yyyyMMddHHmmss";

		Date completeDate=null;
		try
		{
			SimpleDateFormat sdf=new SimpleDateFormat(pattern);

			TimeZone tzz=null;

			if (timezone==null)
			{
				tzz=TimeZone.getDefault();
			}
			else
			{
				tzz=TimeZone.getTimeZone(timezone);
			}
			if (tzz==null)
			throw new CapiException("Timezone not present",CapiException.DATE_TIMEZONE);

			sdf.setTimeZone(tzz);
			// Parsing is lenient by default, so out-of-range fields roll over instead of failing.
			completeDate = sdf.parse(date);
		}
		catch(ParseException e)
		{
			CapiException ce=new CapiException("Date format alert",CapiException.DATE_FORMAT);
			throw ce;
		}
		catch(CapiException ce)
		{
			throw ce;
		}
		catch(Exception e)
		{
			throw new CapiException("Wrong date format",CapiException.DATE_FORMAT);
		}
		return completeDate;
	}


	/** Trasforma un inputStream (rappresentante dei dati Pem) in un outpustream con il solo contenuto Base64.
	 * 
	 * @param inFile lo stream Pem in ingresso
	 * @param outFile lo stream su cui scrivere il contenuto
	 * @param skipheader se true interrompe la lettura se la prima riga non e' un BEGIN
	 * @return false se non e' stato trovato il BEGIN
	 * @throws CapiException
	 */
	public static boolean fromPemString(InputStream inFile, OutputStream outFile, boolean skipheader) throws CapiException {
		BufferedReader inBr;
		BufferedOutputStream osBw;

		if (inFile == null)
		return true;

		if (outFile == null)
		return true;

		try
		{
			// The reader uses the platform default charset, while output bytes are written as
			// Latin-1.
			inBr=new BufferedReader(new InputStreamReader(inFile),1024);
			osBw = new BufferedOutputStream(outFile,1024);

			String liner;
			int state = 0; //0 - non iniziato, 1 - iniziato, 2 - finito
			while ((liner = inBr.readLine()) != null)
			{
				if (liner.startsWith("-----BEGIN"))
				{
					state = 1;
				}
				else if (skipheader && state == 0)
				{
					break;
				}
				else if (state==1 && liner.startsWith("-----END"))
				{
					state = 2;
					break;
				}
				else
				{
					String toWrite=liner.trim()+System.getProperty("line.separator");

					// Byte count equals the char count, which is exact because Latin-1 yields one
					// byte per char.
					osBw.write(Util.getBytes(toWrite),0,toWrite.length());
				}
			}
			inBr.close();
			osBw.flush();

			// No BEGIN line means nothing was converted; as the comment below says, the input was
			// probably binary.
			if (state==0)
			return false;
			/* Ritorna false se la stringa in ingresso non e'
			   stata trasformata in quanto non trovato il BEGIN.
			   Di fatto vuol dire che il file era binario o illegibile */
			else
			return true;
		}
		catch(Exception e)
		{
			throw new CapiException("fromPemStream error",CapiException.INTERNAL_ERR);
		}
		finally
		{
			// Both caller streams are closed in every non-null case, even when true is returned.
			try{outFile.close();}catch(Exception e){}
			try{inFile.close();}catch(Exception e){}
		}
		}


		/** Ritorna l'array di byte che rappresenta la stringa passata, nello stesso encoding usato per newString()
		*/
	public static byte[] getBytes(String inString)throws CapiException
	{
		if (inString == null) return null;
			byte[] bb = null;
		try { bb = inString.getBytes(Util.enchar); }
		catch (UnsupportedEncodingException e)
		{
			throw new CapiException(Util.enchar+":why encoding unsupported?",CapiException.INTERNAL_ERR);
		}
		return bb;
	}

	/** Ritorna la stringa equivalente all'array di byte, usando l'encoding speciale enchar e non standard,
	*	onde poter trasportare base64, DER e derivati senza perdita di bytes rilevanti.
	* @param inBuff i byte sorgente
	* @return la stringa, null se inBuff e' null
	*/
	public static String newString (byte[] inBuff)
	{
		if (inBuff == null)
		return null;
	try{  return new String(inBuff,enchar); }
	catch (UnsupportedEncodingException e) { return null; }
	}
	
	public static boolean isSHA1ForbiddenToSign(Date date)
	{
		// Compares against midnight of 2011-07-01 in the default timezone; only dates strictly
		// after it count.
		return isDateInvalid("20110701","yyyyMMdd",date);
	}
	
	public static boolean isDateInvalid(String startingdate,String pattern,Date dateToCheck)
	{
		// The starting date is parsed on every call; an unparsable one makes the check report
		// false.
		SimpleDateFormat sdf=new SimpleDateFormat(pattern);
		try {
			Date sdate=sdf.parse(startingdate);
			// Throws NullPointerException if dateToCheck is null.
			return dateToCheck.after(sdate);
		} catch (ParseException e) {}
	return false;
	}
	
	/**
	 * Verifica che la data firmaDopoArt1Luglio2011 sia compliant
	 * ad almeno una delle impronte processate negli argomenti
	 * 
	 * @param firmaDopoArt1Luglio2011
	 * @param proof45
	 * @param digestAlgo
	 * @param isCertV2
	 * @return RRitorna 0 (noWarning) se la regola della delibera 45 e' rispettata, altrimenti
	 * ritorna un errore
	 */
	public static int warningDelibera45Compliant(Date firmaDopoArt1Luglio2011, boolean proof45, String digestAlgo,boolean isCertV2) 
	{
		if (!proof45)
			/** Con proof45 disabilitato non si emette alcun warning
			 */
			return noWarning;
			
		// digestAlgo must not be null once proof45 is set; names outside the SHA-256 and SHA-1
		// spellings fail first.
		if  (
			 (digestAlgo.compareToIgnoreCase("SHA-256")!=0) &&
			 (digestAlgo.compareToIgnoreCase("SHA256")!=0) &&
			  
			 (digestAlgo.compareToIgnoreCase("SHA-1")!=0) &&
			 (digestAlgo.compareToIgnoreCase("SHA1")!=0) &&
			 (digestAlgo.compareToIgnoreCase("SHA")!=0))
		{
			/** Algoritmo di digest diverso da SHA-256 e SHA-1
			 */
			return DigestNotCompliant;
		}
		// SHA-1 with a missing date is treated as non-compliant, the same as a date after the
		// cutoff.
		if ( !((digestAlgo.compareToIgnoreCase("SHA-256")==0) ||
			 (digestAlgo.compareToIgnoreCase("SHA256")==0)))
		{
			/** Digest SHA-1
			 */
			if (firmaDopoArt1Luglio2011==null) // data non valida ==> ERRORE
			{
				return SHA1NotCompliant;
			}
			if (firmaDopoArt1Luglio2011!=null && isSHA1ForbiddenToSign(firmaDopoArt1Luglio2011))
			{
				return SHA1NotCompliant;			
			}
		}
		
 		// Also applies to SHA-256 signatures: without a V2 signing certificate, a missing or
 		// post-cutoff date gives NoSignerCertV2.
 		if (!isCertV2)
 		{
 			/** Se la firma è di data successiva al 1 luglio 2011 vanno controllati i certificati */
 			
 			if (firmaDopoArt1Luglio2011==null) // data non valida ==> ERRORE
			{
				return NoSignerCertV2;
			}
			if (firmaDopoArt1Luglio2011!=null && isSHA1ForbiddenToSign(firmaDopoArt1Luglio2011))
			{
				return NoSignerCertV2;			
			}
 		}

		
		return noWarning;
	}
	
	/**
	 * Produces colon-separated uppercase pairs, e.g. {0x0A, 0xFF} gives "0A:FF"; null or empty
	 * gives null.
	 */
	public static String dumpHex(byte[] array) {
		if ((array == null) || (array.length == 0)) {
			return null;
		}
		String result = "";
		for (int i = 0; i < array.length; i++) {
			// String concatenation in the loop makes this quadratic in the array length.
			result = result + new StringBuilder()
					.append(dumpNibble((0xF0 & array[i]) >> 4))
					.append(dumpNibble(0xF & array[i]))
					.append(i == array.length - 1 ? "" : ":").toString();
		}

		return result;
	}

	private static String dumpNibble(int nibble)
	{
		assert ((nibble) < 0x10);

		StringBuffer result = new StringBuffer(2);
		// 0-9 map to '0'-'9' (+0x30) and 10-15 to 'A'-'F' (+0x37, so 10 gives 0x41).
		result.append(new Character((char) ((nibble <= 9) ? nibble + 0x30 : nibble + 0x37)));
		return result.toString();
	}
	
	/** Crea un file P7 a partire da una firma detached e dal contenuto
	 * 
	 * @param sign la firma
	 * @param content il contenuto da inserire nella busta
	 * @param outFile lo stream dove scrivere la busta
	 * @param outputBinary indica se la firma in ingresso e' binaria (DER)
	 * @throws CapiException 
	 */
	public static void bundleP7Signature(InputStream sign,InputStream content,OutputStream outFile,boolean outputBinary) throws CapiException 
	{
		try
		{
		CMSSignedData sd=null;
		
		if (outputBinary)
		{
			// The placeholder content only lets CMSSignedData be built; signers and certificates
			// are copied, the real content comes from content.
			sd = new CMSSignedData(new CMSProcessableByteArray("qualsiasi".getBytes()),sign);
		}
		else
		{
			byte[] derbyte=null;
			try {
				// In text mode the signature is tried as raw Base64 first, then as PEM.
				derbyte=org.bouncycastle.util.io.Streams.readAll(sign);
				byte[] decoded= org.bouncycastle.util.encoders.Base64.decode(derbyte);
				sd = new CMSSignedData(new CMSProcessableByteArray("qualsiasi".getBytes()),decoded);
			} catch (Exception e) {
				// try PEM
				PEMReader in = new PEMReader(new StringReader(new String(derbyte)));				
				try {
					ContentInfo cmsContentInfo = (ContentInfo) in.readObject();
					if (cmsContentInfo == null)
						throw new CapiException("Envelope format unknown or not implemented",CapiException.ENV_WRONG_TYPE);
					
					// PEM content must be signed-data, or the envelope is rejected with code
					// 50021.
					if (!cmsContentInfo.getContentType().equals(
							PKCSObjectIdentifiers.signedData))
						throw new CapiException("Not a valid PKCS#7 signed-data object - wrong header "
								+ cmsContentInfo.getContentType().getId(),CapiException.ENV_WRONG_TYPE);

					sd= new CMSSignedData(new CMSProcessableByteArray("qualsiasi".getBytes()),cmsContentInfo);
				} catch (Exception ex) {
					throw new CapiException("Envelope format unknown or not implemented",CapiException.ENV_WRONG_TYPE);
				}
			}
		}

		CMSSignedDataStreamGenerator generatore = new CMSSignedDataStreamGenerator();
		generatore.addSigners(sd.getSignerInfos());
		generatore.addCertificatesAndCRLs(sd.getCertificatesAndCRLs(
				"Collection", "BC"));

		// Encapsulated output: the content is streamed into the envelope instead of being held in
		// memory.
		OutputStream out = generatore.open(outFile,true);
		org.bouncycastle.util.io.Streams.pipeAll(content, out);
		// Closing writes the signer infos; outFile itself is left open.
		out.close();
		}
		catch(Exception e)
		{
			// Every failure becomes code 1003 carrying the underlying message, which may be null.
			throw new CapiException(e.getMessage(),CapiException.INTERNAL_ERR);
		}
	}

	/**
	 * Reads the whole envelope into memory and writes its embedded content to contentFile, the
	 * signature without it to signOnly.
	 */
	public static void unbundleP7Signature(InputStream signFile,OutputStream signOnly,OutputStream contentFile,boolean outputBinary)throws CapiException 
	{
		try
		{
		byte[] derbyte=org.bouncycastle.util.io.Streams.readAll(signFile);
		CMSSignedData sd=null;
		
		if (outputBinary)
		{
			// Fails if the envelope carries no content, since getSignedContent would then return
			// null.
			sd = new CMSSignedData(derbyte);
		}
		else
		{
			try {
					byte[] decoded= org.bouncycastle.util.encoders.Base64.decode(derbyte);
					sd = new CMSSignedData(decoded);
				} catch (Exception e) {
				// try PEM
				PEMReader in = new PEMReader(new StringReader(new String(derbyte)));				
				try {
					ContentInfo cmsContentInfo = (ContentInfo) in.readObject();
					if (cmsContentInfo == null)
						throw new CapiException("Envelope format unknown or not implemented",CapiException.ENV_WRONG_TYPE);
					if (!cmsContentInfo.getContentType().equals(
							PKCSObjectIdentifiers.signedData))
						throw new CapiException("Not a valid PKCS#7 signed-data object - wrong header "
								+ cmsContentInfo.getContentType().getId(),CapiException.ENV_WRONG_TYPE);

					sd= new CMSSignedData(cmsContentInfo);
				} catch (Exception ex) {
					throw new CapiException("Envelope format unknown or not implemented",CapiException.ENV_WRONG_TYPE);
				}
			}
		}
		
		CMSTypedData msg = sd.getSignedContent(); // recupero il contenuto
		// di quello che ho letto
		msg.write(contentFile);

		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSigners(sd.getSignerInfos());
		gen.addCertificatesAndCRLs(sd.getCertificatesAndCRLs(
				"Collection", "BC"));

		// the detached signature goes to signOnly
		signOnly.write(gen.generate(msg, false, "BC").getEncoded());
		}
		catch(Exception e)
		{
			throw new CapiException(e.getMessage(),CapiException.INTERNAL_ERR);
		}
	}
}
