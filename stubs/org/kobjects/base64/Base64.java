// Stand-in for org.kobjects.base64.Base64 (shipped inside the ksoap2 jar): hands on to
// java.util.Base64. decode skips blanks and line breaks between groups and throws on a bad
// character, as the original does.
package org.kobjects.base64;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getDecoder().decode(data.replaceAll("\\s", ""));
	}
}
