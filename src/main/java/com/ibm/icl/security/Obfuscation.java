package com.ibm.icl.security;

import java.util.Random;

/**
 * Implements obfuscation of data buffers to render them into data that cannot
 * be put to use directly but must be de-obfuscated. In addition, Obfuscation
 * can encrypt the obfuscated data as well.
 */
public final class Obfuscation {

	///Obfuscated secret key buffer
	private transient byte[] keyBuffer = null;
	
	/** Buffer is not to be encrypted (clear text) */
	public static final int CRYPT_NONE = 0;
	/** Buffer is to be weakly pseudo-encrypted */
	public static final int CRYPT_WEAK = 1;
	/** Buffer is to be strongly pseudo-encrypted */
	public static final int CRYPT_STRONG = 2;
	
	// Obtain an instance of a random number generator.
	private transient Random sr = new Random();

	//Mask patterns used for obfuscation as well as to encrypt the
	//weakly encrypted data
	private static final int[][] masks = { 
		{ 0xB1, 0x0E, 0x42, 0x8C, 0x12, 0x99, 0x50, 0xF3, 0xBB, 0x46, 0x02,
		  0xEB, 0xE8, 0xCD, 0x37, 0x0E, 0x38, 0x99, 0x3C, 0x9C, 0x05, 0x7D,
		  0x7E, 0x0E, 0xB3, 0x94, 0x9F, 0x5B, 0xA0, 0x87, 0xAA, 0x50, 0x04,
		  0x4A, 0x3D, 0xF4, 0x41, 0xBE, 0x31, 0xA4, 0xB4, 0x05, 0xE9, 0xA0,
		  0xFC, 0x81, 0xDC, 0xF2, 0x5C, 0xEB, 0x5B, 0x19, 0x62, 0x9B, 0x0A,
		  0x0B
		},
		{ 0xA5, 0xEA, 0x7A, 0x5A, 0x8F, 0xBD, 0x0E, 0x76, 0x1B, 0xCD, 0x49,
		  0xCE, 0x63, 0xD4, 0x5E, 0x2D, 0xFB, 0x58, 0x77, 0xC4, 0x35, 0x3E,
		  0xF5, 0x33, 0x98, 0x24, 0xCB, 0xD1, 0x1E, 0x60, 0x22, 0x9B, 0xC6,
		  0x57, 0xE0, 0x29, 0x8E, 0xC4, 0x49, 0xDC, 0xB2, 0x9C, 0xA0, 0xEA,
		  0x43, 0xBC, 0x99, 0xB7, 0x3F, 0xBA, 0x98, 0xD8
		},
		{ 0xE0, 0x6A, 0x2C, 0xA9, 0xE0, 0x09, 0xD3, 0x64, 0x10, 0xD7, 0xC3,
		  0x24, 0x14, 0x0D, 0xD7, 0x1F, 0xCB, 0x5F, 0xC4, 0x4A, 0xAD, 0x3E,
		  0xB1, 0x39, 0x5F, 0x90, 0x02, 0x2D, 0xDB, 0xEE, 0xF8, 0x49, 0xE9,
		  0xDD, 0x7F, 0x42, 0x4E, 0x60, 0xE9, 0x46, 0xF4, 0xCF, 0x2F, 0xCE,
		  0xA6, 0x30, 0xF0, 0x76, 0xA5, 0x85, 0xB6, 0x8C, 0xE9, 0x1F, 0x96
		},
		{ 0xF5, 0x09, 0x4D, 0x69, 0xAE, 0xBE, 0x86, 0x4C, 0xFB, 0xC3, 0x3C,
		  0x0B, 0x6A, 0x56, 0xC0, 0x17, 0x9D, 0xB5, 0xBA, 0xAD, 0xA4, 0x29,
		  0x57, 0xB3, 0xBC, 0x7C, 0xA9, 0x3C, 0x16, 0xE9, 0xC9, 0x2D, 0x7E,
		  0x04, 0x95, 0x03, 0x91, 0x8D, 0x92, 0x16, 0xE6, 0x77, 0xEB, 0x9C,
		  0xA2, 0x2D, 0xBF, 0xFF, 0xED, 0x34, 0x5E, 0x9F, 0x91, 0xB5
		}
	};
	
