/*
 * Builds an in-memory serialized keystore image from the certificates and keys of a RACF key ring,
 * then serves that image through the InputStream read methods. The constructor does all the work.
 * It seeds a digest with the password, and loadEntries turns each RACF record into a
 * trusted-certificate or hardware-key entry through getEntry and rebuilds key-entry certificate
 * chains. The constructor then writes a header, the entries and a trailing digest into a byte
 * array. After that, read, available and close work only on the byte array bytes and the shared
 * cursor current, so reading makes sense only after construction has succeeded. Static helpers
 * build the string table used for names and trace messages, and two methods format byte arrays as
 * hex dumps.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

/**
 * The stream is positioned only by current and offers no mark or reset, so a consumer reads the
 * image once, from the first byte to the end.
 */
public class RACFInputStream extends java.io.InputStream {

    /**
     * Magic number written to the stream after the eye catcher.
     */

    private static final int JCERACFKS_MAGIC = 306006735;
    /**
     * Written with writeObject as the first object of the image, so it appears as a serialized
     * String object rather than as raw bytes.
     */
    private static final String EYE_CATCHER = xorString(xorChars(""));

    /**
     * current version of the keystore file.
     */
    private static final int VERSION_1 = 1;


    // the entries read from RACF and the serialized keystore image built from them
    java.util.Vector entries = null;
    /**
     * Collects the serialized image; oos writes into it, and when a password is present it writes
     * through a DigestOutputStream.
     */
    java.io.ByteArrayOutputStream           baos = null;
    java.io.ObjectOutputStream              oos = null;
    /**
     * The finished image, copied out of baos once everything has been written; it stays null only
     * when the constructor did not build an image.
     */
    byte[]                                  bytes = null;
    /**
     * Index of the next byte to hand out from bytes; it only grows, from 0 up to bytes.length.
     */
    int                                     current = 0;

    /**
     * Set in the constructor before loadEntries runs, because getEntry parses every RACF
     * certificate with this factory.
     */
    java.security.cert.CertificateFactory cf = null;

    /**
     * A null value turns tracing off; each trace call in this class sits behind a null check on
     * this field.
     */
    static private com.ibm.misc.Debug debug = null;
    /**
     * Passed as the class-name argument on every trace call.
     */
    private static String className = null;

    
    /**
     * Names, algorithm and provider identifiers and trace texts, looked up by fixed index
     * throughout the class, so reordering the table changes what each call site receives.
     */
    private static final String[] decodedStrings;
    // decode the obfuscated string table
    static {
            // Built once at class load; xorString interns each result, so equal entries share one
            // String instance.
            decodedStrings = (new String[]{
                             xorString(xorChars("")), /*  0 */
                             xorString(xorChars("")), /*  1 */
                             xorString(xorChars("")), /*  2 */
                             xorString(xorChars("")), /*  3 */
                             xorString(xorChars("")), /*  4 */
                             xorString(xorChars("")), /*  5 */
                             xorString(xorChars("")), /*  6 */
                             xorString(xorChars("")), /*  7 */
                             xorString(xorChars("")), /*  8 */
                             xorString(xorChars("")), /*  9 */
                             xorString(xorChars("")), /* 10 */
                             xorString(xorChars("")), /* 11 */
                             xorString(xorChars("")), /* 12 */
                             xorString(xorChars("")), /* 13 */
                             xorString(xorChars("")), /* 14 */
                             xorString(xorChars("")), /* 15 */
                             xorString(xorChars("")), /* 16 */
                             xorString(xorChars("")), /* 17 */
                             xorString(xorChars("")), /* 18 */
                             xorString(xorChars("")), /* 19 */
                             xorString(xorChars("")), /* 20 */
                             xorString(xorChars("")), /* 21 */
                             xorString(xorChars("")), /* 22 */
                             xorString(xorChars("")), /* 23 */
                             xorString(xorChars("")), /* 24 */
                             xorString(xorChars("")), /* 25 */
                             xorString(xorChars("")), /* 26 */
                             xorString(xorChars("")), /* 27 */
                             xorString(xorChars("")), /* 28 */
                             xorString(xorChars("")), /* 29 */
                             xorString(xorChars("")), /* 30 */
                             xorString(xorChars("")), /* 31 */
                             xorString(xorChars("")), /* 32 */
                             xorString(xorChars("")), /* 33 */
                             xorString(xorChars("")), /* 34 */
                             xorString(xorChars("")), /* 35 */
                             xorString(xorChars("")), /* 36 */
                             xorString(xorChars("")), /* 37 */
                             xorString(xorChars("")), /* 38 */
                             xorString(xorChars("")), /* 39 */
                             xorString(xorChars("")), /* 40 */
                             xorString(xorChars("")), /* 41 */
                             xorString(xorChars("")), /* 42 */
                             xorString(xorChars("")), /* 43 */
                             xorString(xorChars("")), /* 44 */
                             xorString(xorChars("")), /* 45 */
                             xorString(xorChars("")), /* 46 */
                             xorString(xorChars("")), /* 47 */
                             xorString(xorChars("")), /* 48 */
                             xorString(xorChars("")), /* 49 */
                             xorString(xorChars("")), /* 50 */
                             xorString(xorChars("")), /* 51 */
                             xorString(xorChars("")), /* 52 */
                             xorString(xorChars("")), /* 53 */
                             xorString(xorChars("")), /* 54 */
                             xorString(xorChars("")) /* 55 */});
            // Looked up once at class load; when this returns null, every trace call below is
            // skipped.
            debug                   = com.ibm.misc.Debug.getInstance(xorString(xorChars("")));
            className               = xorString(xorChars(""));
        }

