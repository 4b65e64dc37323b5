/*
 * Turns text into the lowercase hex of its DES ciphertext and back, with both directions keyed by
 * the same string, and checks dotted IPv4 strings. encode and decode both go through cipher, which
 * builds a new Cipher on every call, so calls share no state. Every crypto failure leaves as an
 * unchecked IllegalArgumentException.
 */
package com.tencent.moc.httpdns;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The httpdns service's wire encryption (DES, ECB, PKCS5 padding, lowercase hex) and the ip check
 * of its answers.
 */
public final class DnsCodec {

	private static final Pattern IPV4 = Pattern.compile(
			"((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	private DnsCodec() {
	}

	public static String encode(String text, String key) {
		byte[] data = cipher(Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			// Each byte gives exactly two zero-padded digits, so the output is twice the
			// ciphertext length; a 5-byte text pads to one 8-byte block and gives 16 characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	public static String decode(String hex, String key) {
		// Each pair of digits gives one byte, and "ff" parses to 255, which the cast turns into
		// -1; an odd last digit is dropped by the integer division, and a non-hex pair throws
		// NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(cipher(Cipher.DECRYPT_MODE, key, data), StandardCharsets.UTF_8);
	}

	public static boolean isIp(String s) {
		return s != null && IPV4.matcher(s).matches();
	}

	private static byte[] cipher(int mode, String key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// DESKeySpec uses only the first 8 bytes of the key and throws InvalidKeyException
			// when the key is shorter than that; the exception is wrapped below.
			cipher.init(mode, SecretKeyFactory.getInstance("DES")
					.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// A bad key and bad ciphertext both land here, including a wrong block length or bad
			// padding such as decoding with a different key.
			throw new IllegalArgumentException(e);
		}
	}
}
