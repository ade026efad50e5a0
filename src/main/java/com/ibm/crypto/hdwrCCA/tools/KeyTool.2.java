package com.ibm.crypto.hdwrCCA.tools;

import java.io.PrintStream;
import java.text.Collator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

/**
 * Command-line key tool. It parses flags into instance fields and then runs the selected command.
 */
public final class KeyTool {
	
	/**
	 * Static, so a debug flag set by one run stays on for every later KeyTool in the same JVM.
	 */
	private static boolean debug;

    /**
     * Stays null until a command flag is seen. It then holds the stringTable entry for that
     * command.
     */
    private String command = null;
    private String description = null;
    private String keyAlgorithm = null;
    private boolean verbose = Boolean.FALSE;
    /**
     * -1 means no key size was given on the command line.
     */
    private int keySize = -1;
    private boolean force = Boolean.FALSE;

    /**
     * Default validity in days. The validity flag replaces it.
     */
    private long validityDays = 90L;

    private String alias = null;
    private String inputFile = null;
    private String dname = null;
    /**
     * This initializer runs when an instance is built, so stringTable must already be filled
     * during class initialization.
     */
    private String defaultAlias = stringTable[140];
    private String destAlias2 = null;
    private String outputFile = null;

    private String commandName = null;
    private Vector extraArgs = null;

    /**
     * Maps an extra-argument value to the value that follows the marker after it.
     */
    private final HashMap options = new HashMap();

    private String storeType = null;

    private String certFile2 = null;

    private char[] storePassword = null;
    private char[] keyPassChars = null;
    private char[] destStorePassword = null;
    private char[] keyPassword = null;
    private char[] newKeyPassword = null;
    private boolean batch = Boolean.FALSE;
    private char[] tempChars = null;
    private char[] password = null;
    private char[] destPasswordChars = null;
    private char[] destKeyPassword = null;

    private String certFile = null;

    private boolean deleteOnly = Boolean.FALSE;
    private boolean useTrustStore = Boolean.FALSE;
    private boolean exportOnly = Boolean.FALSE;
    private boolean listOnly = Boolean.FALSE;
    private boolean printCertOnly = Boolean.FALSE;

    private String providerName = null;

    private String destAlias = null;

    private boolean ignoreErrors = Boolean.FALSE;

    /**
     * A HashSet of char[] hashes and compares arrays by identity, so two passwords with the same
     * text are kept as separate entries, and a lookup only finds the very array that was added.
     * Only the destination store and destination key passwords are added, and they are the same
     * arrays that run wipes.
     */
    private Set<char[]> enteredPasswords = new HashSet<char[]>();

    private String certChainFile = null;

    private String confirmFile = null;
    private String generateKeyLabel = null;

    private String certRequest = null;

    private String keyUsage = null;

    private String algorithmSetting = null;

    private boolean hardwareMode = Boolean.FALSE;

    // for i18n
    private static final ResourceBundle messages;
    private static final Collator collator;
    private static final String[] stringTable;
	
	private KeyTool(){

    }
	
	public static void main(String[] args) {
        // This is a plain lexicographic String comparison, not a numeric one. If the property is
        // unset, getProperty returns null and compareTo throws NullPointerException.
        if (System.getProperty(stringTable[127]).compareTo(stringTable[128]) < 0) {
            System.err.println(stringTable[126]);
            return;
        }
        (new KeyTool()).run(args, System.out);
    }

    /**
     * Any exception from parsing or execution is printed and ends the process with status 1. The
     * finally block overwrites each password buffer it finds with spaces.
     */
    public void run(String[] args, PrintStream out) {
        try {
            parseArguments(args);
            executeCommand(out);
        } catch (Exception e) {
            // The match is on the exact class name, so a subclass of that exception takes the
            // other branches.
            if (e.getClass().getName().equals(stringTable[368])) {
                System.out.println(messages.getString(stringTable[369]) + e);
            } else {
                if (debug) {
                    System.out.println(stringTable[367]);
                    System.out.println(messages.getString(stringTable[369]) + e);
                } else {
                    System.out.println(messages.getString(stringTable[367]) + e);
                }
            }
            if (debug)
                e.printStackTrace();
            System.exit(1);
        } finally {
            // wipe every password buffer before leaving
            if (storePassword != null) {
                Arrays.fill(storePassword, ' ');
                // Clearing the field after filling lets a repeated call skip an already wiped
                // buffer.
                storePassword = null;
            }
            if (keyPassChars != null) {
                Arrays.fill(keyPassChars, ' ');
                keyPassChars = null;
            }
            if (keyPassword != null) {
                Arrays.fill(keyPassword, ' ');
                keyPassword = null;
            }
            if (this.newKeyPassword != null) {
                Arrays.fill(this.newKeyPassword, ' ');
                this.newKeyPassword = null;
            }
            if (this.tempChars != null) {
                Arrays.fill(this.tempChars, ' ');
                this.tempChars = null;
            }
            if (this.password != null) {
                Arrays.fill(this.password, ' ');
                this.password = null;
            }
            if (destPasswordChars != null) {
                Arrays.fill(destPasswordChars, ' ');
                destPasswordChars = null;
            }
            if (destStorePassword != null) {
                Arrays.fill(destStorePassword, ' ');
                destStorePassword = null;
            }
            if (destKeyPassword != null) {
                Arrays.fill(destKeyPassword, ' ');
                destKeyPassword = null;
            }
        }
    }