    /**
     * Creates a RACF keystore input stream
     *
     * @param racfIdentifier a <code>String</code> value
     * @param racfDataSet a <code>String</code> value
     * @param password a <code>char[]</code> value
     * @exception IOException if an error occurs
     */
    public RACFInputStream(String racfIdentifier, String racfDataSet, char[] password) throws java.io.IOException {
               // Traces entry with all three constructor arguments; every trace call in the class
               // passes the same 16384L value as its first argument.
               if (debug != null) {
              Object arguments[] = new Object[3];
              arguments[0] = racfIdentifier;
              arguments[1] = racfDataSet;
              arguments[2] = password;
              debug.entry(16384L,
                             className,
                             decodedStrings[7],
                             arguments);
                  }

        char[] passwd = null;
        
        // A null password is replaced by the characters of decodedStrings[8], so passwd is never
        // null past this point; getEntry makes the same substitution, which keeps the digest and
        // the key protection on the same password.
        if(password == null)
        {
          passwd = decodedStrings[8].toCharArray();
        }
        else
        {
          // Cloning means later changes the caller makes to its array cannot alter the password
          // used here.
          passwd = password.clone();
        }

        java.security.MessageDigest digest = null;

        String racfuser = null;
        // The identifier is upper-cased before the RACF lookup; a null identifier stays null and
        // is passed through as is.
        if(racfIdentifier != null)
          racfuser = racfIdentifier.toUpperCase();

        // With a null data set name, nothing is built, bytes stays null, and the check further
        // down throws.
        if(racfDataSet != null)
        {
          baos = new java.io.ByteArrayOutputStream();
          // generate the hash
          if(passwd != null){
           try{
                // The digest starts out holding the password hash; any failure to create it
                // becomes an IOException carrying the cause's message.
                digest = createDigest(passwd);
           }
           catch(Exception e){
                      if (debug != null) {
                             debug.exception(16384L, className, decodedStrings[7], e);
                  }
                throw new java.io.IOException(e.getMessage());
           }
          }

          try {
                // Every certificate parse in getEntry depends on this factory, so a failure here
                // stops construction before any RACF access.
                this.cf = java.security.cert.CertificateFactory.getInstance(decodedStrings[6]);
          } catch (java.lang.Exception e) {
                      if (debug != null) {
                             debug.exception(16384L, className, decodedStrings[7], e);
                  }
                throw new java.io.IOException(e.getMessage());
          }

          if (passwd != null) {
             // ObjectOutputStream writes its stream header as soon as it is constructed, so with
             // the digest wrapper even that header passes through the digest.
             oos = new java.io.ObjectOutputStream(new java.security.DigestOutputStream(baos, digest));
          } else {
            oos = new java.io.ObjectOutputStream(baos);
          }

          // Entries are loaded before anything else is written; an IOException from loadEntries
          // ends construction, leaving no image.
          entries = loadEntries(racfuser, racfDataSet, passwd);

          // The header order is eye catcher, magic number, version, removed-entry count, entry
          // count; whatever parses this image depends on that exact order.
          oos.writeObject(EYE_CATCHER);
          oos.writeInt(JCERACFKS_MAGIC);
          oos.writeInt(VERSION_1);
          // no entries removed since the last store, then the entries of the key ring
          oos.writeInt(0);
          // The count comes before the entries so that a reader knows how many objects to read
          // before the trailing digest.
          oos.writeInt(entries.size());

          Object item = null;
          for (int i = 0; i < entries.size(); i++) {
            item = entries.elementAt(i);
            // Each element is an HWKeyEntryRACF or TrustedCertEntryRACF, serialized whole in the
            // vector's order.
            oos.writeObject(item);
          }
          if(passwd != null){
            // digest() finishes the hash and resets the digest; the result is written as raw
            // bytes, not as an object, directly after the last entry.
            byte[] storeDigest = digest.digest();
            oos.write(storeDigest);
          }
          // ObjectOutputStream buffers block data, so flushing before toByteArray is what puts the
          // trailing bytes into the image.
          oos.flush();
          bytes = baos.toByteArray();
          oos.close();
        }

        // bytes can only be null here when racfDataSet was null, because every other failure above
        // has already thrown.
        if(bytes == null) {
              if (debug != null) {
                   debug.text( 16384L,
                    className,
                    decodedStrings[7],
                    decodedStrings[9]);
              }
              throw new java.io.IOException(decodedStrings[9]);
        }

                      if (debug != null) {
                             debug.exit(16384L, className, decodedStrings[7]);
                  }

    }

