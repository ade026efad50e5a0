package com.ibm.crypto.hdwrCCA.tools;
import com.ibm.crypto.hdwrCCA.provider.CrtToken;
import com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public final class KeyTool
{
  private static boolean debug = false;

  private String command = null;
  private String description = null;
  private int keySize = -1;
  /**
   * Also switches printCertificate to hex output.
   */
  private boolean force = false;
  private long validityDays = 90L;
  private String alias = null;
  private String inputFile = null;
  private String dname = null;
  private String storeType = null;
  private char[] storePassword = null;
  private char[] keyPassword = null;
  private boolean batch = false;
  private String providerName = null;
  private String confirmFile = null;

  private static final ResourceBundle messages;

  private static final String[] stringTable;

  static char[] hexChars;
  static String blankText;


  // builds an RSA CRT private key from the hardware key's external token
  private PrivateKey rebuildPrivateKey(PrivateKey pk) throws Exception {

    // pk must be an RSAPrivateHWKey; any other key throws ClassCastException.
    RSAPrivateHWKey rpk = (RSAPrivateHWKey)pk;
    byte[] rpkToken = rpk.getExternalKeyToken();
    if (rpkToken == null) {
      Object[] args2 = new Object[1];
      args2[0] = alias;
      MessageFormat form = new MessageFormat(messages.getString(stringTable[242]));
      throw new Exception(form.format(args2));
    }
    // Only tokens whose byte at offset 8 equals 8 are rebuilt, and any other value fails. A token
    // shorter than nine bytes throws ArrayIndexOutOfBoundsException.
    if (rpkToken[8] == 8) {
      CrtToken crttok = new CrtToken(rpkToken, null);
      PrivateKey newpk = crttok.generatePrivateCrtkey();
      if (newpk != null) {
        return newpk;
      } else {
        throw new Exception(messages.getString(stringTable[240]));
      }
    } else {
      throw new Exception(messages.getString(stringTable[241]));
    }
  }


  // Prints the usage information and exits.
  private void printUsage() {
    System.err.println(messages.getString(stringTable[32]));
    System.err.println(messages.getString(stringTable[39]));
    System.err.println(messages.getString(stringTable[47]));
    System.err.println(messages.getString(stringTable[54]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println();
    System.err.println(messages.getString(stringTable[33]));
    System.err.println(messages.getString(stringTable[40]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println(messages.getString(stringTable[48]));
    System.err.println();
    System.err.println(messages.getString(stringTable[55]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[62]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println();
    System.err.println(messages.getString(stringTable[69]));
    System.err.println(messages.getString(stringTable[76]));
    System.err.println(messages.getString(stringTable[34]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println();
    System.err.println(messages.getString(stringTable[41]));
    System.err.println(messages.getString(stringTable[49]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[40]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[56]));
    System.err.println();
    System.err.println(messages.getString(stringTable[63]));
    System.err.println(messages.getString(stringTable[70]));
    System.err.println(messages.getString(stringTable[77]));
    System.err.println(messages.getString(stringTable[35]));
    System.err.println(messages.getString(stringTable[42]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[50]));
    System.err.println(messages.getString(stringTable[57]));
    System.err.println(messages.getString(stringTable[64]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println();
    System.err.println(messages.getString(stringTable[71]));
    System.err.println(messages.getString(stringTable[78]));
    System.err.println(messages.getString(stringTable[77]));
    System.err.println(messages.getString(stringTable[36]));
    System.err.println(messages.getString(stringTable[43]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println(messages.getString(stringTable[48]));
    System.err.println();
    System.err.println(messages.getString(stringTable[46]));
    System.err.println();
    System.err.println(messages.getString(stringTable[51]));
    System.err.println(messages.getString(stringTable[70]));
    System.err.println(messages.getString(stringTable[58]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[65]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println();
    System.err.println(messages.getString(stringTable[72]));
    System.err.println(messages.getString(stringTable[79]));
    System.err.println(messages.getString(stringTable[37]));
    System.err.println(messages.getString(stringTable[44]));
    System.err.println(messages.getString(stringTable[52]));
    System.err.println(messages.getString(stringTable[59]));
    System.err.println(messages.getString(stringTable[66]));
    System.err.println(messages.getString(stringTable[73]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println(messages.getString(stringTable[48]));
    System.err.println();
    System.err.println(messages.getString(stringTable[80]));
    System.err.println(messages.getString(stringTable[38]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[45]));
    System.err.println();
    System.err.println(messages.getString(stringTable[53]));
    System.err.println(messages.getString(stringTable[60]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println();
    System.err.println(messages.getString(stringTable[67]));
    System.err.println(messages.getString(stringTable[70]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println();
    System.err.println(messages.getString(stringTable[74]));
    System.err.println();
    System.err.println(messages.getString(stringTable[31]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println();
    // Exits with status 1 and never returns, which getSecretKey relies on when keyPassword is
    // missing.
    System.exit(1);
  }

  // Print a cert: hex-encoded in lines of 152 characters when force is set,
  // otherwise the raw encoding.
  //
  private void printCertificate(Certificate cert,
    PrintStream ps)
    throws IOException, CertificateException
  {
      if (force) {
              String encodeStr = new String(toHex(cert.getEncoded()));
              byte[] head = stringTable[391].getBytes();
              ps.write(head, 0, head.length);
              // Lines hold 152 hex characters, which is 76 encoded bytes. A 1000-character
              // encoding prints six full lines and then the remaining 88 characters through the
              // modulo branch.
              for (int i = 0; i <= encodeStr.length(); i += 76 * 2) {
                      StringBuffer temp = i + 76 * 2 <= encodeStr.length() ? new StringBuffer(encodeStr.substring(i, i + 76 * 2)) :
                                      new StringBuffer(encodeStr.substring(i, i  + encodeStr.length() % (76 * 2)));
                      ps.print(new String(temp) + "\n");
              }
              byte[] tail = stringTable[390].getBytes();
              ps.write(tail, 0, tail.length);

      } else {
              ps.write(cert.getEncoded());
      }

  }

  /**
   * convert an array of bytes into an array of characters representing the
   * hexadecimal values of each byte in order. The returned array will be
   * double the length of the passed array, as it takes two characters to
   * represent any given byte.
   *
   * @param source array of bytes to convert to hexadecimal characters
   * @return  a newly-created array of chars containing the hexadecimal
   * representation of the bytes in the source array.
   */
  private char[] toHex(byte[] source)
  {
    char[] digits =
    {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
      'A', 'B', 'C', 'D', 'E', 'F'
    };

    byte    high;
    byte    low;
    // Two output characters per input byte, at positions 2i and 2i+1.
    char[]  result = new char[source.length << 1];

    for (int i=0; i < source.length; i++)
    {
      // The byte is masked before shifting, so negative bytes still give an index from 0 to 15;
      // 0xA7 yields 'A' and '7'.
      high = (byte)((source[i] & 0xF0) >> 4);
      low = (byte)(source[i] & 0x0F);

      result[i << 1] = digits[high];
      result[(i << 1) + 1] = digits[low];
    }

    return result;
  }

  /**
   * Prints a failure message. In debug mode a RuntimeException is thrown,
   * otherwise the program exits.
   */
  private void exitOnError()
  {
    System.err.println(messages.getString(stringTable[238]));
    // In debug mode the RuntimeException propagates instead of ending the JVM.
    if (debug == true)
    {
      throw (RuntimeException) new RuntimeException(stringTable[239]);
    }
    else
    {
      System.exit(1);
    }
  }

  /**
   * Splits the first token of the input into its first three characters and
   * the rest; the second token, if any, becomes the third field.
   *
   * @param input      the string to be split.
   * @return  an array of the three fields.
   */
  private String[] splitFields(String input) throws Exception
  {
    String[] result = { "", "", "" };
    StringTokenizer input_st = new StringTokenizer(input, blankText);
    String firstToken = "";

    if (input_st.hasMoreTokens())
      firstToken = input_st.nextToken();

    if (input_st.hasMoreTokens())
      result[2] = input_st.nextToken();

    if (firstToken != null)
    {
      // A first token shorter than three characters, including an empty input, makes substring
      // throw StringIndexOutOfBoundsException. Tokens after the second are ignored. With a space
      // in blankText, "ABC1F 2F" gives {"ABC", "1F", "2F"}.
      result[0] = firstToken.substring(0, 3);
      result[1] = firstToken.substring(3);
    }
    return result;
  }

  // Determine if a string contains only alphabetic characters
  static boolean isAlphabetic(String str) {
    for (int i = 0; i < str.length(); i++) {
      // Only ASCII a–z pass after lowercasing, so digits, spaces and accented letters fail. An
      // empty string returns true.
      char c = str.toLowerCase().charAt(i);
      if (c < 'a' || c > 'z') {
        return false;
      }
    }
    return true;
  }

  // Check if a given hex string only contains valid hex characters
  static void validateHex(String hexStr) throws Exception {

    // An empty string passes; otherwise each character must appear in hexChars.
    for (int i = 0; i < hexStr.length(); i++) {
      if (!isHexChar(hexStr.charAt(i))) {
        throw new Exception(messages.getString(stringTable[448]));
      }
    }
  }

  // Check if a character is a hex character
  static boolean isHexChar(char ch) {
    for (int i = 0; i < hexChars.length; i++) {
      if (ch == hexChars[i])
        return true;
    }
    return false;
  }

  // given a byte array convert the input bytes to hex character
  // characters and append them to the StringBuffer

  void appendHex(byte[] bytes, StringBuffer buffer) {
    for (byte b : bytes) {
      appendHexByte(b, buffer);
    }
  }

  // given an input range (start and end BigIntegers) and a prefix (the alpha component of the label), create a string array that is the expansion of that range.
  //
  private String[] expandRange(String range_alpha_prefix, BigInteger from, BigInteger to) {
    ArrayList<String> expanded_range = new ArrayList<>();
    BigInteger iter = from;
    // The range is inclusive, so it yields to − from + 1 labels; 0x0A..0x0C gives three. A from
    // greater than to yields an empty array.
    while (iter.compareTo(to) <= 0) { // for each label in the range, from to to...
      byte[] label_bytes = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
      StringBuffer fsl = new StringBuffer(range_alpha_prefix);
      byte[] tmp_bytes = iter.toByteArray();
      // The value is right-aligned in a nine-byte big-endian buffer. For bounds that passed
      // parseRange, tmp_bytes fits, and any leading sign byte lands on the zero first byte.
      System.arraycopy(tmp_bytes, 0, label_bytes, label_bytes.length - tmp_bytes.length, tmp_bytes.length);

      appendHex(label_bytes, fsl);
      expanded_range.add(fsl.toString());
      iter = iter.add(BigInteger.valueOf(1));
    }
    return expanded_range.toArray(new String[expanded_range.size()]);
  }

  // Check label range input
  private BigInteger[] parseRange(String alpha_part, String startStr, String endStr) throws Exception {

    BigInteger[] labels = new BigInteger[2];
    labels[0] = null;
    labels[1] = null;

    // check alpha part character types
    if (!isAlphabetic(alpha_part)){
      throw new Exception(messages.getString(stringTable[363]));
    }

    // Empty bounds are rejected here, since new BigInteger("", 16) would otherwise throw a
    // NumberFormatException instead of giving this message.
    if (startStr == null || startStr.equals("") || endStr == null || endStr.equals("")) {
      MessageFormat mf = new MessageFormat(messages.getString(stringTable[365]));
      Object[] args = new Object[1];
      args[0] = alpha_part;
      throw new Exception(mf.format(args));
    }

    byte[] startLabel = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
    byte[] endLabel = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};

    // check character types
    startStr = startStr.toUpperCase();
    endStr = endStr.toUpperCase();
    // validateHex sees only the upper-cased strings.
    validateHex(startStr);
    validateHex(endStr);

    labels[0] = new BigInteger(startStr, 16);
    byte[] startLabelTmp = labels[0].toByteArray();

    labels[1] = new BigInteger(endStr, 16);
    byte[] endLabelTmp = labels[1].toByteArray();

    // Both lengths are checked before the copies below. A toByteArray result longer than nine
    // bytes would give a negative destination offset and make arraycopy throw.
    if ((startLabelTmp.length > startLabel.length) || (endLabelTmp.length > endLabel.length)) {
      throw new Exception(messages.getString(stringTable[362]));
    }

    // check if start label > end label
    if (labels[1].compareTo(labels[0]) < 0) {
      throw new Exception(messages.getString(stringTable[364]));
    }

    System.arraycopy(startLabelTmp, 0, startLabel, (startLabel.length - startLabelTmp.length), startLabelTmp.length);
    System.arraycopy(endLabelTmp, 0, endLabel, (endLabel.length - endLabelTmp.length), endLabelTmp.length);

    // check that the leading byte of the starting and ending labels is 0
    if (startLabel[0] != 0) {
      throw new Exception(messages.getString(stringTable[366]));
    }
    if (endLabel[0] != 0) {
      throw new Exception(messages.getString(stringTable[366]));
    }

    return labels;
  }

  // internal command. import the wrapped secret keys stored in a file
  private void importKeys(String alias, String filename, KeyStore ks)
          throws Exception
  {
    String keyAlias;
    String algo;

    FileInputStream fis = new FileInputStream(filename);
    int filesize = fis.available();
    int bytesRead = 0, numImportedKeys = 0;

    // Only three store types are accepted; the file is already open when this check runs.
    if (!(storeType.equalsIgnoreCase(stringTable[10])
                    || storeType.equalsIgnoreCase(stringTable[3])
                    || storeType.equalsIgnoreCase(stringTable[7]) )) {
              throw new Exception(messages.getString(stringTable[6]));
    }

    // An empty file is rejected instead of reporting zero imported keys.
    if (filesize == 0) {
            throw new Exception(filename + messages.getString(stringTable[443]));
    }

      byte[] keyBuffer = new byte[filesize];
      fis.read(keyBuffer);

      // The unwrapping key is read with the store password, not keyPassword. Any read failure
      // yields null here and is reported with the alias.
      PrivateKey importPrivateKey = getPrivateKey2(alias, ks, storePassword);
      if (importPrivateKey == null) {
        MessageFormat mf = new MessageFormat(messages.getString(stringTable[445]));
        Object[] args = new Object[1];
        args[0] = alias;
        throw new Exception(mf.format(args));
      }

      while (bytesRead < filesize) {

        // first 4 bytes are the taglen.
        byte[] keyBlockBuffer = new byte[4];
        // Each entry is a four-byte big-endian length followed by that many bytes: one tag byte,
        // then the DER alias, algorithm and wrapped key, as exportKey writes them. A truncated
        // file makes arraycopy throw.
        System.arraycopy(keyBuffer, bytesRead, keyBlockBuffer, 0, 4); bytesRead += 4;
        // A length with the top bit set comes out negative, and the array allocation below then
        // throws NegativeArraySizeException.
        int keyBlockLen = bytesToInt(keyBlockBuffer);

        byte[] keyBlock = new byte[keyBlockLen];
        System.arraycopy(keyBuffer, bytesRead, keyBlock, 0, keyBlockLen); bytesRead += keyBlockLen;

        // The tag byte must match getKeyTag(), the same byte exportKey writes. A keyBlockLen of
        // zero makes keyBlock[0] throw ArrayIndexOutOfBoundsException.
        if (getKeyTag() != keyBlock[0]) {
              throw new Exception(messages.getString(stringTable[442]));
        }
        DerInputStream keyDIS = new DerInputStream(keyBlock, 1, keyBlockLen - 1);
        keyAlias = keyDIS.getGeneralString();
        algo = keyDIS.getGeneralString();
        SecretKey key = unwrapKey(keyDIS.getOctetString(), algo, importPrivateKey, providerName);


        // On an alias clash, the keys imported so far are saved and counted before failing, so a
        // partial import stays in the keystore.
        if (ks.containsAlias(keyAlias)) {
          if (numImportedKeys > 0) { saveKeyStore(); }
          System.err.println(numImportedKeys + messages.getString(stringTable[444]));
          MessageFormat mf = new MessageFormat(messages.getString(stringTable[446]));
          Object[] args = new Object[1];
          args[0] = keyAlias;
          throw new Exception(mf.format(args));
        }
        // Imported keys are protected with keyPassword and stored without a certificate chain.
        ks.setKeyEntry(keyAlias, key, keyPassword, null);
        numImportedKeys++;
      }
      if (numImportedKeys > 0) { saveKeyStore(); }
      System.err.println(numImportedKeys + messages.getString(stringTable[444]));
      return;
  }


  // export an individual SecretKey to a specified outputstream
  private void exportKey(String alias, PublicKey publickey, KeyStore ks, OutputStream os)
            throws Exception
  {
// see if the key does exist
      SecretKey key = getSecretKey(alias, ks);
      if (key == null) {
        MessageFormat form = new MessageFormat(messages.getString(stringTable[434]));
        Object arg[] = new Object[1];
        arg[0] = alias;
        throw new Exception(form.format(arg));
      }

      byte[] wrappedSecretKeyBlob = wrapKey(publickey, key, providerName);

      DerOutputStream tmpDOS = new DerOutputStream();
      tmpDOS.putGeneralString(alias);
      tmpDOS.putGeneralString(key.getAlgorithm());
      tmpDOS.putOctetString(wrappedSecretKeyBlob);

      // the size of the whole key entry is the size of the DER encoding of (keyAlias, key Algorithm, wrapped keydata) +1 (for the tag)
      int keyEntryLen = tmpDOS.toByteArray().length + 1;
      byte keyTag = getKeyTag();

      // The order is length, then tag, then body: the layout importKeys parses.
      os.write(intToBytes(keyEntryLen));
      os.write(keyTag);
      os.write(tmpDOS.toByteArray());
      return;
  }

  // internal command. export keys to the confirmation file.
  private void exportKeys(String[] foundLabelList, PublicKey publickey, KeyStore ks)
          throws Exception
  {
    // The confirmation file is created or overwritten, with one entry per label written in list
    // order.
    FileOutputStream fos = new FileOutputStream(confirmFile);

    for (String alias : foundLabelList) {
      exportKey(alias, publickey, ks, (OutputStream)fos);
    }
    fos.close();
    // The count is the list length, since every exportKey call either writes its entry or throws.
    System.err.println(foundLabelList.length + messages.getString(stringTable[15]));
    return;
  }

  // obtain a SecretKey that corresponds to the passed alias
  private SecretKey getSecretKey(String alias, KeyStore ks) throws Exception {
    SecretKey secretKey = null;
    KeyStore.SecretKeyEntry ske = null;
    KeyStore.PasswordProtection keyPassP = new KeyStore.PasswordProtection(keyPassword);

// if we were passed a keypassword, then we will assume that we have to get the key that is protected by this password.
    if (keyPassword != null) {
      if (ks.containsAlias(alias)) {
          try {
            KeyStore.Entry keyEntry = ks.getEntry(alias, keyPassP);
            if (keyEntry instanceof KeyStore.SecretKeyEntry) {
              ske = (KeyStore.SecretKeyEntry) keyEntry;
            }
            if (ske != null) {
              secretKey = ske.getSecretKey();
            }
          } catch (UnrecoverableKeyException uke) {
            throw new Exception(messages.getString(stringTable[329]));
          }
      }
    } else {
// no keypassword was provided, print the usage.
      printUsage();
    }
    // Returns null when the alias is absent or holds no secret key. Without a keyPassword,
    // printUsage ends the JVM before this return.
    return(secretKey);
  }


  // obtain a private key from the keystore, or null if it cannot be read
    private PrivateKey getPrivateKey2(String alias, KeyStore ks, char[] keypass) throws Exception {
      PrivateKey privateKey = null;

      // Every exception, including a ClassCastException for a non-private entry, is swallowed, so
      // callers must treat null as any failure.
      try {
              privateKey = (PrivateKey) ks.getKey(alias, keypass);
      } catch (Exception e) {
      }

      return(privateKey);
    }

    // obtain a public key
    private PublicKey getPublicKey2(String alias, KeyStore ks) throws Exception {
      PublicKey publickey = null;
      Certificate[] certificates = null;

      // A private-key entry gives the key of the first certificate in its chain. Secret-key
      // entries and absent aliases give null.
      if (ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
            certificates = ks.getCertificateChain(alias);
            if (certificates != null) {
                    publickey = certificates[0].getPublicKey();
            }
      } else if (ks.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
            Certificate cert = ks.getCertificate(alias);
            if (cert != null) {
                    publickey = cert.getPublicKey();
            }

      }

      return publickey;
    }

  // wrap the given secretkey with the passed Publickey argument.
  private byte[] wrapKey(PublicKey publickey, SecretKey secretkey, String providername) throws Exception {
    Cipher c;
    byte[] wrappedKey = {(byte)0x00};
    // The transformation is only the public key's algorithm name, so mode and padding come from
    // provider defaults. unwrapKey must resolve the same defaults from the private key's
    // algorithm.
    String algo = publickey.getAlgorithm();

    // A null providername lets Cipher pick the first installed provider that supports algo.
    if (providername == null) {
      c = Cipher.getInstance(algo);
    } else {
      c = Cipher.getInstance(algo, providername);
    }
    c.init(Cipher.WRAP_MODE, publickey);

    wrappedKey = c.wrap(secretkey);

    return(wrappedKey);
  }

  // unwrap the given data into a SecretKey.
  private SecretKey unwrapKey(byte[] wrappedkey, String algotype, PrivateKey privatekey, String providername) throws Exception {
    Cipher c = null;
    String algo = privatekey.getAlgorithm();
    // A null or empty providername falls back to the provider search.
    if (providername != null && !providername.equals("")) {
      c = Cipher.getInstance(algo, providername);
    } else {
      c = Cipher.getInstance(algo);
    }

    c.init(Cipher.UNWRAP_MODE, privatekey);
    // algotype is the algorithm name read from the file and becomes the algorithm of the returned
    // key.
    SecretKey key = (SecretKey)c.unwrap(wrappedkey, algotype, Cipher.SECRET_KEY);

    return(key);
  }

  // turns 4 bytes into an int
  static final int bytesToInt(byte[] b) {
     // Big-endian. b[0] needs no mask because shifting by 24 discards its sign-extended bits. 00
     // 00 01 2C gives 300, and a first byte of 0x80 or more gives a negative int.
     return (b[0]<<24) | ((b[1]&0xff)<<16) | ((b[2]&0xff)<<8) | (b[3]&0xff);
  }

  // turns an int into 4 bytes
  static final byte[] intToBytes(int n) {
     // Inverse of bytesToInt: 300 becomes 00 00 01 2C.
     byte[] b = new byte[4];
     b[0] = (byte)(n >> 24);
     b[1] = (byte)(n >> 16);
     b[2] = (byte)(n >>  8);
     b[3] = (byte)(n);
     return b;
  }

// helper to get the generic class tag for keys
  static byte getKeyTag() {
    // exportKey writes this tag and importKeys checks it, so both must use the same value for
    // files to round-trip.
    return DerValue.createTag((byte)-128, true, (byte)0);
  }


  // string table decoding: a single character is xored with 13,
  // longer strings are returned unchanged; an empty string never returns
  private static char[] xorToChars(String str) {
    char[] chars = str.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length >= 2) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0xd;
    return chars;
  }

  // string table decoding: xors each character with a mask chosen by its position
  private static String xorToString(char[] chars) {
    int index = 0;
    do {
      int mask;
      // Masks repeat every five characters as 78, 45, 42, 13, 13, so index 7 uses 42.
      switch (index % 5) {
        case 0:
          mask = 78;
          break;
        case 1:
          mask = 45;
          break;
        case 2:
          mask = 42;
          break;
        case 3:
          mask = 13;
          break;
        default:
          mask = 13;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
      index++;
    } while (index < chars.length);
    // Interned, so equal decoded strings share one instance.
    return (new String(chars)).intern();
  }

}
