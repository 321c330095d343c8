package app.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

	/**
	 * Two lowercase hex digits per byte, high nibble first; 0xAF gives "af", so a 20-byte SHA-1
	 * digest gives 40 characters.
	 */
	private static String toHex(final byte buf[]) {
		StringBuilder result = new StringBuilder();

		for (int i = 0; i < buf.length; i++) {
			int halfbyte = (buf[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9)) {
					result.append((char) ('0' + halfbyte));
				} else {
					result.append((char) ('a' + (halfbyte - 10)));
				}
				halfbyte = buf[i] & 0x0F;
			} while (two_halfs++ < 1);
		}
		return result.toString();
	}

	public static String sha1(String text) throws UnsupportedEncodingException,
			NoSuchAlgorithmException {

		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");

		// ISO-8859-1 makes one byte per char, so text.length() equals the byte count.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha1hash = md.digest();
		return toHex(sha1hash);
	}
}
