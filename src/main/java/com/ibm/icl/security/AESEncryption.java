package com.ibm.icl.security;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**AES encryption.*/
public final class AESEncryption {
/**
	 * Get the instance for a key nature.
	 * @param strNature nature of the key
	 * @param pathToStoredKey location of key
	 * @return class object
	 */
	public static synchronized AESEncryption getInstance(final String strNature,
			final String pathToStoredKey) {
		// The first call creates all four maps together, and they share the same keys, so every
		// nature has an entry in each map. A repeat call for a known nature returns the existing
		// instance and ignores the new path.
		if (null == mapPasswordAndInstance) {
			mapPasswordAndInstance = new HashMap<String,AESEncryption>();
			mapPasswordAndInstance.put(strNature, new AESEncryption());
			mapPasswordAndKeyLocation = new HashMap<String, String>();
			mapPasswordAndKeyLocation.put(strNature, pathToStoredKey);
			mapPasswordAndKeyReadState = new HashMap<String, Boolean>();
			mapPasswordAndKeyReadState.put(strNature, false);
			mapPasswordAndObfuscation = new HashMap<String, Obfuscation>();
			mapPasswordAndObfuscation.put(strNature, null);
		} else if (null == mapPasswordAndInstance.get(strNature)) {
			// A new nature starts unread and with no key, so its first encrypt or decrypt loads
			// the key from its path or creates one there.
			mapPasswordAndInstance.put(strNature, new AESEncryption());
			mapPasswordAndKeyLocation.put(strNature, pathToStoredKey);
			mapPasswordAndKeyReadState.put(strNature, false);
			mapPasswordAndObfuscation.put(strNature, null);
		}
		return mapPasswordAndInstance.get(strNature);
	}

	/**
	 * Private constructor.
	 */
	private AESEncryption() {

	}
	
	/**
	 * Create obfuscated key.
	 * @param strNature nature of the key
	 */
	private void createObfuscatedSecretKey(final String strNature) {

		// This runs only while no key is held for the nature. Any failure is only logged and
		// leaves the entry null, so the calling encrypt or decrypt then fails inside its own try:
		// encrypt throws and decrypt returns null.
		try {
			byte[] byarrSecretKey = null;
			// The file is read at most once per nature, because the flag stays true after a
			// successful read.
			if (false == mapPasswordAndKeyReadState.get(strNature)) {
				byarrSecretKey = readStoredKey(strNature);
			} //if
	
			// Null means there is no file. A fresh 256-bit key is then generated and written to
			// the stored path, and it is used only once it is saved.
			if (null == byarrSecretKey) {
				//generate a new key
				KeyGenerator objKeyGenerator = null;
				SecretKey objSecretKey = null;				
				objKeyGenerator = KeyGenerator.getInstance("AES");			
				
				objKeyGenerator.init(iKeyLength, new SecureRandom());
				
				objSecretKey = objKeyGenerator.generateKey();
				
				saveKeyInAFile(strNature, objSecretKey);

				byarrSecretKey = objSecretKey.getEncoded();
			} //if

			mapPasswordAndObfuscation.put(strNature, new Obfuscation());
			mapPasswordAndObfuscation.get(strNature).setKeyBuffer(byarrSecretKey,
					Obfuscation.CRYPT_STRONG);
			
		} catch (Exception e) {
			st_logger.error(e.getMessage(), e);
		} //try-catch
		
	} //function
	
	/**
	 * If a key is already generated then read it from file system.
	 * @param strNature nature of the key
	 * @return existing key if already exists, or null otherwise
	 * @throws Exception if occurs
	 */
	private byte[] readStoredKey(final String strNature) throws Exception {
		byte[] byarrSecretKey = null;
		InputStream isProperties = null;
		try {
			File fiKey = new File(mapPasswordAndKeyLocation.get(strNature));
			//check if the file exists or create a new key
			if (!fiKey.exists()) {
				return null;
			} //if
			
			//read it from the file
			isProperties = new BufferedInputStream(new FileInputStream(fiKey));
			ArrayList<Byte> byarrListKey = new ArrayList<Byte>();
			
			int iLoopCounter = 0;
			// iLoopCounter stays 0, so this reads one byte at a time until available() reports
			// nothing left. The file holds the raw key bytes, for example 32 bytes for a 256-bit
			// key.
			while (iLoopCounter < isProperties.available()) {
				byarrListKey.add((byte)isProperties.read());
			} //while
			
			byarrSecretKey = new byte[byarrListKey.size()];
			for (iLoopCounter = 0; iLoopCounter < byarrListKey.size(); iLoopCounter++) {
				byarrSecretKey[iLoopCounter] = byarrListKey.get(iLoopCounter);
			} //for

			isProperties.close();
			
			// This is set only after a complete read. An exception leaves the flag false and is
			// thrown to the caller, so a stored key that can't be read is never replaced.
			mapPasswordAndKeyReadState.put(strNature, true);
		} catch (Exception e) {
			st_logger.error(e.getMessage(), e);
			throw e;
		} finally {
			if (null != isProperties) {
				isProperties.close();		
			} //if
		} //try-catch-finally
		
		return byarrSecretKey;		
	} //function
	
