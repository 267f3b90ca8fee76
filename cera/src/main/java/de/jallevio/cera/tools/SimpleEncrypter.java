package de.jallevio.cera.tools;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Class for encrypting login credentials before they
 * are sent to the jblob servers.
 *
 *  Each byte of the UTF-8 encoded text is combined (XOR)
 *  with the byte at the same position of a repeating key,
 *  and the result is written as hexadecimal digits, so it
 *  can be put into a form body without escaping. The
 *  servers hold the same key and reverse it.
 */

public class SimpleEncrypter {

	/**
	 * Key shared with the jblob servers.
	 */
	private static final byte[] key = "jblob-cera".getBytes(StandardCharsets.UTF_8);

	/**
	 * encrypt
	 * @param text: text to encrypt, e.g. a username or password
	 * @return the encrypted text as hexadecimal digits
	 */
	public static String encrypt(String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < data.length; i++)
			data[i] ^= key[i % key.length];
		return HexFormat.of().formatHex(data);
	}
}
