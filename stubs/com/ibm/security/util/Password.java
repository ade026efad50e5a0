// Stand-in for the helper library's com.ibm.security.util.Password: reads one password line.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;

public class Password {
    /** The line without its terminator; null at end of input or for an empty line. */
    public static char[] readPassword(InputStream in) throws IOException {
        Console console = System.console();
        if (in == System.in && console != null) {
            char[] pw = console.readPassword();
            return pw == null || pw.length == 0 ? null : pw;
        }
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') line.write(c);
        String s = line.toString();
        if (s.endsWith("\r")) s = s.substring(0, s.length() - 1);
        return s.isEmpty() ? null : s.toCharArray();
    }
}