	/**
	 * Options are read until the first argument that does not start with "-". Leftover arguments
	 * or no command flag lead to printUsage at the end.
	 */
	void parseArguments(String[] args) {
        if (args.length == 0) {
            printUsage();
        }
        int n = 0;
        // n is declared outside the loop so that its final value shows where parsing stopped.
        for (n = 0; n < args.length; n++) {
            String flags = args[n];
            if (flags.startsWith("-")) {
                // Flag names are matched through the shared collator, so equality follows the
                // collator's settings rather than String.equals. Several spellings can select the
                // same command. When more than one command flag is given, the last one wins.
                if (collator.compare(flags, stringTable[295]) == 0) {
                    command = stringTable[197];
                } else if (collator.compare(flags, stringTable[312]) == 0) {
                    command = stringTable[221];
                } else if (collator.compare(flags, stringTable[263]) == 0 || collator.compare(flags, stringTable[272]) == 0) {
                    command = stringTable[173];
                } else if (collator.compare(flags, stringTable[292]) == 0 || collator.compare(flags, stringTable[302]) == 0) {
                    command = stringTable[208];
                } else if (collator.compare(flags, stringTable[46]) == 0) {
                    printUsage();
                    return;
                } else if (collator.compare(flags, stringTable[260]) == 0) {
                    command = stringTable[160];
                } else if (collator.compare(flags, stringTable[280]) == 0 || collator.compare(flags, stringTable[289]) == 0) {
                    command = stringTable[192];
                } else if (collator.compare(flags, stringTable[309]) == 0) {
                    command = stringTable[219];
                } else if (collator.compare(flags, stringTable[258]) == 0) {
                    command = stringTable[158];
                } else if (collator.compare(flags, stringTable[278]) == 0) {
                    command = stringTable[179];
                } else if (collator.compare(flags, stringTable[299]) == 0) {
                    command = stringTable[204];
                } else if (collator.compare(flags, stringTable[316]) == 0) {
                    command = stringTable[227];
                } else if (collator.compare(flags, stringTable[267]) == 0) {
                    command = stringTable[167];
                } else if (collator.compare(flags, stringTable[286]) == 0) {
                    command = stringTable[187];
                } else if (collator.compare(flags, stringTable[306]) == 0) {
                    command = stringTable[214];
                } else if (collator.compare(flags, stringTable[323]) == 0) {
                    command = stringTable[153];
                } else if (collator.compare(flags, stringTable[275]) == 0) {
                    command = stringTable[176];
                } else if (collator.compare(flags, stringTable[296]) == 0) {
                    command = stringTable[198];
                } else if (collator.compare(flags, stringTable[313]) == 0 || collator.compare(flags, stringTable[321]) == 0) {
                    // The pre-increment consumes the next argument as this option's value. That
                    // value is taken as-is, even if it begins with "-".
                    if (++n == args.length) {
                        printUsage();
                    }
                    certFile = args[n];
                } else if (collator.compare(flags, stringTable[264]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    commandName = args[n];
                } else if (collator.compare(flags, stringTable[273]) == 0 || collator.compare(flags, stringTable[283]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    storePassword = args[n].toCharArray();
                } else if (collator.compare(flags, stringTable[293]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    destStorePassword = args[n].toCharArray();
                    // The same array is stored in enteredPasswords, so the wipe in run also blanks
                    // the set's entry.
                    enteredPasswords.add(this.destStorePassword);
                } else if (collator.compare(flags, stringTable[303]) == 0 || collator.compare(flags, stringTable[310]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    storeType = args[n];
                } else if (collator.compare(flags, stringTable[319]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    certFile2 = args[n];
                } else if (collator.compare(flags, stringTable[261]) == 0 || collator.compare(flags, stringTable[270]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    providerName = args[n];
                } else if (collator.compare(flags, stringTable[281]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    destAlias = args[n];
                } else if (collator.compare(flags, stringTable[290]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    keyPassword = args[n].toCharArray();
                } else if (collator.compare(flags, stringTable[301]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    destPasswordChars = args[n].toCharArray();
                } else if (collator.compare(flags, stringTable[235]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    destKeyPassword = args[n].toCharArray();
                    enteredPasswords.add(this.destKeyPassword);
                } else if (collator.compare(flags, stringTable[318]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    password = args[n].toCharArray();
                } else if (collator.compare(flags, stringTable[259]) == 0 || collator.compare(flags, stringTable[269]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    alias = args[n];
                } else if (collator.compare(flags, stringTable[279]) == 0) {
                    if (++n == args.length)
                        printUsage();
                    inputFile = args[n];
                } else if (collator.compare(flags, stringTable[288]) == 0 || collator.compare(flags, stringTable[300]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    destAlias2 = args[n];
                } else if (collator.compare(flags, stringTable[308]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    dname = args[n];
                } else if (collator.compare(flags, stringTable[317]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    // A non-numeric value throws NumberFormatException, which reaches the catch in
                    // run.
                    keySize = Integer.parseInt(args[n]);
                } else if (collator.compare(flags, stringTable[325]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    keyAlgorithm = args[n];
                } else if (collator.compare(flags, stringTable[268]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    description = args[n];
                } else if (collator.compare(flags, stringTable[277]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    // This flag sets printCertOnly as well as the validity, whatever command is
                    // chosen.
                    validityDays = Long.parseLong(args[n]);
                    printCertOnly = true;
                } else if (collator.compare(flags, stringTable[287]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    outputFile = args[n];
                } else if (collator.compare(flags, stringTable[298]) == 0) {
                    batch = true;
                } else if (collator.compare(flags, stringTable[307]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    certChainFile = args[n];
                } else if (collator.compare(flags, stringTable[315]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    confirmFile = args[n];
                } else if (collator.compare(flags, stringTable[324]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    defaultAlias = args[n];
                } else if (collator.compare(flags, stringTable[266]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    keyUsage = args[n];
                } else if (flags.equalsIgnoreCase(stringTable[276])) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    algorithmSetting = args[n];
                } else if (flags.equalsIgnoreCase(stringTable[285])) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    generateKeyLabel = args[n];
                } else if (flags.equalsIgnoreCase(stringTable[297])) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    certRequest = args[n];
                } else if (collator.compare(flags, stringTable[305]) == 0 || collator.compare(flags, stringTable[314]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    // The Vector is created only on first use, with capacity 3, and grows as more
                    // values arrive.
                    if (extraArgs == null) {
                        extraArgs = new Vector(3);
                    }
                    extraArgs.add(args[n]);

                    // an optional marker after the value introduces a second value
                    if (args.length > n + 1) {
                        String origNextArg = args[n + 1];
                        if (collator.compare(origNextArg, stringTable[322]) == 0) {
                            // The marker given as the last argument leaves no value to pair with.
                            if (args.length == n + 2) {
                                printUsage();
                            }
                            // A value repeated in a later pair replaces the earlier mapping, but
                            // extraArgs keeps both copies.
                            options.put(args[n], args[n + 2]);
                            n += 2;
                        }
                    }

                } else if (collator.compare(flags, stringTable[265]) == 0) {
                    verbose = true;
                } else if (collator.compare(flags, stringTable[274]) == 0) {
                    debug = true;
                } else if (collator.compare(flags, stringTable[284]) == 0) {
                    force = true;
                } else if (collator.compare(flags, stringTable[294]) == 0) {
                    deleteOnly = true;
                } else if (collator.compare(flags, stringTable[304]) == 0) {
                    useTrustStore = true;
                } else if (collator.compare(flags, stringTable[311]) == 0) {
                    ignoreErrors = true;
                } else if (collator.compare(flags, stringTable[320]) == 0 || collator.compare(flags, stringTable[262]) == 0) {
                    exportOnly = true;
                } else if (collator.compare(flags, stringTable[271]) == 0) {
                    listOnly = true;
                } else if (collator.compare(flags, stringTable[282]) == 0) {
                    hardwareMode = true;
                } else {
                    // An unrecognised flag is reported before usage is printed.
                    System.err.println(messages.getString(stringTable[291]) + flags);
                    printUsage();
                }
            } else {
                // The first non-flag argument ends option parsing, and the check below rejects it.
                break;
            }
        }
        // Usage is printed if parsing stopped early, or if no flag chose a command.
        if (n < args.length || command == null)
            printUsage();
    }
}