    /**
     * Reads a certain number of bytes from this RACFInput stream and
     * stores them into the buffer <code>b</code>. The number of bytes
     * actually read is returned as an integer.
     *
     * @param b a buffer to store read bytes
     * @return the number of bytes read, or -1 if the end of
     *		file has been reached.
     * @exception IOException if an I/O error occurs.
     */
    @Override
    public int read(byte[] b) throws java.io.IOException {
              if (debug != null) {
             Object arguments[] = new Object[1];
             arguments[0] = b;
             debug.entry( 16384L,
                          className,
                          decodedStrings[0],
                          arguments);
         }
        // The full buffer is the request; the three-argument read traces its own entry as well.
        return read(b, 0, b.length);
    }

    /**
     * Reads up to <code>len</code> bytes of data from this RACFInput stream
     * into an array of bytes.
     *
     * @param	b   buffer where bytes are to be stored
     * @param off offset where bytes are stored
     * @param len number of bytes to read
     * @exception IOException if an I/O error occurs.
     * @return	the total number of bytes read into the buffer, or
     * <code>-1</code> if there is no more data because the end of
     * the stream has been reached.
     */
    @Override
    public int read(byte[] b, int off, int len) throws java.io.IOException {
           if (debug != null) {
                Object arguments[] = new Object[3];
                arguments[0] = b;
                arguments[1] = new Integer(off);
                arguments[2] = new Integer(len);
                debug.entry( 16384L,
                             className,
                             decodedStrings[0],
                             arguments);
           }
        // A requested length larger than the whole buffer gives -1, the end-of-stream value, with
        // no bytes copied.
        if (b.length < len) {
            return -1;
        }
        // A zero-length request returns 0 even at the end, because this test needs len > 0 before
        // it reports -1.
        if (len > 0 && current >= bytes.length) {
            return -1;
        }
        // Clips the request to what is left; for example, with 100 bytes, current 90 and len 32,
        // len becomes 10, current reaches 100, and the next call returns -1.
        if (len > bytes.length - current) {
            len = bytes.length - current;
        }
        java.lang.System.arraycopy(bytes, current, b, off, len);
        current += len;
           if (debug != null) {
                debug.exit( 16384L,
                            className,
                            decodedStrings[0],
                            len);
           }
        return len;
    }

    /**
     * Reads the next byte of data from this RACFinput stream. The value byte is
     * returned as an <code>int</code> in the range 0 to 255.
     *
     * @return	the next byte of data, or <code>-1</code> if the end of the
     *		stream is reached.
     * @exception IOException if an I/O error occurs.
     */
    @Override
    public int read() throws java.io.IOException {
        if (debug != null) {
                debug.entry( 16384L,
                             className,
                             decodedStrings[0]);
        }

        // Once the cursor reaches the end of the image, every later call returns -1.
        if (current >= bytes.length) {
            return -1;
        }
        int ret = bytes[current];

        // Masking maps the signed byte into 0..255; without it a 0xFF byte would come back as -1
        // and look like end of stream.
        ret = (ret & 0xFF);
        current++;
        if (debug != null) {
                debug.exit( 16384L,
                            className,
                            decodedStrings[0], ret);
        }
        return ret;
    }

    /**
     * Returns the number of bytes that can be read from this stream
     *
     * @return the number of bytes available.
     */
    @Override
    public int available(){
        // Exact rather than an estimate, because the whole image is already in memory.
        return (bytes.length - current);
    }

    /**
     * Tests if this input stream supports the <code>mark</code>
     * and <code>reset</code> methods.
     *
     * @return always <code>false</code>
     */
    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * Closes this input stream and releases any system resources associated
     * with the stream.
     *
     * @exception IOException if an I/O error occurs.
     */
    @Override
    public void close()
    throws java.io.IOException {
        // Closing baos does not touch bytes or current.
        baos.close();
    }

    /**
     * Mark is not supported; this method does nothing.
     *
     * @param readlimit the maximum limit of bytes that can be read before
     * the mark position becomes invalid.
     */
    @Override
    public synchronized void mark(int readlimit) {}

    /**
     * Reset is not supported.
     *
     * @exception IOException always, since this method is not supported.
     */
    @Override
    public synchronized void reset()
	throws java.io.IOException
    {
	// Always throws, with the message text at decodedStrings[53].
	throw new java.io.IOException(decodedStrings[53]);
    }