	/**
	 * Default constructor.
	 */
	public Obfuscation() {
	}
	
	/**
	 * Create a random number between lower and upper (inclusive).
	 * @param lower lower limit of randomly generated value
	 * @param upper upper limit of randomly generated value
	 * @return a random value within given limits
	 */
	private final int rnd(final int lower, final int upper) {
		
		// The difference is widened to long so that upper - lower cannot overflow int.
		long rge = (long)upper - lower;
	    int answer;
	
	    do {
	
		    answer = sr.nextInt();
		    if (lower >= 0 && answer < 0) {
				  // Negating Integer.MIN_VALUE leaves it negative, so the loop condition rejects
				  // that result and draws again.
				  answer = -answer;
		    } //if
		    
	    	// For rnd(0, 3), rge is 3, so the result is answer modulo 4, which falls in 0..3.
	    	answer = (int)(answer % (rge + 1) + lower);
	
	    } while (answer < lower || answer > upper);
	
	    return answer;
	} //function

	/**
	 * Obfuscate a buffer.
	 * <p>
	 * The provided buffer is obfuscated with a randomly selected mask. The
	 * resulting buffer (which includes a header within random padding followed
	 * by the actual data and random padding, both obfuscated with the mask),
	 * houses all information needed to recover the original data.
	 * </p>
	 * <p>
	 * The requested pseudo-encryption strength is recorded in the header.
	 * </p>
	 * @param inBuff plain text buffer
	 * @param strength pseudo-encryption mode (CRYPT_WEAK or CRYPT_STRONG)
	 * @return obfuscated buffer, or null for an empty buffer or other mode
	 */
	public final byte[] obfuscateBuffer(final byte[] inBuff, final int strength) {
		
		if (null == inBuff
				|| (CRYPT_WEAK != strength && CRYPT_STRONG != strength)) {
			return null;
		} //if
		
		if (inBuff.length < 1) {
			return null;
		} //if
		
		// Select an obfuscation mask
		int maskNo = rnd(0,(masks.length - 1));
	    // xtra pads the data on both sides with 0..7 random bytes, and it must fit the three
	    // header bits that getExtra reads.
	    int xtra = rnd(0, 7);

	    // Create buffer with required length
	    int len = 11 + inBuff.length + xtra + xtra;
	    // The layout is bytes 0..10, then xtra bytes of padding, the data, and xtra trailing
	    // bytes. For a 32-byte key with xtra 3, len is 49 and the data sits at 14..45.
	    byte[] outBuff = new byte[len];

	    // Fill entire buffer with random values (thus randomly obfuscating it
	    // initially)
	    sr.nextBytes(outBuff);
	     
	    // Copy unobfuscated buffer into obfuscated buffer for later obfuscation
	    System.arraycopy(inBuff, 0, outBuff, 11 + xtra, inBuff.length);

	    // Create obfuscation header:
	    //	* extra space in buffer
	    //	* mask ID	
	    //  * stored pseudo-encryption usage
	    int off = (int)(outBuff[1] & (byte)0x7);
	    // The header byte sits at 2 plus the low three bits of random byte 1, so it falls in 2..9.
	    // That is before the data, which starts at 11 or later, and byte 1 itself is never
	    // overwritten.
	    byte algo = (byte)((strength == CRYPT_STRONG) ?
	    				   (byte)0x89 : (byte)0x81);
	    // Bits 4..6 hold xtra and bits 1..2 hold maskNo. Two bits allow only four masks, which
	    // matches masks.length. Strong and weak buffers differ only in this byte.
	    outBuff[off + 2] = (byte)(algo | (byte)(xtra << 4) | (byte)(maskNo << 1));
	     
	    // Workout obfuscation mask
	    int iarray[] = masks[maskNo];
	    int iarrayLen = iarray.length;

	    // pseudo-encrypt buffer
	    for (int i = (11 + xtra); i < len; i++) {
		   // The mask is indexed by absolute position in the buffer, so decoding must use the same
		   // offsets. The trailing padding is masked as well.
		   outBuff[i] ^= (byte)iarray[i % iarrayLen];
		} //for
	     
	    return outBuff;
	} //function