	/**
	 * Save generated key in file system.
	 * @param objSecretKey secret key to be stored
	 * @throws IOException if occurs
	 */
	private void saveKeyInAFile(final String strNature,
			final SecretKey objSecretKey) throws IOException {
		OutputStream osProperties = null;
		try {
			osProperties = new BufferedOutputStream(new FileOutputStream(new File(
					mapPasswordAndKeyLocation.get(strNature))));
			int iLoopCounter = 0;
			// The raw encoded key is written with no header, so the file length equals the key
			// length that readStoredKey returns.
			while (iLoopCounter < objSecretKey.getEncoded().length) {
				osProperties.write(objSecretKey.getEncoded()[iLoopCounter]);
				iLoopCounter++;
			} //while
			osProperties.close();
			File fiKeyStore = new File(mapPasswordAndKeyLocation.get(strNature));
			fiKeyStore.setExecutable(false);
		} catch (Exception e) {
			st_logger.error(e.getMessage(), e);
			throw e;
		} finally {
			if (null != osProperties) {
				osProperties.close();
			} //if
		} //try-catch-finally
	} //function
	
	/**
	 * Encrypt with key.
	 * @param strSource string to be encrypted
	 * @return encrypted byte array and corresponding initiation vector
	 * @throws Exception if an exception occurs
	 */
	public synchronized ArrayList<byte[]> encrypt(
			final String strNature, final String strSource) throws Exception {
		ArrayList<byte[]> byarrEncryptedDataAndIV = new ArrayList<byte[]>();		
		try {
			if (null == mapPasswordAndObfuscation.get(strNature)) {
				createObfuscatedSecretKey(strNature);
			}//if
			byte[] byarrSecretKey = mapPasswordAndObfuscation.get(strNature).
					getKeyFromBuffer(mapPasswordAndObfuscation.get(strNature).
							getObfuscatedKey());
			
			Cipher objCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// No IV is passed in, so the cipher picks a random one on each call, and it must be
			// kept with the ciphertext.
			objCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(byarrSecretKey, "AES"));

			//put intiation vector in an array
			byarrEncryptedDataAndIV.add(objCipher.getParameters().
					getParameterSpec(IvParameterSpec.class).getIV());
			//encrypt source string
			byarrEncryptedDataAndIV.add(objCipher.doFinal(strSource.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException nsae) {
			st_logger.error(nsae.getMessage(), nsae);
			throw nsae;
		} catch (Exception e) {
			st_logger.error(e.getMessage(), e);
			throw e;
		} //try-catch
		// Index 0 is the 16-byte IV and index 1 is the ciphertext. A failure is thrown instead.
		return byarrEncryptedDataAndIV;
	} //function
	
	/**
	 * Decrypt an encrypted byte array.
	 * @param byarrEncryptedDataAndIV data pack written by encrypt()
	 * (as returned and containing both the data and IV)
	 * @return decrypted string
	 */
	public synchronized String decrypt(final String strNature,
			final ArrayList<byte[]> byarrEncryptedDataAndIV) {
		try {
			if (null == mapPasswordAndObfuscation.get(strNature)) {
				createObfuscatedSecretKey(strNature);
			} //if
			
			// The pair is expected in the order encrypt() returns it: the IV first, then the
			// ciphertext.
			Cipher objCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] byarrSecretKey = mapPasswordAndObfuscation.get(strNature).
					getKeyFromBuffer(mapPasswordAndObfuscation.get(strNature).
							getObfuscatedKey());

			//decipher
			objCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(byarrSecretKey, "AES"),
					new IvParameterSpec(byarrEncryptedDataAndIV.get(0)));

			return new String(objCipher.doFinal(byarrEncryptedDataAndIV.get(1)), "UTF-8");
		} catch (NoSuchAlgorithmException nsae) {
			st_logger.error(nsae.getMessage(), nsae);
		} catch (Exception e) {
			st_logger.error(e.getMessage(), e);
		} //try-catch
		
		// Every failure ends here with null, including a wrong key, bad padding or a list shorter
		// than two.
		return null;
	} //function
	
	private final int iKeyLength = 256;
	private static Map<String,Obfuscation> mapPasswordAndObfuscation = null;
	private static Map<String, Boolean> mapPasswordAndKeyReadState = null;
	private static Map<String, String> mapPasswordAndKeyLocation = null;
	private static Map<String, AESEncryption> mapPasswordAndInstance = null;
	private final static Logger st_logger =
			LogManager.getLogger(AESEncryption.class);
} //class
