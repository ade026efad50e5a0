/*
 * Stand-in for the helper library's com.ibm.misc.Debug trace facility.
 * getInstance answers null unless tracing is switched on with -Dstubs.debug=<hex mask> (or "all"),
 * so every "if (debug != null)" branch of the provider stays quiet in normal runs.
 * When on, one shared instance writes each call whose type matches the mask to System.err.
 */
package com.ibm.misc;

import java.util.Arrays;

public final class Debug {

    private static Debug instance;

    private final long mask;

    private Debug(long mask) {
        this.mask = mask;
    }

    public static synchronized Debug getInstance(String name) {
        String value;
        try {
            value = System.getProperty("stubs.debug");
        } catch (SecurityException e) {
            return null;
        }
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (instance == null) {
            long mask;
            try {
                mask = value.equals("all") ? -1L : Long.parseLong(value.replaceFirst("^0[xX]", ""), 16);
            } catch (NumberFormatException e) {
                mask = -1L;
            }
            instance = new Debug(mask);
        }
        return instance;
    }

    public void entry(long type, String source, String method) {
        write(type, source, method, "entry", null);
    }

    public void entry(long type, String source, String method, Object arg) {
        write(type, source, method, "entry", new Object[] {arg});
    }

    public void entry(long type, String source, String method, Object arg1, Object arg2) {
        write(type, source, method, "entry", new Object[] {arg1, arg2});
    }

    public void entry(long type, String source, String method, Object[] args) {
        write(type, source, method, "entry", args);
    }

    public void exit(long type, String source, String method) {
        write(type, source, method, "exit", null);
    }

    public void exit(long type, String source, String method, Object result) {
        write(type, source, method, "exit", new Object[] {result});
    }

    public void text(long type, String source, String method, String text) {
        write(type, source, method, "text", new Object[] {text});
    }

    public void exception(long type, String source, String method, Throwable t) {
        write(type, source, method, "exception", new Object[] {t});
    }

    private void write(long type, String source, String method, String kind, Object[] args) {
        if ((type & mask) == 0) {
            return;
        }
        String line = "[0x" + Long.toHexString(type) + "] " + source + " " + method + " " + kind
                + (args == null ? "" : " " + Arrays.deepToString(args));
        synchronized (System.err) {
            System.err.println(line);
        }
    }
}
