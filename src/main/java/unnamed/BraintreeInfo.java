/*
 * Encrypts a text value for card payment. A fresh random AES key and IV encrypt the payload, the
 * RSA public key encrypts that AES key, and both parts are Base64-joined after a version prefix.
 * readPublicKey parses the key on each call, first as X.509, then as a bare PKCS#1 key read by
 * readHeader and readValue. Any failure becomes an IllegalStateException.
 */
package unnamed;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client-side card data encryption with the configured Braintree public key: each value is
 * encrypted with a fresh AES-256 key (CBC, random IV), and that key is encrypted with the RSA
 * key. The result reads "$bt3|android_VERSION$rsaEncryptedAesKey$ivAndCipherText" (Base64 parts).
 */
public class BraintreeInfo {

	private static final String VERSION = "1.0.0";
	private static final String PREFIX = "$bt3|android_";

	private final String publicKey;
	/**
	 * One generator serves all calls, and each encrypt draws a new 32-byte key and 16-byte IV from
	 * it.
	 */
	private final SecureRandom random = new SecureRandom();

	/**
	 * The key is the Base64 text of the DER public key (X.509 or PKCS#1); it is only read when
	 * encrypting, so a null key still gives the version.
	 */
	public BraintreeInfo(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getVersion() {
		return VERSION;
	}

	public String encrypt(String payload) {
		try {
			byte[] aesKey = new byte[32];
			random.nextBytes(aesKey);
			byte[] iv = new byte[16];
			random.nextBytes(iv);

			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
			// PKCS5 padding rounds up to whole 16-byte blocks: a 4-byte payload gives 16 bytes of
			// cipher text, and a 16-byte payload gives 32.
			byte[] cipherText = aes.doFinal(payload.getBytes("UTF-8"));
			// The IV goes first, so the receiver can split it off as the leading 16 bytes.
			byte[] ivAndCipherText = new byte[iv.length + cipherText.length];
			System.arraycopy(iv, 0, ivAndCipherText, 0, iv.length);
			System.arraycopy(cipherText, 0, ivAndCipherText, iv.length, cipherText.length);

			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, readPublicKey());
			// RSA encrypts the Base64 text of the key, not the raw bytes: 32 key bytes become 44
			// ASCII bytes inside the RSA block.
			byte[] encryptedKey = rsa.doFinal(Base64.encode(aesKey, Base64.NO_WRAP));

			// Dots become underscores, so version 1.0.0 appears as 1_0_0 in the prefix.
			return PREFIX + VERSION.replace('.', '_') + "$"
					+ Base64.encodeToString(encryptedKey, Base64.NO_WRAP) + "$"
					+ Base64.encodeToString(ivAndCipherText, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("Card data encryption failed.", e);
		}
	}

	private PublicKey readPublicKey() throws Exception {
		byte[] der = Base64.decode(publicKey, Base64.DEFAULT);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		try {
			return factory.generatePublic(new X509EncodedKeySpec(der));
		} catch (Exception e) {
			// PKCS#1 RSAPublicKey: SEQUENCE { INTEGER modulus, INTEGER publicExponent }
			int[] pos = { 0 };
			// A one-element array holds the read offset shared by the reader methods. The outer
			// SEQUENCE header is read only to step past it.
			readHeader(der, pos, 0x30);
			// BigInteger reads the bytes as two's complement; DER puts a zero byte before a
			// modulus whose top bit is set, which keeps it positive.
			BigInteger modulus = new BigInteger(readValue(der, pos, 0x02));
			BigInteger exponent = new BigInteger(readValue(der, pos, 0x02));
			return factory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
		}
	}

	private static int readHeader(byte[] der, int[] pos, int tag) {
		if ((der[pos[0]++] & 0xff) != tag) {
			throw new IllegalArgumentException("Unexpected DER tag in the encryption key.");
		}
		int length = der[pos[0]++] & 0xff;
		// A length byte below 0x80 is the length itself. Above 0x80, the low bits count the
		// big-endian length bytes that follow, so 0x82 0x01 0x01 gives 257.
		if (length > 0x80) {
			int count = length - 0x80;
			length = 0;
			for (int i = 0; i < count; i++) {
				length = (length << 8) | (der[pos[0]++] & 0xff);
			}
		}
		return length;
	}

	private static byte[] readValue(byte[] der, int[] pos, int tag) {
		int length = readHeader(der, pos, tag);
		byte[] value = new byte[length];
		// Copies exactly length bytes after the header, then moves the offset past them so the
		// next read starts at the following element.
		System.arraycopy(der, pos[0], value, 0, length);
		pos[0] += length;
		return value;
	}
}