    /**
     * Loads the entries from RACF
     */
    private java.util.Vector loadEntries(String racfuser, String racfDataSet, char[] passwd) throws java.io.IOException {
        // entries receives every converted record, while validEntries is what is returned, filled
        // during the chain-building pass.
        java.util.Vector entries = new java.util.Vector();
        java.util.Vector validEntries = new java.util.Vector();

           if (debug != null) {
                      Object arguments[] = new Object[2];
                      arguments[0] = racfuser;
                      arguments[1] = racfDataSet;
                     debug.entry( 16384L,
                                  className,
                                  decodedStrings[49],
                                  arguments);
           }

        // A fresh RACF accessor is made on each load; its record table is read back through
        // getRACFHashtable after getRecords.
        com.ibm.crypto.hdwrCCA.provider.RACF racf = new com.ibm.crypto.hdwrCCA.provider.RACF();

        // set debug if we are debugging.
        if (debug != null) {
             racf.setDebug(true);
        }

        int numRecords = 0;
        try {
           // Any failure reading RACF becomes an IOException carrying the cause's message, and
           // nothing is loaded.
           numRecords = racf.getRecords(racfuser, decodedStrings[45], racfDataSet);
        } catch (Exception e) {
                  if (debug != null) {
                         debug.exception(16384L, className, decodedStrings[49], e);
              }
            throw new java.io.IOException(e.getMessage());
         }

        // Records are converted only when getRecords reports 8 or fewer; for any larger count,
        // entries stays empty, both passes below do nothing, and an empty vector is returned.
        if (numRecords <= 8) {
           // Hashtable enumeration order is not insertion order, so the order of entries in the
           // image follows this table, not RACF.
           java.util.Hashtable tmptable = racf.getRACFHashtable();

           for (java.util.Enumeration e = tmptable.keys() ; e.hasMoreElements() ;) {
                   String key = (String)e.nextElement();
                   if (debug != null) {
                        debug.text( 16384L,
                                    className,
                                    decodedStrings[49],
                                    decodedStrings[42] + key);
                   }

                // getEntry returns null for a missing alias or a record with no certificate, and
                // such aliases are just skipped; its other failures throw and abort the whole
                // load.
                Object obj = getEntry(tmptable, key, passwd);
                if(obj != null) {
                        entries.addElement(obj);
                }
                else
                {
                   if (debug != null) {
                        debug.text( 16384L,
                                    className,
                                    decodedStrings[49],
                                    decodedStrings[10] + key + decodedStrings[47]);
                   }
                }

            }
        }

        java.util.Set trustedCAs = null;
        java.util.ArrayList certChain = null;

        try{
           // The first pass gathers candidate certificates and trust anchors, and the second
           // rebuilds each key entry's chain from them; the second pass needs the complete sets,
           // so the order matters.
           certChain = new java.util.ArrayList();
           trustedCAs = new java.util.HashSet();

           // first make a pass through the entries and retrieve any certs
           // (to initialize the set of trust achors and the certificate
           // chain) - place trusted CAs in both cert chain and trusted anchors,
           // and others in the cert chain
           for (java.util.Enumeration e = entries.elements() ; e.hasMoreElements() ; ) {
                  Object item = e.nextElement();

                  if (item instanceof HWKeyEntryRACF) {
                     if (debug != null) {
                        debug.text(16384L,
                                   className,
                                   decodedStrings[49],
                                   decodedStrings[43] +
                                       ((HWKeyEntryRACF)item).chain[0].getClass().getName());
                        debug.text(16384L,
                                   className,
                                   decodedStrings[49],
                                   decodedStrings[51] + ((HWKeyEntryRACF)item).alias);
                   }
                   // Only the key entry's own certificate, at index 0 of its single-element chain,
                   // joins the pool of chain candidates.
                   certChain.add(((HWKeyEntryRACF)item).chain[0]);
                  }
                  else if (item instanceof TrustedCertEntryRACF) {
                     if (debug != null) {
                        debug.text(16384L,
                                   className,
                                   decodedStrings[49],
                                   decodedStrings[43] +
                                       ((TrustedCertEntryRACF)item).cert.getClass().getName());
                        debug.text(16384L,
                                   className,
                                   decodedStrings[49],
                                   decodedStrings[51] + ((TrustedCertEntryRACF)item).alias);
                   }
                   // A trusted certificate becomes an anchor with no name constraints and is also
                   // added to the candidate pool.
                   trustedCAs.add(new TrustAnchor((X509Certificate)((TrustedCertEntryRACF)item).cert, null));
                   certChain.add(((TrustedCertEntryRACF)item).cert);
                 }
              }

            // second pass is to rebuild the cert chain and insert the chain
            // back into the entry
            for (java.util.Enumeration e = entries.elements() ; e.hasMoreElements() ; ) {
                  Object item = e.nextElement();

                  if (item instanceof HWKeyEntryRACF) {
                     if (debug != null) {
                        debug.text(16384L,
                                   className,
                                   decodedStrings[49],
                                   decodedStrings[48] +
                                   ((HWKeyEntryRACF)item).alias);
                     }
                     com.ibm.crypto.hdwrCCA.provider.CertChainBuilder certchainbuilder = null;
                     try{
                        X509Certificate cert = (X509Certificate)
                                            ((HWKeyEntryRACF)item).chain[0];

                        // build and validate the chain for this certificate
                        certchainbuilder = new com.ibm.crypto.hdwrCCA.provider.CertChainBuilder();

                        // Builds and validates a path from this certificate through the pooled
                        // certificates; a CertificateException lands in the catch below, and the
                        // entry keeps its one-certificate chain.
                        certchainbuilder.validateChain(cert, certChain);

                        if (certchainbuilder != null){
                           // replace chain with new validated chain
                           if (item instanceof HWKeyEntryRACF) {
                             java.util.List certChainList = certchainbuilder.getCertificateChain();

                             ((HWKeyEntryRACF)item).chain = new java.security.cert.X509Certificate[certChainList.size() + 1];
                             int i = 0;

                             for (java.util.Iterator certIterator= certChainList.iterator(); certIterator.hasNext(); ) {
                                ((HWKeyEntryRACF)item).chain[i++] = (java.security.cert.X509Certificate) certIterator.next();
                             }
                             ((HWKeyEntryRACF)item).chain[i] = (java.security.cert.X509Certificate) certchainbuilder.getTrustAnchor();
                           }

                           if (debug != null) {
                             debug.text(16384L,
                                        className,
                                        decodedStrings[49],
                                        decodedStrings[44] + ((HWKeyEntryRACF)item).alias);
                           }
                           // Key entries end up in validEntries whether or not validation
                           // succeeds; validation only decides whether the chain is replaced.
                           validEntries.addElement(item);
                        } else {
                             if (debug != null) {
                                 debug.text(16384L,
                                            className,
                                            decodedStrings[49],
                                            decodedStrings[44] + ((HWKeyEntryRACF)item).alias);
                             }
                             validEntries.addElement(item);
                        }
                     } catch (java.security.cert.CertificateException e2) {
                                     if (debug != null) {
                                           debug.exception( 16384L,
                                                            className,
                                                            decodedStrings[49],
                                                            e2);
                                           debug.text(     16384L,
                                                            className,
                                                            decodedStrings[49],
                                                            decodedStrings[52] + e2.getMessage());
                                     }
                              if (debug != null) {
                                 debug.text(16384L,
                                            className,
                                            decodedStrings[49],
                                            decodedStrings[44] + ((HWKeyEntryRACF)item).alias);
                              }
                              // On a validation failure, the entry is still kept, with its
                              // original single certificate as its chain.
                              validEntries.addElement(item);
                     }

                   } else if (item instanceof TrustedCertEntryRACF) {
                      if (debug != null) {
                        debug.text(16384L,
                                   className,
                                   decodedStrings[49],
                                   decodedStrings[50] + ((TrustedCertEntryRACF)item).alias);
                      }
                      // Trusted-certificate entries are kept unchanged.
                      validEntries.addElement(item);
                   }
             }
        } catch (InvalidAlgorithmParameterException e) {
                     if (debug != null) {
                          debug.exception( 16384L,
                                           className,
                                           decodedStrings[49],
                                           e);
                          debug.text(16384L,
                                     className,
                                     decodedStrings[49],
                                     decodedStrings[46]);
                    }
           // This exception type gets the fixed message decodedStrings[46]; any other exception
           // keeps its own message in the catch below.
           throw new java.io.IOException(decodedStrings[46]);
        } catch (Exception e) {
                     if (debug != null) {
                          debug.exception( 16384L,
                                           className,
                                           decodedStrings[49],
                                           e);
                          debug.text(16384L,
                                     className,
                                     decodedStrings[49],
                                     e.getMessage());
                    }
            throw new java.io.IOException(e.getMessage());
        }

           if (debug != null) {
                debug.exit( 16384L,
                            className,
                            decodedStrings[49],
                            validEntries);
           }

        return validEntries;
    }

