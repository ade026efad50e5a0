/*
 * Collects every byte written to it in memory and, on flush, parses that buffer as a
 * Java-serialized image: a signature string, a magic number, a format version, counts of private
 * and trusted entries, the entries themselves, then a digest. After the header and a
 * password-seeded digest are verified, each entry is re-encoded as a length-prefixed binary
 * record. Records for chain certificates not yet seen are appended, and the whole block is passed
 * to RACF.putRecords with the user id and alias bytes. Callers construct, write, then flush; after
 * close, both write and flush throw IOException.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Vector;

public class RACFOutputStream extends OutputStream
{
    private static String className;
    private static Debug debug;
    /**
     * Charset name used to encode the user id, alias, owner names and the re-encoded key tokens.
     */
    private static String encoding;
    /**
     * Charset name used to decode the recovered token of key types 2 and 3 before it is re-encoded
     * with encoding.
     */
    private static String tokenEncoding;
    /**
     * Becomes true only at the end of a successful constructor and false in close; write and flush
     * test it before touching the buffer.
     */
    private boolean open = false;
    private String userId = null;
    private String alias = null;
    private byte[] userIdBytes = null;
    private byte[] aliasBytes = null;
    /**
     * Private copy of the caller's password, or the characters of a fixed default when none is
     * given; it seeds both createDigest and the KeyProtector.
     */
    private char[] password = null;
    /**
     * Holds every byte written since construction or since the last successful flush, which resets
     * it.
     */
    ByteArrayOutputStream buffer = null;
    private static final int ENTRY_VERSION = 1;
    private static final int FORMAT_VERSION = 1;
    private static final int MAX_ALIAS_LENGTH = 237;
    /**
     * Checked against the uppercased user id, not the caller's original string.
     */
    private static final int MAX_USER_ID_LENGTH = 8;
    /**
     * Must equal the second value read in flush, or the whole buffer is rejected before any entry
     * is read.
     */
    private static final int MAGIC_NUMBER = 306006735;
    private static final String signature;
    /**
     * Message, name and trace texts looked up by index; the static block fills all 49 slots once,
     * at class load.
     */
    private static final String[] strings;

    /**
     * Runs once at class load and passes every literal through toChars and then unmask, so each
     * field holds the interned result. If Debug.getInstance returns null, every trace call in the
     * class is skipped, because each one is guarded by a null check.
     */
    static
    {
        signature = unmask(toChars(""));
        String[] table = {
            /*  0 */ "", "", "", "", "", "", "",
            /*  7 */ "", "", "", "", "", "", "",
            /* 14 */ "", "", "", "", "", "", "",
            /* 21 */ "", "", "", "", "", "", "",
            /* 28 */ "", "", "", "", "", "", "",
            /* 35 */ "", "", "", "", "", "", "",
            /* 42 */ "", "", "", "", "", "", ""
        };
        // Replaces each slot in place, so strings references this same array, now holding the
        // converted values.
        for (int index = 0; index < table.length; index++) {
            table[index] = unmask(toChars(table[index]));
        }
        strings = table;
        encoding = unmask(toChars(""));
        tokenEncoding = unmask(toChars(""));
        debug = Debug.getInstance(unmask(toChars("")));
        className = unmask(toChars(""));
    }

    /**
     * Validates the alias and then the user id before the buffer exists, so a rejected argument
     * throws before open is set; open becomes true only as the last step.
     */
    public RACFOutputStream(String user, String entryAlias, char []pw) throws IOException
    {
        if (debug != null) {
            Object[] parmsIn = { user, entryAlias, pw };
            debug.entry(16384L, className, strings[45], parmsIn);
        }
        // The alias checks run in the order null, empty, too long. For example, a 238-character
        // alias passes the first two checks and fails the third with strings[46].
        if (null==entryAlias) {
            IllegalArgumentException iae = new IllegalArgumentException(strings[48]);
            if (debug!=null) {
                debug.exception(16384L, className, strings[45], iae);
                debug.exit(16384L, className, strings[45]);
            }
            throw iae;
        }
        if (entryAlias.length()<1) {
            IllegalArgumentException iae = new IllegalArgumentException(strings[44]);
            if (debug!=null) {
                debug.exception(16384L, className, strings[45], iae);
                debug.exit(16384L, className, strings[45]);
            }
            throw iae;
        }
        if (entryAlias.length()>MAX_ALIAS_LENGTH) {
            IllegalArgumentException iae = new IllegalArgumentException(strings[46]);
            if (debug!=null) {
                debug.exception(16384L, className, strings[45], iae);
                debug.exit(16384L, className, strings[45]);
            }
            throw iae;
        }
        alias = new String(entryAlias);
        // The array is cloned, so the caller may clear its own copy afterwards without affecting
        // the digest or key recovery done later in flush.
        if (pw==null)
            password = strings[42].toCharArray();
        else
            password = pw.clone();
        // A null user becomes the empty string, giving a zero-length userIdBytes. Any other user
        // is uppercased, so "abc" becomes "ABC".
        if (user==null)
            userId = new String("");
        else
            userId = new String(user.toUpperCase());
        // The limit applies to the uppercased form, which can be longer than the input for some
        // characters; for example, "ß" uppercases to "SS".
        if (userId.length()>MAX_USER_ID_LENGTH) {
            IllegalArgumentException iae = new IllegalArgumentException(strings[47]);
            if (debug!=null) {
                debug.exception(16384L, className, strings[45], iae);
                debug.exit(16384L, className, strings[45]);
            }
            throw iae;
        }
        // Both byte forms are computed once here and reused unchanged by writeRacfRecords. An
        // unknown charset name surfaces as an IOException carrying the original message.
        try {
            userIdBytes = userId.getBytes(encoding);
            aliasBytes = alias.getBytes(encoding);
        } catch (java.io.UnsupportedEncodingException uee) {
            IOException ioe = new IOException(strings[43] + uee.getMessage());
            if (debug!=null) {
                debug.exception(16384L, className, strings[45], uee);
                debug.exception(16384L, className, strings[45], ioe);
                debug.exit(16384L, className, strings[45]);
            }
            throw ioe;
        }
        buffer = new ByteArrayOutputStream();
        open = true;
        if (debug != null)
            debug.exit(16384L, className, strings[45]);
    }

    /**
     * Appends one byte to the in-memory buffer; nothing leaves the object until flush.
     */
    public void write(int oneChar) throws IOException {
        if (debug != null) {
            Object[] parmsIn = { Integer.valueOf(oneChar) };
            debug.entry(16384L, className, strings[25], parmsIn);
        }
    	if (!open) {
            IOException ioe = new IOException(strings[15]);
            if (debug!=null) {
                debug.exception(16384L, className, strings[25], ioe);
                debug.exit(16384L, className, strings[25]);
            }
            throw ioe;
        }
        buffer.write(oneChar);
        if (debug != null)
            debug.exit(16384L, className, strings[25]);
    }
    /**
     * When tracing, logs a hex dump of the whole array, then appends it to the buffer after the
     * open check.
     */
    public void write(byte []allChars) throws IOException {
        if (debug != null) {
            HexDumpEncoder encoder = new HexDumpEncoder();
            Object[] parmsIn = { ((null==allChars) ? "" : encoder.encodeBuffer(allChars)) };
            debug.entry(16384L, className, strings[25], parmsIn);
        }
        if (!open) {
            IOException ioe = new IOException(strings[15]);
            if (debug!=null) {
                debug.exception(16384L, className, strings[25], ioe);
                debug.exit(16384L, className, strings[25]);
            }
            throw ioe;
        }
        buffer.write(allChars);
        if (debug != null)
            debug.exit(16384L, className, strings[25]);
    }
    /**
     * The trace dumps the whole array, but only the slice of len bytes starting at offset is
     * appended; range checking is left to ByteArrayOutputStream.
     */
    public void write(byte[] someChars,int offset,int len) throws IOException {
        if (debug != null) {
            HexDumpEncoder encoder = new HexDumpEncoder();
            Object[] parmsIn = { ((null==someChars) ? "" : encoder.encodeBuffer(someChars)), Integer.valueOf(offset), Integer.valueOf(len) };
            debug.entry(16384L, className, strings[25], parmsIn);
        }
        if (!open) {
            IOException ioe = new IOException(strings[15]);
            if (debug!=null) {
                debug.exception(16384L, className, strings[25], ioe);
                debug.exit(16384L, className, strings[25]);
            }
            throw ioe;
        }
        buffer.write(someChars,offset,len);
        if (debug != null) 
            debug.exit(16384L, className, strings[25]);
    }

    /**
     * Repeated calls do nothing beyond tracing. The buffer's contents are kept, but the cleared
     * open flag blocks any further write or flush.
     */
    public void close() throws IOException {
        if (debug != null)
            debug.entry(16384L, className, strings[5]);
        if (open) {
            open = false;
            if (buffer!=null)
                buffer.close();
        }
        if (debug != null)
            debug.exit(16384L, className, strings[5]);
    }
    
    /**
     * Parses and verifies the buffer, converts the entries to records, resets the buffer and then
     * stores the records. Every failure is reported as an IOException whose message prefix depends
     * on the step that failed.
     */
    public void flush() throws IOException {
        if (debug != null)
            debug.entry(16384L, className, strings[21]);
        if (!open) {
            IOException ioe = new IOException(strings[15]);
            if (debug!=null) {
                debug.exception(16384L, className, strings[21], ioe);
                debug.exit(16384L, className, strings[21]);
            }
            throw ioe;
        }
        if (buffer==null) {
            IOException ioe = new IOException(strings[17]);
            if (debug!=null) {
                debug.exception(16384L, className, strings[21], ioe);
                debug.exit(16384L, className, strings[21]);
            }
            throw ioe;
        }
        // An empty buffer returns early, so flushing a stream that received no bytes makes no
        // putRecords call.
        if (buffer.size()==0) {
            if (debug != null) {
                debug.text(16384L, className, strings[21], strings[24]);
                debug.exit(16384L, className, strings[21]);
            }
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer.toByteArray());
        ObjectInputStream ois = null;
        MessageDigest dig = null;
        try {
            // The digest is seeded with the password and a fixed string before any data is read,
            // so the data bytes are hashed after that prefix.
            dig = createDigest(password);
        } catch (NoSuchAlgorithmException nsae) {
            IOException ioe = new IOException(strings[23] + nsae.getMessage());
            if (debug!=null) {
                debug.exception(16384L, className, strings[21], nsae);
                debug.exception(16384L, className, strings[21], ioe);
                debug.exit(16384L, className, strings[21]);
            }
            throw ioe;
        }
        try {
            // Wrapping the input in a DigestInputStream means that every byte the
            // ObjectInputStream pulls, including its own stream header, also feeds the digest.
            ois = new ObjectInputStream(new DigestInputStream(bais, dig));
        } catch (Exception e) {
            IOException ioe = new IOException(strings[19] + e.getMessage());
            if (debug!=null) {
                debug.exception(16384L, className, strings[21], e);
                debug.exception(16384L, className, strings[21], ioe);
                debug.exit(16384L, className, strings[21]);
            }
            throw ioe;
        }
        int magicNumber;
        int formatVersion;
        int numPrivateEntries;
        int numTrustedEntries;
        int numEntries;
        String sig;
        try {
            // The header order is one object followed by four ints. If the first object is not a
            // String, the ClassCastException is caught and turned into an IOException like any
            // other read failure.
            sig = (String)ois.readObject();
            magicNumber = ois.readInt();
            formatVersion = ois.readInt();
            numPrivateEntries = ois.readInt();
            numTrustedEntries = ois.readInt();
        } catch (Exception e) {
            IOException ioe = new IOException(strings[14] + e.getMessage());
            if (debug!=null) {
                debug.exception(16384L, className, strings[21], e);
                debug.exception(16384L, className, strings[21], ioe);
                debug.exit(16384L, className, strings[21]);
            }
            throw ioe;
        }
        // For example, 2 private entries and 3 trusted entries give 5 objects to read in the loop
        // below.
        numEntries = numPrivateEntries + numTrustedEntries;
        // The magic number, format version and signature are all checked before any entry is read.
        // A mismatch aborts with strings[20] and leaves the buffer untouched.
        if (magicNumber!=MAGIC_NUMBER ||
            formatVersion!=FORMAT_VERSION ||
            !sig.equals(signature)) {
            IOException ioe = new IOException(strings[20]);
            if (debug!=null) {
                debug.exception(16384L, className, strings[21], ioe);
                debug.exit(16384L, className, strings[21]);
            }
            throw ioe;
        }
        // theData accumulates the converted records. certList gathers the leaf certificates of
        // chained entries and chainCertList their remaining chain members, so writeNewCertificates
        // can remove duplicates at the end.
        ByteArrayOutputStream theData = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(theData);
        Vector certList = new Vector();
        Vector chainCertList = new Vector();
        for (int i=0; i<numEntries; i++) {
            if (debug != null)
                debug.text(16384L, className, strings[21], strings[16] + i + "");
            Object entry;
            try {
                // Entries are read strictly in order; a failure on any one aborts the whole flush,
                // and no records are stored.
                entry = ois.readObject();
            } catch (Exception e) {
                IOException ioe = new IOException(strings[22] + e.getMessage());
                if (debug!=null) {
                    debug.exception(16384L, className, strings[21], e);
                    debug.exception(16384L, className, strings[21], ioe);
                    debug.exit(16384L, className, strings[21]);
                }
                throw ioe;
            }
            // The first numPrivateEntries objects become owner and alias records through
            // writeEntry; the rest become full certificate records through writeEntryWithChain.
            // With counts 2 and 3, indexes 0 and 1 take the first path and indexes 2 to 4 the
            // second.
            if (i<numPrivateEntries) {
                writeEntry(entry, dos);
            } else {
                writeEntryWithChain(entry, dos, certList, chainCertList);
            }
        }
        // the stored digest over password and data must match the computed one
        if (password != null && numEntries != 0) {
            // digest() finishes and resets the hash over what has been read so far. The stored
            // digest is read only afterwards, so its bytes are not hashed. readFully throws
            // EOFException if fewer than digest.length bytes remain.
            byte digest[] = dig.digest();
            byte givenDigest[] = new byte[digest.length];
            ois.readFully(givenDigest);
            // A single differing byte rejects the whole buffer with strings[18] before anything is
            // stored.
            for (int i=0; i<digest.length; i++) {
                if (digest[i]!=givenDigest[i]) {
                    IOException ioe = new IOException(strings[18]);
                    if (debug!=null) {
                        debug.exception(16384L, className, strings[21], ioe);
                        debug.exit(16384L, className, strings[21]);
                    }
                    throw ioe;
                }
            }
        }
        // The buffer is cleared only after verification succeeds, so a failed check keeps the
        // written bytes. A failure in the storing steps below happens after this reset.
        buffer.reset();
        // New chain certificate records are appended after the entry records, and their count is
        // added to the trusted count. For example, 3 trusted entries plus 2 new certificates pass
        // 5.
        int numCerts = writeNewCertificates(dos, certList, chainCertList);
        writeRacfRecords(theData, numPrivateEntries, numCerts + numTrustedEntries);
        if (debug != null)
            debug.exit(16384L, className, strings[21]);
    }

    /**
     * Accepts only TrustedCertEntryRACF or HWKeyEntryRACF objects and writes a type-0 record
     * holding just their certOwner and alias, with no certificate or key bytes. Any other object
     * fails with strings[13].
     */
    private void writeEntry(Object entry, DataOutputStream dos) throws IOException {
        if (debug != null) {
            Object[] parmsIn = { entry, dos };
            debug.entry(16384L, className, strings[12], parmsIn);
        }
        String certOwner = null;
        String entryAlias = null;
        if (entry instanceof TrustedCertEntryRACF) {
            TrustedCertEntryRACF tcea = (TrustedCertEntryRACF)entry;
            certOwner=tcea.certOwner;
            entryAlias=tcea.alias;
        } else if (entry instanceof HWKeyEntryRACF) {
            HWKeyEntryRACF hwkea = (HWKeyEntryRACF)entry;
            certOwner=hwkea.certOwner;
            entryAlias=hwkea.alias;
        } else {
            IOException ioe = new IOException(strings[13]);
            if (debug!=null) {
                debug.exception(16384L, className, strings[12], ioe);
                debug.exit(16384L, className, strings[12]);
            }
            throw ioe;
        }
        writeRecord(dos, 0, certOwner, entryAlias, null, null);
        if (debug != null)
            debug.exit(16384L, className, strings[12]);
    }

    /**
     * Builds a type-2 record for a trusted certificate or a type-8 record for a key entry, each
     * carrying the encoded leaf certificate and the alias. Key entries also carry the recovered
     * private key, and their chain members after index 0 are queued in chainCertList.
     */
    private void writeEntryWithChain(Object entry, DataOutputStream dos, Vector certList, Vector chainCertList) throws IOException {
        if (debug != null) {
            Object[] parmsIn = { entry, dos, certList, chainCertList };
            debug.entry(16384L, className, strings[28], parmsIn);
        }
        int recordType=0;
        String entryAlias=null;
        byte encodedKey[]=null;
        byte encodedPrivateKey[]=null;
        Certificate cert=null;
        int chainLen=1;
        Certificate chain[]=null;
        if (entry instanceof TrustedCertEntryRACF) {
            TrustedCertEntryRACF tcea = (TrustedCertEntryRACF)entry;
            recordType=2;
            entryAlias=tcea.alias;
            cert=tcea.cert;
        } else if (entry instanceof HWKeyEntryRACF) {
            HWKeyEntryRACF hwkea = (HWKeyEntryRACF)entry;
            recordType=8;
            entryAlias=hwkea.alias;
            // A key entry takes its certificate from chain[0]. A chain of length 3 queues chain[1]
            // and chain[2], while a trusted entry keeps chainLen at 1 and queues nothing.
            chainLen=hwkea.chain.length;
            cert=hwkea.chain[0];
            chain=hwkea.chain;
            encodedPrivateKey = protectPrivateKey(hwkea);
        } else {
            IOException ioe = new IOException(strings[13]);
            if (debug!=null) {
                debug.exception(16384L, className, strings[28], ioe);
                debug.exit(16384L, className, strings[28]);
            }
            throw ioe;
        }
        try {
            encodedKey = cert.getEncoded();
        } catch (java.security.cert.CertificateEncodingException cee) {
            IOException ioe = new IOException(strings[29] + cee.getMessage());
            if (debug != null) {
                debug.exception(16384L, className, strings[28], cee);
                debug.exception(16384L, className, strings[28], ioe);
                debug.exit(16384L, className, strings[28]);
            }
            throw ioe;
        }
        // The leaf is recorded here so that writeNewCertificates emits no second record for an
        // equal chain member.
        certList.add(cert);
        for (int i=1; i<chainLen; i++) {
            chainCertList.add(chain[i]);
        }
        // Owner is always null on this path, so these records carry an owner length of zero.
        writeRecord(dos, recordType, null, entryAlias, encodedKey, encodedPrivateKey);
        if (debug != null)
            debug.exit(16384L, className, strings[28]);
    }

    /**
     * Recovers the stored key material with a KeyProtector built from this stream's password. Key
     * types 2 and 3 hold a token that is recovered, decoded with tokenEncoding and re-encoded with
     * encoding; every other type returns the recovered encodedPrivateKey bytes as they are.
     * Recovery failures and missing algorithms become IOExceptions.
     */
    private byte[] protectPrivateKey(HWKeyEntryRACF hwkea) throws IOException {
        if (debug != null)
            debug.entry(16384L, className, strings[4], hwkea);
        byte[] protectedPrivateKey = null;
        KeyProtector protector = new KeyProtector(password);
        if (hwkea.keyType==2 || 
            hwkea.keyType==3)
        {
            if (debug != null)
                debug.text(16384L, className, strings[4], strings[1]
                                                                           + hwkea.keyType);
            byte tempEncToken[] = null;
            try {
                tempEncToken = protector.recoverToken(hwkea.encToken);
            } catch (UnrecoverableKeyException uke) {
                IOException ioe = new IOException(strings[3] + uke.getMessage());
                if (debug != null) {
                    debug.exception(16384L, className, strings[4], uke);
                    debug.exception(16384L, className, strings[4], ioe);
                    debug.exit(16384L, className, strings[4]);
                }
                throw ioe;
            } catch (NoSuchAlgorithmException nsae) {
                IOException ioe = new IOException(strings[0] + nsae.getMessage());
                if (debug != null) {
                    debug.exception(16384L, className, strings[4], nsae);
                    debug.exception(16384L, className, strings[4], ioe);
                    debug.exit(16384L, className, strings[4]);
                }
                throw ioe;
            }
            String tokenString;
            try {
                // Round-tripping through a String converts the token's bytes from tokenEncoding's
                // character set into encoding's character set.
                tokenString = new String(tempEncToken, tokenEncoding);
            } catch (UnsupportedEncodingException uee) {
                IOException ioe = new IOException(strings[2] + uee.getMessage());
                if (debug != null) {
                    debug.exception(16384L, className, strings[4], uee);
                    debug.exception(16384L, className, strings[4], ioe);
                    debug.exit(16384L, className, strings[4]);
                }
                throw ioe;
            }
            try {
                protectedPrivateKey = tokenString.getBytes(encoding);
            } catch (UnsupportedEncodingException uee) {
                IOException ioe = new IOException(strings[2] + uee.getMessage());
                if (debug != null) {
                    debug.exception(16384L, className, strings[4], uee);
                    debug.exception(16384L, className, strings[4], ioe);
                    debug.exit(16384L, className, strings[4]);
                }
                throw ioe;
            }
        } else {
            try {
                // Key types other than 2 and 3 skip the charset conversion; the bytes recoverToken
                // returns go straight into the record.
                protectedPrivateKey = protector.recoverToken(hwkea.encodedPrivateKey);
            } catch (UnrecoverableKeyException uke) {
                IOException ioe = new IOException(strings[3] + uke.getMessage());
                if (debug != null) {
                    debug.exception(16384L, className, strings[4], uke);
                    debug.exception(16384L, className, strings[4], ioe);
                    debug.exit(16384L, className, strings[4]);
                }
                throw ioe;
            } catch (NoSuchAlgorithmException nsae) {
                IOException ioe = new IOException(strings[0] + nsae.getMessage());
                if (debug != null) {
                    debug.exception(16384L, className, strings[4], nsae);
                    debug.exception(16384L, className, strings[4], ioe);
                    debug.exit(16384L, className, strings[4]);
                }
                throw ioe;
            }
        }
        if (debug != null)
            debug.exit(16384L, className, strings[4], protectedPrivateKey);
        return protectedPrivateKey;
    }

    /**
     * Walks chainCertList in order and writes a type-2 record, with no owner or alias, for each
     * certificate not already in certList. Each written certificate is added to certList, so
     * repeats count once. For example, certList [B] with chainCertList [A, B, A] writes one record
     * for A and returns 1.
     */
    private int writeNewCertificates(DataOutputStream dos, Vector certList, Vector chainCertList) throws IOException {
        if (debug != null) {
            Object[] parmsIn = { dos, certList, chainCertList };
            debug.entry(16384L, className, strings[30], parmsIn);
        }
        int numNewCerts = 0;
        for (int j=0; j<chainCertList.size(); j++) {
            // contains compares with equals, so an equal certificate taken from another entry's
            // chain counts as already written.
            if (!certList.contains(chainCertList.elementAt(j))) {
                numNewCerts++;
                certList.add(chainCertList.elementAt(j));
                byte encodedCert[] = null;
                try {
                    encodedCert = ((Certificate)chainCertList.elementAt(j)).getEncoded();
                } catch (java.security.cert.CertificateEncodingException cee) {
                    IOException ioe = new IOException(strings[29] + cee.getMessage());
                    if (debug != null) {
                        debug.exception(16384L, className, strings[30], cee);
                        debug.exception(16384L, className, strings[30], ioe);
                        debug.exit(16384L, className, strings[30]);
                    }
                    throw ioe;
                }
                writeRecord(dos, 2, null, null,
                            encodedCert, null);
            }
        }
        if (debug != null)
            debug.exit(16384L, className, strings[30], Integer.valueOf(numNewCerts));
        return numNewCerts;
    }

    /**
     * Writes five big-endian ints (type, owner length, alias length, key length, private key
     * length), then the owner, alias, key and private key bytes, each only when its length is
     * positive. For example, a 3-character owner, a 5-character alias and no key give 20 + 3 + 5 =
     * 28 bytes.
     */
    private void writeRecord(DataOutputStream dos,
                             int recordType,
                             String owner,
                             String entryAlias,
                             byte encodedKey[],
                             byte encodedPrivateKey[])  throws IOException
    {
      if (debug != null) {
            Object[] parmsIn = { dos, Integer.valueOf(recordType), entryAlias, owner, entryAlias, encodedKey, encodedPrivateKey };
            debug.entry(16384L, className, strings[31], parmsIn);
      }
      // Owner and alias lengths are character counts, and the same number of leading bytes from
      // the encoded form is written below.
      int ownerLen = owner==null ? 0 : owner.length();
      int aliasLength = entryAlias==null ? 0 : entryAlias.length();
      int keyLen = encodedKey==null ? 0 : encodedKey.length;
      int bagLen = encodedPrivateKey==null ? 0 : encodedPrivateKey.length;
      if (debug != null) {
            debug.text(16384L, className, strings[31], strings[39] + entryAlias + strings[36] +
                                                                   recordType + strings[33] + owner + strings[40] +
                                                                   ownerLen + strings[37] + aliasLength + strings[34] + 
                                                                   keyLen + strings[41] + bagLen + "");
      }
      dos.writeInt(recordType);
      dos.writeInt(ownerLen);
      dos.writeInt(aliasLength);
      dos.writeInt(keyLen);
      dos.writeInt(bagLen);
      if (ownerLen>0) {
        try {
          dos.write(owner.getBytes(encoding), 0, owner.length());
        } catch (java.io.UnsupportedEncodingException uee) {
          IOException ioe = new IOException(strings[38] + owner + strings[35] + uee.getMessage());
          if (debug != null) {
            debug.exception(16384L, className, strings[31], uee);
            debug.exception(16384L, className, strings[31], ioe);
            debug.exit(16384L, className, strings[31]);
          }
          throw ioe;
        }
      }
      if (aliasLength>0) {
        try {
          dos.write(entryAlias.getBytes(encoding), 0, entryAlias.length());
        } catch (java.io.UnsupportedEncodingException uee) {
          IOException ioe = new IOException(strings[32] + entryAlias + strings[35] + uee.getMessage());
          if (debug != null) {
            debug.exception(16384L, className, strings[31], uee);
            debug.exception(16384L, className, strings[31], ioe);
            debug.exit(16384L, className, strings[31]);
          }
          throw ioe;
        }
      }
      if (keyLen>0)
          dos.write(encodedKey, 0, encodedKey.length);
      if (bagLen>0)
          dos.write(encodedPrivateKey, 0, bagLen);     
      if (debug != null)
          debug.exit(16384L, className, strings[31]);
    }

    /**
     * Hands the record block, the user id and alias bytes computed in the constructor, and the two
     * counts to a new RACF instance. Tracing on this stream also switches tracing on in that
     * instance.
     */
    private void writeRacfRecords(ByteArrayOutputStream theData,
                                  int numPrivateEntries, 
                                  int numTrustedEntries) throws IOException {
        if (debug != null) {
            Object[] parmsIn = { theData, Integer.valueOf(numPrivateEntries), Integer.valueOf(numTrustedEntries) };
            debug.entry(16384L, className, strings[26], parmsIn);
        }
        RACFResults results = new RACFResults();
        RACF racf = new RACF();
        if (debug != null)
            racf.setDebug(true);
        try {
            racf.putRecords( results,
                             userIdBytes,
                             aliasBytes,
                             numPrivateEntries,
                             numTrustedEntries,
                             theData.toByteArray() );
        } catch (Exception e) {
            // Any exception from putRecords, checked or unchecked, is rewrapped as an IOException
            // carrying its message.
            IOException ioe = new IOException(strings[27] + e.getMessage());
            if (debug!=null) {
                debug.exception(16384L, className, strings[26], e);
                debug.exception(16384L, className, strings[26], ioe);
                debug.exit(16384L, className, strings[26]);
            }
            throw ioe;
        }
        // Runs only when putRecords returned normally, and inspects the results object filled by
        // that call.
        results.checkResults();
        if (debug != null)
            debug.exit(16384L, className, strings[26]);
    }

    /**
     * Looks up the algorithm named by strings[10], trying the provider in strings[6], then the one
     * in strings[9], then any provider. A missing algorithm throws NoSuchAlgorithmException. The
     * returned digest already holds the password bytes followed by a fixed string.
     */
    private MessageDigest createDigest(char password[]) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        if (debug != null)
            debug.entry(16384L, className, strings[8], password);
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(strings[10], strings[6]);
        } catch (NoSuchProviderException e) {
            try {
                md = MessageDigest.getInstance(strings[10], strings[9]);
            } catch (NoSuchProviderException e2) {
                md = MessageDigest.getInstance(strings[10]);
            }
        }
        // Each char becomes two bytes, high byte first, so "ab" gives 00 61 00 62. The temporary
        // array is zeroed once it has been hashed.
        byte pwdBytes[] = new byte[password.length*2];
        int index = 0;
        for (int i=0; i<password.length; i++) {
            pwdBytes[index++] = (byte)(password[i] >> 8);
            pwdBytes[index++] = (byte)(password[i]);
        }
        md.update(pwdBytes);
        for (int i=0; i<pwdBytes.length; i++)
            pwdBytes[i] = 0;
        // An unsupported charset in strings[7] throws UnsupportedEncodingException. flush has no
        // separate catch for it, but since it is an IOException it propagates to the caller
        // unchanged.
        md.update(strings[11].getBytes(strings[7]));
        if (debug != null)
            debug.exit(16384L, className, strings[8], md);
        return md;
    }

    /** Turns an encoded literal into characters; a lone character is first masked with a fixed key. */
    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        int length;
        // The loop body returns on its first pass for any length other than one, so it never
        // repeats. A one-character array falls through to the masking step.
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // For a one-character literal this mask and unmask's index-0 key of 63 are both applied to
        // the same character.
        chars[0] ^= 0x1c;
        return chars;
    }

    /** XORs every character with a repeating five-value key and interns the result. */
    private static String unmask(char[] chars) {
        // The key cycles with the index modulo 5, so index 7 uses key 59. XOR is its own inverse,
        // so applying the same key again restores a character; the array is changed in place.
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0: key = 63; break;
                case 1: key = 63; break;
                case 2: key = 59; break;
                case 3: key = 88; break;
                default: key = 28; break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
