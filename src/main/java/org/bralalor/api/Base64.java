package org.bralalor.api;

/**
 * Base64 text for the message processor and the card reader, handed on to java.util.Base64.
 */
public class Base64 {
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
	// the MIME decoder skips the line breaks that wrapped text carries
	public static byte[] decode(byte[] source) {
		return java.util.Base64.getMimeDecoder().decode(source);
	}
}