    /**
    * Formats a byte array as a hex dump with text columns.
    */
    String toHexDump (byte[] data) {        // begin toHexDump()

       // Capacity is a first guess of data length plus 100; the buffer grows beyond that as
       // needed.
       StringBuffer dump = new StringBuffer(data.length + 100);
       String padding = decodedStrings[38];
       // Header line with the byte count, followed by the line separator text at
       // decodedStrings[40].
       dump.append(decodedStrings[35] + data.length + decodedStrings[36] + decodedStrings[40]);

       for (int i = 0; i < data.length; i++) {
           // Masked to 0..255 so that negative bytes print as two hex digits rather than as a
           // sign-extended value.
           int value = (new Byte(data[i])).intValue() & 0xff;
           if (value < 16) dump.append("");

              dump.append(Integer.toHexString(value));
           try {
              // After each 16th byte of a row, appends the separator and the row's 16 bytes
              // decoded as text in charset decodedStrings[41]; for example, at i = 15 the text
              // covers bytes 0 to 15.
              if (i % 16 == 16 - 1)
                dump.append(decodedStrings[37])
                    .append(new String(data,(i-15),16,decodedStrings[41]))
                    .append(decodedStrings[40]);
              else if (i + 1 == data.length)
                dump.append(padding.substring(((i % 16)*2)+(i%16)/4))
                    .append(new String(data,i-(i%16),(i%16)+1,decodedStrings[41]))
                    .append(decodedStrings[40]);
              else if (i % 4 == 4 - 1)
                dump.append(" ");
           } catch (Exception e) {
               // An exception is only traced, and the dump goes on with the next byte.
               if (debug != null) {
                   debug.exception( 16384L,
                                    className,
                                    decodedStrings[39],
                                    e);
                }
           }
        }
        return dump.toString();
    }     // end toHexDump()

