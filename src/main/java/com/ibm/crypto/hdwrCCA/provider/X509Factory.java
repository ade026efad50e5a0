/*
 * Builds X.509 certificates, CRLs and certificate paths from byte streams as a
 * CertificateFactorySpi provider. Each stream entry point first copies a stream without mark
 * support into a ByteArrayInputStream, then peeks at ten bytes to choose between an armored text
 * block, which readPemBlock turns back into binary, and raw DER read straight from the stream. The
 * collection readers try one object first and, if that parse fails, rewind and read the same bytes
 * as PKCS#7 SignedData. Certificate paths are built by reflection through a (String, List)
 * constructor of the class named by strings[8], and a reflection failure yields null rather than
 * an exception. All messages and trace labels come from the static table filled at class load, and
 * every trace call first checks that debug is not null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.Debug;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class X509Factory extends CertificateFactorySpi
{
  public static final String BEGIN_CERT;
  public static final String END_CERT;
  /**
   * Starting capacity of the StringBuffer in readLine; a longer line just makes the buffer grow.
   */
  private static int lineBufferSize = 80;
  private String encodingName = null;
  /**
   * Zero-length, so in readLine the terminator match is complete before any character is compared,
   * which decides when readLine returns null.
   */
  private static char[] terminator = new char[0];
  /**
   * pkcs7Encoding and pkiPathEncoding are the encoding names the constructor registers; the
   * three-argument engineGenerateCertPath compares its encoding argument against them.
   */
  protected static final String pkcs7Encoding;
  protected static final String pkiPathEncoding;
  /**
   * Passed as the encoding argument to the reflected CertPath constructor in both path builders,
   * whatever encoding the caller asked for.
   */
  protected static final String defaultEncoding;
  /**
   * Per-instance list of supported path encodings, filled by the constructor and exposed only
   * through a read-only iterator.
   */
  private ArrayList encodings = new ArrayList(2);

  /**
   * debugName is the class label given to every trace call; the public engine methods trace with
   * level 16384L and the private helpers with 8192L.
   */
  private static Debug debug = null; private static String debugName; 
  /**
   * Shared table of 42 messages and method labels, looked up by fixed index throughout the class.
   */
  private static final String[] strings;

  // string table, decoded at class load
  static
  {
    pkiPathEncoding = decodeChars(toCharsForDecoding(""));
    END_CERT = decodeChars(toCharsForDecoding(""));
    BEGIN_CERT = decodeChars(toCharsForDecoding(""));
    defaultEncoding = decodeChars(toCharsForDecoding(""));
    pkcs7Encoding = decodeChars(toCharsForDecoding(""));
    String[] table = new String[42];
    table[0] = decodeChars(toCharsForDecoding(""));
    table[1] = decodeChars(toCharsForDecoding(""));
    table[2] = decodeChars(toCharsForDecoding(""));
    table[3] = decodeChars(toCharsForDecoding(""));
    table[4] = decodeChars(toCharsForDecoding(""));
    table[5] = decodeChars(toCharsForDecoding(""));
    table[6] = decodeChars(toCharsForDecoding(""));
    table[7] = decodeChars(toCharsForDecoding(""));
    table[8] = decodeChars(toCharsForDecoding(""));
    table[9] = decodeChars(toCharsForDecoding(""));
    table[10] = decodeChars(toCharsForDecoding(""));
    table[11] = decodeChars(toCharsForDecoding(""));
    table[12] = decodeChars(toCharsForDecoding(""));
    table[13] = decodeChars(toCharsForDecoding(""));
    table[14] = decodeChars(toCharsForDecoding(""));
    table[15] = decodeChars(toCharsForDecoding(""));
    table[16] = decodeChars(toCharsForDecoding(""));
    table[17] = decodeChars(toCharsForDecoding(""));
    table[18] = decodeChars(toCharsForDecoding(""));
    table[19] = decodeChars(toCharsForDecoding(""));
    table[20] = decodeChars(toCharsForDecoding(""));
    table[21] = decodeChars(toCharsForDecoding(""));
    table[22] = decodeChars(toCharsForDecoding(""));
    table[23] = decodeChars(toCharsForDecoding(""));
    table[24] = decodeChars(toCharsForDecoding(""));
    table[25] = decodeChars(toCharsForDecoding(""));
    table[26] = decodeChars(toCharsForDecoding(""));
    table[27] = decodeChars(toCharsForDecoding(""));
    table[28] = decodeChars(toCharsForDecoding(""));
    table[29] = decodeChars(toCharsForDecoding(""));
    table[30] = decodeChars(toCharsForDecoding(""));
    table[31] = decodeChars(toCharsForDecoding(""));
    table[32] = decodeChars(toCharsForDecoding(""));
    table[33] = decodeChars(toCharsForDecoding(""));
    table[34] = decodeChars(toCharsForDecoding(""));
    table[35] = decodeChars(toCharsForDecoding(""));
    table[36] = decodeChars(toCharsForDecoding(""));
    table[37] = decodeChars(toCharsForDecoding(""));
    table[38] = decodeChars(toCharsForDecoding(""));
    table[39] = decodeChars(toCharsForDecoding(""));
    table[40] = decodeChars(toCharsForDecoding(""));
    table[41] = decodeChars(toCharsForDecoding(""));
    strings = table;
    // debug is assigned last, so the decoding helpers that run earlier in this block run while it
    // is still null; they make no trace calls.
    debug = Debug.getInstance(decodeChars(toCharsForDecoding("")));
    debugName = decodeChars(toCharsForDecoding(""));
  }

  /**
   * The order of the two adds is the order engineGetCertPathEncodings reports: pkiPathEncoding
   * first, then pkcs7Encoding.
   */
  public X509Factory()
  {
    this.encodings.add(pkiPathEncoding);
    this.encodings.add(pkcs7Encoding);
  }

  public Certificate engineGenerateCertificate(InputStream inStream)
    throws CertificateException
  {
    if (debug != null) {
      debug.entry(16384L, debugName, strings[31], inStream);
    }
    // A null stream fails at once with the message in strings[0], before any reading starts.
    if (inStream == null) {
      if (debug != null) {
        debug.text(16384L, debugName, strings[31], strings[0]);
      }
      throw new CertificateException(strings[0]);
    }
    try
    {
      // isPemEncoded and readPemBlock need mark and reset, so a stream without mark support is
      // drained into memory and replaced. A stream that already supports mark is used as it is.
      if (!inStream.markSupported()) {
        byte[] data = readFully(new BufferedInputStream(inStream));
        inStream = new ByteArrayInputStream(data);
      }

      // Armored input is decoded to binary first and the certificate is built from those bytes.
      // Otherwise X509CertImpl reads DER directly from the current position.
      if (isPemEncoded(inStream)) {
        byte[] encoded = readPemBlock(inStream);
        X509CertImpl cert = new X509CertImpl(encoded);
        if (debug != null) {
          debug.exit(16384L, debugName, strings[30], cert);
        }
        return cert;
      }

      X509CertImpl cert = new X509CertImpl(inStream);
      if (debug != null) {
        debug.exit(16384L, debugName, strings[32], cert);
      }
      return cert;
    }
    catch (IOException e) {
      if (debug != null) {
        debug.exception(16384L, debugName, strings[31], e);
      }
      throw new CertificateException(e.getMessage());
    }
  }

  public Collection engineGenerateCertificates(InputStream inStream)
    throws CertificateException
  {
    if (debug != null) {
      debug.entry(16384L, debugName, strings[1], inStream);
    }
    if (inStream == null) {
      if (debug != null) {
        debug.text(16384L, debugName, strings[1], strings[0]);
      }
      throw new CertificateException(strings[0]);
    }

    Collection result = null;
    try {
      if (!inStream.markSupported()) {
        byte[] data = readFully(new BufferedInputStream(inStream));
        inStream = new ByteArrayInputStream(data);
      }

      // Only the first armored block is decoded and handed to readCertificates, so bytes after its
      // end line are not read in this call.
      if (isPemEncoded(inStream)) {
        byte[] encoded = readPemBlock(inStream);
        result = readCertificates(new ByteArrayInputStream(encoded));
        if (debug != null) {
          debug.exit(16384L, debugName, strings[1], result);
        }
        return result;
      }

      result = readCertificates(inStream);
      if (debug != null) {
        debug.exit(16384L, debugName, strings[1], result);
      }
      return result;
    } catch (IOException e) {
      if (debug != null) {
        debug.exception(16384L, debugName, strings[1], e);
      }
      throw new CertificateException(e.getMessage());
    }
  }

  public CRL engineGenerateCRL(InputStream inStream)
    throws CRLException
  {
    if (debug != null) {
      debug.entry(16384L, debugName, strings[29], inStream);
    }
    try
    {
      // This check sits inside the try, but a CRLException is not caught by the IOException
      // handler, so it reaches the caller unchanged.
      if (inStream == null) {
        if (debug != null) {
          debug.text(16384L, debugName, strings[29], strings[0]);
        }
        throw new CRLException(strings[0]);
      }

      if (!inStream.markSupported()) {
        byte[] data = readFully(new BufferedInputStream(inStream));
        inStream = new ByteArrayInputStream(data);
      }

      if (isPemEncoded(inStream)) {
        byte[] encoded = readPemBlock(inStream);
        X509CRLImpl crl = new X509CRLImpl(encoded);
        if (debug != null) {
          debug.exit(16384L, debugName, strings[29], crl);
        }
        return crl;
      }

      X509CRLImpl crl = new X509CRLImpl(inStream);
      if (debug != null) {
        debug.exit(16384L, debugName, strings[29], crl);
      }
      return crl;
    }
    catch (IOException e) {
      if (debug != null) {
        debug.exception(16384L, debugName, strings[29], e);
      }
      throw new CRLException(e.getMessage());
    }
  }

  public Collection engineGenerateCRLs(InputStream inStream)
    throws CRLException
  {
    if (debug != null) {
      debug.entry(16384L, debugName, strings[5], inStream);
    }
    if (inStream == null) {
      if (debug != null) {
        debug.text(16384L, debugName, strings[5], strings[0]);
      }
      throw new CRLException(strings[0]);
    }
    try
    {
      if (!inStream.markSupported()) {
        byte[] data = readFully(new BufferedInputStream(inStream));
        inStream = new ByteArrayInputStream(data);
      }

      Collection result = null;
      // Follows the same decision as engineGenerateCRL, but readCRLs may return several CRLs from
      // one input, or none.
      if (isPemEncoded(inStream)) {
        byte[] encoded = readPemBlock(inStream);
        result = readCRLs(new ByteArrayInputStream(encoded));
        if (debug != null) {
          debug.exit(16384L, debugName, strings[5], result);
        }
        return result;
      }

      result = readCRLs(inStream);
      if (debug != null) {
        debug.entry(16384L, debugName, strings[5], result);
      }
      return result;
    }
    catch (IOException e) {
      if (debug != null) {
        debug.entry(16384L, debugName, strings[5], e);
      }
      throw new CRLException(e.getMessage());
    }
  }

  /**
   * Returns a fixed-size list from Arrays.asList, so callers cannot add or remove elements. When
   * the SignedData carries no certificates, it returns an empty ArrayList instead.
   */
  private Collection readCertificates(InputStream inStream)
    throws CertificateException
  {
    if (debug != null) {
      debug.entry(8192L, debugName, strings[24], inStream);
    }
    try
    {
      // The read limit is the whole remaining length, so reset can still rewind to this point
      // after X509CertImpl has consumed part of the stream.
      inStream.mark(inStream.available());

      X509CertImpl cert = new X509CertImpl(inStream);
      List certList = Arrays.asList(new X509Certificate[] { cert });
      if (debug != null) {
        debug.exit(8192L, debugName, strings[24], certList);
      }
      return certList;
    } catch (CertificateException e) {
      try {
        inStream.reset();
        // Right after reset, available() gives the full remaining length, so for a
        // ByteArrayInputStream this array holds the whole input from the mark.
        byte[] data = new byte[inStream.available()];
        inStream.read(data);
        SignedData signedData = new SignedData(data);
        X509Certificate[] certs = (X509Certificate[])signedData.getCertificates();
        if (certs != null) {
          List certList = Arrays.asList(certs);
          if (debug != null) {
            debug.exit(8192L, debugName, strings[24], certList);
          }
          return certList;
        }
        if (debug != null) {
          debug.exit(8192L, debugName, strings[24], new ArrayList(0));
        }
        return new ArrayList(0);
      } catch (IOException readError) {
        if (debug != null) {
          debug.exception(8192L, debugName, strings[24], readError);
        }
        throw new CertificateException(readError.getMessage());
      }
    }
    catch (IOException e) {
      if (debug != null) {
        debug.exception(8192L, debugName, strings[24], e);
      }
      throw new CertificateException(e.getMessage());
    }
  }

  /**
   * Mirrors readCertificates for CRLs: a single DER CRL first, then SignedData on failure, with an
   * empty ArrayList when the SignedData holds no CRLs.
   */
  private Collection readCRLs(InputStream inStream)
    throws CRLException
  {
    if (debug != null) {
      debug.entry(8192L, debugName, strings[40], inStream);
    }
    try
    {
      inStream.mark(inStream.available());

      X509CRLImpl crl = new X509CRLImpl(inStream);
      List crlList = Arrays.asList(new X509CRL[] { crl });
      if (debug != null) {
        debug.exit(8192L, debugName, strings[40], crlList);
      }
      return crlList;
    } catch (CRLException e) {
      try {
        inStream.reset();
        byte[] data = new byte[inStream.available()];
        inStream.read(data);
        SignedData signedData = new SignedData(data);
        X509CRL[] crls = (X509CRL[])signedData.getCRLs();
        if (crls != null) {
          List crlList = Arrays.asList(crls);
          if (debug != null) {
            debug.exit(8192L, debugName, strings[40], crlList);
          }
          return crlList;
        }
        if (debug != null) {
          debug.exit(8192L, debugName, strings[40], new ArrayList(0));
        }
        return new ArrayList(0);
      } catch (IOException readError) {
        if (debug != null) {
          debug.exception(8192L, debugName, strings[41], readError);
        }
        throw new CRLException(readError.getMessage());
      }
    }
    catch (IOException e) {
      if (debug != null) {
        debug.exception(8192L, debugName, strings[40], e);
      }
      throw new CRLException(e.getMessage());
    }
  }

  /**
   * Decodes the first armored block and leaves inStream positioned after it. The first line must
   * start with strings[35], and body lines are collected up to the first line starting with
   * strings[39]. A missing header or end line raises IOException with strings[37].
   */
  private byte[] readPemBlock(InputStream inStream)
    throws IOException
  {
    if (debug != null) {
      debug.entry(8192L, debugName, strings[36], inStream);
    }
    long skipCount = 0L;

    // The mark lets the method rewind later: the BufferedInputStream and the reader below read
    // ahead past the block, so the position of inStream is unknown once parsing ends.
    inStream.mark(inStream.available());
    BufferedInputStream bufferedStream = new BufferedInputStream(inStream);
    InputStreamReader streamReader;
    try {
      // strings[38] names the charset for the reader; if the platform does not support it, the
      // reader falls back to the platform default charset.
      streamReader = new InputStreamReader(bufferedStream, strings[38]);
    } catch (UnsupportedEncodingException e) {
      streamReader = new InputStreamReader(bufferedStream);
    }
    BufferedReader lineReader = new BufferedReader(streamReader);
    String line = null;
    if (((line = readLine(lineReader)) == null) || (!line.startsWith(strings[35])))
    {
      if (debug != null) {
        debug.text(8192L, debugName, strings[36], strings[37]);
      }
      throw new IOException(strings[37]);
    }

    // skipCount adds up the lengths of the header line, every body line and the end line, each
    // including the terminator readLine keeps. For example, a 28-character header, a 64-character
    // body and a 26-character end line give 118.
    skipCount += line.length();
    StringBuffer body = new StringBuffer();
    while (((line = readLine(lineReader)) != null) && (!line.startsWith(strings[39])))
    {
      // Body lines keep their line terminators; the Base64 decoder receives the joined text,
      // terminators included.
      body.append(line);
    }
    if (line == null) {
      if (debug != null) {
        debug.text(8192L, debugName, strings[36], strings[37]);
      }
      throw new IOException(strings[37]);
    }
    skipCount += line.length() + body.length();
    // Rewinding to the mark and skipping skipCount moves the caller's stream to just past the end
    // line, undoing the read-ahead of the wrappers.
    inStream.reset();
    inStream.skip(skipCount);
    BASE64Decoder decoder = new BASE64Decoder();
    byte[] decoded = decoder.decodeBuffer(body.toString());
    if (debug != null) {
      debug.exit(8192L, debugName, strings[36], decoded);
    }
    return decoded;
  }

  /**
   * Reads 8192-byte chunks until read returns -1 and returns every byte read. The stream is not
   * closed, and an empty stream gives a zero-length array.
   */
  private byte[] readFully(InputStream inStream)
    throws IOException
  {
    if (debug != null) {
      debug.entry(8192L, debugName, strings[4], inStream);
    }
    byte[] buffer = new byte[8192];
    ByteArrayOutputStream output = new ByteArrayOutputStream(2048);
    int count = 0;
    output.reset();
    while ((count = inStream.read(buffer, 0, buffer.length)) != -1)
      output.write(buffer, 0, count);
    buffer = output.toByteArray();
    if (debug != null) {
      debug.exit(8192L, debugName, strings[4], buffer);
    }
    return buffer;
  }

  /**
   * Peeks at the first ten bytes and returns true only when the first five are each 45 and the
   * next five are 66, 69, 71, 73 and 78. mark(10) followed by reset leaves the stream where it
   * was, so the caller parses from the first byte either way.
   */
  private boolean isPemEncoded(InputStream inStream)
    throws IOException
  {
    if (debug != null) {
      debug.entry(8192L, debugName, strings[2], inStream);
    }
    // Inputs with fewer than ten available bytes throw IOException with strings[3] instead of
    // returning false, so very short DER input cannot reach the parser.
    if (inStream.available() >= 10) {
      inStream.mark(10);

      int byte0 = inStream.read();
      int byte1 = inStream.read();
      int byte2 = inStream.read();
      int byte3 = inStream.read();
      int byte4 = inStream.read();
      int byte5 = inStream.read();
      int byte6 = inStream.read();
      int byte7 = inStream.read();
      int byte8 = inStream.read();
      int byte9 = inStream.read();

      inStream.reset();
      // A DER certificate or CRL starts with the SEQUENCE tag 48, so for raw DER the byte0
      // comparison alone returns false.
      if ((byte0 == 45) && (byte1 == 45) && (byte2 == 45) && (byte3 == 45) && (byte4 == 45) && (byte5 == 66) && (byte6 == 69) && (byte7 == 71) && (byte8 == 73) && (byte9 == 78))
      {
        if (debug != null) {
          debug.exit(8192L, debugName, strings[2], true);
        }
        return true;
      }
      if (debug != null) {
        debug.exit(8192L, debugName, strings[2], false);
      }
      return false;
    }
    if (debug != null) {
      debug.text(8192L, debugName, strings[2], strings[3]);
    }
    throw new IOException(strings[3]);
  }

  /**
   * Reads characters up to and including the first LF (10) or CR (13), or up to the end of input.
   * The terminator stays in the returned text, which readPemBlock relies on when it counts
   * skipCount.
   */
  private String readLine(BufferedReader reader)
    throws IOException
  {
    if (debug != null) {
      debug.entry(8192L, debugName, strings[33], reader);
    }
    boolean matching = true;
    int index = 0;
    int ch = 0;
    int matched = 0;

    StringBuffer lineBuffer = new StringBuffer(lineBufferSize);
    do
    {
      ch = reader.read();
      // With the zero-length terminator this block never compares a character: index stays 0,
      // matching stays true, and matched becomes 1 on the first pass.
      if ((matching) && (index < terminator.length)) {
        matching = (char)ch == terminator[(index++)] ? true : false;
      }
      if (matched == 0) {
        matched = (matching) && (index == terminator.length) ? 1 : 0;
      }
      lineBuffer.append((char)ch);
    }
    while ((ch != -1) && (ch != 10) && (ch != 13));

    // Because matched is already 1, the method returns null only when end of input is the very
    // first read, leaving one entry in the buffer. For example, a reader already at its end gives
    // null, while "abc" followed by the end gives a four-entry string.
    if (((matched == 0) || (lineBuffer.length() == 1)) && (ch == -1)) {
      return null;
    }

    // After a CR, the reader peeks one character. A following LF is consumed, so CR LF ends one
    // line and does not produce an empty next line; any other character is pushed back with reset.
    if (ch == 13)
    {
      reader.mark(1);

      int next = reader.read();
      if (next == 10) {
        lineBuffer.append((char)ch);
      } else {
        reader.reset();
      }
    }
    if (debug != null) {
      debug.exit(8192L, debugName, strings[34], lineBuffer.toString());
    }
    return lineBuffer.toString();
  }

  /**
   * Always buffers the whole stream, unwraps an armored block if present, and reads a DER sequence
   * of certificates. Reflection failures and constructor failures return null, while I/O and parse
   * errors throw CertificateException.
   */
  public CertPath engineGenerateCertPath(InputStream inStream)
    throws CertificateException
  {
    if (debug != null) {
      debug.entry(16384L, debugName, strings[6], inStream);
    }
    if (inStream == null) {
      if (debug != null) {
        debug.text(16384L, debugName, strings[6], strings[18]);
      }
      throw new CertificateException(strings[13]);
    }

    try
    {
      // The whole input is read unconditionally, so this variant never depends on the caller's
      // stream supporting mark.
      byte[] data = readFully(new BufferedInputStream(inStream));

      ByteArrayInputStream dataStream = new ByteArrayInputStream(data);
      if (isPemEncoded(dataStream)) {
        data = readPemBlock(dataStream);
      }
      DerInputStream derStream = new DerInputStream(data);
      DerValue[] derValues = derStream.getSequence(3);

      Class pathClass = null;
      Constructor constructor = null;
      try {
        pathClass = Class.forName(strings[8]);
        if (pathClass == null) {
          if (debug != null) {
            debug.exit(16384L, debugName, strings[20], null);
          }
          return null;
        }

        Class[] parameterTypes = { String.class, List.class };
        constructor = pathClass.getDeclaredConstructor(parameterTypes);
        if (constructor == null) {
          if (debug != null) {
            debug.exit(16384L, debugName, strings[15], null);
          }
          return null;
        }

        // setAccessible lets the factory call the constructor even when it is not public.
        constructor.setAccessible(true);
      } catch (Exception e) {
        if (debug != null) {
          debug.exit(16384L, debugName, strings[10], null);
        }
        return null;
      }

      Object[] emptyArgs;
      // An empty sequence skips certificate parsing and gives a path built with
      // Collections.EMPTY_LIST.
      if (derValues.length == 0) {
        emptyArgs = new Object[] { defaultEncoding, Collections.EMPTY_LIST };
        try {
          CertPath emptyPath = (CertPath)constructor.newInstance(emptyArgs);
          if (debug != null) {
            debug.exit(16384L, debugName, strings[17], emptyPath);
          }
          return emptyPath;
        } catch (InstantiationException e) {
          if (debug != null) {
            debug.exception(16384L, debugName, strings[12], e);
            debug.exit(16384L, debugName, strings[7], null);
          }
          return null;
        } catch (IllegalAccessException e) {
          if (debug != null) {
            debug.exception(16384L, debugName, strings[12], e);
            debug.exit(16384L, debugName, strings[19], null);
          }
          return null;
        } catch (IllegalArgumentException e) {
          if (debug != null) {
            debug.exception(16384L, debugName, strings[12], e);
            debug.exit(16384L, debugName, strings[14], null);
          }
          return null;
        } catch (InvocationTargetException e) {
          if (debug != null) {
            debug.exception(16384L, debugName, strings[12], e);
            debug.exit(16384L, debugName, strings[9], null);
          }
          return null;
        }
      }

      List certs = new ArrayList(derValues.length);
      // Walks the sequence from its last element to its first, so the path order is the reverse of
      // the encoded order. For example, encoded values A, B, C become the list C, B, A.
      for (int i = derValues.length - 1; i >= 0; i--) {
        ByteArrayInputStream certStream = 
          new ByteArrayInputStream(derValues[i].toByteArray());
        // Each element is parsed through engineGenerateCertificate, so a bad element ends the call
        // with its CertificateException instead of returning null.
        certs.add(engineGenerateCertificate(certStream));
        certStream.close();
      }
      // The list is wrapped read-only before it is handed to the path constructor.
      Object[] args = { defaultEncoding, Collections.unmodifiableList(certs) };
      CertPath certPath = null;
      try {
        certPath = (CertPath)constructor.newInstance(args);
        if (debug != null) {
          debug.exit(16384L, debugName, strings[21], certPath);
        }
        return certPath;
      } catch (Exception e) {
        if (debug != null) {
          debug.exception(16384L, debugName, strings[12], e);
          debug.exit(16384L, debugName, strings[16], null);
        }
        return null; } 
    } catch (IOException e) {
      if (debug != null) {
        debug.exception(16384L, debugName, strings[12], e);
        debug.text(16384L, debugName, strings[12], strings[11] + e);
      }
      // The exception text is strings[11] joined with the text of the IOException.
      throw new CertificateException(strings[11] + e);
    }
  }

  /**
   * encoding must not be null, since equals is called on it. PKCS#7 input is read as a certificate
   * collection and kept in its returned order. The PkiPath encoding delegates to the one-argument
   * variant, and any other name throws with the name placed between strings[23] and strings[22].
   */
  public CertPath engineGenerateCertPath(InputStream inStream, String encoding)
    throws CertificateException
  {
    CertPath certPath = null;
    if (debug != null) {
      debug.entry(16384L, debugName, strings[6], inStream, encoding);
    }

    if (encoding.equals(pkcs7Encoding)) {
      Collection certs = engineGenerateCertificates(inStream);
      LinkedList certList = new LinkedList();
      Iterator iterator = certs.iterator();
      while (iterator.hasNext()) {
        Certificate cert = (Certificate)iterator.next();
        // The cast raises ClassCastException if the collection holds a certificate that is not
        // X.509.
        certList.add((X509Certificate)cert);
      }
      certPath = engineGenerateCertPath(certList);
    } else if (encoding.equals(pkiPathEncoding)) {
      certPath = engineGenerateCertPath(inStream);
    } else {
      if (debug != null) {
        debug.text(16384L, debugName, strings[6], strings[23] + encoding + strings[22]);
      }
      throw new CertificateException(strings[23] + encoding + strings[22]);
    }
    if (debug != null) {
      debug.exit(16384L, debugName, strings[6], certPath);
    }
    return certPath;
  }

  /**
   * Keeps the caller's order, unlike the stream variant, which reverses it. toArray into an
   * X509Certificate array raises ArrayStoreException for any other element type, and that is
   * reported as strings[26].
   */
  public CertPath engineGenerateCertPath(List certificates)
    throws CertificateException
  {
    if (debug != null) {
      debug.entry(16384L, debugName, strings[6], certificates);
    }
    LinkedList certList = new LinkedList();
    X509Certificate[] certArray = new X509Certificate[certificates.size()];
    try { certificates.toArray(certArray);
    } catch (ArrayStoreException e) {
      if (debug != null) {
        debug.exception(16384L, debugName, strings[12], e);
        debug.text(16384L, debugName, strings[12], strings[26]);
      }
      throw new CertificateException(strings[26]);
    }

    // Copies the elements into a new LinkedList, so later changes to the caller's list do not
    // reach the path. This list is passed to the constructor without a read-only wrapper.
    for (int i = 0; i < certArray.length; i++) {
      certList.add(certArray[i]);
    }

    Class pathClass = null;
    Constructor constructor = null;
    try {
      pathClass = Class.forName(strings[8]);
      if (pathClass == null) {
        if (debug != null) {
          debug.exit(16384L, debugName, strings[28], null);
        }
        return null;
      }
      Class[] parameterTypes = new Class[] { String.class, List.class };
      constructor = pathClass.getDeclaredConstructor(parameterTypes);
      constructor.setAccessible(true);
    } catch (Exception e) {
      if (debug != null) {
        debug.exception(16384L, debugName, strings[12], e);
        debug.exit(16384L, debugName, strings[25], null);
      }
      // As in the stream variant, a failure to load or open the path class returns null instead of
      // throwing.
      return null;
    }
    Object[] args = new Object[] { defaultEncoding, certList };
    CertPath certPath = null;
    try {
      certPath = (CertPath)constructor.newInstance(args);
      if (debug != null) {
        debug.exit(16384L, debugName, strings[12], certPath);
      }
      return certPath;
    } catch (Exception e) {
      if (debug != null) {
        debug.exception(16384L, debugName, strings[12], e);
        debug.exit(16384L, debugName, strings[27], null);
      }
    }
    return null;
  }

  public Iterator engineGetCertPathEncodings()
  {
    // The iterator runs over a read-only view, so calling remove on it throws
    // UnsupportedOperationException.
    Iterator encodingIterator = Collections.unmodifiableList(this.encodings).iterator();
    if (debug != null) {
      debug.entry(16384L, debugName, strings[12]);
      debug.exit(16384L, debugName, strings[12], encodingIterator);
    }
    return encodingIterator;
  }

  /**
   * Only a one-character input is first XORed with 0x7d; longer or empty inputs pass through
   * unchanged. A single character at index 0 then meets key 3 in decodeChars, so its overall
   * change is XOR 0x7e.
   */
  private static char[] toCharsForDecoding(String text)
  {
    char[] chars = text.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x7d;
    }
    return chars;
  }

  /**
   * XORs each character in place with a key picked by its index modulo 5: 3, 47, 56, 35, 125, then
   * the cycle repeats. For example, index 6 gives 6 % 5 = 1 and key 47. XOR undoes itself, so
   * applying the same keys again restores the input.
   */
  private static String decodeChars(char[] chars)
  {
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 3;
          break;
        case 1:
          key = 47;
          break;
        case 2:
          key = 56;
          break;
        case 3:
          key = 35;
          break;
        default:
          key = 125;
          break;
      }
      chars[index] = (char)(chars[index] ^ key);
    }
    // Interning returns one shared instance for equal text.
    return new String(chars).intern();
  }
}
