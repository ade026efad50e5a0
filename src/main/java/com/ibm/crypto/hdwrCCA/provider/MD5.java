/*
 * Computes MD5 digests as a MessageDigestSpi whose hashing is done by the HIKM CSNBOWHJ call
 * rather than in Java. engineUpdate gathers input into a 2048-byte buffer and passes each full
 * buffer to hashBlock. hashBlock sends the bytes to the native call with a rule string chosen from
 * firstBlock and from whether a digest is wanted; the 128-byte workArea carries the chaining state
 * between those calls. engineDigest sends whatever is left together with an output array, copies
 * out the 16-byte result and resets. Log texts and rule strings come from a static table that the
 * unscramble methods build when the class loads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigestSpi;
import java.util.Arrays;

final public class MD5 extends MessageDigestSpi implements Cloneable {
   // Output size of MD5 algorithm
   private static final int DIGEST_LENGTH = 16;
   // Size of internal block
   private static final int BLOCK_SIZE = 2048;

   /**
    * buffer holds input not yet sent, bufferOffset counts the bytes in it, and bufferLeft is the
    * free space, kept equal to BLOCK_SIZE minus bufferOffset.
    */
   private byte[] buffer;
   private int    bufferOffset;
   private int    bufferLeft;
   /**
    * workArea is the chaining vector passed to every native call, so it must survive between the
    * blocks of one message and be zeroed between messages.
    */
   private byte[] workArea;
   private byte[] digestOutput;
   /**
    * firstBlock stays true until the first intermediate block of a message is sent, and hashBlock
    * reads it to pick the rule string.
    */
   private boolean firstBlock = true;
   /**
    * These two static fields are built before the strings table exists, which works because the
    * unscramble helpers use only their arguments.
    */
   private static Debug debug  = Debug.getInstance(unscrambleString(unscrambleChars("")));
   private static String className = unscrambleString(unscrambleChars(""));

   public MD5()
   {
      if (debug != null)
	 debug.entry(16384L, className, strings[6]);
      init();
      if (debug != null)
	   debug.exit(16384L, className, strings[6]);
   }

   /**
    * Runs the no-arg constructor first, then replaces every array with a clone of the source's, so
    * the copy and the source can be updated independently.
    */
   private MD5(MD5 pmd5)
   {
      this();
      if (debug != null)
	 debug.entry(8192L, className, strings[6], pmd5);
      buffer       = pmd5.buffer.clone();
      bufferOffset = pmd5.bufferOffset;
      bufferLeft   = pmd5.bufferLeft;
      workArea     = pmd5.workArea.clone();

      digestOutput = pmd5.digestOutput.clone();
      firstBlock   = pmd5.firstBlock;
      if (debug != null)
	 debug.entry(8192L, className, strings[6]);
   }

   public void init()
   {
      if (debug != null)
	 debug.entry(16384L, className, strings[8]);
      // init allocates new arrays, whereas engineReset clears the existing ones in place.
      buffer       = new byte[BLOCK_SIZE];
      bufferOffset = 0;
      bufferLeft   = BLOCK_SIZE;

      // Chaining vector area
      workArea     = new byte[128];

      digestOutput = new byte[DIGEST_LENGTH];
      firstBlock = true;
      if (debug != null)
	 debug.entry(16384L, className, strings[8]);
   }

   @Override
   protected void engineReset()
   {
      if (debug != null)
	 debug.entry(16384L, className, strings[9]);
      // Only the counters are reset here, and the old bytes in buffer stay, but they are never
      // sent because hashBlock reads only up to bufferOffset.
      bufferOffset = 0;
      bufferLeft   = BLOCK_SIZE;

      Arrays.fill(workArea, (byte)0);

      Arrays.fill(digestOutput, (byte)0);
      firstBlock = true;
      if (debug != null)
	 debug.exit(16384L, className, strings[9]);
   }

   @Override
   protected int engineGetDigestLength()
   {
      if (debug != null) {
	 debug.entry(16384L, className, strings[10]);
	 debug.exit(16384L, className, strings[10], DIGEST_LENGTH);
      }
      return DIGEST_LENGTH;
   }

   @Override
   protected synchronized void engineUpdate(byte input)
   {
      if (debug != null)
	 debug.entry(16384L, className, strings[7], new Byte(input));
      // Wrapping the byte in a one-element array sends single bytes down the same buffering path
      // as arrays.
      byte [] tempBuf = new byte[1];
      tempBuf[0] = input;

      engineUpdate(tempBuf, 0, 1);
      if (debug != null)
	 debug.exit(16384L, className, strings[7]);
   }

   @Override
   protected synchronized void engineUpdate(byte [] input,
					    int offset,
					    int length)
   {
      if (debug != null) {
	 Object[] params = new Object[3];
	 params[0] = input;
	 params[1] = new Integer(offset);
	 params[2] = new Integer(length);
	 debug.entry(16384L, className, strings[7], params);
      }
      int bytesRead = 0;

      // Recomputed from bufferOffset so the loop starts from the real free space.
      bufferLeft = BLOCK_SIZE - bufferOffset;

      while (bytesRead < length)
	 {
	 	// For example, with bufferOffset 2000 and length 100, bufferLeft is 48, so 48 bytes fill
	 	// and send the block; the other 52 then go to the else branch, leaving bufferOffset 52. An
	 	// exact fill is sent at once, leaving bufferOffset 0.
	 	if(bufferLeft <= (length-bytesRead))
		{
	   		System.arraycopy(input, (bytesRead+offset), buffer, bufferOffset, bufferLeft);
			// A null output marks an intermediate call that returns no digest.
			hashBlock(buffer, 0, buffer.length, null);
			bytesRead += bufferLeft;
			bufferOffset = 0;
			bufferLeft = BLOCK_SIZE;
		}else{
	   		System.arraycopy(input, (bytesRead+offset), buffer, bufferOffset, (length - bytesRead));
			bufferOffset += (length - bytesRead);
			bufferLeft = BLOCK_SIZE - bufferOffset;
			bytesRead = length;
		}
	}
      if (debug != null)
	 debug.exit(16384L, className, strings[7]);
   }

   @Override
   protected byte[] engineDigest()
   {
      if (debug != null)
	 debug.entry(16384L, className, strings[4]);
      byte output[] = new byte[DIGEST_LENGTH];

      // Sends the bufferOffset bytes still held, which may be zero, as the final call, and the
      // non-null output receives the digest.
      hashBlock(buffer, 0, bufferOffset, output);
      // Resetting after the final call readies the object for a new message.
      engineReset();
      if (debug != null)
	 debug.exit(16384L, className, strings[4], output);
      return output;
   }

   @Override
   protected int engineDigest(byte[] buf, int offset, int len)
                              throws DigestException
   {
      if (debug != null) {
	 Object[] params = new Object[3];
	 params[0] = buf;
	 params[1] = new Integer(offset);
	 params[2] = new Integer(len);
	 debug.entry(16384L, className, strings[4], params);
      }
      byte output[] = new byte [DIGEST_LENGTH];

      hashBlock(buffer, 0, bufferOffset, output);

      // len must be at least 16: len 20 passes, while len 10 throws.
      if (len < DIGEST_LENGTH)
      {
	 if (debug != null)
	    debug.text(16384L, className,
		       strings[4], strings[1]);
	 throw new DigestException(strings[3]);
      }

      // buf must also hold 16 bytes from offset: with a buf of length 20, offset 8 leaves 12 and
      // throws.
      if ((buf.length - offset) < DIGEST_LENGTH)
      {
	 if (debug != null)
	    debug.text(16384L, className,
		       strings[4], strings[0]);
	 throw new DigestException(strings[2]);
      }

      System.arraycopy(output, 0, buf, offset, DIGEST_LENGTH);

      engineReset();
      if (debug != null)
	 debug.exit(16384L, className,
		    strings[4], DIGEST_LENGTH);
      return DIGEST_LENGTH;
   }

   @Override
   public Object clone()
   {
      MD5 clonedObj = null;
      if (debug != null)
	 debug.entry(16384L, className, strings[5]);
      try
	 {
	    // super.clone copies the primitive fields, firstBlock included, and the arrays are then
	    // cloned so the two objects share no buffer or chaining state.
	    clonedObj = (MD5) super.clone();
	    clonedObj.buffer = buffer.clone();
	    clonedObj.bufferOffset = bufferOffset;
	    clonedObj.bufferLeft = bufferLeft;
	    clonedObj.workArea = workArea.clone();
	    clonedObj.digestOutput = digestOutput.clone();
	    if (debug != null)
	       debug.exit(16384L, className, strings[5], clonedObj);
	    return clonedObj;
	 }
      catch (CloneNotSupportedException e)
	 {
	    if (debug != null)
	       debug.exception(16384L, className, strings[5], e);
	 }
      // Reached only when super.clone throws, in which case null is returned.
      if (debug != null)
	 debug.exit(16384L, className, strings[5], clonedObj);
      return clonedObj;
   }

    /**
     * Hashes buffer from bufOffset up to length through one native call, updating workArea and
     * digestOutput. When output is non-null the call is treated as final and the 16-byte digest is
     * copied into output.
     */
    void hashBlock(byte [] buffer, int bufOffset, int length, byte output[])
	 throws RuntimeException {
	if (debug != null){
	    Object [] params = new Object[4];
	    params[0] = buffer;
	    params[1] = new Integer(bufOffset);
	    params[2] = new Integer(length);
	    params[3] = output;
	    debug.entry(16384L, className, strings[21], params);
	}

	// A new native interface object and new result holders are made on each call, so no state is
	// kept besides workArea and digestOutput.
	HIKM HKM = new HIKM();

	hikmNativeInteger returnCode = new hikmNativeInteger(0);
	hikmNativeInteger reasonCode = new hikmNativeInteger(0);
	byte [] exitData = new byte[4];
	hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
	hikmNativeInteger ruleArrayCount = new hikmNativeInteger(2);

	String ruleStr;

	byte [] ruleArray;

	 // The four cases use table entries 16 and 11 for intermediate first and later blocks, and 23
	 // and 18 for final calls that are first or later; firstBlock is cleared only on an
	 // intermediate call.
	 if (output == null){
	     if (firstBlock == true){
		 ruleStr = new String(strings[16]);
		 firstBlock = false;
	     }
	     else
		 ruleStr = new String(strings[11]);
	 }else{
	     if (firstBlock == true)
		 ruleStr = new String(strings[23]);
	     else
		 ruleStr = new String(strings[18]);
	 }
	 try{
	     // The rule bytes use the charset named in table entry 13, and a failure becomes an
	     // unchecked RuntimeException.
	     ruleArray = ruleStr.getBytes(strings[13]);
	 }catch(UnsupportedEncodingException useEx){
	     if (debug != null)
		 debug.text(16384L, className,
			    strings[21], strings[25]);
	     throw new RuntimeException(strings[20]);
	 }

	 // Callers always pass bufOffset 0, so the cleartext length equals length.
	 hikmNativeInteger cleartextLength = new hikmNativeInteger(length - bufOffset);

	 byte [] cleartextKeyToken = new byte[length - bufOffset];

	 hikmNativeInteger chainVectorLength = new hikmNativeInteger(128);
	 hikmNativeInteger outputLength = new hikmNativeInteger(DIGEST_LENGTH);
	 System.arraycopy(buffer, bufOffset, cleartextKeyToken, 0, length - bufOffset);
	 try{
		HKM.CSNBOWHJ (returnCode, 
			      reasonCode, 
			      exitDataLength, 
			      exitData, 
			      ruleArrayCount, 
                              ruleArray, 
	   		      cleartextLength, 
			      cleartextKeyToken, 
			      chainVectorLength, 
			      workArea, 
			      outputLength, 
			      digestOutput);
	 }catch (IllegalArgumentException iaEx){
	     if (debug != null)
		 debug.exception(16384L, className,
				 strings[21], iaEx);
		 throw new RuntimeException(strings[15] + iaEx);

	 }
	 if (debug != null)
	     debug.text(16384L, className,
			strings[21], strings[26]+ returnCode.getValue() +
							  strings[22] + reasonCode.getValue());
	 // A non-zero return code becomes a RuntimeException carrying both the return and reason
	 // codes.
	 if (returnCode.getValue() != 0){
	     if (debug != null)
	     		debug.text(16384L, className,
				strings[21], strings[17] + 
					returnCode.getValue() + strings[12] + reasonCode.getValue());
		 throw new RuntimeException(strings[17] +
					    returnCode.getValue() +
					    strings[24] + reasonCode.getValue());
	 }
	 // Both callers pass a 16-byte output, so exactly DIGEST_LENGTH bytes are copied.
	 if (output != null)
	     System.arraycopy(digestOutput, 0, output, 0,
			      output.length);
	 else
	     if (debug != null)
		 debug.text(16384L, className,
			    strings[21],
			    strings[19]);
	 if (debug != null)
	     debug.exit(16384L, className, strings[14]);
    }
   // Scrambled string table, decoded when the class is loaded.
   private static final String[] strings = unscrambleStringArray(
    new String[] {
 "", "", "", "", "", "", "", "", "", "",
 "", "", "", "", "", "", "", "", "", "",
 "", "", "", "", "", "", ""});

    /**
     * Characters of single-character strings are XORed with 0x66 here before unscrambleString
     * applies its own mask.
     */
    private static final char[] unscrambleChars(String s) {
	char[] clearString = s.toCharArray();
	// Only single-character strings carry the extra mask
	if (clearString.length == 1)
	    clearString[0] ^= 0x66;
	return(clearString);
    }

    /**
     * Each character is XORed with a key that repeats every five positions: index 7 gives 7 % 5 =
     * 2, so it uses 0x18. The result is interned.
     */
    private static final String unscrambleString(char[] s) {
	int maxCounter = s.length;
	for (int i = 0; i < maxCounter; i++) {
	    int encodeByte;
	    switch(i % 5) {
	    case 0: encodeByte = 0x40; break;
	    case 1: encodeByte = 0x24; break;
	    case 2: encodeByte = 0x18; break;
	    case 3: encodeByte = 0x21; break;
	    default: encodeByte = 0x66; break;
	    }
	    s[i] ^= encodeByte;
	}
	return (new String(s).intern());
    }

    /**
     * Replaces each element in place and returns the same array.
     */
    private static final String[] unscrambleStringArray(String[] sArr) {
	for (int i = 0, maxCounter = sArr.length; i < maxCounter; i++)
	    sArr[i] = unscrambleString(unscrambleChars(sArr[i]));
	return sArr;
    }

}
