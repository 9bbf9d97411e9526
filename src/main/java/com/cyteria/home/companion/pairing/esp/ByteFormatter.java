/*
 * Formats a byte array as unsigned numbers in a chosen radix, joined by a delimiter, with
 * colon-hex and dotted-decimal shortcuts; null or empty input yields null rather than an empty
 * string.
 */
package com.cyteria.home.companion.pairing.esp;

public class ByteFormatter {
	public static String toRadixString(byte[] bytes, char delimiter, int radix) {
		if (bytes != null && bytes.length != 0) {
			final StringBuilder builder = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				int b = bytes[i];
				// Masking reads the signed byte as unsigned, so -1 becomes 255 and prints as "ff"
				// in hex instead of "-1".
				b = b & 0xFF;
				builder.append(Integer.toString(b, radix));
				if (i != bytes.length - 1) {
					builder.append(delimiter);
				}
			}
			return builder.toString();
		} else {
			return null;
		}
	}

	public static String toColonHex(byte[] bytes) {
		return toRadixString(bytes, ':', 16);
	}

	public static String toDottedDecimal(byte[] bytes) {
		return toRadixString(bytes, '.', 10);
	}
}