	/**
	 * Obfuscates a provided secret key blob and stores the obfuscated buffer
	 * into keyBuffer, clearing any previously stored buffer. The
	 * pseudo-encryption strength for the key buffer is specified to either
	 * CRYPT_WEAK or CRYPT_STRONG.
	 * @param keyBuff secret key buffer
	 * @param strength pseudo-encryption strength
	 */
	public void setKeyBuffer(final byte[] keyBuff, final int strength) {

		if (null != keyBuffer) {
			int i = keyBuffer.length;
			while (i > 0) {
				keyBuffer[--i] = 0;
			}

			keyBuffer = null;
		} //if
		
		if (null == keyBuff
				|| (CRYPT_WEAK != strength && CRYPT_STRONG != strength)) {
			return;
		} //if

		if (keyBuff.length < 1) {
			return;
		} //if

		keyBuffer = obfuscateBuffer(keyBuff, strength);
			
	}

	/**
	 * Return the keys in clear text.
	 * @param obfuscated buffer
	 * @return clear text
	 */
	public final byte[] getKeyFromBuffer(final byte[] obfuscated) {

		if (null == obfuscated) {
			return null;
		} //if
		
	    int len = obfuscated.length;
	    // The smallest valid buffer is the 11 fixed bytes plus one data byte with no padding.
	    if (len < 12) {
	    	//Certainly not an obfuscated buffer
		    return null;
		} //if

	    // Get mask ID
	    int maskNo;

	    //Get stored length of extra space in buffer.
	    //MSN contains it
	    int extra = getExtra(obfuscated);

	    //LSN contains an ID of the mask used to pseudo-encrypt the buffer.
	    //Extract the mask ID from the buffer.
	    maskNo = getMaskNo(obfuscated);

	    // This removes the fixed bytes and both paddings, so 49 - (11 + 2 * 3) gives 32.
	    len -= 2 * extra + 11;
	    
	    if (len < 1 || extra < 0 || extra > 7 || maskNo < 0
	    		|| maskNo > (masks.length - 1)) {
	    	return null;
	    } //if
	    
		byte[] key = new byte[len];

	    System.arraycopy(obfuscated, 11 + extra, key, 0, len);

	    //Obtain the mask
	    int iarray[] = masks[maskNo];
	    int i1 = 0;
	    int iarrayLen = iarray.length;
	    for (int i = 11 + extra; i < len + 11 + extra; i++) {
	    	key[i1++] ^= (byte)iarray[i % iarrayLen];
	    } //for
	    
	    return key;
	} //function
	
	/**
	 * Get extra space in buffer.
	 * @param obfuscated buffer
	 * @return extra space in buffer
	 */
	private final int getExtra(final byte[] obfuscated) {
	    // The byte is sign-extended before the shift, and masking with 0x7 keeps only bits 4..6,
	    // which drops bit 7 of the header.
	    return ((obfuscated[(obfuscated[1] & 0x7) + 2] >> 4) & 0x7);
	} //function
	
	/**
	 * Get mask ID.
	 * @param obfuscated buffer
	 * @return mask ID
	 */
	private final int getMaskNo(final byte[] obfuscated) {
	    return ((obfuscated[(obfuscated[1] & 0x7) + 2] & 0x6) >> 1);
	} //function

	public synchronized byte[] getObfuscatedKey() {
		return keyBuffer;
	} //function

} //class
