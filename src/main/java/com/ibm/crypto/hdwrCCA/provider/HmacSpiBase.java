/*
 * Computes HMAC as H(opad || H(ipad || message)) with a software MessageDigest. Init derives both
 * pads from the key, the first update feeds the inner pad, and doFinal closes the inner hash,
 * hashes it under the outer pad and leaves the object ready for a new message under the same key.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

/**
 * HMAC over the message digest named by the subclass, for the Service
 * Provider implementations of the HMAC algorithms (as HmacMD5 does it).
 */
abstract class HmacSpiBase
	extends MacSpi
	implements Cloneable
{

	private MessageDigest digest;
	private byte[] ipad;
	private byte[] opad;
	/**
	 * Tracks whether ipad has already gone into the running inner hash.
	 */
	private boolean firstUpdate = true;
	private final int digestLength;
	private final int blockLength;

	HmacSpiBase(String digestName, int digestLength, int blockLength)
	    throws NoSuchAlgorithmException
	{
		digest = MessageDigest.getInstance(digestName);
		this.digestLength = digestLength;
		this.blockLength = blockLength;
		ipad = new byte[blockLength];
		opad = new byte[blockLength];

		IBMJCECCA.checkProvider();
	}

	@Override
	protected int engineGetMacLength()
	{
		return digestLength;
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params)
	    throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (key == null || !(key instanceof SecretKey))
			throw new InvalidKeyException();
		byte[] rawKey = key.getEncoded();
		if (rawKey == null || rawKey.length == 0)
			throw new InvalidKeyException();
		// Resets first so pending message bytes are dropped and the key hash below starts clean.
		engineReset();
		// Keys longer than a block are hashed first: an 80 byte key with a 64 byte block becomes
		// the digest, which is then zero padded to 64 bytes.
		if (rawKey.length > blockLength)
			rawKey = digest.digest(rawKey);
		byte[] key0 = new byte[blockLength];
		System.arraycopy(rawKey, 0, key0, 0, rawKey.length);
		for (int i = 0; i < blockLength; i++) {
			ipad[i] = (byte) (key0[i] ^ 0x36);
			opad[i] = (byte) (key0[i] ^ 0x5C);
		}
		java.util.Arrays.fill(rawKey, (byte) 0);
		java.util.Arrays.fill(key0, (byte) 0);
	}

	@Override
	protected void engineUpdate(byte input)
	{
		if (firstUpdate) {
			digest.update(ipad);
			firstUpdate = false;
		}
		digest.update(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len)
	{
		if (firstUpdate) {
			digest.update(ipad);
			firstUpdate = false;
		}
		digest.update(input, offset, len);
	}

	@Override
	protected byte[] engineDoFinal()
	{
		// With no data yet, ipad is still fed, so an empty message gives the MAC of zero bytes;
		// firstUpdate ends true either way.
		if (firstUpdate)
			digest.update(ipad);
		else
			firstUpdate = true;
		byte[] result = digest.digest();
		digest.update(opad);
		return digest.digest(result);
	}

	@Override
	protected void engineReset()
	{
		digest.reset();
		firstUpdate = true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Copies the digest and both pads so the clone's running state is independent.
		HmacSpiBase that = (HmacSpiBase) super.clone();
		that.digest = (MessageDigest) digest.clone();
		that.ipad = ipad.clone();
		that.opad = opad.clone();
		return that;
	}
}
