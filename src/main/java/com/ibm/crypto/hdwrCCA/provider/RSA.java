/*
 * Runs public-key cipher operations and symmetric-key wrapping for RSA keys through native calls
 * on a HIKM instance, working on key tokens rather than raw key numbers. engineInit checks the key
 * against the cipher mode, stores its token (and, for private keys, an external token) and resets
 * the input buffer. Update calls only collect bytes, and doFinal passes the whole buffer to
 * cryptBlock, which picks one native call from paddingMode and isWrapping. engineWrap and
 * engineUnwrap either hand clear keys to a cipher from another installed provider or go through
 * wrapKey, wrapRawKey and unwrapKey, which turn native return and reason codes into results or
 * exceptions. The code holders, sessionData and outputBuffer are instance fields that every native
 * call rewrites, so two operations running at once on one instance would mix their results.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * CipherSpi for one cipher instance. Key state, padding choice and hardware flags persist between
 * operations until the next engineInit or engineSetPadding replaces them.
 */
public final class RSA extends CipherSpi {

    /**
     * Holds the full concatenated input of the most recent doFinal, as taken from buffer just
     * before cryptBlock runs.
     */
    private byte[] input = null;
    /**
     * engineInit creates a new stream each time, so update and doFinal depend on a prior init.
     * doFinal resets it, so each operation starts with no leftover bytes.
     */
    private ByteArrayOutputStream buffer;
    private Cipher cipher = null;
    /**
     * True for DECRYPT_MODE and UNWRAP_MODE, which need a private key. In cryptBlock it selects
     * the decrypt or signature call instead of the encrypt call.
     */
    private boolean isWrapping = false;
    /**
     * Filled only from public keys in engineInit. A later private-key init leaves the earlier
     * value in place.
     */
    private BigInteger modulus = BigInteger.ZERO;
    /**
     * Key token passed to the native calls. Public keys set only this field, while private keys
     * set it together with externalToken. engineInit clears it first.
     */
    private byte[] token = null;
    /**
     * Set only for private keys. cryptBlock uses it in place of token whenever it is non-empty,
     * but unwrapKey uses it only when token is null or empty.
     */
    private byte[] externalToken = null;

    /**
     * Return code from the last native call, where 0 means success. wrapKey, wrapRawKey and
     * unwrapKey swap in new holders before their calls, while cryptBlock reuses the current ones.
     */
    private hikmNativeInteger returnCode = new hikmNativeInteger(0);
    private hikmNativeInteger reasonCode = new hikmNativeInteger(0);

    private HIKM hikm = null;
    /**
     * Passed as the session argument to every native call. The wrap and unwrap paths reset it to
     * an empty array first.
     */
    private byte[] sessionData = new byte[0];
    /**
     * Receives the output of CSNDPKEJ, CSNDPKDJ and CSNDDSGJ. It is allocated once in the
     * constructor with keyBufferSize bytes, and callers copy only outLength bytes out of it.
     */
    private byte[] outputBuffer;
    /**
     * 0 or 1, set by engineSetPadding and read by cryptBlock and by the key-usage check in
     * engineInit. It defaults to 0 when no padding name was ever accepted.
     */
    private int paddingMode = 0;
    private hikmNativeInteger spareInteger;
    private hikmNativeInteger auxCode = new hikmNativeInteger(0);
    private hikmNativeInteger spareCode = new hikmNativeInteger(0);
    /**
     * Set to the outputBuffer size in bits before each call; for example, a 256-byte buffer gives
     * 2048. cryptBlock passes it only to CSNDDSGJ.
     */
    private hikmNativeInteger bitLength = new hikmNativeInteger(0);
    /**
     * Used both ways: it holds the capacity of outputBuffer going into a native call and the
     * number of bytes written coming out.
     */
    private hikmNativeInteger outLength = new hikmNativeInteger(0);
    private boolean rng4096Supported = false;
    /**
     * Also the value returned by engineGetOutputSize and the size of the masked-token buffer in
     * wrapKey.
     */
    private int keyBufferSize = 256; //this will change to 512 if RNG4096 is supported

    /**
     * Static and possibly null. Every trace call is guarded by a null check, so with no Debug
     * instance the class skips all logging work, including the hex dumps.
     */
    private static Debug debug;
    /**
     * Passed as the source argument of every trace call.
     */
    private static java.lang.String debugSource;

    /**
     * Kept so the clear-key branches of engineWrap can initialise another provider's cipher for
     * ENCRYPT_MODE. It is replaced only by a later public-key init.
     */
    private PublicKey publicKey = null;
    /**
     * Kept for the clear-key branches of engineUnwrap, which decrypt with another provider's
     * cipher. It is replaced only by a later private-key init.
     */
    private PrivateKey privateKey = null;

    /**
     * Together with the next five fields, set only by the engineInit overload that receives a
     * CCAAlgorithmParameterSpec. Inits without such a spec leave them as an earlier init set them.
     * aesEnabled chooses between the hardware and clear paths for AES in engineUnwrap.
     */
    private boolean aesEnabled = false;
    /**
     * Chooses between the hardware and clear unwrap paths for DES and DESede keys in engineUnwrap.
     */
    private boolean hwKeyEnabled = false;
    private boolean hwAllowed = false;
    /**
     * unwrapKey clears it when the native call returns 8 with reason 2093. engineUnwrap copies it
     * into the new AES key's storable flag and then sets it back to true, so the clearing affects
     * only that one key.
     */
    private boolean usesDefaultPath = true;
    /**
     * When true, engineUnwrap passes the unwrapped token through SymmetricKeyUtils.deriveKey with
     * label and returns a key built from the result.
     */
    private boolean useLabel = false;
    private String label = null;

    // encrypted strings for class RSA

    private static final String[] strings;

    static {
        // Each entry is built the same way: the literal goes through toXorChars and then
        // xorToString, and the result is stored at the next index. The same two variables are
        // reused for every entry.
        String xorKey0 = "";
        char[] xorValue0 = toXorChars(xorKey0);
        // Indices 0 through 194 are read across the class, so the table length must stay 195 or
        // the highest index will throw ArrayIndexOutOfBoundsException.
        String[] tempStrings = new String[195];
        tempStrings[0] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[1] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[2] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[3] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[4] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[5] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[6] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[7] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[8] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[9] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[10] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[11] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[12] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[13] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[14] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[15] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[16] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[17] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[18] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[19] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[20] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[21] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[22] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[23] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[24] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[25] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[26] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[27] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[28] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[29] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[30] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[31] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[32] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[33] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[34] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[35] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[36] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[37] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[38] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[39] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[40] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[41] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[42] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[43] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[44] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[45] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[46] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[47] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[48] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[49] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[50] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[51] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[52] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[53] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[54] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[55] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[56] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[57] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[58] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[59] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[60] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[61] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[62] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[63] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[64] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[65] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[66] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[67] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[68] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[69] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[70] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[71] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[72] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[73] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[74] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[75] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[76] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[77] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[78] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[79] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[80] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[81] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[82] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[83] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[84] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[85] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[86] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[87] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[88] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[89] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[90] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[91] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[92] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[93] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[94] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[95] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[96] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[97] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[98] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[99] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[100] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[101] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[102] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[103] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[104] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[105] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[106] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[107] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[108] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[109] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[110] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[111] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[112] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[113] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[114] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[115] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[116] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[117] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[118] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[119] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[120] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[121] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[122] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[123] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[124] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[125] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[126] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[127] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[128] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[129] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[130] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[131] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[132] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[133] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[134] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[135] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[136] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[137] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[138] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[139] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[140] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[141] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[142] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[143] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[144] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[145] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[146] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[147] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[148] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[149] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[150] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[151] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[152] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[153] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[154] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[155] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[156] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[157] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[158] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[159] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[160] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[161] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[162] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[163] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[164] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[165] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[166] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[167] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[168] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[169] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[170] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[171] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[172] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[173] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[174] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[175] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[176] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[177] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[178] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[179] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[180] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[181] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[182] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[183] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[184] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[185] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[186] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[187] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[188] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[189] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[190] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[191] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[192] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[193] = xorToString(xorValue0);
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        tempStrings[194] = xorToString(xorValue0);
        // The static field is assigned only after every slot is filled, so no code sees a partly
        // built table.
        strings = tempStrings;
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        // The Debug name comes from the same transformation. If getInstance returns null, all
        // tracing in the class stays off.
        debug = Debug.getInstance(xorToString(xorValue0));
        xorKey0 = "";
        xorValue0 = toXorChars(xorKey0);
        debugSource = xorToString(xorValue0);
    }

