/*
 * Builds a Cipher straight from a supplied CipherSpi, Provider and transformation string. The
 * static block sets the debug, class-name and method-name fields through the two string helpers.
 * The constructor hands its arguments to Cipher and then logs them only when debug is set.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

/**
 * Cipher used by the key protector, created directly from a CipherSpi, a provider and a transformation.
 */

final class CipherForKeyProtector 
  extends Cipher
{
 /**
  * The Debug object.
  */
 private static Debug debug;
 private static String className;
 private static final String methodName;

 /**
  * Runs once at class load, before any constructor, so the fields are ready when the constructor
  * reads them.
  */
 static
 {
   methodName = decodeString(xorChars(""));
   debug = Debug.getInstance(decodeString(xorChars("")));
   className = decodeString(xorChars(""));
 }

 protected CipherForKeyProtector( CipherSpi   cipherSpi,
                                           Provider    provider,
                                           String      transformation)
 {
   super(cipherSpi, provider, transformation);

   if (debug != null)
   {
     Object [] parms = new Object [] {cipherSpi, provider, transformation};
     debug.entry(16384L, className, methodName, parms);

     debug.exit(16384L, className, methodName);
   }
 }

 // Strings of two or more characters are returned unchanged
 private static char[] xorChars(String string)
 {
   char ac[] = string.toCharArray();
   int length;

   // The body runs once: any length but one returns the array unchanged, and length one falls
   // through.
   do
   {
     length = ac.length;
     if (length != 1)
     {
       return ac;
     }
   }
   while (length == 0);

   ac[0] = (char)(ac[0] ^ 0x12);
   return ac;
 }

 private static String decodeString(char ac[])
 {
   int k = 0;

   while (k < ac.length)
   {
     char c;
     // The key cycles with position modulo 5; index 7 gives 7 % 5 = 2, so that char is XORed with
     // 1.
     switch (k % 5)
     {
       case 0:
         c = 'B';
         break;

       case 1:
         c = 'p';
         break;

       case 2:
         c = 1;
         break;

       case 3:
         c = ',';
         break;

       default:
         c = '\022';
         break;
     }
     ac[k] = (char)(ac[k] ^ c);
     k++;
   }

   return (new String(ac)).intern();
 }

}