    /**
     * Used to get a RACFObject object and return the appropriate key entry value associated with
     * the given entry alias.
     *
     * @param objectTable a hashtable of RACFObject values
     * @param entryAlias alias of the entry
     * @param passwd the password used to protect the key tokens
     * @exception IOException if the entry cannot be loaded
     * @return the HWKeyEntryRACF or TrustedCertEntryRACF entry
     * @see com.ibm.crypto.hdwrCCA.provider.HWKeyEntryRACF
     * @see com.ibm.crypto.hdwrCCA.provider.TrustedCertEntryRACF
     */
    public Object getEntry(java.util.Hashtable objectTable, String entryAlias, char[] passwd) throws java.io.IOException {
       com.ibm.crypto.hdwrCCA.provider.HWKeyEntryRACF newEntry = null;
       com.ibm.crypto.hdwrCCA.provider.TrustedCertEntryRACF trustEntry = null;

       java.security.cert.X509Certificate x509cert = null;
       java.security.PrivateKey rsaKey = null;
       java.security.spec.PKCS8EncodedKeySpec pkcs8Spec = null;

       if (debug != null) {
              debug.entry( 16384L,
                           className,
                           decodedStrings[28],
                           objectTable,
                           entryAlias);
       }

       char[] passwdClone = null;

       // The same null substitution as in the constructor; a non-null password is used directly,
       // without copying.
       if(passwd == null)
       {
         passwdClone = decodedStrings[8].toCharArray();
       }
       else
       {
          passwdClone = passwd;
       }

       // Entries are found by alias; a missing one returns null, and loadEntries skips that alias.
       RACFObject obj = (RACFObject) objectTable.get(entryAlias);
       if (obj == null) {
          if (debug != null) {
                 debug.text( 16384L,
                             className,
                             decodedStrings[28],
                             decodedStrings[21] + entryAlias);

                  debug.exit( 16384L,
                              className,
                              decodedStrings[14],
                              null);
            }
          return null;
       }

       // A record without certificate bytes returns null too, so it is skipped rather than failing
       // the load.
       if (obj.getCert() == null) {
          if(debug != null) {
            debug.text( 16384L,
                        className,
                        decodedStrings[28],
                        decodedStrings[32] + entryAlias);
            debug.exit( 16384L,
                        className,
                        decodedStrings[24],
                        null);
          }
          return null;
       }

       try{
                // A certificate that does not parse throws an IOException, and that ends the whole
                // load.
                x509cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(obj.getCert()));
       } catch (Exception e) {
                 if (debug != null) {
                  debug.text( 16384L,
                              className,
                              decodedStrings[28],
                              decodedStrings[17]+ e.toString() + decodedStrings[11]);
                       debug.exception( 16384L,
                                        className,
                                        decodedStrings[28],
                                        e);
               }
               throw new java.io.IOException(e.getMessage());
       }

       if(debug != null) {
           debug.text( 16384L,
                       className,
                       decodedStrings[28],
                       decodedStrings[10] + entryAlias + decodedStrings[27]);
           debug.text( 16384L,
                       className,
                       decodedStrings[28],
                       decodedStrings[10] + entryAlias + decodedStrings[20] + obj.getUsage());
       }