    /**
     * Checks the provider before any native object is created. An unverified class throws
     * SecurityException, so the instance never gets a HIKM.
     */
    public RSA() {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[65]);
        }
        // Runs before the verification check. Anything it throws leaves the constructor before
        // HIKM is created.
        IBMJCECCA.checkProvider();
        if (!IBMJCECCA.isVerified(getClass())) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[65], strings[95]);
                debug.exit(16384L, debugSource, strings[65]);
            }
            throw new SecurityException(strings[95]);
        }

        // One HIKM serves every native call this instance makes: encrypt, decrypt, sign, wrap and
        // unwrap.
        hikm = new HIKM();
        // The capability decides the output buffer size for the whole life of the instance: 512
        // bytes when it is supported and 256 otherwise.
        rng4096Supported = CryptoCapabilities.getIs4096RNGLSupported();
        if (true == rng4096Supported) {
            keyBufferSize = 512;
        }
        // Sized once here. engineGetOutputSize reports the same size, and outLength starts from
        // this length on every call.
        outputBuffer = new byte[keyBufferSize];
        
        if (debug != null) {
            // Adds the level and RNG capability to the exit trace, which helps explain the buffer
            // size chosen above.
            String result = new String(CryptoCapabilities.getICSFlevel() + strings[96] + rng4096Supported);
            debug.exit(16384L, debugSource, strings[65], result);
        }
    }

    /**
     * Accepts only a null mode or a mode equal to a single space. Any other string throws
     * NoSuchAlgorithmException whose message includes the rejected mode.
     */
    protected void engineSetMode(java.lang.String mode)
            throws NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[153], mode);
        }
        
        // With a null mode the outer test is true, but the inner null check sends control to the
        // plain exit branch, so null is accepted without error.
        if (mode == null || !mode.equals(" ")) {
            if (mode != null) {
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[153], strings[155] + mode + strings[154]);
                    debug.exit(16384L, debugSource, strings[153]);
                }
                throw new NoSuchAlgorithmException(strings[155] + mode + strings[154]);
            } else {
                if (debug != null) {
                    debug.exit(16384L, debugSource, strings[153]);
                }
            }
        } else if (debug != null) {
            debug.exit(16384L, debugSource, strings[153]);
        }
        
    }

    /**
     * Maps a padding name, compared case-insensitively, to paddingMode 0 or 1. The Cipher
     * framework calls this before engineInit, which matters because engineInit checks hardware key
     * usage against paddingMode.
     */
    protected void engineSetPadding(java.lang.String padding)
            throws NoSuchPaddingException {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[169], padding);
        }

        if (padding.equalsIgnoreCase(strings[172])) {
            if (debug != null) {
                debug.exit(16384L, debugSource, strings[167]);
            }
            // Mode 0 makes cryptBlock use the rule keyword in strings[25] and the encrypt or
            // decrypt calls.
            paddingMode = 0;
        } else if (padding.equalsIgnoreCase(strings[170])) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[169], strings[166]);
                debug.exit(16384L, debugSource, strings[168]);
            }
            // Mode 1 makes cryptBlock use the rule keyword in strings[123]. Private keys then go
            // to CSNDDSGJ, and engineInit accepts a hardware key only if its usage is 3.
            paddingMode = 1;
        } else {
            if (padding == null) {
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[169], strings[166]);
                    debug.exit(16384L, debugSource, strings[169]);
                }
                throw new NoSuchPaddingException(strings[166]);
            }
            if (debug != null) {
                debug.text(16384L, debugSource, strings[169], strings[171] + padding + strings[154]);
                debug.exit(16384L, debugSource, strings[169]);
            }
            // Any name other than the two accepted ones leaves paddingMode unchanged and throws
            // with the name in the message.
            throw new NoSuchPaddingException(strings[171] + padding + strings[154]);
        }
    }

    /**
     * Returns 0 because the cipher works on the whole buffered message in doFinal rather than in
     * fixed blocks.
     */
    protected int engineGetBlockSize() {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[157]);
            debug.exit(16384L, debugSource, strings[157], 0);
        }
        return 0;
    }

    /**
     * Ignores inputLen and returns the outputBuffer capacity, 256 or 512 bytes. That is the most
     * any cryptBlock result can hold.
     */
    protected int engineGetOutputSize(int inputLen) {
        int outputSize;
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[156]);
        }
        outputSize = keyBufferSize;
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[156], outputSize);
        }
        return outputSize;
    }

    /**
     * The cipher has no IV, so the method always returns null.
     */
    protected byte[] engineGetIV() {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[174]);
            debug.exit(16384L, debugSource, strings[174], null);
        }
        return null;
    }

    /**
     * No parameters are kept, so the method returns null, and the AlgorithmParameters overload of
     * engineInit ignores what it receives.
     */
    protected AlgorithmParameters engineGetParameters() {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[173]);
            debug.exit(16384L, debugSource, strings[173], null);
        }
        return null;
    }

    /**
     * Records the key material for the following operations. Public keys are allowed only in
     * ENCRYPT_MODE and WRAP_MODE, and private keys only in DECRYPT_MODE and UNWRAP_MODE. Each
     * accepted key class yields a token from a different source.
     */
    protected void engineInit(int mode, Key key, SecureRandom random)
            throws InvalidKeyException {
        // Per-operation state is cleared before validation, so a failed init still discards any
        // bytes buffered for the previous operation.
        input = null;
        buffer = new ByteArrayOutputStream();
        cipher = null;
        externalToken = null;
        token = null;

        if (debug != null) {
            Object[] inputs= {new Integer(mode), key, random};
            debug.entry(16384L, debugSource, strings[61], inputs);
        }
        // decryption and unwrapping need a private key, all other modes a public key
        if (mode != Cipher.DECRYPT_MODE && mode != Cipher.UNWRAP_MODE) {
            isWrapping = false;
        } else {
            isWrapping = true;
        }

        // A null key is rejected before getAlgorithm is called on it.
        if (key == null) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[61], strings[69]);
                debug.exit(16384L, debugSource, strings[61]);
            }
            throw new InvalidKeyException(strings[69]);
        }
        String keyType = key.getAlgorithm();
        // The key's algorithm name must exactly match strings[65]. The comparison is
        // case-sensitive, and the rejected name goes into the message.
        if (!keyType.equals(strings[65])) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[61], strings[66] + keyType + "");
                debug.exit(16384L, debugSource, strings[61]);
            }
            throw new InvalidKeyException(strings[66] + keyType + "");
        }
        // A public key combined with DECRYPT_MODE or UNWRAP_MODE is rejected, because isWrapping
        // was set from the mode above.
        if (key instanceof PublicKey) {
            if (isWrapping) {
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[61], strings[71]);
                    debug.exit(16384L, debugSource, strings[61]);
                }
                throw new InvalidKeyException(strings[71]);
            }
            // RSAPublicKey here is this package's class, which supplies the token directly. Any
            // exception from its getters becomes InvalidKeyException with the strings[67] message.
            if (key instanceof RSAPublicKey) {
                publicKey = (PublicKey) key;
                try {
                    this.modulus = ((RSAPublicKey) key).getModulus();
                    this.token = ((RSAPublicKey) key).getToken();
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L, debugSource, strings[61], e);
                        debug.text(16384L, debugSource, strings[61], strings[67]);
                        debug.exit(16384L, debugSource, strings[61]);
                    }
                    throw new InvalidKeyException(strings[67]);
                }
            } else {
                // A standard RSAPublicKey from another provider is rebuilt from its encoding into
                // this package's class so that a token can be read from it.
                if (key instanceof java.security.interfaces.RSAPublicKey) {
                    publicKey = (PublicKey) key;
                    RSAPublicKey temp = new RSAPublicKey(key.getEncoded());
                    this.modulus = temp.getModulus();
                    this.token = temp.getToken();
                } else {
                    if (debug != null) {
                        debug.text(16384L, debugSource, strings[61], strings[67]);
                        debug.exit(16384L, debugSource, strings[61]);
                    }
                    // The trace records strings[67], while the thrown exception carries
                    // strings[63].
                    throw new InvalidKeyException(strings[63]);
                }
            }
        } else {
            if (key instanceof PrivateKey) {
                // A private key is accepted only when isWrapping is true, which means DECRYPT_MODE
                // or UNWRAP_MODE.
                if (!isWrapping) {
                    if (debug != null) {
                        debug.text(16384L, debugSource, strings[61], strings[60]);
                        debug.exit(16384L, debugSource, strings[61]);
                    }
                    throw new InvalidKeyException(strings[60]);
                }
                // A hardware key already carries both tokens. cryptBlock later prefers the
                // external token if it is non-empty.
                if (key instanceof RSAPrivateHWKey) {
                    privateKey = (PrivateKey) key;

                    try {
                        RSAPrivateHWKey hwKey = (RSAPrivateHWKey) key;
                        this.token = hwKey.getToken();
                        this.externalToken = hwKey.getExternalKeyToken();
                    } catch (Exception e) {
                        if (debug != null) {
                            debug.exception(16384L, debugSource, strings[61], e);
                            debug.text(16384L, debugSource, strings[61], strings[67]);
                            debug.exit(16384L, debugSource, strings[61]);
                        }
                        throw new InvalidKeyException(strings[67]);
                    }
                } else {
                    // A standard RSAPrivateKey is rebuilt as an RSAPrivateHWKey from its encoding.
                    // Failures keep the original exception's message.
                    if (key instanceof RSAPrivateKey) {
                        privateKey = (PrivateKey) key;
                        if (debug != null) {
                            debug.text(16384L, debugSource, strings[61], strings[68]);
                        }
                        try {
                            RSAPrivateHWKey temp = new RSAPrivateHWKey(key.getEncoded());
                            this.token = temp.getToken();
                            this.externalToken = temp.getExternalKeyToken();
                        } catch (Exception e) {
                            if (debug != null) {
                                debug.exception(16384L, debugSource, strings[61], e);
                                debug.text(16384L, debugSource, strings[61], e.getMessage());
                                debug.exit(16384L, debugSource, strings[61]);
                            }
                            throw new InvalidKeyException(e.getMessage());
                        }
                    } else {
                        if (debug != null) {
                            debug.text(16384L, debugSource, strings[61], strings[64]);
                            debug.exit(16384L, debugSource, strings[61]);
                        }
                        throw new InvalidKeyException(strings[64]);
                    }
                }
            } else {
                // Keys that are neither PublicKey nor PrivateKey end up here.
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[61], strings[62]);
                    debug.exit(16384L, debugSource, strings[61]);
                }
                throw new InvalidKeyException(strings[62]);
            }
        }
        
        // padding mode 1 is only allowed with hardware keys whose usage is 3
        if (key instanceof RSAPrivateHWKey) {
            RSAPrivateHWKey hwKey = (RSAPrivateHWKey) key;
            // For example, a hardware key with usage 2 and paddingMode 1 fails here. Software
            // private keys skip the check because they fail the instanceof test above.
            if (hwKey.getUsage() != 3 &&
                    paddingMode == 1) {
                
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[61], strings[70]);
                    debug.exit(16384L, debugSource, strings[61]);
                }
                // This exception is unchecked. Callers who catch only InvalidKeyException will not
                // catch it, and by this point the token fields already hold the new key.
                throw new InvalidParameterException(strings[70]);
                
            }
        }
        
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[61]);
        }
    }

    /**
     * Reads the hardware type from a CCAAlgorithmParameterSpec before running the normal init.
     * Type 1 enables hardware keys without a label, type 0 enables them with the spec's label, and
     * any other value disables all hardware flags.
     */
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameterSpec params,
                              SecureRandom random)
                              throws InvalidKeyException,
                              InvalidAlgorithmParameterException {

        // A null spec or any other spec class leaves the six flags exactly as an earlier init set
        // them.
        if (params instanceof CCAAlgorithmParameterSpec) {
            byte type = ((CCAAlgorithmParameterSpec) params).getHwType();
            if (type == 1) {
                aesEnabled = true;
                hwKeyEnabled = true;
                hwAllowed = true;
                useLabel = false;
                label = null;
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[61], strings[162]);
                }
            } else if (type == 0) {
                aesEnabled = true;
                hwKeyEnabled = true;
                hwAllowed = true;
                useLabel = true;
                // The label may be null or empty. The trace then shows the placeholder from
                // strings[164] instead of the label.
                label = ((CCAAlgorithmParameterSpec) params).getLabel();
                if (debug != null) {
                    String labelVal = strings[164];
                    if (null != label && 
                        !"".equals(label)) {
                        labelVal = strings[163] + label;
                    }
                    debug.text(16384L, debugSource, strings[61],
                        strings[165] + labelVal);
                }
            } else {
                aesEnabled = false;
                hwKeyEnabled = false;
                hwAllowed = false;
                useLabel = false;
                label = null;
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[61],
                        strings[161]);
                }
            }
        }
        // Validation of the key and mode is the same as in the three-argument init. Only the
        // hardware flags differ.
        this.engineInit(opmode, key, random);
    }

    protected void engineInit(int opmode, Key key,
                              AlgorithmParameters params, SecureRandom random)
                              throws InvalidKeyException,
                              InvalidAlgorithmParameterException {
        // The parameters are ignored, so this behaves exactly like the three-argument init.
        this.engineInit(opmode, key, random);
    }

    /**
     * Only adds the bytes to buffer. Output appears only in doFinal, so every call returns an
     * empty array.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        if (debug != null) {
            Object[] inputs = {input, new Integer(inputOffset), new Integer(inputLen)};
            debug.entry(16384L, debugSource, strings[34], inputs);
        }
        // A null array is skipped instead of written, so a null input adds nothing to the message.
        if (input != null) {
            buffer.write(input, inputOffset, inputLen);
        }

        byte[] tempBytes = new byte[0];
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[34], tempBytes);
        }
        return tempBytes;
    }

    /**
     * Buffers in the same way as the other overload, leaves output untouched and always reports 0
     * bytes written.
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset)
                               throws ShortBufferException {
        int outputLen = 0;
        if (debug != null) {
            Object[] inputs = {input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)};
            debug.entry(16384L, debugSource, strings[34], inputs);
        }

        if (input != null) {
            buffer.write(input, inputOffset, inputLen);
        }

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[34], outputLen);
        }
        return outputLen;
    }

    /**
     * Appends the last chunk, takes everything buffered since init or the previous doFinal as one
     * message, and runs it through cryptBlock. Native failures inside cryptBlock come out as
     * RuntimeException, not as the checked exceptions declared here.
     */
    protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        if (debug != null) {
            Object[] inputs = {input, new Integer(inputOffset), new Integer(inputLen)};
            debug.entry(16384L, debugSource, strings[58], inputs);
        }

        if (input != null) {
            buffer.write(input, inputOffset, inputLen);
        }

        // The buffer is copied into this.input and reset before cryptBlock runs, so even a failed
        // call leaves the next operation with an empty buffer.
        this.input = buffer.toByteArray();
        buffer.reset();

        byte[] output = cryptBlock(this.input, this.input.length);
        if (output == null) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[58], strings[59]);
                debug.exit(16384L, debugSource, strings[58]);
            }
            throw new BadPaddingException(strings[59]);
        }

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[58], output);
        }
        return output;
    }

    /**
     * Same as the array-returning doFinal, except that the result is copied into the caller's
     * array at outputOffset.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                byte[] output, int outputOffset)
            throws IllegalBlockSizeException, ShortBufferException,
            BadPaddingException {
        int outputLen = 0;
        if (debug != null) {
            Object[] inputs = {input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)};
            debug.entry(16384L, debugSource, strings[58], inputs);
        }

        if (input != null) {
            buffer.write(input, inputOffset, inputLen);
        }

        this.input = buffer.toByteArray();
        buffer.reset();

        byte[] result = cryptBlock(this.input, this.input.length);
        if (result == null) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[58], strings[59]);
                debug.exit(16384L, debugSource, strings[58]);
            }
            throw new BadPaddingException(strings[59]);
        }

        // The space check runs after the native call. For example, with output.length 300 and
        // outputOffset 100 there are 200 bytes free, so a 256-byte result throws
        // ShortBufferException. The buffered input has already been consumed, so a retry must
        // supply it again.
        if (result.length > output.length - outputOffset) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[58], strings[160] + (output.length - outputOffset) + strings[158] + result.length + strings[159]);
                debug.exit(16384L, debugSource, strings[58]);
            }
            throw new ShortBufferException(strings[160] + (output.length - outputOffset) + strings[158] + result.length + strings[159]);
        }

        // Copies only the result bytes. Bytes in the caller's array beyond offset plus length are
        // left unchanged.
        System.arraycopy(result, 0, output, outputOffset, result.length);
        outputLen = result.length;

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[58], outputLen);
        }
        return outputLen;
    }

    /**
     * Performs one native operation on the whole message. paddingMode chooses the rule keyword,
     * and isWrapping chooses the call: CSNDPKEJ for public keys, CSNDPKDJ for private keys in mode
     * 0, and CSNDDSGJ for private keys in mode 1. A nonzero return code becomes a RuntimeException
     * carrying the return and reason codes.
     */
    private byte[] cryptBlock(byte[] input, int inputLen) throws RuntimeException {
        String ruleArrayKeyword;
        // Exactly one rule keyword is passed, so the count is 1.
        hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1);
        hikmNativeInteger inLen = new hikmNativeInteger(inputLen);
        hikmNativeInteger zero = new hikmNativeInteger(0);
        // A zero-length fill array paired with the zero length value. Both are passed in the same
        // argument positions to the encrypt and decrypt calls.
        byte[] fill = new byte[0];
        HexDumpEncoder h = null;
        hikmNativeInteger tempLen;
        
        byte[] tempArray;
        
        // The external token wins whenever it is non-empty, so a hardware private key runs with
        // its external token rather than its internal one.
        if (externalToken != null &&
            externalToken.length > 0) {
            tempLen = new hikmNativeInteger(externalToken.length);
            // The native call gets a clone, so any changes it makes do not reach the stored token.
            tempArray = externalToken.clone();
        } else {
            tempLen = new hikmNativeInteger(token.length);
            tempArray = token.clone();
        }
        // The HexDumpEncoder exists only when tracing is on. Every use of h below sits inside a
        // debug null check for that reason.
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[143], input, new Integer(inputLen));
            h = new HexDumpEncoder();
        }
        // Cleared first, then set to the buffer size in bits once the rule array is ready.
        bitLength.setValue(0);

        // Only modes 0 and 1 have a keyword. Any other value throws before any native call.
        if (paddingMode == 0) {
            ruleArrayKeyword = new String(strings[25]);
        } else if (paddingMode == 1) {
            ruleArrayKeyword = new String(strings[123]);

        } else {
            if (debug != null) {
                debug.text(8192L, debugSource, strings[143], strings[128] + paddingMode + "");
                debug.exit(16384L, debugSource, strings[133]);
            }
            throw new RuntimeException(strings[128] + paddingMode + "");
        }
        byte[] ruleArray = null;

        try {
            // The keyword is turned into bytes using the charset named by strings[19]. If that
            // charset is not supported, the failure becomes a RuntimeException.
            ruleArray = ruleArrayKeyword.getBytes(strings[19]);
        } catch (UnsupportedEncodingException ue) {
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[143], ue);
                debug.text(16384L, debugSource, strings[143], strings[8]);
                debug.exit(16384L, debugSource, strings[144]);
            }
            throw new RuntimeException(strings[8]);
        }
        // Capacity going in. For example, with keyBufferSize 512, outLength starts at 512 and
        // bitLength at 4096.
        outLength.setValue(outputBuffer.length);
        bitLength.setValue(outputBuffer.length * 8);
        
        if (paddingMode == 0) {
            // Mode 0 with a public key: CSNDPKEJ receives the message, the key token and
            // outputBuffer.
            if (!isWrapping) {
                if (debug != null) {
                    String sessionDataHex = h.encodeBuffer(sessionData);
                    String ruleArrayHex = h.encodeBuffer(ruleArray);
                    String fillHex = h.encodeBuffer(fill);
                    String tokenHex = h.encodeBuffer(tempArray);
                    String str = strings[48] + returnCode.getValue() + strings[13] + reasonCode.getValue() + strings[3] + auxCode.getValue() + strings[52] + sessionDataHex + strings[17] + ruleArrayCount.getValue() + strings[40] + ruleArrayHex + strings[145] + inLen.getValue() + strings[149] + strings[43] + zero.getValue() + strings[35] + fillHex + strings[51] + tempLen.getValue() + strings[46] + tokenHex + strings[39] + outLength.getValue() + strings[56] + "\n";
                    debug.text(16384L, debugSource, strings[143], str);
                }
                // An IllegalArgumentException from the native layer is rethrown as
                // RuntimeException with the original exception added to the message.
                try {
                    hikm.CSNDPKEJ(returnCode, reasonCode, auxCode, sessionData, ruleArrayCount, ruleArray, inLen, input, zero, fill, tempLen, tempArray, outLength, outputBuffer);
                } catch (IllegalArgumentException e) {
                    if (debug != null) {
                        debug.exception(16384L, debugSource, strings[143], e);
                        debug.text(16384L, debugSource, strings[143], strings[42] + e);
                        debug.exit(16384L, debugSource, strings[129]);
                    }
                    throw new RuntimeException(strings[42] + e);
                }

                if (debug != null) {
                    debug.text(8192L, debugSource, strings[143], strings[50] + returnCode.getValue() + strings[45] + reasonCode.getValue());
                    String sessionDataHex = h.encodeBuffer(sessionData);
                    String ruleArrayHex = h.encodeBuffer(ruleArray);
                    String fillHex = h.encodeBuffer(fill);
                    String tokenHex = h.encodeBuffer(tempArray);
                    String str = strings[37] + returnCode.getValue() + strings[13] + reasonCode.getValue() + strings[3] + auxCode.getValue() + strings[52] + sessionDataHex + strings[17] + ruleArrayCount.getValue() + strings[40] + ruleArrayHex + strings[145] + inLen.getValue() + strings[149] + strings[43] + zero.getValue() + strings[35] + fillHex + strings[51] + tempLen.getValue() + strings[46] + tokenHex + strings[39] + outLength.getValue() + strings[56] + "\n";
                    debug.text(16384L, debugSource, strings[143], str);
                }
                // The output is used only when the return code is 0. Any other value, warnings
                // included, throws with both codes.
                if (returnCode.getValue() != 0) {
                    if (debug != null) {
                        debug.text(8192L, debugSource, strings[143], strings[54] + returnCode.getValue() + strings[20] + reasonCode.getValue());
                        debug.exit(16384L, debugSource, strings[124]);
                    }
                    throw new RuntimeException(strings[54] + returnCode.getValue() + strings[20] + reasonCode.getValue());
                }
                // Copies only the bytes the call reported. For example, a 256-byte result in a
                // 512-byte buffer returns 256 bytes.
                byte[] retArray = new byte[outLength.getValue()];
                System.arraycopy(this.outputBuffer, 0, retArray, 0, this.outLength.getValue());
                if (debug != null) {
                    debug.exit(8192L, debugSource, strings[130], retArray);
                }
                return retArray;
            }
             else {
                // Mode 0 with a private key: CSNDPKDJ takes the same arguments in the same order
                // as the encrypt branch.
                if (debug != null) {
                    String sessionDataHex = h.encodeBuffer(sessionData);
                    String ruleArrayHex = h.encodeBuffer(ruleArray);
                    String fillHex = h.encodeBuffer(fill);
                    String tokenHex = h.encodeBuffer(tempArray);
                    String str = strings[134] + returnCode.getValue() + strings[13] + reasonCode.getValue() + strings[3] + auxCode.getValue() + strings[52] + sessionDataHex + strings[17] + ruleArrayCount.getValue() + strings[40] + ruleArrayHex + strings[145] + inLen.getValue() + strings[149] + strings[43] + zero.getValue() + strings[35] + fillHex + strings[51] + tempLen.getValue() + strings[46] + tokenHex + strings[39] + outLength.getValue() + strings[56] + "\n";
                    debug.text(16384L, debugSource, strings[143], str);
                }
                try {
                    // The decrypted length comes back in outLength and is copied out the same way
                    // as in the encrypt branch.
                    hikm.CSNDPKDJ(returnCode, reasonCode, auxCode, sessionData, ruleArrayCount, ruleArray, inLen, input, zero, fill, tempLen, tempArray, outLength, outputBuffer);
                } catch (IllegalArgumentException e) {
                    if (debug != null) {
                        debug.exception(16384L, debugSource, strings[143], e);
                        debug.text(16384L, debugSource, strings[143], strings[137] + e);
                        debug.exit(16384L, debugSource, strings[140]);
                    }
                    throw new RuntimeException(strings[137] + e);
                }

                if (debug != null) {
                    debug.text(8192L, debugSource, strings[143], strings[146] + returnCode.getValue() + strings[45] + reasonCode.getValue());
                    String sessionDataHex = h.encodeBuffer(sessionData);
                    String ruleArrayHex = h.encodeBuffer(ruleArray);
                    String fillHex = h.encodeBuffer(fill);
                    String tokenHex = h.encodeBuffer(tempArray);
                    String str = strings[150] + returnCode.getValue() + strings[13] + reasonCode.getValue() + strings[3] + auxCode.getValue() + strings[52] + sessionDataHex + strings[17] + ruleArrayCount.getValue() + strings[40] + ruleArrayHex + strings[145] + inLen.getValue() + strings[149] + strings[43] + zero.getValue() + strings[35] + fillHex + strings[51] + tempLen.getValue() + strings[46] + tokenHex + strings[39] + outLength.getValue() + strings[56] + "\n";
                    debug.text(16384L, debugSource, strings[143], str);
                }
                if (returnCode.getValue() != 0) {
                    if (debug != null) {
                        debug.text(8192L, debugSource, strings[143], strings[125] + returnCode.getValue() + strings[20] + reasonCode.getValue());
                        debug.exit(16384L, debugSource, strings[131]);
                    }
                    throw new RuntimeException(strings[125] + returnCode.getValue() + strings[20] + reasonCode.getValue());
                }
                byte[] retArray = new byte[outLength.getValue()];
                System.arraycopy(this.outputBuffer, 0, retArray, 0, this.outLength.getValue());
                if (debug != null) {
                    debug.exit(8192L, debugSource, strings[135], retArray);
                }
                return retArray;
            }
        }
         else if (paddingMode == 1) {

                // Mode 1 with a public key still goes to CSNDPKEJ, but with the mode 1 rule
                // keyword.
                if (!isWrapping) {
                if (debug != null) {
                    String sessionDataHex = h.encodeBuffer(sessionData);
                    String ruleArrayHex = h.encodeBuffer(ruleArray);
                    String fillHex = h.encodeBuffer(fill);
                    String tokenHex = h.encodeBuffer(tempArray);
                    String str = strings[48] + returnCode.getValue() + strings[13] + reasonCode.getValue() + strings[3] + auxCode.getValue() + strings[52] + sessionDataHex + strings[17] + ruleArrayCount.getValue() + strings[40] + ruleArrayHex + strings[145] + inLen.getValue() + strings[149] + strings[43] + zero.getValue() + strings[35] + fillHex + strings[51] + tempLen.getValue() + strings[46] + tokenHex + strings[39] + outLength.getValue() + strings[56] + "\n";
                    debug.text(16384L, debugSource, strings[143], str);
                }

                try {
                    hikm.CSNDPKEJ(returnCode, reasonCode, auxCode, sessionData, ruleArrayCount, ruleArray, inLen, input, zero, fill, tempLen, tempArray, outLength, outputBuffer);
                } catch (IllegalArgumentException e) {
                    if (debug != null) {
                        debug.exception(16384L, debugSource, strings[143], e);
                        debug.text(16384L, debugSource, strings[143], strings[42] + e);
                        debug.exit(16384L, debugSource, strings[138]);
                    }
                    throw new RuntimeException(strings[42] + e);
                }

                if (debug != null) {
                    debug.text(8192L, debugSource, strings[143], strings[50] + returnCode.getValue() + strings[45] + reasonCode.getValue());
                    String sessionDataHex = h.encodeBuffer(sessionData);
                    String ruleArrayHex = h.encodeBuffer(ruleArray);
                    String fillHex = h.encodeBuffer(fill);
                    String tokenHex = h.encodeBuffer(tempArray);
                    String str = strings[37] + returnCode.getValue() + strings[13] + reasonCode.getValue() + strings[3] + auxCode.getValue() + strings[52] + sessionDataHex + strings[17] + ruleArrayCount.getValue() + strings[40] + ruleArrayHex + strings[145] + inLen.getValue() + strings[149] + strings[43] + zero.getValue() + strings[35] + fillHex + strings[51] + tempLen.getValue() + strings[46] + tokenHex + strings[39] + outLength.getValue() + strings[56] + "\n";
                    debug.text(16384L, debugSource, strings[143], str);
                }
                    // The pair return 8 and reason 11008 is checked before the general nonzero
                    // test, so that case gets its own message from strings[147] instead of the
                    // code-based one.
                    if (returnCode.getValue() == 8 && reasonCode.getValue() == 11008) {
                        if (debug != null) {
                            debug.exit(16384L, debugSource, strings[141]);
                        }
                        throw new RuntimeException(strings[147]);
                    }
                    if (returnCode.getValue() != 0) {
                        if (debug != null) {
                            debug.exit(16384L, debugSource, strings[151]);
                        }
                        throw new RuntimeException(strings[54] + returnCode.getValue() + strings[20] + reasonCode.getValue());
                    }
                byte[] retArray = new byte[outLength.getValue()];
                System.arraycopy(this.outputBuffer, 0, retArray, 0, this.outLength.getValue());
                if (debug != null) {
                    debug.exit(8192L, debugSource, strings[126], retArray);
                }
                return retArray;
            } else {
                // Mode 1 with a private key calls CSNDDSGJ. The token comes before the input here,
                // and bitLength is added as an extra argument, unlike the other two calls.
                try {
                    hikm.CSNDDSGJ(returnCode, reasonCode, auxCode, sessionData, ruleArrayCount, ruleArray, tempLen, tempArray, inLen, input, outLength, bitLength, outputBuffer);
                } catch (IllegalArgumentException e) {
                    if (debug != null) {
                        debug.exception(16384L, debugSource, strings[143], e);
                        debug.text(16384L, debugSource, strings[143], strings[132] + e);
                        debug.exit(16384L, debugSource, strings[136]);
                    }
                    throw new RuntimeException(strings[132] + e);
                }

                if (debug != null) {
                    debug.text(8192L, debugSource, strings[143], strings[139] + returnCode.getValue() + strings[45] + reasonCode.getValue());
                }
                // Any nonzero return code throws with the message prefix from strings[148].
                if (returnCode.getValue() != 0) {
                    if (debug != null) {
                        debug.exit(16384L, debugSource, strings[142]);
                    }
                    throw new RuntimeException(strings[148] + returnCode.getValue() + strings[20] + reasonCode.getValue());
                }
                // Stays -1 until the first nonzero byte is found. It then holds that byte's index,
                // and the loop keeps running without changing it.
                int zerosCount = -1;
                //skip any leading 0x00's that may be in output
                for(int i = 0; i < this.outLength.getValue(); i++) {
                    if(this.outputBuffer[i] != 0x00 && zerosCount == -1) {
                        zerosCount = i;
                    }
                }
                // Returns the reported bytes with leading zeros removed. For example, with
                // outLength 4 and a buffer starting 00 00 05 07, zerosCount is 2 and the result is
                // 05 07.
                byte[] retArray = new byte[this.outLength.getValue() - zerosCount];
                System.arraycopy(this.outputBuffer, zerosCount, retArray, 0, this.outLength.getValue()-zerosCount);
                if (debug != null) {
                    debug.exit(8192L, debugSource, strings[152], retArray);
                }
                return retArray;

            }

        } else {
            if (debug != null) {
                debug.text(8192L, debugSource, strings[143], strings[128] + paddingMode + "");
                debug.exit(16384L, debugSource, strings[127]);
            }
            throw new RuntimeException(strings[128] + paddingMode + "");
        }
    }

    /**
     * Ignores the key and reports the largest key length that Cipher allows for the algorithm
     * named by strings[65].
     */
    protected int engineGetKeySize(Key key) {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[194], key);
        }

        // 1024 is returned only when the algorithm lookup throws NoSuchAlgorithmException.
        int size = 1024;
        try {
            size = Cipher.getMaxAllowedKeyLength(strings[65]);
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[194], e);
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[194], size);
        }
        return size;
    }

    /**
     * Chooses the wrap route from the key class and its format. Token-format keys wrap their token
     * and label-format keys wrap their label, both through wrapKey. Clear-format keys, and any
     * other Key class, are encrypted from their encoded bytes by another provider's cipher using
     * publicKey.
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] keyToWrap = null;
        String keyTypeStr = "";
        
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[111], key);
        }
        
        // The type string set here decides the rule keyword and key type number inside wrapKey.
        if (key instanceof DESKey) {
            String type = ((DESKey) key).getFormat();
            keyTypeStr = new String(strings[10]);
            // The three format names in strings[122], strings[106] and strings[118] are checked in
            // turn. A format matching none of them leaves keyToWrap null, which ends in
            // InvalidKeyException.
            if (strings[122].equals(type)) {
                keyToWrap = (((DESKey) key).getToken());
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[111], strings[115]);
                }
            } else if (strings[106].equals(type)) {
                // The label bytes themselves are sent to wrapKey as the key identifier.
                keyToWrap = (((DESKey) key).getLabel());
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[111], strings[99]);
                }
            } else if (strings[118].equals(type)) {
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[111], strings[110]);
                }
                // The cipher comes from the provider named by strings[102] if it is installed, and
                // otherwise from the one named by strings[121].
                String provider = "";
                Cipher rsa;
                try {
                    
                    if (Security.getProvider(strings[102]) == null) {
                        provider = strings[121];
                    } else {
                        provider = strings[102];
                    }
                    // The delegate encrypts with publicKey from the last public-key init. Any
                    // failure on this route, including the empty-encoding check, becomes
                    // InvalidKeyException with a fixed message and the original cause.
                    rsa = Cipher.getInstance(strings[114], provider);
                    rsa.init(Cipher.ENCRYPT_MODE, publicKey);
                    byte[] tempBuffer = key.getEncoded();
                    
                    // A key with no encoding, or an empty one, cannot be encrypted here. The
                    // exception is thrown inside the try, so the catch below rewraps it with the
                    // strings[98] message.
                    if ((tempBuffer == null) || (tempBuffer.length == 0)) {
                        throw new InvalidKeyException(strings[105]);
                    }
                    rsa.update(tempBuffer);
                    return rsa.doFinal();

                } catch (Exception e) {
                    throw new InvalidKeyException(strings[98], e);
                }
            }

        } else if (key instanceof DESedeKey) {
            // DESede keys follow the same three format routes as DES, with their own messages.
            String type = ((DESedeKey) key).getFormat();
            keyTypeStr = new String(strings[28]);
            if (strings[122].equals(type)) {
                keyToWrap = (((DESedeKey) key).getToken());
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[111], strings[109]);
                }
            } else if (strings[106].equals(type)) {
                keyToWrap = (((DESedeKey) key).getLabel());
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[111], strings[101]);
                }
            } else if (strings[118].equals(type)) {
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[111], strings[120]);
                }
                String provider = "";
                Cipher rsa;
                try {
                    
                    if (Security.getProvider(strings[102]) == null) {
                        provider = strings[121];
                    } else {
                        provider = strings[102];
                    }
                    rsa = Cipher.getInstance(strings[114], provider);
                    
                    rsa.init(Cipher.ENCRYPT_MODE, publicKey);
                    byte[] tempBuffer = key.getEncoded();
                    
                    if ((tempBuffer == null) ||
                        (tempBuffer.length == 0)) {
                        throw new InvalidKeyException(strings[113]);
                    }
                    rsa.update(tempBuffer);
                    return rsa.doFinal();
                    
                } catch (Exception e) {
                    throw new InvalidKeyException(strings[104], e);
                }
            }
        } else if (key instanceof AESKey) {
            // AES keys follow the same three format routes. Their type string also turns on the
            // crypto-assist check in wrapKey.
            String type = ((AESKey) key).getFormat();
            keyTypeStr = new String(strings[1]);
            if (strings[122].equals(type)) {
                keyToWrap = (((AESKey) key).getToken());
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[111], strings[117]);
                }
            } else if (strings[106].equals(type)) {
                keyToWrap = (((AESKey) key).getLabel());
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[111], strings[108]);
                }
            } else if (strings[118].equals(type)) {
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[111], strings[100]);
                }
                String provider = "";
                Cipher rsa;
                try {
                    
                    if (Security.getProvider(strings[102]) == null) {
                        provider = strings[121];
                    } else {
                        provider = strings[102];
                    }
                    rsa = Cipher.getInstance(strings[114], provider);
                    rsa.init(Cipher.ENCRYPT_MODE, publicKey);
                    byte[] tempBuffer = key.getEncoded();
                    
                    if ((tempBuffer == null) || (tempBuffer.length == 0)) {
                        throw new InvalidKeyException(strings[119]);
                    }
                    rsa.update(tempBuffer);
                    return rsa.doFinal();
                    
                } catch (Exception e) {
                    throw new InvalidKeyException(strings[112], e);
                }
            }
        } else if (key instanceof Key) {
            // Any Key that is not one of the three symmetric classes goes straight to the delegate
            // cipher, whatever its format.
            if (debug != null) {
              debug.text(16384L, debugSource, strings[111], strings[103]);
            }
            
            String provider = "";
            Cipher rsa;
            try {
                if (Security.getProvider(strings[102]) == null) {
                    provider = strings[121];
                } else {
                    provider = strings[102];
                }
                rsa = Cipher.getInstance(strings[114], provider);
                rsa.init(Cipher.ENCRYPT_MODE, publicKey);
                byte[] tempBuffer = key.getEncoded();
                if ((tempBuffer == null) || (tempBuffer.length == 0)) {
                    throw new InvalidKeyException(strings[97]);
                }
                rsa.update(tempBuffer);
                return rsa.doFinal();
            } catch (Exception e) {
                throw new InvalidKeyException(strings[116], e);
            }
        }
        
        // Reached only by token or label keys. A non-null identifier goes to wrapKey, which
        // returns the native call's output.
        if (null != keyToWrap) {
            byte[] returnBytes = wrapKey(keyToWrap, keyTypeStr);
            if (debug != null) {
                debug.exit(16384L, debugSource, strings[111], returnBytes);
            }
            return returnBytes;
        } else {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[111], strings[107]);
                debug.exit(16384L, debugSource, strings[111]);
            }
            throw new InvalidKeyException(strings[107]);
        }
        
    }

    /**
     * Wraps a key token or label with CSNDSYXJ under this.token. A return code of 8 with certain
     * reasons either continues with the native output or falls back to wrapRawKey. Other failures
     * throw RuntimeException.
     */
    private byte[] wrapKey(byte[] keyToWrap, String keyType) {
        HexDumpEncoder h = null;
        byte[] retArray;
        boolean bitFlag64;
        boolean ICSF7770;
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[5]);
            h = new HexDumpEncoder();
        }
        
        // True only for AES when the capabilities report all three AES sizes as supported. It
        // changes the message when the return code is 12.
        boolean isAESCryptoAssistsPresent = false;
        if (strings[1].equalsIgnoreCase(keyType)) {
            if (true == CryptoCapabilities.getIsAES128CryptoAssistPresent() &&
                true == CryptoCapabilities.getIsAES192CryptoAssistPresent() &&
                true == CryptoCapabilities.getIsAES256CryptoAssistPresent()) {
                isAESCryptoAssistsPresent = true;
            }
        }
        
        // New holders, so codes left from an earlier call cannot be confused with this call's
        // results.
        returnCode = new hikmNativeInteger(0);
        reasonCode = new hikmNativeInteger(0);
        auxCode = new hikmNativeInteger(0);

        sessionData = new byte[0];

        byte[] ruleArray = null;

        hikmNativeInteger keyTypeInteger;
        try {
            String keyAlgType;
            // DES and DESede use keyword strings[25] and key type 1. AES, and any other type
            // string, use strings[30] and key type 2.
            if (strings[10].equals(keyType) ||
                strings[28].equals(keyType)) {
                keyAlgType = new String(strings[25]);
                keyTypeInteger = new hikmNativeInteger(1);
            } else {
                keyAlgType = new String(strings[30]);
                keyTypeInteger = new hikmNativeInteger(2);
            }
            ruleArray = keyAlgType.getBytes(strings[19]);

        } catch (UnsupportedEncodingException ue) {
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[5], ue);
                debug.text(16384L, debugSource, strings[5], strings[8]);
                debug.exit(16384L, debugSource, strings[5]);
            }
            throw new RuntimeException(strings[8]);
        }
        // The identifier length is fixed at 64, whatever the length of the keyToWrap array.
        hikmNativeInteger keyIdentifierLength = new hikmNativeInteger(64);
        byte[] keyIdentifier = keyToWrap.clone();
        // The parameters come from the public key token stored at init. A wrap after a private-key
        // init would use that key's token instead.
        byte[] keyParameters = this.token.clone();
        hikmNativeInteger keyParametersLength = new hikmNativeInteger(keyParameters.length);
        // Capacity equals keyBufferSize, and CSNDSYXJ reports the bytes it wrote back through this
        // holder.
        hikmNativeInteger maskedKeyTokenLength = new hikmNativeInteger(keyBufferSize);
        byte[] maskedKeyToken = new byte[keyBufferSize];
        for (int i = 0; i < maskedKeyToken.length; i++) {
            maskedKeyToken[i] = 0; //initializing buffer to all zeros
        }
        
        // Read once here, for the check below. wrapRawKey and the error handling do not reread it.
        if (CryptoCapabilities.getIs64Bit()) {
            bitFlag64 = true;
        } else {
            bitFlag64 = false;
        }
        
        // Stored once and used to choose between the two reason-code cases for return code 8.
        if (CryptoCapabilities.getIsHCR7770OrLaterPresent()) {
            ICSF7770 = true;
        } else {
            ICSF7770 = false;
        }
        if (debug != null) {
            String levelInfo = strings[21] + CryptoCapabilities.getIs64Bit() +                            strings[9] + CryptoCapabilities.getIsHCR7770OrLaterPresent() + "\n";
            debug.text(16384L, debugSource, strings[5], levelInfo);
        }
        // on 64-bit systems an HCR7770 or later level is required
        if (bitFlag64 && !CryptoCapabilities.getIsHCR7770OrLaterPresent()) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[5], strings[27]);
            }
            throw new IllegalArgumentException(strings[16]);
        }
        
        
        
        if (debug != null) {
            String sessionDataHex = h.encodeBuffer(sessionData);
            String ruleArrayHex = h.encodeBuffer(ruleArray);
            String maskedKeyTokenHex = h.encodeBuffer(maskedKeyToken);
            
            maskedKeyTokenHex = (maskedKeyTokenHex == null) ? "" : maskedKeyTokenHex;
            
            String str = strings[33] +
            returnCode.getValue() + strings[13] +
            reasonCode.getValue() + strings[3] +
            auxCode.getValue() + strings[24] +
            sessionDataHex + strings[17] +
            keyTypeInteger.getValue() + strings[14] +
            ruleArrayHex + strings[4] +
            keyIdentifierLength.getValue() + strings[29] +
            strings[18] +
            keyParametersLength.getValue() + strings[7] +
            strings[32] +
            maskedKeyTokenLength.getValue() + strings[23] +
            maskedKeyTokenHex + "\n";
            debug.text(16384L, debugSource, strings[5], str);
        }
        
        // On return, maskedKeyToken and its length holder carry the wrapped key. An
        // IllegalArgumentException from the native layer becomes a RuntimeException.
        try {
            hikm.CSNDSYXJ(returnCode, reasonCode, auxCode, sessionData, keyTypeInteger, ruleArray, keyIdentifierLength, keyIdentifier, keyParametersLength, keyParameters, maskedKeyTokenLength, maskedKeyToken);
        } catch (IllegalArgumentException e) {
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[5], e);
                debug.text(16384L, debugSource, strings[5], strings[12] + e);
                debug.exit(16384L, debugSource, strings[5]);
            }
            throw new RuntimeException(strings[12] + e);
        }
        if (debug != null) {
            
            String sessionDataHex = h.encodeBuffer(sessionData);
            String ruleArrayHex = h.encodeBuffer(ruleArray);
            String maskedKeyTokenHex = h.encodeBuffer(maskedKeyToken);
            
            maskedKeyTokenHex = (maskedKeyTokenHex == null) ? "" : maskedKeyTokenHex;
            
            String str = strings[2] +
            returnCode.getValue() + strings[13] +
            reasonCode.getValue() + strings[3] +
            auxCode.getValue() + strings[24] +
            sessionDataHex + strings[17] +
            keyTypeInteger.getValue() + strings[14] +
            ruleArrayHex + strings[4] +
            keyIdentifierLength.getValue() + strings[29] +
            strings[18] +
            keyParametersLength.getValue() + strings[7] +
            strings[32] +
            maskedKeyTokenLength.getValue() + strings[23] +
            maskedKeyTokenHex + "\n";
            debug.text(16384L, debugSource, strings[5], str);
        }
            
        // 0 continues, 12 always throws, 8 depends on the reason and the capability level, and any
        // other code throws.
        switch (returnCode.getValue()) {
            
            case 0:
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[5], strings[6]);
                }
                break;
            case 12:
                // Reason 0 for an AES key without all three assists gets a specific message ending
                // in strings[15]. Every other reason under 12 gets the general code-based message.
                if (reasonCode.getValue() == 0
                        && strings[1].equalsIgnoreCase(keyType)
                        && false == isAESCryptoAssistsPresent) {
                    String ret = strings[0] + returnCode.getValue() + strings[26] + reasonCode.getValue() + "" + strings[15];
                    RuntimeException e = new RuntimeException(ret);
                    if (debug != null) {
                        debug.exception(16384L, debugSource, strings[5], e);
                        debug.exit(16384L, debugSource, strings[5]);
                    }
                    throw e;
                } else {
                    RuntimeException e = new RuntimeException(strings[11] + returnCode.getValue() + strings[20] + reasonCode.getValue());
                    if (debug != null) {
                        debug.exception(16384L, debugSource, strings[5], e);
                        debug.exit(16384L, debugSource, strings[5]);
                    }
                    throw e;
                }
            case 8:
                // Reason 2093 without the HCR7770 capability is only logged, and the method goes
                // on to return whatever CSNDSYXJ wrote.
                if (reasonCode.getValue() == 2093 && ICSF7770 == false) {
                    if (debug != null) {
                        debug.text(16384L, debugSource, strings[5], strings[31]);
                    }
                } else if ((reasonCode.getValue() == 3052 || reasonCode.getValue() == 10068) && ICSF7770 == true) {
                    // fall back to wrapping the raw key with CSNDPKEJ
                    if (debug != null) {
                        debug.text(16384L, debugSource, strings[5], strings[22]);
                    }
                    // The raw-wrap result replaces the masked token, and its length is copied into
                    // the holder so that the final copy uses it.
                    maskedKeyToken = wrapRawKey(keyToWrap);
                    maskedKeyTokenLength.setValue(maskedKeyToken.length);
                } else {
                    if (debug != null) {
                        debug.text(16384L, debugSource, strings[5], strings[27]);
                    }
                    throw new RuntimeException(strings[11] + returnCode.getValue() + strings[20] + reasonCode.getValue());
                }
                break;
            // The trace and the exception take different separators, strings[26] and strings[20],
            // between the two codes.
            default:
                String diagnostic = strings[0] + returnCode.getValue() + strings[26] + reasonCode.getValue() +                            "";
                
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[5], diagnostic);
                }
                throw new RuntimeException(strings[0] + returnCode.getValue() + strings[20] + reasonCode.getValue());
        }
        
        // Copies only the reported length. With the fallback, that length comes from wrapRawKey.
        retArray = new byte[maskedKeyTokenLength.getValue()];
        System.arraycopy(maskedKeyToken, 0, retArray, 0, maskedKeyTokenLength.getValue());
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[5], retArray);
        }
        
        return retArray;
    }

    /**
     * Encrypts the key identifier bytes directly with CSNDPKEJ under this.token, using two rule
     * keywords. The output is written to the shared outputBuffer, so it replaces any earlier
     * cryptBlock output there.
     */
    private byte[] wrapRawKey(byte[] keyToWrap) {
        // The count is 2 because the keyword in strings[38] holds two rule keywords.
        hikmNativeInteger ruleArrayCount = new hikmNativeInteger(2);
        HexDumpEncoder h = null;

        returnCode = new hikmNativeInteger(0);
        reasonCode = new hikmNativeInteger(0);
        auxCode = new hikmNativeInteger(0);
        sessionData = new byte[0];

        byte[] ruleArray = null;

        try {
            String keyAlgType = new String(strings[38]);
            ruleArray = keyAlgType.getBytes(strings[19]);

        } catch (UnsupportedEncodingException ue) {
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[55], ue);
                debug.text(16384L, debugSource, strings[55], strings[8]);
                debug.exit(16384L, debugSource, strings[47]);
            }
            throw new RuntimeException(strings[8]);
        }
        // Unlike wrapKey, the length given is the identifier's real length rather than the fixed
        // 64.
        hikmNativeInteger keyIdentifierLength = new hikmNativeInteger(keyToWrap.length);
        byte[] keyIdentifier = keyToWrap.clone();
        byte[] keyParameters = this.token.clone();
        hikmNativeInteger keyParametersLength = new hikmNativeInteger(keyParameters.length);
        // Together with the empty array below, this fills the fill-length and fill slots of
        // CSNDPKEJ with nothing.
        hikmNativeInteger spareInteger0 = new hikmNativeInteger(0);
        byte[] maskedKeyToken = new byte[0];

        // Capacity going into CSNDPKEJ is the full outputBuffer length, 256 or 512 bytes.
        outLength.setValue(outputBuffer.length);

        bitLength.setValue(0);

        bitLength.setValue(outputBuffer.length * 8);

        if (debug != null) {
            debug.entry(16384L, debugSource, strings[55]);
            h = new HexDumpEncoder();
        }

        if (debug != null) {
            String sessionDataHex = h.encodeBuffer(sessionData);
            String ruleArrayHex = h.encodeBuffer(ruleArray);
            String str = strings[48] +
            returnCode.getValue() + strings[13] +
            reasonCode.getValue() + strings[3] +
            auxCode.getValue() + strings[52] +
            sessionDataHex + strings[17] +
            ruleArrayCount.getValue() + strings[40] +
            ruleArrayHex + strings[41] +
            keyIdentifierLength.getValue() + strings[57] +
            strings[43] +
            spareInteger0.getValue() + strings[35] +
            strings[51] +
            keyParametersLength.getValue() + strings[46] +
            strings[39] +
            outLength.getValue() + strings[56] +
            "\n";
            debug.text(16384L, debugSource, strings[55], str);
        }
        try {
            // The arguments are in the same order as in cryptBlock's encrypt call, with the key
            // identifier as the data and the public key token as the key.
            hikm.CSNDPKEJ(returnCode, reasonCode, auxCode, sessionData, ruleArrayCount, ruleArray, keyIdentifierLength, keyIdentifier, spareInteger0, maskedKeyToken, keyParametersLength, keyParameters, outLength, outputBuffer);
        } catch (IllegalArgumentException e) {
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[55], e);
                debug.text(16384L, debugSource, strings[55], strings[42] + e);
                debug.exit(16384L, debugSource, strings[49]);
            }
            throw new RuntimeException(strings[42] + e);
        }
        if (debug != null) {
            
            debug.text(8192L, debugSource, strings[55], strings[50] + returnCode.getValue() + strings[45] + reasonCode.getValue());
            
            String sessionDataHex = h.encodeBuffer(sessionData);
            String ruleArrayHex = h.encodeBuffer(ruleArray);
            String outputHex = h.encodeBuffer(outputBuffer);
            
            outputHex = (outputHex == null) ? "" : outputHex;
            
            String str = strings[37] +
            returnCode.getValue() + strings[13] +
            reasonCode.getValue() + strings[3] +
            auxCode.getValue() + strings[52] +
            sessionDataHex + strings[17] +
            ruleArrayCount.getValue() + strings[40] +
            ruleArrayHex + strings[41] +
            keyIdentifierLength.getValue() + strings[57] +
            strings[43] +
            spareInteger0.getValue() + strings[35] +
            strings[51] +
            keyParametersLength.getValue() + strings[46] +
            strings[39] +
            outLength.getValue() + strings[56] +
            outputHex + "\n";
            debug.text(16384L, debugSource, strings[55], str);
        }
        // Any nonzero return code throws. The trace uses the strings[44] separator, while the
        // exception uses strings[20].
        if (returnCode.getValue() != 0) {
            if (debug != null) {
                debug.text(8192L, debugSource, strings[55], strings[54] + returnCode.getValue() + strings[44] + reasonCode.getValue());
                debug.exit(16384L, debugSource, strings[36]);
            }
            throw new RuntimeException(strings[54] + returnCode.getValue() + strings[20] + reasonCode.getValue());
        }
        // The returned array is a copy, so later calls that rewrite outputBuffer do not change it.
        byte[] retArray = new byte[outLength.getValue()];
        System.arraycopy(this.outputBuffer, 0, retArray, 0, this.outLength.getValue());
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[53], retArray);
        }
        return retArray;
    }

    /**
     * Accepts only SECRET_KEY. The algorithm name, compared case-insensitively, chooses DESede,
     * DES, AES or the generic secret-key branch. Clear paths decrypt with another provider's
     * cipher, and hardware paths call unwrapKey and build a token-format key, optionally derived
     * again through the label.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                               int wrappedKeyType)
                               throws InvalidKeyException,
                               NoSuchAlgorithmException {
        byte[] unwrappedKey = null;
        String keyTypeStr = "";
        
        if (debug != null) {
            Object[] args = {wrappedKey, wrappedKeyAlgorithm, new Integer(wrappedKeyType)};
            debug.entry(16384L, debugSource, strings[185], args);
        }
        
        // Any other wrapped key type, such as a public or private key, is rejected with
        // strings[179].
        if (Cipher.SECRET_KEY == wrappedKeyType) {
            // Either of two names, strings[28] or strings[193], selects DESede. The hardware path
            // then records strings[28] as the type.
            if (strings[28].equalsIgnoreCase(wrappedKeyAlgorithm) ||
                strings[193].equalsIgnoreCase(wrappedKeyAlgorithm)) {
                // With hardware keys off, the wrapped bytes are decrypted with privateKey and
                // returned as a clear-format key, so unwrapKey is not called.
                if (!hwKeyEnabled) {
                    
                    try {
                        String provider = "";
                        if (Security.getProvider(strings[102]) == null) {
                            provider = strings[121];
                        } else {
                            provider = strings[102];
                        }
                        // Same provider choice as in engineWrap. Any exception from lookup, init
                        // or doFinal becomes InvalidKeyException with the original cause.
                        Cipher rsa = Cipher.getInstance(strings[114], provider);
                        rsa.init(Cipher.DECRYPT_MODE, privateKey);
                        unwrappedKey = rsa.doFinal(wrappedKey);
                        if (debug != null) {
                            debug.text(16384L, debugSource, strings[185], strings[182]);
                        }
                        return (new DESedeKey(strings[118], unwrappedKey));
                    } catch (Exception e) {
                        throw new InvalidKeyException(strings[176], e);
                    }
                }
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[185], strings[188]);
                }
                // Only the type is recorded here. The native unwrap runs after the branch chain
                // ends.
                keyTypeStr = new String(strings[28]);
            } else if (strings[10].equalsIgnoreCase(wrappedKeyAlgorithm)) {
                if (!hwKeyEnabled) {
                    
                    try {
                        String provider = "";
                        if (Security.getProvider(strings[102]) == null) {
                            provider = strings[121];
                        } else {
                            provider = strings[102];
                        }
                        Cipher rsa = Cipher.getInstance(strings[114], provider);
                        rsa.init(Cipher.DECRYPT_MODE, privateKey);
                        unwrappedKey = rsa.doFinal(wrappedKey);
                        if (debug != null) {
                            debug.text(16384L, debugSource, strings[185], strings[184]);
                        }
                        return (new DESKey(strings[118], unwrappedKey));
                    } catch (Exception e) {
                        throw new InvalidKeyException(strings[178], e);
                    }
                }
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[185], strings[190]);
                }
                keyTypeStr = new String(strings[10]);
            } else if (strings[1].equalsIgnoreCase(wrappedKeyAlgorithm)) {
                // AES depends on aesEnabled rather than hwKeyEnabled. All three spec types,
                // however, set both flags to the same value.
                if (!aesEnabled) {
                    
                    try {
                        String provider = "";
                        if (Security.getProvider(strings[102]) == null) {
                            provider = strings[121];
                        } else {
                            provider = strings[102];
                        }
                        Cipher rsa = Cipher.getInstance(strings[114], provider);
                        rsa.init(Cipher.DECRYPT_MODE, privateKey);
                        unwrappedKey = rsa.doFinal(wrappedKey);
                        if (debug != null) {
                            debug.text(16384L, debugSource, strings[185], strings[187]);
                        }
                        return (new AESKey(unwrappedKey));
                    } catch (Exception e) {
                        throw new InvalidKeyException(strings[181], e);
                    }
                }
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[185], strings[192]);
                }
                keyTypeStr = new String(strings[1]);
            } else if (strings[175].equalsIgnoreCase(wrappedKeyAlgorithm)) {
                
                // Keys named by strings[175] are always decrypted by the delegate cipher, whatever
                // the hardware flags say, and come back as a SecretKeySpec.
                try {
                    String provider = "";
                    if (Security.getProvider(strings[102]) == null) {
                        provider = strings[121];
                    } else {
                        provider = strings[102];
                    }
                    Cipher rsa = Cipher.getInstance(strings[114], provider);
                    
                    rsa.init(Cipher.DECRYPT_MODE, privateKey);
                    unwrappedKey = rsa.doFinal(wrappedKey);
                    if (debug != null) {
                        debug.text(16384L, debugSource, strings[185], strings[189]);
                    }
                    return (new SecretKeySpec(unwrappedKey, strings[175]));
                } catch (Exception e) {
                    throw new InvalidKeyException(strings[183], e);
                }
            } else {
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[185], strings[177]);
                    debug.exit(16384L, debugSource, strings[185]);
                }
                throw new InvalidKeyException(strings[177]);
            }
        } else {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[185], strings[179]);
                debug.exit(16384L, debugSource, strings[185]);
            }
            throw new InvalidKeyException(strings[179]);
        }
        
        // Reached only by the DES, DESede and AES hardware branches. Each of them sets keyTypeStr,
        // which both unwrapKey and the checks below rely on.
        unwrappedKey = unwrapKey(wrappedKey, keyTypeStr);
        Key unwrappedSymmetricKey;
        // Each type first becomes a token-format key. With a label, its encoding goes through
        // deriveKey and the result replaces it as a label-format key.
        if (strings[10].equals(keyTypeStr)) {
            unwrappedSymmetricKey = new DESKey(strings[122], unwrappedKey);
            if (true == useLabel) {
                try {
                    SymmetricKeyUtils utils = new SymmetricKeyUtils();
                    byte[] tempTokenBytes = unwrappedSymmetricKey.getEncoded();
                    // deriveKey receives label as set by the last spec init, which may be null.
                    // Any failure becomes a RuntimeException with the type-specific prefix.
                    byte[] result = utils.deriveKey(label, tempTokenBytes);
                    unwrappedSymmetricKey = new DESKey(strings[106], result);
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L, debugSource, strings[185], e);
                        debug.exit(16384L, debugSource, strings[185]);
                    }
                    throw new RuntimeException(strings[191] + e.getMessage());
                }
            }
        } else if (strings[28].equals(keyTypeStr)) {
            unwrappedSymmetricKey = new DESedeKey(strings[122], unwrappedKey);
            if (true == useLabel) {
                try {
                    SymmetricKeyUtils utils = new SymmetricKeyUtils();
                    byte[] tempTokenBytes = unwrappedSymmetricKey.getEncoded();
                    byte[] result = utils.deriveKey(label, tempTokenBytes);
                    unwrappedSymmetricKey = new DESedeKey(strings[106], result);
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L, debugSource, strings[185], e);
                        debug.exit(16384L, debugSource, strings[185]);
                    }
                    throw new RuntimeException(strings[186] + e.getMessage());
                }
            }
        } else { //is the AES wrap
            // Every type other than DES or DESede reaches this branch. Only strings[1] can get
            // here from the branches above.
            unwrappedSymmetricKey = new AESKey(strings[122], unwrappedKey);
            ((AESKey) unwrappedSymmetricKey).setCanBeStored(usesDefaultPath);
            // Resets the flag right after use, so a 2093 result from unwrapKey marks only this one
            // key as not storable.
            usesDefaultPath = true;
            // The label-derived AESKey replaces the one marked above and is built without any
            // setCanBeStored call.
            if (true == useLabel) {
                try {
                    SymmetricKeyUtils utils = new SymmetricKeyUtils();
                    byte[] tempTokenBytes = unwrappedSymmetricKey.getEncoded();
                    byte[] result = utils.deriveKey(label, tempTokenBytes);
                    unwrappedSymmetricKey = new AESKey(strings[106], result);
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L, debugSource, strings[185], e);
                        debug.exit(16384L, debugSource, strings[185]);
                    }
                    throw new RuntimeException(strings[180] + e.getMessage());
                }
            }
        }
        
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[185], unwrappedSymmetricKey);
        }
        
        return unwrappedSymmetricKey;
    }

    /**
     * Unwraps with CSNDSYIJ into a 64-byte identifier buffer and returns that whole buffer. Return
     * 0, or return 8 with reason 2093, count as success, and any other result throws. The 2093
     * case also clears usesDefaultPath for engineUnwrap to read.
     */
    private byte[] unwrapKey(byte[] keyToWrap, String keyType) {
        HexDumpEncoder h = null;
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[72], keyToWrap);
            h = new HexDumpEncoder();
        }

        // Same assist check as in wrapKey. It affects only the message when the return code is 12
        // and the reason is 0.
        boolean isAESCryptoAssistsPresent = false;
        if (strings[1].equalsIgnoreCase(keyType)) {
            if (true == CryptoCapabilities.getIsAES128CryptoAssistPresent() &&
                true == CryptoCapabilities.getIsAES192CryptoAssistPresent() &&
                true == CryptoCapabilities.getIsAES256CryptoAssistPresent()) {
                isAESCryptoAssistsPresent = true;
            }
        }
        
        // New code holders and an empty session array, as in wrapKey.
        returnCode = new hikmNativeInteger(0);
        reasonCode = new hikmNativeInteger(0);
        auxCode = new hikmNativeInteger(0);

        sessionData = new byte[0];

        byte[] ruleArray = null;
        hikmNativeInteger keyTypeInteger;
        try {
            String keyUsageType;
            // Same mapping as in wrapKey: DES and DESede get strings[25] and type 1, while
            // everything else gets strings[30] and type 2.
            if (strings[10].equals(keyType) ||
                strings[28].equals(keyType)) {
                keyUsageType = new String(strings[25]);
                keyTypeInteger = new hikmNativeInteger(1);
            } else {
                keyUsageType = new String(strings[30]);
                keyTypeInteger = new hikmNativeInteger(2);
            }
            ruleArray = keyUsageType.getBytes(strings[19]);

        } catch (UnsupportedEncodingException ue) {
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[72], ue);
                debug.text(16384L, debugSource, strings[72], strings[8]);
                debug.exit(16384L, debugSource, strings[72]);
            }
            throw new RuntimeException(strings[8]);
        }
        // The whole wrapped array is passed in as key storage, with its real length.
        hikmNativeInteger keyStorageLength = new hikmNativeInteger(keyToWrap.length);
        byte[] keyStorage = keyToWrap.clone();
        
        hikmNativeInteger keyParametersLength;
        byte[] keyParameters;
        
        // The internal token comes first here, which is the opposite of cryptBlock. externalToken
        // is used only when token is null or empty.
        if (null != token &&
            0 < token.length) {
            keyParametersLength = new hikmNativeInteger(token.length);
            keyParameters = this.token.clone();
        } else {
            keyParametersLength = new hikmNativeInteger(externalToken.length);
            keyParameters = this.externalToken.clone();
        }
        
        // The output has a fixed size of 64 bytes, and all 64 are returned whatever the native
        // call writes into them.
        hikmNativeInteger keyIdentifierLength = new hikmNativeInteger(64);
        byte[] keyIdentifier = new byte[64];
        for (int i = 0; i < keyIdentifier.length; i++) {
            keyIdentifier[i] = 0; //initializing buffer to all zeros
        }
        boolean bitFlag64;

        if (CryptoCapabilities.getIs64Bit()) {
            bitFlag64 = true;
        } else {
            bitFlag64 = false;
        }
        
        if (debug != null) {
            String levelInfo = strings[21] + CryptoCapabilities.getIs64Bit() +                            strings[9] + CryptoCapabilities.getIsHCR7770OrLaterPresent() + "\n";
            debug.text(16384L, debugSource, strings[72], levelInfo);
        }
        // on 64-bit systems an HCR7770 or later level is required
        if (bitFlag64 && !CryptoCapabilities.getIsHCR7770OrLaterPresent()) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[5], strings[86]);
            }
            throw new IllegalArgumentException(strings[79]);
        }
        
        if (debug != null) {
            String sessionDataHex = h.encodeBuffer(sessionData);
            String ruleArrayHex = h.encodeBuffer(ruleArray);
            String keyStorageHex = h.encodeBuffer(keyStorage);
            keyStorageHex = (keyStorageHex == null) ? "" : keyStorageHex;
            String str = strings[88] +
            returnCode.getValue() + strings[81] +
            reasonCode.getValue() + strings[75] +
            auxCode.getValue() + strings[91] +
            sessionDataHex + strings[84] +
            keyTypeInteger.getValue() + strings[78] +
            ruleArrayHex + strings[94] +
            keyStorageLength.getValue() + strings[87] +
            keyStorageHex + strings[80] +
            keyParametersLength.getValue() + strings[74] +
            strings[90] +
            keyIdentifierLength.getValue() + strings[83] +
            "\n";
            debug.text(16384L, debugSource, strings[72], str);
        }
        try {
            // keyIdentifier receives the unwrapped token. An IllegalArgumentException from the
            // native layer becomes a RuntimeException with the strings[77] prefix.
            hikm.CSNDSYIJ(returnCode, reasonCode, auxCode, sessionData, keyTypeInteger, ruleArray, keyStorageLength, keyStorage, keyParametersLength, keyParameters, keyIdentifierLength, keyIdentifier);
        } catch (IllegalArgumentException e) {
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[72], e);
                debug.text(16384L, debugSource, strings[72], strings[77] + e);
                debug.exit(16384L, debugSource, strings[72]);
            }
            throw new RuntimeException(strings[77] + e);
        }
        if (debug != null) {
            String sessionDataHex = h.encodeBuffer(sessionData);
            String ruleArrayHex = h.encodeBuffer(ruleArray);
            String keyStorageHex = h.encodeBuffer(keyStorage);
            String str = strings[93] +
            returnCode.getValue() + strings[81] +
            reasonCode.getValue() + strings[75] +
            auxCode.getValue() + strings[91] +
            sessionDataHex + strings[84] +
            keyTypeInteger.getValue() + strings[78] +
            ruleArrayHex + strings[94] +
            keyStorageLength.getValue() + strings[87] +
            keyStorageHex + strings[80] +
            keyParametersLength.getValue() + strings[74] + strings[90] +
            keyIdentifierLength.getValue() + strings[83] + "\n";
            debug.text(16384L, debugSource, strings[72], str);
        }
          
        // The code mapping follows wrapKey's, except that return 8 with reason 2093 is accepted
        // whatever the HCR7770 level.
        switch (returnCode.getValue()) {
            case 0:
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[72], strings[73]);
                }
                break;
            // Reason 0 for AES without all three assists gets its own message. Any other reason
            // under 12 throws the general message.
            case 12:
                if (reasonCode.getValue() == 0
                    && strings[1].equalsIgnoreCase(keyType)
                    && false == isAESCryptoAssistsPresent) {
                    String ret = strings[76] + returnCode.getValue() + strings[26] + reasonCode.getValue() + "" + strings[92];
                    RuntimeException e = new RuntimeException(ret);
                    if (debug != null) {
                        debug.exception(16384L, debugSource, strings[72], e);
                        debug.exit(16384L, debugSource, strings[72]);
                    }
                    throw e;
                }
                else {
                    RuntimeException e = new RuntimeException(strings[82] + returnCode.getValue() + strings[20] + reasonCode.getValue());
                    if (debug != null) {
                        debug.exception(16384L, debugSource, strings[72], e);
                        debug.exit(16384L, debugSource, strings[72]);
                    }
                    throw e;
                }
            case 8:
                if (reasonCode.getValue() == 2093) {
                    if (debug != null) {
                        debug.text(16384L, debugSource, strings[72], strings[89] + returnCode.getValue() + strings[26] + reasonCode.getValue());
                    }
                    // the resulting AES key is marked as not storable
                    usesDefaultPath = false;
                    break;
                } else {
                    if (debug != null) {
                        debug.text(16384L, debugSource, strings[72], strings[86]);
                    }
                    throw new RuntimeException(strings[82] + returnCode.getValue() + strings[20] + reasonCode.getValue());
                }
            // The trace text uses the strings[76] prefix, while the thrown message uses
            // strings[85].
            default:
                String diagnostic = strings[76] + returnCode.getValue() + strings[26] + reasonCode.getValue() +                            "";
                
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[5], diagnostic);
                }
                throw new RuntimeException(strings[85] + returnCode.getValue() + strings[20] + reasonCode.getValue());
        }
        
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[72], keyIdentifier);
        }
        // The caller wraps these 64 bytes in a key object of the token format named by
        // strings[122].
        return keyIdentifier;
    }

    // first step of decoding the masked string constants
    private static char[] toXorChars(String string) {
        char[] data = string.toCharArray();
        // Only a string of exactly one character is changed, by XOR with 0x4b. Longer strings pass
        // through as plain character arrays.
        if (data.length == 1) {
            data[0] = (char) (data[0] ^ 0x4b);
        }

        return data;
    }

    // second step of decoding the masked string constants
    private static String xorToString(char[] data) {
        // XORs each character in place with a value that cycles with the position modulo 5. For
        // example, position 7 gives 7 % 5 = 2 and uses 65. The array passed in is changed and not
        // reused afterwards.
        int i = data.length;
        for (int j = 0; i > j; j++) {
            char c = data[j];
            int b;
            // Positions 0 to 3 take the values listed first, and every position whose remainder is
            // 4 uses 75.
            switch (j % 5) {
                case 0:
                    b = 31;
                    break;

                case 1:
                    b = 66;
                    break;

                case 2:
                    b = 65;
                    break;

                case 3:
                    b = 73;
                    break;

                default:
                    b = 75;
                    break;
            }
            data[j] = (char) (c ^ b);
        }

        // Interning makes equal results share one String instance. Callers still compare table
        // entries with equals.
        return new String(data).intern();
    }
}
