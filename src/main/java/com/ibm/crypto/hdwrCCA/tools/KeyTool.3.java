package com.ibm.crypto.hdwrCCA.tools;
import com.ibm.security.util.Password;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

public final class KeyTool {

  private static boolean debug;

  private String command = null;
  private String description = null;
  private String keyAlgorithm = null;
  private boolean verbose = false;
  private int keySize = -1;
  private boolean force = false;
  private long validityDays = 90L;
  private String alias = null;
  private String inputFile = null;
  private String dname = null;
  private String defaultAlias = KeyTool.stringTable[140];
  private String defaultProviderName = KeyTool.stringTable[140];
  private String destAlias2 = null;
  private String outputFile = null;
  private Vector extraArgs = null;
  private String storeType = null; // if null we set it to default type
  private String certFile2 = null;
  private char[] storePassword = null;
  private char[] keyPassChars = null;
  private char[] destStorePassword = null;
  private char[] keyPassword = null;
  private char[] newKeyPassword = null;
  private boolean batch = false;
  private char[] password = null;
  private char[] destKeyPassword = null;
  private String certFile = null;
  private URL keyStoreUrl = null;
  boolean entryPasswordFromStore = false;
  boolean destHardwareStore = false;

  private InputStream keyStoreStream = null;
  private KeyStore keyStore = null;
  private boolean noKeystoreFile = false;
  private boolean anyImported = false;
  private boolean useTrustStore = false;
  private boolean exportOnly = false;
  private boolean strictMode = false;

  private CertificateFactory certFactory = null;
  private KeyStore trustStore = null;
  private String providerName = null;
  private boolean ignoreErrors = false;
  private Set<char[]> enteredPasswords = new HashSet<>();


  private String certChainFile = null;
  private String confirmFile = null;
  private String generateKeyLabel = null;
  private String certRequest = null;
  private String keyUsage = null;
  private String defaultKeyAlgorithm = KeyTool.stringTable[142];
  private String defaultSigAlgorithm = KeyTool.stringTable[142];
  private String defaultDsaUsage = KeyTool.stringTable[139];


  private String algorithmSetting = null;
  private String defaultHashAlgorithm = KeyTool.stringTable[141];
  private String defaultDsaAlgorithm = KeyTool.stringTable[138];

  private final static String noneStoreType;

  private static final ResourceBundle messages;

  private static final String[] stringTable;

