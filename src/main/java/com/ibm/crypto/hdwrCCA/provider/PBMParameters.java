package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

// This class implements the AlgorithmParametersSpi for PBMAC computation.
//

public final class PBMParameters extends java.security.AlgorithmParametersSpi {

    private byte[] salt;
    private com.ibm.security.x509.AlgorithmId owf;
    private int iterationCount;
    private com.ibm.security.x509.AlgorithmId mac;
    private static Debug debug;
    private static String className;
    private static final String[] strings;

    static {
        // Encoded message and method name table
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decodeChars(prepareChars(encoded[i]));
        }
        strings = decoded;
        debug = Debug.getInstance(decodeChars(prepareChars("")));
        className = decodeChars(prepareChars(""));
    }

    /**
     * The default constructor.
     */
    public PBMParameters() { super(); }

    /**
     * Initializes this object with the specified PBMParameterSpec.
     * @param paramSpec the new PBMParameterSpec object.
     * @throws java.security.spec.InvalidParameterSpecException if paramSpec is not an instance
     * of com.ibm.crypto.hdwrCCA.provider.PBMParameterSpec or holds invalid parameters.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws java.security.spec.InvalidParameterSpecException {
        if (debug != null) debug.entry(16384L, className, strings[0], paramSpec);
        if (!(paramSpec instanceof PBMParameterSpec)) {
            if (debug != null) debug.text(16384L, className, strings[0], strings[1]);
            throw new InvalidParameterSpecException(strings[1]);
        }
        salt = ((PBMParameterSpec)paramSpec).getSalt().clone();
        owf = ((PBMParameterSpec)paramSpec).getOwf();
        iterationCount = ((PBMParameterSpec)paramSpec).getIterationCount();
        mac = ((PBMParameterSpec)paramSpec).getMac();
        validate();
        if (debug != null) debug.exit(16384L, className, strings[0]);
    }

    // Validate the parameter set.
    // @throws java.security.spec.InvalidParameterSpecException if invalid or missing parameter data.
    private void validate() throws java.security.spec.InvalidParameterSpecException {
        if (debug != null) debug.entry(8192L, className, strings[11]);
        if ((salt == null) || (salt.length == 0)) {
            if (debug != null) debug.text(8192L, className, strings[11], strings[9]);
            throw new java.security.spec.InvalidParameterSpecException(strings[9]);
        }
        if (owf == null) {
            if (debug != null) debug.text(8192L, className, strings[11], strings[6]);
            throw new java.security.spec.InvalidParameterSpecException(strings[6]);
        }
        String algName = owf.getName();
        if (!algName.equalsIgnoreCase(strings[3])) {
            if (debug != null) debug.text(8192L, className, strings[11], strings[10] + algName + strings[7]);
            throw new java.security.spec.InvalidParameterSpecException(strings[10] + algName + strings[7]);
        }
        if(iterationCount < 1) {
            if (debug != null) debug.text(8192L, className, strings[11], strings[4] + iterationCount + "");
            throw new java.security.spec.InvalidParameterSpecException(strings[4] + iterationCount + "");
        }
        if (mac == null) {
            if (debug != null) debug.text(8192L, className, strings[11], strings[8]);
            throw new java.security.spec.InvalidParameterSpecException(strings[8]);
        }
        algName = mac.getName();
        if (!algName.equalsIgnoreCase(strings[5])) {
            if (debug != null) debug.text(8192L, className, strings[11], strings[2] + algName + strings[7]);
            throw new java.security.spec.InvalidParameterSpecException(strings[2] + algName + strings[7]);
        }
        if (debug != null) debug.exit(8192L, className, strings[11]);
    }

    /**
     * Initializes this object from its DER encoding.
     * @param params the DER encoded parameters.
     * @throws IOException if errors in encoding.
     */
    @Override
    protected void engineInit(byte[] params) throws IOException {
        if (debug != null) debug.entry(16384L, className, strings[0], params);
        try {
            DerValue derv = new DerValue(params);

            if (derv.getTag() != DerValue.tag_Sequence) {
                if (debug != null) debug.text(16384L, className, strings[0], strings[25]);
                throw new IOException(strings[25]);
            }

            derv.getData().reset();

            if (derv.getData().available() == 0) {
                if (debug != null) debug.text(16384L, className, strings[0], strings[28]);
                throw new IOException(strings[28]);
            }
            salt = derv.getData().getOctetString();

            if (derv.getData().available() == 0) {
                if (debug != null) debug.text(16384L, className, strings[0], strings[23]);
                throw new IOException(strings[28]);
            }
            owf = com.ibm.security.x509.AlgorithmId.parse(derv.getData().getDerValue());

            if (derv.getData().available() == 0) {
                if (debug != null) debug.text(16384L, className, strings[0], strings[26]);
                throw new IOException(strings[28]);
            }
            iterationCount = derv.getData().getInteger().intValue();

            if (derv.getData().available() == 0) {
                if (debug != null) debug.text(16384L, className, strings[0], strings[21]);
                throw new IOException(strings[28]);
            }
            mac = com.ibm.security.x509.AlgorithmId.parse(derv.getData().getDerValue());

            if (derv.getData().available() != 0) {
                if (debug != null) debug.text(16384L, className, strings[0], strings[24]);
                throw new IOException(strings[24]);
            }
            try {
                validate();
            } catch (java.security.spec.InvalidParameterSpecException noFormat) {
                if (debug != null) debug.exception(16384L, className, strings[0], noFormat);
                throw new IOException(strings[27] + noFormat);
            }
        } catch (NumberFormatException parseException) {
            if (debug != null) debug.exception(16384L, className, strings[0], parseException);
            throw new IOException(strings[22]);
        }
        if (debug != null) debug.exit(16384L, className, strings[0]);
    }

    /**
     * Format parameter is ignored.
     * @param params the DER encoded parameters.
     * @param format the name of the decoding scheme:
     * this parameter is ignored.
     * @throws IOException if errors in encoding.
     */
    @Override
    protected void engineInit(byte[] params, String format) throws IOException {
        engineInit(params);
    }

    /**
     * Returns a String representation of this AlgorithmParameters object,
     * using the default format.
     * @return a String representation of this AlgorithmParameters object.
     */
    @Override
    protected String engineToString() {
        if (debug != null) debug.entry(16384L, className, strings[12]);
        String result = strings[15];
        com.ibm.misc.HexDumpEncoder hexer = new com.ibm.misc.HexDumpEncoder();
        result = result + hexer.encodeBuffer(salt) + "";
        result = result + strings[13] + owf.toString() + "";
        result = result + strings[16] + iterationCount + "\n";
        result = result + strings[14] + mac.toString() + "";
        if (debug != null) debug.exit(16384L, className, strings[12], result);
        return result;
    }

    /**
     * Returns an ASN.1 der encoding for the parameter set
     * represented by this AlgorithmParameters object.
     * @return the DER Encoding.
     * @throws IOException on errors.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException {
        com.ibm.security.util.DerOutputStream pb = new com.ibm.security.util.DerOutputStream();
        com.ibm.security.util.DerOutputStream pbmParm = new com.ibm.security.util.DerOutputStream();
        if (debug != null) debug.entry(16384L, className, strings[17]);
        pbmParm.putOctetString(salt);
        owf.encode(pbmParm);
        pbmParm.putInteger(BigInteger.valueOf(iterationCount));
        mac.encode(pbmParm);
        pb.write(DerValue.tag_Sequence, pbmParm);
        byte[] encoded = pb.toByteArray();
        if (debug != null) debug.exit(16384L, className, strings[17], encoded);
        return encoded;
    }

    /**
     * This implementation ignores the format parm.
     * @param format the name of the encoding scheme: e.g "DER"
     * @return the encoding in DER
     * @throws IOException on errors.
     */
    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }

    /**
     * Returns a {@code PBMParameterSpec} object
     * (which is assignable to the specified {@code paramSpec} class)
     * that contains the paramaters for the PBMAC algorithm.
     * @param paramSpec the specification class.
     * @return the new parameter set.
     * @throws InvalidParameterSpecException if errors.
     */
    @Override
    protected java.security.spec.AlgorithmParameterSpec
            engineGetParameterSpec(Class paramSpec)
            throws java.security.spec.InvalidParameterSpecException {
        if (debug != null) debug.entry(16384L, className, strings[20], paramSpec);
        try {
            Class spsClazz = Class.forName(strings[18]);

            if (!spsClazz.isAssignableFrom(paramSpec)) {
                if (debug != null) debug.text(16384L, className, strings[20], strings[1]);
                throw new InvalidParameterSpecException(strings[1]);
            }
            PBMParameterSpec retSpec = new PBMParameterSpec(salt, owf, iterationCount, mac);
            if (debug != null) debug.exit(16384L, className, strings[20], retSpec);
            return retSpec;
        } catch (ClassNotFoundException noexist) {
            if (debug != null) debug.exception(16384L, className, strings[20], noexist);
            throw new java.security.spec.InvalidParameterSpecException(strings[19] + noexist.getMessage());
        }
    }

    // Converts an encoded string to chars; a single char is unmasked here.
    private static char[] prepareChars(String javaName) {
        char[] chars = javaName.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x2e;
        return chars;
    }

    // XORs every char with a repeating five-value key and interns the result.
    private static String decodeChars(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int xor;
            switch (i % 5) {
                case 0:
                    xor = 76;
                    break;
                case 1:
                    xor = 84;
                    break;
                case 2:
                    xor = 115;
                    break;
                case 3:
                    xor = 29;
                    break;
                default:
                    xor = 46;
            }
            chars[i] = (char) (chars[i] ^ xor);
            i++;
        }
        return new String(chars).intern();
    }
}