       // Usage 2 makes a trusted-certificate entry; its date is the time of this load, not a time
       // taken from RACF.
       if(obj.getUsage() == 2) { // Trusted Cert Usage
          if(debug != null) {
           debug.text( 16384L,
                       className,
                       decodedStrings[28],
                       decodedStrings[10] + entryAlias + decodedStrings[13]);
          }

          trustEntry = new TrustedCertEntryRACF();
          trustEntry.alias = new String(entryAlias);
          trustEntry.certOwner = obj.getCertOwner();

          trustEntry.date = new Date();
          trustEntry.cert = x509cert;

          if(debug != null) {
                debug.exit( 16384L,
                            className,
                            decodedStrings[31],
                            trustEntry);
          }
          return trustEntry;       // return when valid trusted cert usage

       } else if( obj.getUsage() == 8) {   //HW Key Usage

          // first, make sure it's not an empty hardware entry
          if (obj.getKeyLength() == 0) {
                // A zero key length throws instead of returning null, so one such record fails the
                // whole load.
                if(debug != null) {
                           debug.text( 16384L,
                                       className,
                                       decodedStrings[28],
                                       decodedStrings[23] + entryAlias + decodedStrings[16]);
                       }
                throw new IOException(decodedStrings[23] + entryAlias + decodedStrings[16]);
          }

          if(debug != null) {
             debug.text( 16384L,
                         className,
                         decodedStrings[28],
                         decodedStrings[10] + entryAlias + decodedStrings[34]);
          }

          // Key types 2 and 3 take the record's key bytes as a hardware key token with no software
          // conversion; the KeyFactory comes from provider decodedStrings[3] when it is installed,
          // and from decodedStrings[1] otherwise.
          if (obj.getKeyType() == 2 ||
              obj.getKeyType() == 3) {
                  if(debug != null) {
                   debug.text( 16384L,
                               className,
                               decodedStrings[28],
                               decodedStrings[10] + entryAlias + decodedStrings[26] + obj.getKeyType() + decodedStrings[19]);
                  }

             newEntry = new HWKeyEntryRACF();
             newEntry.date = new Date();
             newEntry.alias = new String(entryAlias);
             newEntry.certOwner = obj.getCertOwner();
             // The chain starts as just this certificate; loadEntries may replace it with a
             // validated chain later.
             newEntry.chain = new java.security.cert.X509Certificate[1];
             newEntry.chain[0] = x509cert;
             newEntry.keyType = obj.getKeyType();

             try {
                // Build an RSA key

                RSAPrivateHWKeySpec hwKeySpec = new RSAPrivateHWKeySpec(obj.getKey(), (byte) 0);

                KeyFactory keyFactory = null;
                if (Security.getProvider(decodedStrings[3]) == null)
                {
                  keyFactory = KeyFactory.getInstance(decodedStrings[30], decodedStrings[1]);
                }
                else
                {
                  keyFactory = KeyFactory.getInstance(decodedStrings[30], decodedStrings[3]);
                }

                PrivateKey privKey = keyFactory.generatePrivate(hwKeySpec);

                // The token is stored only in protected form under the password; this key type
                // stores no external token and no encoded private key.
                KeyProtector keyprotector = new KeyProtector(passwdClone);

                newEntry.encToken = keyprotector.protectToken(((RSAPrivateHWKey)privKey).getToken());
                newEntry.keyAttribs = new RSAKeyHWAttributes(((RSAPrivateHWKey)privKey).getType(), ((RSAPrivateHWKey)privKey).getUsage());
                newEntry.externalKeyToken = null;
                newEntry.encodedPrivateKey = null;

              } catch (Exception e2) {
                  if(debug != null) {
                     debug.exception(16384L, className, decodedStrings[28], e2);
                  }
                  java.io.IOException ioex = new java.io.IOException(e2.getMessage());
                  throw ioex;
              }

          } else if(obj.getKeyType() == 1) {   // PKCS#8 encoded key

             if (debug != null) {
                  debug.text( 16384L,
                              className,
                              decodedStrings[28],
                              decodedStrings[10] + entryAlias + decodedStrings[15]);
             }

             try {
                 // set up the entry

                 newEntry = new HWKeyEntryRACF();
                 newEntry.date = new Date();
                 newEntry.alias = new String(entryAlias);
                 newEntry.certOwner = obj.getCertOwner();
                 newEntry.chain = new java.security.cert.X509Certificate[1];
                 newEntry.chain[0] = x509cert;
                 newEntry.keyType = obj.getKeyType();

                // convert the PKCS#8 key into a hardware key

                pkcs8Spec = new PKCS8EncodedKeySpec(obj.getKey());
                // Key type 1 holds PKCS#8 bytes, parsed with the provider named in
                // decodedStrings[33] into a software RSA private key.
                rsaKey = KeyFactory.getInstance(decodedStrings[30], decodedStrings[33]).generatePrivate(pkcs8Spec);

                KeyPairUtils kPU = new KeyPairUtils();
                // The key size comes from the private exponent's bit length; a 2048-bit exponent,
                // for example, gives 2048.
                kPU.initRSA(((RSAPrivateKey)rsaKey).getPrivateExponent().bitLength(),
                               null,
                               new RSAKeyHWAttributes((byte)2, (byte)4),
                               null);
                // The hardware key is made from the certificate's public key together with the
                // parsed software key.
                RSAPrivateHWKey privKey = (RSAPrivateHWKey)kPU.generatePrivateHWKey(x509cert.getPublicKey(), rsaKey);

                newEntry.keyAttribs = new RSAKeyHWAttributes(privKey.getType(), privKey.getUsage());

                KeyProtector keyprotector = new KeyProtector(passwdClone);

                newEntry.encToken = keyprotector.protectToken(privKey.getToken());

                byte[] eToken = privKey.getExternalKeyToken();
                if (eToken != null) {
                    if(debug != null) {
                       debug.text( 16384L,
                                   className,
                                   decodedStrings[28],
                                   decodedStrings[25]);
                    }

                    // An external key token, when the hardware key has one, is protected under the
                    // same password as the main token.
                    newEntry.externalKeyToken = keyprotector.protectToken(eToken);
                }else{
                    if(debug != null) {
                       debug.text( 16384L,
                                   className, decodedStrings[28],
                                   decodedStrings[18]);
                    }
                    newEntry.externalKeyToken = null;
                }

                // The original PKCS#8 bytes are also kept, protected under the password.
                newEntry.encodedPrivateKey = keyprotector.protectToken(obj.getKey());

              } catch (Exception e2) {
                          if (debug != null) {
                        debug.text( 16384L,
                                    className,
                                    decodedStrings[28],
                                    decodedStrings[17] + e2.toString() + decodedStrings[11]);

                        debug.exception( 16384L,
                                     className,
                                     decodedStrings[28],
                                     e2);
                        }
                        java.io.IOException ioex = new java.io.IOException(e2.getMessage());
                        throw ioex;
              }

          } else {
              if(debug != null) {
                 debug.text( 16384L,
                             className,
                             decodedStrings[28],
                             decodedStrings[23] + entryAlias + decodedStrings[12]);
              }
              // Any other key type under usage 8 throws and ends the load.
              throw new IOException(decodedStrings[23] + entryAlias + decodedStrings[12]);
          }

          if(debug != null) {
             debug.exit(  16384L,
                          className,
                          decodedStrings[28],
                          newEntry);
          }
          return newEntry;

       } else {
          if(debug != null) {
           debug.text( 16384L,
                       className,
                       decodedStrings[28],
                       decodedStrings[29] + entryAlias + decodedStrings[22]);
          }
          // Any usage value other than 2 or 8 throws and ends the load.
          throw new IOException(decodedStrings[29] + entryAlias + decodedStrings[22]);
       }
    }

   private MessageDigest createDigest(char[] passwdClone)
       throws java.security.NoSuchAlgorithmException,
              java.io.UnsupportedEncodingException {

           MessageDigest digest = null;

           try {
                // Prefers provider decodedStrings[3] when installed, else decodedStrings[1]; a
                // NoSuchProviderException falls back to any provider with the algorithm, while
                // NoSuchAlgorithmException propagates.
                if (Security.getProvider(decodedStrings[3]) == null)
                    {
                      digest = MessageDigest.getInstance(decodedStrings[2], decodedStrings[1]);
                    }
                else
                {
                  digest = MessageDigest.getInstance(decodedStrings[2], decodedStrings[3]);
                }
           }
           catch (NoSuchProviderException e)
           {
               digest = MessageDigest.getInstance(decodedStrings[2]);
           }

           // Each char becomes two bytes, high byte first; for example, 'A' (0x0041) gives 0x00
           // then 0x41, so a 5-char password gives 10 bytes.
           byte passwordBytes[] = new byte[passwdClone.length * 2];
           int counter = 0;

           for(int count = 0; count < passwdClone.length; count++) {
                passwordBytes[counter++] = (byte)( (passwdClone[count] >> 8) );
                passwordBytes[counter++] = (byte)( passwdClone[count]) ;
           }

           digest.update( passwordBytes );

           // The byte copy of the password is zeroed once it has gone into the digest.
           for(int count = 0; count < passwordBytes.length; count++) {
                passwordBytes[count] = 0;
           }

           // Fixed bytes follow the password in the charset decodedStrings[5]; changing this order
           // or text changes every stored digest.
           digest.update(decodedStrings[4].getBytes(decodedStrings[5]));

           return digest;
    }

    /**
     * Formats a byte array as a hex dump
     */
     static String formatHexDump(byte[] buf, int row_length, boolean nocrlf) {

         String rtnString = new String();
         StringBuffer charString = new StringBuffer();

         for (int x = 0; x < buf.length; x++) {

             // At the start of each row, unless nocrlf is set, writes a four-hex-digit offset;
             // ORing in 0x10000 forces five digits, and substring(1, 5) keeps the low four, so x =
             // 32 gives "10020" and then "0020".
             if ((x % row_length) == 0 & nocrlf == false)
                 rtnString = rtnString.concat(Integer.toHexString((0x10000 | (x & 0x0000ffff))).substring(1, 5) + decodedStrings[54]);

             // The same trick gives exactly two digits per byte: 0x100 | 0xAB is "1ab", which
             // becomes "ab".
             rtnString = rtnString.concat(Integer.toHexString((0x100 | (buf[x] & 0x000000ff))).substring(1, 3));

             // Adds a space after every fourth byte; for example, after x = 3 and x = 7.
             if (x > 1 & (x + 1) % 4 == 0)
                 rtnString = rtnString.concat(" ");

             // Runs at the end of each full row and at the last byte; the non-short-circuit |
             // evaluates both tests.
             if (x % row_length == (row_length - 1) | x == buf.length - 1) {
                 // For a short last row, the loop writes byte_count - 1 fillers; for example, with
                 // row_length 16 and a last x of 19, byte_count is 13, k runs from 13 down to 2,
                 // and 12 fillers stand in for the 12 missing bytes, with spaces at k = 12, 8 and
                 // 4.
                 int byte_count = row_length - (x % row_length);

                 for (int k = byte_count; k > 1; k--) {
                     rtnString = rtnString.concat(decodedStrings[55]);

                     if ((k % 4) == 0)
                         rtnString = rtnString.concat(" ");
                 }

                 if (nocrlf == false)
                     rtnString = rtnString.concat(decodedStrings[54]);

                 // The text column covers from the start of the current row through x; charEnd
                 // never passes buf.length.
                 int charStart = (x / row_length) * row_length;
                 int charEnd = buf.length < (x + 1) ? buf.length : x + 1;

                 for (int charx = charStart; charx < charEnd & nocrlf == false; charx++) {
                     // Only printable ASCII from 0x20 to 0x7e is shown as a character.
                     if (buf[charx] >= 0x20 && buf[charx] <= 0x7e) {
                         rtnString = rtnString.concat(String.valueOf((char) buf[charx]));
                     } else {
                         rtnString = rtnString.concat("");
                     }
                 }

                 // Every row ends with a newline, and one more newline follows the last row.
                 rtnString = rtnString.concat("\n");
             }
         }

         rtnString = rtnString.concat("\n");
         return rtnString;
     }

     // first decoding step: a single-character string has its character xored with 0x64
     private static char[] xorChars(String s) {
          // toCharArray returns a new array, so xorString can change it in place; strings longer
          // or shorter than one character come back unchanged.
          char[] chars = s.toCharArray();
          if (chars.length == 1) {
               chars[0] ^= 0x64;
          }
          return chars;
     }
     
     // second decoding step: xor each character with a key cycling over five values
     private static String xorString( char[] chars )
     {
          int count = chars.length;
          int b = 0;
          int xor;

          while (b < count) {
               // The key depends only on the position modulo 5, so index 6 uses the same key as
               // index 1.
               switch (b % 5)
               {
               case 0:
                    xor = '\001';
                    break;

               case 1:
                    xor = '>';
                    break;

               case 2:
                    xor = '\'';
                    break;

               case 3:
                    xor = '$';
                    break;

               default:
                    xor = 'd';
                    break;
               }

               chars[b] = (char)(chars[b] ^ xor);
               b++;
          }

          // Interning makes equal results share one instance across the table and the other static
          // fields.
          return new String(chars).intern();
     }
}
