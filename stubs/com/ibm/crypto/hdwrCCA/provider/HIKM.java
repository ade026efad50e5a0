/*
 * Software stand-in for the crypto device's native interface HIKM (JNI verbs of the device API).
 * No device and no native library exist here; each verb keeps the Java signature its callers use.
 *
 * Verbs with real behaviour (the ones a call from the provider's public entry reaches):
 *  - SetupCardInformation: reports the capabilities of the device this code targets by writing
 *    CryptoCapabilities' private static flags, by reflection as the native code does
 *    (CPACF DES/TDES/AES-128/192/256 assist, 4096-bit keys and long RNG, 64-bit, HCR7770 or later, ICSF;
 *    no SHA assist, no PCICA/PCICC/PCIXCC); the level is left zero.
 *  - CSNDDSGJ: DSA signature (BouncyCastle DSASigner) over the hash with the private key of a private key
 *    token, r and s each left-padded to the length of q. Stand-in token: [0] = 0x1E (external) or
 *    0x1F (internal), bytes [8..] = the PKCS#8 DER of the key. Any other key identifier is a label,
 *    and the stand-in keeps no key storage: 8/10012 (not found).
 * Every other verb (CSNBKGNJ, CSNBCKMJ, CSNBSYEJ, CSNBSYDJ, KMAESE, KMDESE, KMAESD, KMDESD, CSNBENCJ,
 * CSNBDECJ, CSNBOWHJ, KXMDSHA, KXMDSHA256, KXMDSHA384, KXMDSHA512, CSNBRNGJ, CSNBRNGLJ, CSNBKRCJ,
 * CSNBKRWJ, CSNBKRDJ, CSNDPKBJ, CSNDPKGJ, CSNDKRCJ, CSNDKRDJ, CSNDPKXJ, CSNDPKIJ, CSNDPKEJ, CSNDPKDJ,
 * CSNDDSVJ, CSNDSYXJ, CSNDSYIJ, CSNDRKDJ) answers return code 8, reason code 0, so that its caller
 * takes its own error path.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.util.BigIntegers;

public class HIKM {

    private static final String[] PRESENT = { "IsCryptoAssistPresent", "IsDESCryptoAssistPresent",
            "Is3DESCryptoAssistPresent", "IsAES128CryptoAssistPresent", "IsAES192CryptoAssistPresent",
            "IsAES256CryptoAssistPresent", "Is4096RNGLSupported", "Is64Bit", "IsHCR7770OrLaterPresent",
            "IsICSFPresent" };

    public void SetupCardInformation(CryptoCapabilities caps, byte[] level) {
        try {
            for (String name : PRESENT) {
                Field f = CryptoCapabilities.class.getDeclaredField(name);
                f.setAccessible(true);
                f.setBoolean(null, true);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * In this stub, ruleCount and ruleArray are never read, so no keyword selects the signature
     * method as it does for the device verb. privKeyIdLen is ignored and the whole privKeyId array
     * is taken as the token. sigBitLen is never set, although the device verb returns the
     * signature's length in bits there.
     */
    public void CSNDDSGJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, hikmNativeInteger privKeyIdLen, byte[] privKeyId,
            hikmNativeInteger hashLen, byte[] hash, hikmNativeInteger sigFieldLen, hikmNativeInteger sigBitLen,
            byte[] sigField) {
        fail(rc, rs);
        if (privKeyId.length < 8 || (privKeyId[0] != 0x1E && privKeyId[0] != 0x1F)) {
            rs.setValue(10012);
            return;
        }
        try {
            AsymmetricKeyParameter key = PrivateKeyFactory.createKey(
                    new ByteArrayInputStream(privKeyId, 8, privKeyId.length - 8));
            // RSA and EC keys end here with 8/0, whereas the device verb also signs with RSA keys.
            if (!(key instanceof DSAPrivateKeyParameters)) {
                return;
            }
            DSASigner signer = new DSASigner();
            signer.init(true, key);
            BigInteger[] sig = signer.generateSignature(Arrays.copyOf(hash, hashLen.getValue()));
            int qLen = (((DSAPrivateKeyParameters) key).getParameters().getQ().bitLength() + 7) / 8;
            System.arraycopy(BigIntegers.asUnsignedByteArray(qLen, sig[0]), 0, sigField, 0, qLen);
            System.arraycopy(BigIntegers.asUnsignedByteArray(qLen, sig[1]), 0, sigField, qLen, qLen);
            sigFieldLen.setValue(2 * qLen);
            rc.setValue(0);
        } catch (Exception e) {
            // a token that holds no usable key: 8/0
        }
    }

    private static void fail(hikmNativeInteger rc, hikmNativeInteger rs) {
        rc.setValue(8);
        rs.setValue(0);
    }

    // ---- verbs no job reaches: return code 8, reason code 0 ----

    public void CSNBKGNJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            byte[] keyForm, byte[] keyLength, byte[] keyType1, byte[] keyType2, byte[] kekId1, byte[] kekId2,
            byte[] genKeyId1, byte[] genKeyId2) {
        fail(rc, rs);
    }

    public void CSNBCKMJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, hikmNativeInteger clearKeyLen, byte[] clearKey,
            byte[] targetKeyId) {
        fail(rc, rs);
    }

    public void CSNBSYEJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, hikmNativeInteger keyIdLen, byte[] keyId,
            hikmNativeInteger keyParmsLen, byte[] keyParms, hikmNativeInteger blockSize, hikmNativeInteger ivLen,
            byte[] iv, hikmNativeInteger chainDataLen, byte[] chainData, hikmNativeInteger clearTextLen,
            byte[] clearText, hikmNativeInteger cipherTextLen, byte[] cipherText, hikmNativeInteger optDataLen,
            byte[] optData) {
        fail(rc, rs);
    }

    public void CSNBSYDJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, hikmNativeInteger keyIdLen, byte[] keyId,
            hikmNativeInteger keyParmsLen, byte[] keyParms, hikmNativeInteger blockSize, hikmNativeInteger ivLen,
            byte[] iv, hikmNativeInteger chainDataLen, byte[] chainData, hikmNativeInteger cipherTextLen,
            byte[] cipherText, hikmNativeInteger clearTextLen, byte[] clearText, hikmNativeInteger optDataLen,
            byte[] optData) {
        fail(rc, rs);
    }

    public void KMAESE(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger ruleCount, byte[] ruleArray,
            hikmNativeInteger keyLen, byte[] key, hikmNativeInteger ivLen, byte[] iv, hikmNativeInteger ocvLen,
            byte[] ocv, hikmNativeInteger textLen, byte[] text, hikmNativeInteger outLen, byte[] out) {
        fail(rc, rs);
    }

    public void KMDESE(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger ruleCount, byte[] ruleArray,
            hikmNativeInteger keyLen, byte[] key, hikmNativeInteger ivLen, byte[] iv, hikmNativeInteger ocvLen,
            byte[] ocv, hikmNativeInteger textLen, byte[] text, hikmNativeInteger outLen, byte[] out) {
        fail(rc, rs);
    }

    public void KMAESD(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger ruleCount, byte[] ruleArray,
            hikmNativeInteger keyLen, byte[] key, hikmNativeInteger ivLen, byte[] iv, hikmNativeInteger ocvLen,
            byte[] ocv, hikmNativeInteger textLen, byte[] text, hikmNativeInteger outLen, byte[] out) {
        fail(rc, rs);
    }

    public void KMDESD(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger ruleCount, byte[] ruleArray,
            hikmNativeInteger keyLen, byte[] key, hikmNativeInteger ivLen, byte[] iv, hikmNativeInteger ocvLen,
            byte[] ocv, hikmNativeInteger textLen, byte[] text, hikmNativeInteger outLen, byte[] out) {
        fail(rc, rs);
    }

    public void CSNBENCJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            byte[] keyId, hikmNativeInteger textLen, byte[] clearText, byte[] iv, hikmNativeInteger ruleCount,
            byte[] ruleArray, hikmNativeInteger padChar, byte[] chainVector, byte[] cipherText) {
        fail(rc, rs);
    }

    public void CSNBDECJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            byte[] keyId, hikmNativeInteger textLen, byte[] cipherText, byte[] iv, hikmNativeInteger ruleCount,
            byte[] ruleArray, byte[] chainVector, byte[] clearText) {
        fail(rc, rs);
    }

    public void CSNBOWHJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, hikmNativeInteger textLen, byte[] text,
            hikmNativeInteger chainVecLen, byte[] chainVec, hikmNativeInteger hashLen, byte[] hash) {
        fail(rc, rs);
    }

    public void KXMDSHA(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger ruleCount, byte[] ruleArray,
            hikmNativeInteger textLen, byte[] text, byte[] chainVec, byte[] hash) {
        fail(rc, rs);
    }

    public void KXMDSHA256(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger ruleCount, byte[] ruleArray,
            hikmNativeInteger textLen, byte[] text, byte[] chainVec, byte[] hash) {
        fail(rc, rs);
    }

    public void KXMDSHA384(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger ruleCount, byte[] ruleArray,
            hikmNativeInteger textLen, byte[] text, byte[] chainVec, byte[] hash) {
        fail(rc, rs);
    }

    public void KXMDSHA512(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger ruleCount, byte[] ruleArray,
            hikmNativeInteger textLen, byte[] text, byte[] chainVec, byte[] hash) {
        fail(rc, rs);
    }

    public void CSNBRNGJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            byte[] form, byte[] randomNumber) {
        // The device verb returns an 8-byte random number in randomNumber; here randomNumber is
        // left untouched and form is not read.
        fail(rc, rs);
    }

    public void CSNBRNGLJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, hikmNativeInteger reservedLen, byte[] reserved,
            hikmNativeInteger randomNumberLen, byte[] randomNumber) {
        fail(rc, rs);
    }

    public void CSNBKRCJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            byte[] keyLabel) {
        fail(rc, rs);
    }

    public void CSNBKRWJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            byte[] keyToken, byte[] keyLabel) {
        fail(rc, rs);
    }

    public void CSNBKRDJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, byte[] keyLabel) {
        fail(rc, rs);
    }

    public void CSNDPKBJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, hikmNativeInteger keyValuesLen, byte[] keyValues,
            hikmNativeInteger privKeyNameLen, byte[] privKeyName, hikmNativeInteger r1Len, byte[] r1,
            hikmNativeInteger r2Len, byte[] r2, hikmNativeInteger r3Len, byte[] r3, hikmNativeInteger r4Len,
            byte[] r4, hikmNativeInteger r5Len, byte[] r5, hikmNativeInteger keyTokenLen, byte[] keyToken) {
        fail(rc, rs);
    }

    public void CSNDPKGJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, hikmNativeInteger regenDataLen, byte[] regenData,
            hikmNativeInteger skeletonLen, byte[] skeleton, byte[] transportKeyId, hikmNativeInteger genKeyLen,
            byte[] genKey) {
        fail(rc, rs);
    }

    public void CSNDKRCJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, byte[] label, hikmNativeInteger tokenLen, byte[] token) {
        fail(rc, rs);
    }

    public void CSNDKRDJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, byte[] label) {
        fail(rc, rs);
    }

    public void CSNDRKDJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, byte[] keyLabel) {
        fail(rc, rs);
    }

    public void CSNDPKXJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, hikmNativeInteger srcKeyIdLen, byte[] srcKeyId,
            hikmNativeInteger tgtTokenLen, byte[] tgtToken) {
        fail(rc, rs);
    }

    public void CSNDPKIJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, hikmNativeInteger srcKeyIdLen, byte[] srcKeyId,
            byte[] importerKeyId, hikmNativeInteger tgtKeyIdLen, byte[] tgtKeyId) {
        fail(rc, rs);
    }

    public void CSNDPKEJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, hikmNativeInteger keyValueLen, byte[] keyValue,
            hikmNativeInteger keyStructLen, byte[] keyStruct, hikmNativeInteger keyIdLen, byte[] keyId,
            hikmNativeInteger encKeyLen, byte[] encKey) {
        fail(rc, rs);
    }

    public void CSNDPKDJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, hikmNativeInteger encKeyLen, byte[] encKey,
            hikmNativeInteger dataStructLen, byte[] dataStruct, hikmNativeInteger keyIdLen, byte[] keyId,
            hikmNativeInteger tgtLen, byte[] tgt) {
        fail(rc, rs);
    }

    public void CSNDDSVJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, hikmNativeInteger pubKeyIdLen, byte[] pubKeyId,
            hikmNativeInteger hashLen, byte[] hash, hikmNativeInteger sigFieldLen, byte[] sigField) {
        // The device verb checks the signature against the public key and hash; here those are
        // never read, so no signature is ever reported valid.
        fail(rc, rs);
    }

    public void CSNDSYXJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, hikmNativeInteger srcKeyIdLen, byte[] srcKeyId,
            hikmNativeInteger transKeyIdLen, byte[] transKeyId, hikmNativeInteger encKeyLen, byte[] encKey) {
        fail(rc, rs);
    }

    public void CSNDSYIJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitDataLen, byte[] exitData,
            hikmNativeInteger ruleCount, byte[] ruleArray, hikmNativeInteger encKeyLen, byte[] encKey,
            hikmNativeInteger privKeyIdLen, byte[] privKeyId, hikmNativeInteger tgtKeyIdLen, byte[] tgtKeyId) {
        fail(rc, rs);
    }
}
