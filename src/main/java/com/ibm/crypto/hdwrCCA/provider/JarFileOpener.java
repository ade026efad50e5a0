/*
 * Opens the JAR file behind a jar URL as a privileged action. JarCertVerifier passes itself and
 * the URL; run returns the JarFile of the URL's connection, logging entry and exit through the
 * verifier's shared static debug object when it is set.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.net.JarURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;

class JarFileOpener implements PrivilegedExceptionAction
{
	final URL jarUrl;
	final JarCertVerifier owner;

	private static final String runTag = xorToString("".toCharArray());
	
	JarFileOpener( JarCertVerifier verifier, URL url )
	{
		this.owner = verifier;
		this.jarUrl = url;
	}

	@Override
	public Object run( )
		throws Exception
	{
		if (JarCertVerifier.getDebug( ) != null)
			JarCertVerifier.getDebug( ).entry( 16384L, JarCertVerifier.getLogSource( ), runTag );
		// The cast throws ClassCastException unless the URL uses the jar protocol. Any exception
		// from run reaches the caller of doPrivileged wrapped in a PrivilegedActionException.
		JarURLConnection jarConn = (JarURLConnection) jarUrl.openConnection( );
		JarFile f = jarConn.getJarFile( );
		if (JarCertVerifier.getDebug( ) != null)
			JarCertVerifier.getDebug( ).exit( 16384L, JarCertVerifier.getLogSource( ), runTag, f );
		return f;
	} // run

	private static String xorToString(char [] xorCharValues)
	{
		for (int i = 0; i < xorCharValues.length; i++)
		{
			int b = xorCharValues[i] ^ (char)((i % 5) == 4 ? 't' : (char)((i % 5) == 3 ? ',' : ((i % 5) == 2 ? 'y' : ((i % 5) == 1 ? 'r' : '.'))));
			xorCharValues[i] = (char)b;
		}

		return new String(xorCharValues).intern();
	}
}