  /**
   * Runs one command end to end: resolve and check the store type, reject conflicting options,
   * open and load the keystore, get the store password, dispatch the command, and save only if the
   * command set anyImported.
   */
  void run2(PrintStream out) throws Exception {
    boolean autoType = false;
    if (storeType == null) {
      storeType = KeyStore.getDefaultType();
      autoType = true;
    }
    // Only four store type names are accepted. The error message differs depending on whether the
    // type came from KeyStore.getDefaultType() or was given explicitly.
    if (!storeType.equalsIgnoreCase(stringTable[193]) && !storeType.equalsIgnoreCase(stringTable[207]) && !storeType.equalsIgnoreCase(stringTable[7]) && !storeType.equalsIgnoreCase(stringTable[3])) {
      if (autoType) {
        Object[] source = {storeType};
        MessageFormat form = new MessageFormat(messages.getString(stringTable[159]));
        throw new Exception(form.format(source));
      } else {
        throw new Exception(messages.getString(stringTable[171]));
      }
    }
    // For these two store types, entry passwords come from the store itself. Options that take
    // store or key passwords are rejected. Without ignoreErrors, keyPassword is replaced by a
    // fixed table value; with it, the user is prompted if none was given.
    if (storeType != null && (storeType.equalsIgnoreCase(stringTable[207]) || storeType.equalsIgnoreCase(stringTable[193]))) {
      entryPasswordFromStore = true;

      if (command.equals(stringTable[179]) || command.equals(stringTable[187]) || command.equals(stringTable[158]) || command.equals(stringTable[176]) || command.equals(stringTable[198]) || command.equals(stringTable[153]) || command.equals(stringTable[219])) {
        throw new Exception(messages.getString(stringTable[181]));
      }
      if (command.equals(stringTable[214]) && (storePassword != null || keyPassword != null)) {
        throw new Exception(messages.getString(stringTable[190]));
      }
      if (storePassword != null) {
        throw new Exception(messages.getString(stringTable[205]));
      }
      if (keyPassword != null && !ignoreErrors) {
        throw new Exception(messages.getString(stringTable[217]));
      }
      if (ignoreErrors) {
        if (keyPassword == null) {
          keyPassword = readKeyPassword(alias, null, null);
        }
      } else {
        keyPassword = stringTable[228].toCharArray();
      }
    }


    // A destination named as one of these types must not be given destination passwords.
    if (certFile2 != null && (certFile2.equalsIgnoreCase(stringTable[207]) || certFile2.equalsIgnoreCase(stringTable[193]) || certFile2.equalsIgnoreCase(stringTable[157]))) {
      destHardwareStore = true;
      if (destStorePassword != null || destKeyPassword != null) {
        throw new Exception(messages.getString(stringTable[169]));
      }
    }


    // certFile equal to noneStoreType means no keystore file at all. This cannot be combined with
    // store-held entry passwords.
    if (noneStoreType.equals(certFile)) {
      if (entryPasswordFromStore) {
        throw new Exception(messages.getString(stringTable[188]));
      }
      noKeystoreFile = true;
    }
    // Defaulting happens after the check above, so the default type is never tested for
    // destHardwareStore.
    if (certFile2 == null) {
      certFile2 = KeyStore.getDefaultType();
    }
    if (exportOnly) {
      throw new IllegalArgumentException(messages.getString(stringTable[202]));
    }
    if (strictMode) {
      throw new IllegalArgumentException(messages.getString(stringTable[216]));
    }
    if (validityDays <= 0) {
      throw new Exception(messages.getString(stringTable[226]));
    }

    // For this command, exactly one of alias or batch is expected; either both or neither prints
    // usage.
    if (command.equals(stringTable[179]) && alias == null && !batch) {
      printUsage();
    }
    if (command.equals(stringTable[179]) && alias != null && batch) {
      printUsage();
    }
    if (extraArgs != null) {
      Provider aProvider;
      Class classFile;
      Provider[] installed = Security.getProviders();
      ClassLoader cl = ClassLoader.getSystemClassLoader();


      Enumeration e = extraArgs.elements();
      while (e.hasMoreElements()) {
        // Is this provider's class name same as name of installed provider
        // if yes, fall through. if no, ClassLoader.loadClass and
        // Security.addProvider

        String cName = (String) e.nextElement();

        // Providers are matched by the simple class name, e.g. "a.b.C" is compared as "C" against
        // each installed provider's getName().
        String sName = cName;
        int last = cName.lastIndexOf('.');
        if (last > 0) {
          sName = cName.substring(last + 1);
        }

        int i;
        for (i = 0; i < installed.length; i++) {
          if (installed[i].getName().equals(sName)) {

            break;
          }
        }
        // A class is loaded only if no installed provider matched. When no providers are installed
        // at all, i stays 0 and nothing is loaded.
        if (i != 0 && i == installed.length) {
          if (cl != null) {
            classFile = cl.loadClass(cName);
          } else {
            classFile = Class.forName(cName);
          }

          // The class needs a public no-argument constructor, and an instance that is not a
          // Provider is rejected.
          Object obj = classFile.newInstance();
          if (obj instanceof Provider) {
            aProvider = (Provider) obj;
          } else {
            Object[] source = {cName};
            MessageFormat form = new MessageFormat(messages.getString(stringTable[155]));
            throw new Exception(form.format(source));
          }
          Security.addProvider(aProvider);


        }
      }
    }



    //sanity checks
    if (command.equals(stringTable[204]) && verbose && force) {
      System.err.println(messages.getString(stringTable[166]));
      printUsage();
    }
    // Key passwords for these two commands and the new password must be at least 6 characters.
    if (command.equals(stringTable[153]) && keyPassword != null && keyPassword.length < 6) {
      throw new Exception(messages.getString(stringTable[103]));
    }
    if (command.equals(stringTable[208]) && keyPassword != null && keyPassword.length < 6) {
      throw new Exception(messages.getString(stringTable[103]));
    }

    if (password != null && password.length < 6) {
      throw new Exception(messages.getString(stringTable[186]));
    }

    // This command opens no keystore stream here.
    if (command.equals(stringTable[227])) {
      ;
    } else if (entryPasswordFromStore) {
      if (certFile == null) {
        throw new Exception(messages.getString(stringTable[201]));
      }
      // With entry passwords from the store, certFile must parse as a URL; there is no file-path
      // fallback here.
      try {
        keyStoreUrl = new URL(certFile);
        keyStoreStream = keyStoreUrl.openStream();

      } catch (IOException e) {
        // Only an IOException whose message contains the given text is tolerated, and only for the
        // listed commands. Any other IOException is rethrown.
        if (e.getMessage().indexOf(stringTable[213]) > -1) {
          if (command.equals(stringTable[208]) || command.equals(stringTable[160]) || command.equals(stringTable[214]) || command.equals(stringTable[192])) {
            ;
          } else {
            throw new Exception(messages.getString(stringTable[224]) + certFile);
          }
        } else {
          throw e;
        }

      }
    } else {
      // Open the input stream
      if (certFile == null) {
        certFile = System.getProperty(stringTable[152]) + File.separator + stringTable[164];
      }

      if (!noKeystoreFile) {
        try {
          // certFile is tried as a URL first. If that fails, it is treated as a path and turned
          // into a URL from its canonical path. An existing zero-length file is rejected rather
          // than loaded.
          try {
            keyStoreUrl = new URL(certFile);
          } catch (MalformedURLException me) {
            File f = new File(certFile);
            if (f.exists() && f.length() == 0) {
              throw new Exception(messages.getString(stringTable[175]) + certFile);
            }
            String px = stringTable[183];
            keyStoreUrl = new URL(px + f.getCanonicalPath());
          }
          keyStoreStream = keyStoreUrl.openStream();
        } catch (FileNotFoundException e) {
          if (command.equals(stringTable[208]) ||
              command.equals(stringTable[153]) ||
              command.equals(stringTable[160]) ||
              command.equals(stringTable[214]) ||
              command.equals(stringTable[192])) {
            ;
          } else {
            throw new Exception(messages.getString(stringTable[196]) + certFile);
          }
        }
      }
    }

    // A destination alias is required for these two commands and is prompted for if absent; null
    // or empty input is rejected.
    if ((command.equals(stringTable[219]) || command.equals(stringTable[158])) && destAlias2 == null) {
      destAlias2 = readLineWithPrompt(stringTable[210]);
      if (null == destAlias2 || destAlias2.equals("")) {
        throw new Exception(messages.getString(stringTable[149]));
      }
    }
    if (command.equals(stringTable[221]) && alias == null) {
      alias = readLineWithPrompt(null);
      if (alias.equals("")) {
        throw new Exception(messages.getString(stringTable[94]));
      }
    }
    if (providerName == null) {
      keyStore = KeyStore.getInstance(storeType);
    } else {
      keyStore = KeyStore.getInstance(storeType, providerName);
    }
    // providerName is overwritten with the provider actually used, so the CertificateFactory below
    // comes from the same provider.
    Provider prov = keyStore.getProvider();
    providerName = prov.getName();

    // First load may run with a null storePassword. The stream is closed right after, which is why
    // the second load below reopens the URL.
    if (!noKeystoreFile) {
      keyStore.load(keyStoreStream, storePassword);
      if (null != keyStoreStream) {
        keyStoreStream.close();
      }
    }
    boolean b1 = noKeystoreFile == true && storePassword != null;
    boolean b2 = !noKeystoreFile && storePassword != null;

    if (b1) {
      keyStore.load(null, storePassword);
    } else if (b2) {
      // A new file store (no stream yet) needs a store password of at least 6 characters.
      if (keyStoreStream == null && storePassword.length < 6) {
        throw new Exception(messages.getString(stringTable[177]));
      }

    } else if (storePassword == null) {

      // Store password prompt for commands that change or read entries. It allows up to 3 tries
      // when input is null or too short. A mismatch on the confirmation resets waitcnt to 0, so
      // mismatches never use up the tries. Confirmation is asked only when a file store is being
      // created (keyStoreStream is null).
      if (!entryPasswordFromStore && (command.equals(stringTable[197]) || command.equals(stringTable[221]) || command.equals(stringTable[208]) || command.equals(stringTable[153]) || command.equals(stringTable[192]) || command.equals(stringTable[214]) || command.equals(stringTable[219]) || command.equals(stringTable[158]) || command.equals(stringTable[167]) || command.equals(stringTable[187]) || command.equals(stringTable[179]) || command.equals(stringTable[160]) || command.equals(stringTable[176]) || command.equals(stringTable[198]))
               ) {


        int waitcnt = 0;

        do {
          if (command.equals(stringTable[214])) {
            System.err.print(messages.getString(stringTable[184]));
          } else {
            System.err.print(messages.getString(stringTable[199]));
          }
          System.err.flush();
          storePassword = Password.readPassword(System.in);
          // enteredPasswords is a HashSet of char[], which compares by array identity, so every
          // entered array is kept even if its contents repeat.
          enteredPasswords.add(storePassword);

          if (storePassword == null) {
            waitcnt++;
          } else if (!noKeystoreFile && (keyStoreStream == null) && storePassword.length < 6) {
            System.err.println(messages.getString(stringTable[211]));
            storePassword = null;
            waitcnt++;
          } else {
            if (storePassword != null && !noKeystoreFile && keyStoreStream == null) {
              System.err.print(messages.getString(stringTable[222]));
              char[] reEnter = Password.readPassword(System.in);
              enteredPasswords.add(reEnter);
              if (!Arrays.equals(storePassword, reEnter)) {
                System.err.println(messages.getString(stringTable[150]));
                storePassword = null;
                waitcnt = 0;
              } else {
                waitcnt++;
              }
            } else {
              waitcnt++;
            }
          }

        } while (storePassword == null && waitcnt < 3);
        // All tries failed: return without running the command and without saving.
        if (storePassword == null) {
          System.err.println(messages.getString(stringTable[162]));
          return;
        }
      } else if (!command.equals(stringTable[227]) && !entryPasswordFromStore) {
        System.err.print(messages.getString(stringTable[199]));
        System.err.flush();
        storePassword = Password.readPassword(System.in);
        enteredPasswords.add(storePassword);
      }

    }
    // Second load: with no keystore file, the store is initialised empty. Otherwise the stream
    // from the first load was already closed, so the URL is opened again and the store loaded with
    // the password known by now. Skipped when entry passwords come from the store.
    if (noKeystoreFile) {
      keyStore.load(null, storePassword);
    } else if (keyStoreStream != null) {
      try {
        keyStoreUrl = new URL(certFile);
      } catch (MalformedURLException me) {
        File f = new File(certFile);
        keyStoreUrl = new URL(stringTable[183] + f.getCanonicalPath());
      }


      if (!entryPasswordFromStore && keyStoreStream != null) {
        keyStoreStream = keyStoreUrl.openStream();
        keyStore.load(keyStoreStream, storePassword);
        keyStoreStream.close();
      }
    }

    if (command.equals(stringTable[227]) || command.equals(stringTable[192]) || command.equals(stringTable[160]) || (command.equals(stringTable[208]) && certRequest != null)) {

      try {
        // Falls back to the default provider when the keystore's provider has no
        // CertificateFactory of this type.
        certFactory = CertificateFactory.getInstance(stringTable[174], providerName);
      } catch (NoSuchProviderException e) {
        certFactory = CertificateFactory.getInstance(stringTable[174]);
      }
    }
    if (useTrustStore) {
      trustStore = loadKeyStore2();
    }

    if (command.equals(stringTable[197])) {
      PrintStream outCsr = out;
      if ((outputFile != null)) {
        outCsr = new PrintStream(new FileOutputStream(outputFile));

      }


      printCsr(alias, description, outCsr);


      if (verbose && (outputFile != null)) {
        Object[] source = {outputFile};
        MessageFormat form = new MessageFormat(messages.getString(stringTable[182]));
        System.err.println(form.format(source));
        System.err.println(messages.getString(stringTable[195]));

      }
    } else if (command.equals(stringTable[221])) {
      deleteKey(alias);
      anyImported = true;
    } else if (command.equals(stringTable[173])) {
      PrintStream ps2 = out;
      if (outputFile != null) {
        ps2 = new PrintStream(new FileOutputStream(outputFile));
      }
      if (ignoreErrors) {
        writePkcs12(alias, ps2);
      } else {
        printCertificate(alias, ps2);
      }
      if (outputFile != null) {
        Object[] source = {outputFile};
        MessageFormat form = new MessageFormat(messages.getString(stringTable[209]));
        System.err.println(form.format(source));
      }

    } else if (command.equals(stringTable[208])) {
      if (keyAlgorithm == null) {
        keyAlgorithm = stringTable[109];
      }
      // Without certRequest, algorithmSetting and keyUsage default by whether the key algorithm is
      // the default one. With certRequest, those options and keySize are rejected and the entry is
      // imported instead.
      if (certRequest == null) {
        if (keyAlgorithm.equalsIgnoreCase(stringTable[109])) {
          if (algorithmSetting == null) {
            algorithmSetting = defaultHashAlgorithm;
          }
          if (keyUsage == null) {
            keyUsage = defaultSigAlgorithm;
          }
        } else {
          if (algorithmSetting == null) {
            algorithmSetting = defaultDsaAlgorithm;
          }
          if (keyUsage == null) {
            keyUsage = defaultDsaUsage;
          }
        }
        generateKeyEntry(alias, dname, keyAlgorithm, keySize, description);
      } else {
        if (algorithmSetting != null) {
          throw new IllegalArgumentException(messages.getString(stringTable[148]));
        }
        if (keyUsage != null) {
          throw new IllegalArgumentException(messages.getString(stringTable[161]));
        }
        if (keySize != -1) {
          throw new IllegalArgumentException(messages.getString(stringTable[172]));
        }

        importKeyEntry(alias, dname, keyAlgorithm, keySize, description);


      }

      anyImported = true;

    } else if (command.equals(stringTable[153])) {
      if (keyAlgorithm == null) {
        keyAlgorithm = stringTable[11];
      }
      // User-facing usage names are mapped to internal values; any other value is rejected.
      if (keyUsage == null) { //default
        keyUsage = defaultKeyAlgorithm;
      } else if (keyUsage.equalsIgnoreCase(stringTable[194])) {
        keyUsage = stringTable[2];
      } else if (keyUsage.equalsIgnoreCase(stringTable[220])) {
        keyUsage = stringTable[142];

      } else if (keyUsage.equalsIgnoreCase(stringTable[147])) {
        keyUsage = stringTable[4];
      } else {
        Object[] source = {keyUsage};
        MessageFormat form = new MessageFormat(messages.getString(stringTable[170]));
        throw new IllegalArgumentException(form.format(source));
      }

      // alias, inputFile, generateKeyLabel and certRequest exclude each other as checked here, and
      // certRequest also excludes keySize.
      if (alias != null && inputFile != null) {
        throw new Exception(messages.getString(stringTable[180]));
      }
      if (inputFile != null && generateKeyLabel != null) {
        throw new IllegalArgumentException(messages.getString(stringTable[191]));
      }
      if (inputFile != null && certRequest != null) {
        throw new IllegalArgumentException(messages.getString(stringTable[206]));
      }
      if (certRequest != null && generateKeyLabel != null) {

        throw new IllegalArgumentException(messages.getString(stringTable[218]));
      }

      if (certRequest != null && keySize != -1) {
        throw new IllegalArgumentException(messages.getString(stringTable[229]));
      }


      if (inputFile == null) {
        generateSecretKey(alias, keyAlgorithm, keySize);
        anyImported = true;
      } else if (inputFile != null) {
        // The range branch does not set anyImported, so saveKeyStore is not called for it here.
        String bValues[] = splitFields(inputFile);
        BigInteger bV[] = parseRange(bValues[0], bValues[1], bValues[2]);


        String aliases[] = expandRange(bValues[0], bV[0], bV[1]);


        generateSecretKeys(aliases, keyAlgorithm, keySize);
      } else {
        String bArg = defaultProviderName;
        generateSecretKey(bArg, keyAlgorithm, keySize);
        anyImported = true;
      }

    } else if (command.equals(stringTable[160])) {
      InputStream ins = System.in;
      if (null != outputFile) {
        ins = new FileInputStream(outputFile);
      }
      importIdentities(ins);
    } else if (command.equals(stringTable[192])) {
      InputStream ins = System.in;

      if (null != outputFile) {
        ins = new FileInputStream(outputFile);
      }
      // A missing alias falls back to defaultAlias. ignoreErrors selects PKCS12 import. An
      // existing key entry takes a certificate reply; otherwise a certificate is imported. The
      // result decides whether the store is saved.
      String ca = (null != alias) ? alias : defaultAlias;
      if (ignoreErrors) {
        anyImported = importPkcs12(ca, ins);
        if (anyImported) {
          System.err.println(messages.getString(stringTable[156]));
        } else {
          System.err.println(messages.getString(stringTable[168]));
        }

      } else if (keyStore.isKeyEntry(ca)) {
        anyImported = importCertificateReply(ca, ins);

        if (anyImported) {
          System.err.println(messages.getString(stringTable[178]));
        } else {
          System.err.println(messages.getString(stringTable[189]));
        }

      } else {
        anyImported = importCertificate(ca, ins);
        if (anyImported) {
          System.err.println(messages.getString(stringTable[203]));
        } else {
          System.err.println(messages.getString(stringTable[215]));
        }

      }

    } else if (command.equals(stringTable[214])) {
      processKeyStore();
      anyImported = true;
    } else if (command.equals(stringTable[219])) {
      newKeyPassword = password;
      copyEntry(alias, destAlias2, true);

      anyImported = true;
      if (verbose == true) {
        Object[] source = {alias, destAlias2};
        MessageFormat form = new MessageFormat(messages.getString(stringTable[225]));
        System.err.println(form.format(source));
      }


    } else if (command.equals(stringTable[158])) {
      if (alias == null) {
        alias = defaultAlias;
      }
      // Move: copy first, then delete the source only if it is still present.
      copyEntry(alias, destAlias2, false);
      if (keyStore.containsAlias(alias)) {
        deleteKey(alias);
      }
      anyImported = true;
      if (verbose == true) {
        Object[] source = {alias, destAlias2};
        MessageFormat form = new MessageFormat(messages.getString(stringTable[154]));
        System.err.println(form.format(source));
      }

    } else if (command.equals(stringTable[179])) {
      newKeyPassword = password;
      if (alias != null && !batch) {
        changeEntryPassword(alias);
      } else if (batch) {
        changeKeyEntryPasswords();
      }


      anyImported = true;
    } else if (command.equals(stringTable[204])) {
      if (null != alias) {
        printEntry(alias, out, true);
      } else {
        printKeyStoreInfo(out);
      }
    } else if (command.equals(stringTable[227])) {
      InputStream ins = System.in;

      if (null != outputFile) {
        ins = new FileInputStream(outputFile);
      }
      printCertificates(ins, out);
    } else if (command.equals(stringTable[167])) {
      selfSignCertificate(alias, dname, description);

      anyImported = true;
    } else if (command.equals(stringTable[187])) {
      // if no new pass, prompt
      keyPassChars = password;
      // keyPassChars becomes the new store password and must differ from the current one.
      // saveKeyStore prefers it over storePassword. In batch mode, entries are also re-protected
      // from the old store password to the new one.
      if (keyPassChars == null) {
        keyPassChars = readNewPassword(stringTable[165], storePassword);
      } else if (String.valueOf(keyPassChars).equals(String.valueOf(storePassword))) {
        throw new Exception(messages.getString(stringTable[21]));
      }
      if (batch) {
        newKeyPassword = keyPassChars;
        keyPassword = storePassword;
        changeKeyEntryPasswords();
      } // end if batch
      anyImported = true;
    } else if (command.equals(stringTable[176])) {
      if (keyPassword == null) {
        keyPassword = readKeyPassword(stringTable[185], null, null);
      }
      if (defaultAlias == null || certChainFile == null) {
        printUsage();
      }
      if (certChainFile != null) {
        File certChain = new File(certChainFile);
        if (!certChain.exists() || !certChain.canRead()) {
          throw (new Exception(messages.getString(stringTable[200])));
        }
      }
      importKeys(defaultAlias, certChainFile, keyStore);
    } else if (command.equals(stringTable[198])) {
      PublicKey key = null;
      if (alias != null && inputFile != null) {
        throw (new Exception(messages.getString(stringTable[212])));
      }

      if (defaultAlias == null || confirmFile == null) {
        printUsage();
      }

      if (defaultAlias != null) {
        if (!keyStore.containsAlias(defaultAlias)) {
          Object[] source = {defaultAlias};
          MessageFormat form = new MessageFormat(messages.getString(stringTable[223]));
          throw (new Exception(form.format(source)));
        }
        // Get the public key for this cert chain.
        key = getPublicKey2(defaultAlias, keyStore);
        if (key == null) {
          Object[] source = {defaultAlias};
          MessageFormat form = new MessageFormat(messages.getString(stringTable[151]));
          throw (new Exception(form.format(source)));
        }
      }
      // If confirmFile already exists, only "y" (any case) continues. Any other answer, or end of
      // input, returns without exporting.
      if (confirmFile != null) {
        File file = new File(confirmFile);
        BufferedReader in = null;
        if (file.exists()) {
          System.err.print(confirmFile + messages.getString(stringTable[163]));
          in = new BufferedReader(new InputStreamReader(System.in));
          String line = null;
          try {
            line = in.readLine();
          } catch (IOException e) {
            throw new Exception(e);
          }
          if (line == null || !line.equalsIgnoreCase("y")) {
            return;
          }
        }
      }
      // With neither inputFile nor alias, a single empty alias is passed.
      String aliases[] = {""};

      if (inputFile != null) {
        String bValues[] = splitFields(inputFile);
        BigInteger bV[] = parseRange(bValues[0], bValues[1], bValues[2]);
        aliases = expandRange(bValues[0], bV[0], bV[1]);
      } else if (alias != null) {
        aliases[0] = alias;
      }
      exportKeys(aliases, key, keyStore);
    }

    // Only commands that set anyImported write the store back.
    if (anyImported) {
      saveKeyStore();
    }

  }

  /**
   * Writes the keystore back. keyPassChars, when set, replaces storePassword for file stores.
   */
  private void saveKeyStore() throws Exception {
    if (verbose) {
      String form = messages.getString(stringTable[430]);
      Object[] source = {noKeystoreFile ? stringTable[431] : certFile};
      System.err.println((new MessageFormat(form)).format(source));
    }
    char[] storePass = (keyPassChars != null) ? keyPassChars : storePassword;


    FileOutputStream fout = null;
    // Store-held entry passwords write through the URL connection, using storePassword rather than
    // storePass.
    if (entryPasswordFromStore) {
      URLConnection urc = keyStoreUrl.openConnection();
      OutputStream out = urc.getOutputStream();
      keyStore.store(out, storePassword);
      out.close();
    } else {
      // With no keystore file, store() receives a null stream.
      fout = noKeystoreFile ? (FileOutputStream) null : new FileOutputStream(certFile);
      keyStore.store(fout, storePass);
      if (fout != null)
        fout.close();
    }
  }
}
