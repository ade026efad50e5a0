/*
 * Produces DSA key pairs through KeyPairUtils, with each initialize overload recording domain
 * parameters, a key-attributes object, an optional label, a key size and a SecureRandom in
 * instance fields that generateKeyPair later reads. When generateKeyPair runs, it fills in
 * whatever is still unset (parameters chosen by keySize, default attributes, a new SecureRandom),
 * then passes them to initDSA and chains buildPublicToken, generateKeyToken and buildKeyPair to
 * build the result. With no initialize call at all, the 512-bit defaults apply. The static
 * initializer fills the shared messages array and the debug tracer before any instance exists, and
 * each trace call is guarded by a null check on debug.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAKeyPairGenerator extends KeyPairGeneratorSpi
{

    /**
     * Default size in bits; if generateKeyPair runs with no initialize call, this value selects
     * the predefined 512-bit parameter set.
     */
    private int keySize = 512;
    /**
     * Null until an initialize overload stores one or generateKeyPair creates one, which is then
     * kept for later calls.
     */
    SecureRandom random = null;
    /**
     * Null means generateKeyPair must derive parameters from keySize through useDefaultParameters.
     */
    private DSAParameterSpec paramSpec;
    private DSAKeyHWAttributes attributes = null;
    /**
     * Null unless a DSAHWKeyParameterSpec supplied it; initialize(int, SecureRandom) clears it,
     * while the DSAParameterSpec branch of the other overload leaves it as it was.
     */
    private byte[] label;
    /**
     * Set once by the static initializer and read by every traced method.
     */
    private static Debug debug;
    private static String debugTag;
    /**
     * Does nothing besides recording entry and exit in the trace when debug is set.
     */
    public void DSAKeyPairGenerator()
    {
        if(debug != null)
        {
            debug.entry(16384L, debugTag, messages[11]);
            debug.exit(16384L, debugTag, messages[11]);
        }
    }

    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException, InvalidParameterException
    {
        if(debug != null)
        {
            Object args[] = {
                params, random
            };
            debug.entry(16384L, debugTag, messages[1], args);
        }
        // The hardware spec carries its own key size, which is validated below; if it yields a
        // null parameter spec, generateKeyPair later picks defaults by that size.
        if(params instanceof DSAHWKeyParameterSpec)
        {
            paramSpec = ((DSAHWKeyParameterSpec)params).getDSAParamSpec();
            attributes = ((DSAHWKeyParameterSpec)params).getAttributes();
            label = ((DSAHWKeyParameterSpec)params).getLabel();
            keySize = ((DSAHWKeyParameterSpec)params).getKeySize();

            // Accepts 512 to 1024 in steps of 64: 576 passes, 1000 fails since 1000 % 64 is 40,
            // and 1088 is over the limit; the fields above are already overwritten when this
            // throws.
            if(keySize < 512 || keySize > 1024 || keySize % 64 != 0)
            {
                if(debug != null)
                    debug.text(16384L, debugTag, messages[1], messages[9]);
                throw new InvalidParameterException(messages[0]);
            }
        } else
        if(params instanceof DSAParameterSpec)
        {
            // keySize and label keep whatever an earlier call set; keySize no longer matters for
            // generation because paramSpec is now non-null.
            paramSpec = (DSAParameterSpec)params;
            attributes = new DSAKeyHWAttributes((byte)0,(byte)3);
        } else
        {
            if(debug != null)
                debug.text(16384L, debugTag, messages[1], messages[8]);
            throw new InvalidAlgorithmParameterException(messages[10]);
        }
        // Reached only by the two accepted branches, so a rejected spec leaves the previous random
        // in place.
        this.random = random;
    }

    public void initialize(int keySize, SecureRandom random)
        throws InvalidParameterException
    {
        if(debug != null)
        {
            Object args[] = {
                new Integer(keySize), random
            };
            debug.entry(16384L, debugTag, messages[1], args);
        }
        if(keySize < 512 || keySize > 1024 || keySize % 64 != 0)
        {
            if(debug != null)
                debug.text(16384L, debugTag, messages[1], messages[0]);
            throw new InvalidParameterException(messages[0]);
        }
        this.keySize = keySize;
        this.random = random;
        // Clearing the parameters makes generateKeyPair choose them again for the new size instead
        // of reusing a spec from an earlier call.
        paramSpec = null;
        attributes = new DSAKeyHWAttributes((byte)0,(byte)3);
        label = null;
    }

    public KeyPair generateKeyPair()
    {
    	KeyPairUtils keyPairUtils = new KeyPairUtils();
        if(debug != null)
            debug.entry(16384L, debugTag, messages[13]);
        // Each field still unset gets its default here, so generateKeyPair also works when
        // initialize was never called.
        if(paramSpec == null)
            useDefaultParameters();
        if(attributes == null)
            attributes = new DSAKeyHWAttributes((byte)0,(byte)3);
        if(random == null)
            random = new SecureRandom();
        try {
			// The size comes from the modulus bit length rather than keySize, so a caller's
			// parameter spec decides it; an InvalidParameterException becomes an InternalError.
			keyPairUtils.initDSA(paramSpec.getP().bitLength(), random, attributes, label,paramSpec);
		} catch (InvalidParameterException e) {
			if(debug != null)
            debug.exception(16384L, debugTag, messages[13],e);
			throw new InternalError(messages[12]);
			
		}
        // buildPublicToken receives null, and its result flows through generateKeyToken into
        // buildKeyPair, all on the KeyPairUtils that initDSA configured.
        KeyPair keyPair = keyPairUtils.buildKeyPair(keyPairUtils.generateKeyToken(keyPairUtils.buildPublicToken((Key)null)));
        if(debug != null)
            debug.exit(16384L, debugTag, messages[13], keyPair);
        return keyPair;
    }
    private static final String messages[];
    // Decodes the message strings and sets up the debug tracing
    static
    {
        // Fourteen slots; the loop fills them in index order and assigns the array to messages
        // only after the last one.
        String as[] = new String[14];
        String as1[] = as;
        int i = 0;
        String s = "";
        int j = -1;
// j acts as a state counter: it starts at -1 so the default branch stores index 0, each case k
// then stores index k+1, and case 12 stores index 13 and leaves the loop.
label0:
        do
        {
            String s1 = fromXoredChars(toXoredChars(s));
            switch(j)
            {
            default:
                as1[i] = s1;
                as1 = as;
                i = 1;
                s = "";
                j = 0;
                break;

            case 0: // '\0'
                as1[i] = s1;
                as1 = as;
                i = 2;
                s = "";
                j = 1;
                break;

            case 1: // '\001'
                as1[i] = s1;
                as1 = as;
                i = 3;
                s = "";
                j = 2;
                break;

            case 2: // '\002'
                as1[i] = s1;
                as1 = as;
                i = 4;
                s = "";
                j = 3;
                break;

            case 3: // '\003'
                as1[i] = s1;
                as1 = as;
                i = 5;
                s = "";
                j = 4;
                break;

            case 4: // '\004'
                as1[i] = s1;
                as1 = as;
                i = 6;
                s = "";
                j = 5;
                break;

            case 5: // '\005'
                as1[i] = s1;
                as1 = as;
                i = 7;
                s = "";
                j = 6;
                break;

            case 6: // '\006'
                as1[i] = s1;
                as1 = as;
                i = 8;
                s = "";
                j = 7;
                break;

            case 7: // '\007'
                as1[i] = s1;
                as1 = as;
                i = 9;
                s = "";
                j = 8;
                break;

            case 8: // '\b'
                as1[i] = s1;
                as1 = as;
                i = 10;
                s = "";
                j = 9;
                break;

            case 9: // '\t'
                as1[i] = s1;
                as1 = as;
                i = 11;
                s = "";
                j = 10;
                break;

            case 10: // '\n'
                as1[i] = s1;
                as1 = as;
                i = 12;
                s = "";
                j = 11;
                break;

            case 11: // '\013'
                as1[i] = s1;
                as1 = as;
                i = 13;
                s = "";
                j = 12;
                break;

            case 12: // '\f'
                as1[i] = s1;
                messages = as;
                break label0;
            }
        } while(true);
// j is still 12 on entry, so the default branch runs first and creates the debug tracer, then case
// 0 sets debugTag and ends the loop.
label1:
        do
        {
            String s2 = fromXoredChars(toXoredChars(s));
            switch(j)
            {
            case 0: // '\0'
                debugTag = s2;
                break label1;

            default:
                debug = Debug.getInstance(s2);
                s = "";
                j = 0;
                break;
            }
        } while(true);
    }

	private void useDefaultParameters()
        throws Error
    {
        if(debug != null)
            debug.entry(8192L, debugTag, messages[6]);
        // Sizes 512, 768 and 1024 use fixed parameter sets from DSAParameterGenerator; any other
        // accepted size, such as 640, falls to the default branch and generates new parameters.
        switch(keySize)
        {
        case 512:
            paramSpec = new DSAParameterSpec(DSAParameterGenerator.p512, DSAParameterGenerator.q512, DSAParameterGenerator.g512);
            if(debug != null)
                debug.exit(8192L, debugTag, messages[2]);
            break;

        case 768:
            paramSpec = new DSAParameterSpec(DSAParameterGenerator.p768, DSAParameterGenerator.q768, DSAParameterGenerator.g768);
            if(debug != null)
                debug.exit(8192L, debugTag, messages[4]);
            break;

        case 1024:
            paramSpec = new DSAParameterSpec(DSAParameterGenerator.p1024, DSAParameterGenerator.q1024, DSAParameterGenerator.g1024);
            if(debug != null)
                debug.exit(8192L, debugTag, messages[7]);
            break;

        default:
            // A failed lookup or conversion is reported as a bare Error, so callers of
            // generateKeyPair see no checked exception.
            AlgorithmParameterGenerator paramGenerator;
            try
            {
                paramGenerator = AlgorithmParameterGenerator.getInstance(messages[3]);
            }
            catch(NoSuchAlgorithmException e)
            {
                if(debug != null)
                    debug.exception(8192L, debugTag, messages[6], e);
                throw new Error();
            }
            // The generated parameters are converted to a DSAParameterSpec so they fill the same
            // field as the fixed sets.
            paramGenerator.init(keySize, random);
            AlgorithmParameters params = paramGenerator.generateParameters();
            try
            {
                paramSpec = params.getParameterSpec(java.security.spec.DSAParameterSpec.class);
            }
            catch(InvalidParameterSpecException e)
            {
                if(debug != null)
                    debug.exception(8192L, debugTag, messages[6], e);
                throw new Error();
            }
            if(debug != null)
                debug.exit(8192L, debugTag, messages[5]);
            break;
        }
    }

    // Single-character strings get their only character masked first
    private static char[] toXoredChars(String in)
    {
        char ac[] = in.toCharArray();
        int i = ac.length;
        // The empty string and strings of two or more characters come back unchanged; only a lone
        // character is XORed with 0x52 before fromXoredChars applies its own key.
        if(i < 2)
        {
            char ac2[] = ac;
            if(i != 0)
            {
                ac2[0] ^= 0x52;
                ac = ac2;
            }
        }
        return ac;
    }

    // Unmasks every character with a key cycling over five values
    private static String fromXoredChars(char ac[])
    {
        int length = ac.length;
        int j = 0;
        while (j < length)
        {
            int key;
            // The key is chosen by position modulo 5, so index 7 uses the same key as index 2,
            // namely 58.
            switch(j % 5)
            {
            case 0:
                key = 121;
                break;

            case 1:
                key = 113;
                break;

            case 2:
                key = 58;
                break;

            case 3:
                key = 96;
                break;

            default:
                key = 82;
                break;
            }
            // XOR is its own inverse, so applying the same key at the same position twice restores
            // a character.
            ac[j] = (char)(ac[j] ^ key);
            j++;
        }

        // intern returns the pooled instance, so equal strings share one object.
        return new String(ac).intern();
    }

	}
