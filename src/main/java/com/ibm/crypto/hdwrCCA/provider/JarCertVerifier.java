package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class JarCertVerifier 
{	
	private URL                jarUrl          = null;
	private JarFile            jarFile         = null;
	private boolean            jarFileRetrieved = false;

	private static Debug debug;

	private static String logSource;

	/*
	 * Encoded literals, decoded when the class is loaded.
	 */
	private static final String[] strings =
		{
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
			xorToString(toXorChars("")),
		};

	static
	{
		debug = Debug.getInstance(xorToString(toXorChars("")));
		logSource = xorToString(toXorChars(""));
	} // clinit

	/*
	 * Constructor.
	 */
	JarCertVerifier( URL jarUrl )
	{
		if ( debug != null )
		{
			debug.entry( 16384L, logSource, strings[3], jarUrl );
			debug.exit( 16384L, logSource, strings[3] );
		}

		/*
		 * Save the URL until we need it.
		 */
		this.jarUrl = jarUrl;
	} // constructor

	public void verify( X509Certificate [] chain )
		throws JarException, IOException
	{
		if ( debug != null )
			debug.entry( 16384L, logSource, strings[1], chain );

		/*
		 * Qualify the certificate chain.
		 */
		try
		{
			verifyChain( jarUrl, null, chain );
		}
		catch ( NoSuchProviderException nPE )
		{
			if ( debug != null ) 
				debug.exception( 16384L, logSource, strings[1], nPE );
			throw new JarException( strings[2] + 
				jarUrl.toString( ) );
		}
		catch ( java.security.cert.CertificateException cE )
		{
			if ( debug != null ) 
				debug.exception( 16384L, logSource, strings[1], cE );
			throw new JarException( strings[2] + 
				jarUrl.toString( ) );
		}
		if ( debug != null )
			debug.exit( 16384L, logSource, strings[1] );

	} // verify

	/*
	 * getJarFile
	 *
	 * Get the JarFile object for the JAR file specified in the JAR URL.
	 * It is set while the verify method loads that JAR file.
	 */
	public JarFile getJarFile( )
	{
		if ( debug != null )
		{
			debug.entry( 16384L, logSource, strings[35] );
			debug.exit( 16384L, logSource, strings[35], jarFile );
		}
		jarFileRetrieved = true;
		return jarFile;
	} // getJarFile

	private void verifyChain( URL jar, Vector verified, X509Certificate [] chain )
		throws NoSuchProviderException, CertificateException, IOException
	{
		final String tag = strings[0];

		String jarStr = jar.toString( );

		if ( debug != null )
			debug.entry( 8192L, logSource, tag, verified, chain );

		if ( verified == null || ! verified.contains( jarStr ) )
		{
			String classPath = loadAndVerifyJar( jar, chain );
			/*
			 * Add the jar just processed to the verified list
			 */
			if ( verified != null )
				verified.addElement( jarStr );

			if ( classPath != null )
			{
				/*
				 * Create a vector to keep track of the jars being processed,
				 * so that the recursive calls share it.
				 */
				if ( verified == null )
				{
					verified = new Vector( );
					verified.addElement( jarStr );
				}
				verifyClassPath( jar, classPath, verified, chain );
			}
		}

		if ( debug != null)
			debug.exit( 8192L, logSource, tag );
	} // verifyChain

	private void verifyClassPath( URL jar, String classPath,
		Vector verified, X509Certificate [] chain )
		throws NoSuchProviderException, CertificateException, IOException
	{
		final String tag = strings[29];

		if ( debug != null )
		{
			Object [] args = { jar, classPath, verified, chain };
			debug.entry( 8192L, logSource, tag, args );
		}

		/*
		 * Loop through each file in the class path and verify that 
		 * they are signed. 
		 */
		String [] files = parseClassPath( classPath );
		URL fileToVerify;

		try
		{
			for ( int cnt=0; cnt < files.length; cnt++ )
			{
				/*
				 * Create a new URL for the file.
				 */
				fileToVerify = new URL( jar, files[cnt] );
				verifyChain( fileToVerify, verified, chain );
			}
		}
		catch ( MalformedURLException mfe )
		{
			if ( debug != null )
				debug.exception( 8192L, logSource, tag, mfe );
			throw new MalformedURLException( strings[31] +
				jar.toString( ) + strings[28] + strings[30] + mfe );
		}

		if ( debug != null)
			debug.exit( 8192L, logSource, tag );

	} // verifyClassPath

	private String loadAndVerifyJar( URL url, X509Certificate [] certs )
		throws NoSuchProviderException, CertificateException, IOException
	{
		JarFile jar;
		final String tag = strings[19];

		if ( debug != null )
			debug.entry( 8192L, logSource, tag, url, certs );

		/*
		 * Get the JarFile object so we can extract entries from it.  
		 */
		URL javaJarUrl;
		if ( url.getProtocol( ).equalsIgnoreCase( strings[26] ) )
		{
			javaJarUrl = url;
		}
		else
			javaJarUrl = new URL( strings[23] +  
				url.toString( ) + strings[20] );
		try
		{
			jar = (JarFile) 
				AccessController.doPrivileged( new JarFileOpener(this, javaJarUrl ));
		}
		catch ( PrivilegedActionException privE )
		{
			if ( debug != null )
				debug.exception( 8192L, logSource, tag, privE );
			throw new SecurityException( strings[27] + javaJarUrl.toString( ) + privE );
		}

		/*
		 * Read the Jar file content looking for entries that have no
		 * certificates. Read the chunks of 8K so the jar is
		 * verified/cached.
		 */ 
		byte [] cnt = new byte[8 * 1024];
		int c;
		InputStream in;
		Vector entries = new Vector( );
		Enumeration enumer = jar.entries( );
		while ( enumer.hasMoreElements( ) )
		{
			JarEntry entry = (JarEntry) enumer.nextElement( ); 
			entries.addElement( entry );
			in = jar.getInputStream( entry );
			while ( ( c = in.read( cnt, 0, cnt.length ) ) != -1 )
			{
				// Do nothing
			}
			in.close( );
		}

		/*
		 * Save the JAR file of the URL given to the constructor,
		 * since only this one is returned by getJarFile.
		 */
		if ( url.equals( jarUrl ) )
			jarFile = jar;

		/*
		 * Check to see if there is a manifest file.
		 */
		Manifest man = jar.getManifest( );
		if ( man == null )
		{
			if ( debug != null )
				debug.text( 8192L, logSource, tag,
					url.toString( ) + strings[24] );
			throw new JarException( url.toString( ) + strings[24] );
		}

		/*
		 * Examine the entries for certificates.
		 */
		int certIndex;
		Vector knownCerts = new Vector( 2 );
		java.security.cert.Certificate [] jarCerts;
		X509Certificate [] entryChain;
		JarEntry entry;
		enumer = entries.elements( );
		while ( enumer.hasMoreElements( ) )
		{
			entry = (JarEntry) enumer.nextElement( ); 
			/* Skip directories */
			if ( entry.isDirectory( ) )
				continue;

			jarCerts = entry.getCertificates( );
			if ( jarCerts == null || jarCerts.length == 0 )
			{
				/*
				 * Unsigned entries are allowed only for names with
				 * the expected prefix.
				 */
				if ( entry.getName( ).startsWith(
					strings[21] ) )
				{
					continue;
				}
				if ( debug != null )
					debug.text( 8192L, logSource, tag,
						url.toString( ) + strings[18] );
				throw new JarException( url.toString( ) +
					strings[18] );
			}

			/*
			 * Now test the chain(s). Unfortunately, these are returned
			 * as one long array, so it must be sliced-and-diced
			 * into chains.
			 */
			certIndex = 0;
			boolean verifiedEntry = false;
			while ( ( entryChain = extractChain( jarCerts, certIndex ) ) != null )
			{
				for ( int i=0; i<entryChain.length; ++i )
				{
					if ( knownCerts.contains( entryChain[0] ) )
					{
						verifiedEntry = true;
						break;
					}
					if ( isChainTrusted( entryChain, certs ) )
					{
						verifiedEntry = true;
						knownCerts.addElement( entryChain[0] );
						break;
					}
				}
				certIndex += entryChain.length;
				if ( verifiedEntry )
					break;
			}
			if ( ! verifiedEntry )
			{
				throw new JarException( url.toString( ) +
					strings[25] + strings[22] );
			}
		}
		Attributes attrs = man.getMainAttributes( );
		return attrs.getValue( Attributes.Name.CLASS_PATH );
	} // loadAndVerifyJar

	private String [] parseClassPath( String path )
		throws JarException
	{
		final String tag = strings[32];
		/*
		 * Examine Class-Path os see if additional jars must be
		 * downloaded.
		 */
		if ( debug != null )
			debug.entry( 8192L, logSource, tag, path );
		/*
		 * Parse the path to get the elements.
		 */
		String classPath = path.trim( );
		int space = classPath.indexOf( ' ' );
		boolean lastElement = false;
		String file = null;
		Vector files = new Vector( );
		while ( true )
		{
			if ( space > 0 )
			{
				file = classPath.substring( 0, space );
				classPath = classPath.substring( space + 1 ).trim( );
				space = classPath.indexOf( ' ' );
			}
			else
			{
				file = classPath;
				lastElement = true;
			}
			if ( file.endsWith( strings[33] ) )
			{
				files.addElement( file );
				/*
				 * Test for another classpath element.
				 */
				if ( lastElement )
					break;
			}
			else
			{
				if ( debug != null )
					debug.text( 8192L, logSource, tag,
						strings[34] );
				throw new JarException( strings[34] );
			}
		}
		String [] foo = new String[files.size( )];
		files.copyInto( foo );
		if ( debug != null)
			debug.exit( 8192L, logSource, tag, foo );
		return foo;
	} // parseClassPath

	/*
	 * Test for content compliance and qualifying chain in certs array.
	 */
	private boolean isChainTrusted( X509Certificate [] chain,
		X509Certificate [] trustedCerts )
	{
		if ( debug != null )
			debug.entry( 8192L, logSource, strings[7],
				chain, trustedCerts );

		/*
		 * Content compliance, and each link signed by the next.
		 */
		for ( int i=0; i < chain.length; i++ )
		{
			/* Test for critical extensions */
			X509Certificate x509 = chain[i];
			try
			{
				checkCriticalExtensions( x509, i );
				if ( i + 1 < chain.length )
					x509.verify( chain[i + 1].getPublicKey( ) );
			}
			catch ( Exception e )
			{
				if ( debug != null )
					debug.exception( 8192L, logSource, strings[7], e );
				if ( debug != null )
					debug.exit( 8192L, logSource, strings[9], false );
				return false;
			}
		}

		/*
		 * Look for the last certificate of the chain among the
		 * trusted certificates.
		 */
		X509Certificate cert = chain [ chain.length - 1 ]; 
		for ( int i=0; i < trustedCerts.length; ++i )
		{
			if ( cert.getSubjectDN( ).equals(
				trustedCerts[i].getSubjectDN( ) ) &&
				cert.equals( trustedCerts[i] ) )
			{
				if ( debug != null )
					debug.exit( 8192L, logSource, strings[11], true );
				return true;
			}
		}

		/*
		 * Otherwise try to verify the last certificate against a
		 * trusted issuer certificate.
		 */
		for ( int i=0; i < trustedCerts.length; ++i )
		{
			if ( cert.getIssuerDN( ).equals(
				trustedCerts[i].getSubjectDN( ) ) )
			{
				try
				{
					cert.verify( trustedCerts[i].getPublicKey( ) );
					if ( debug != null )
						debug.exit( 8192L, logSource, strings[8], true );
					return true;
				}
				catch ( Exception e )
				{
					if ( debug != null )
						debug.exception( 8192L, logSource, strings[7], e );
				}
			}
		}

		/*
		 * If the cert was not verified against a trusted root
		 * certificate, then trust has failed.
		 */
		if ( debug != null )
			debug.exit( 8192L, logSource, strings[10], false );
		return false;
	} // isChainTrusted

	private void checkCriticalExtensions( X509Certificate cert,
		int certIndex )
		throws Exception
	{
		if ( debug != null )
			debug.entry( 8192L, logSource, strings[15], cert,
				new Integer( certIndex ) );

		/*
		 * Get critical extensions.
		 */
		Set exts = cert.getCriticalExtensionOIDs( );
		if ( exts == null || exts.size( ) == 0 )
		{
			if ( debug != null )
				debug.exit( 8192L, logSource, strings[16] );
			return;
		}

		/*
		 * Handle the basic constraints extension since it is the
		 * only one implemented at this time.
		 */
		checkBasicConstraints( cert, exts, certIndex );
		if ( debug != null )
			debug.exit( 8192L, logSource, strings[17] );
	} // checkCriticalExtensions

	private void checkBasicConstraints( X509Certificate cert,
		Set exts, int certIndex )
		throws Exception
	{
		if ( debug != null )
		{
			Object [] args = { cert, exts, new Integer( certIndex ) };
			debug.entry( 8192L, logSource, strings[5], args );
		}

		/*
		 * Test the basicConstraints extension.
		 */
		if ( exts != null && ! exts.isEmpty( ) &&
			exts.contains( new String( strings[6] ) ) )
		{
			int pathLen = cert.getBasicConstraints( );
			if ( pathLen >= 0 && certIndex > 0 &&
				( certIndex - 1 ) > pathLen )
			{
				if ( debug != null )
					debug.exit( 8192L, logSource, strings[5], strings[4] );
				throw new Exception( strings[4] );
			}
		}
		if ( debug != null )
			debug.exit( 8192L, logSource, strings[5] );
	} // checkBasicConstraints

	/*
	 * Extract certificates.
	 */
	private X509Certificate [] extractChain( 
		java.security.cert.Certificate [] jarCerts, int index )
	{
		X509Certificate [] chainCerts;
		Vector chainedCerts = new Vector( 3 );
		java.security.cert.Certificate x;
		final String tag = strings[13];

		if ( debug != null )
			debug.entry( 8192L, logSource, tag, jarCerts, new Integer( index ) );

		if ( index > jarCerts.length - 1 )
		{
			if ( debug != null )
				debug.exit( 8192L, logSource, strings[14], null );
			return null;
		}

		/*
		 * Extract all the certificates for a chain.
		 */
		int curIndex = index;
		for ( ; curIndex < jarCerts.length - 1; ++curIndex )
		{
			X509Certificate xl = (X509Certificate) jarCerts[curIndex + 1];
			X509Certificate xc = (X509Certificate) jarCerts[curIndex];
			if ( ! xl.getSubjectDN( ).equals( xc.getIssuerDN( ) ) )
				break;
			chainedCerts.addElement( jarCerts[curIndex] );
		}
		x = jarCerts[curIndex]; 
		chainedCerts.addElement( x );
		chainCerts = new X509Certificate[chainedCerts.size( ) ];
		chainedCerts.copyInto( chainCerts );
		if ( debug != null )
			debug.exit( 8192L, logSource, strings[12], chainCerts );
		return chainCerts;
	} // extractChain

	static Debug getDebug( )
	{
		return debug;
	} // getDebug

	static String getLogSource( )
	{
		return logSource;
	} // getLogSource

	private static char [] toXorChars(String s)
	{
		char [] t = s.toCharArray();

		if (t.length < 2)
		{
			if (t.length != 0)
				t[0] ^= '\172';
		}

		return t;
	}

	private static String xorToString(char [] xorCharValues)
	{
		for (int i = 0; i < xorCharValues.length; i++)
		{
			int b = xorCharValues[i] ^ (char)((i % 5) == 4 ? 'z' : (char)((i % 5) == 3 ? 't' : ((i % 5) == 2 ? '[' : ((i % 5) == 1 ? '6' : ']'))));
			xorCharValues[i] = (char)b;
		}

		return new String(xorCharValues).intern();
	}
} // class
