/*
 * Holds fixed facts about the library in a class that cannot be instantiated, answered through
 * static methods.
 */
package br.com.tellevia.framework.mobile;

/** Library-wide facts. */
public final class TelleviaMobile {
	private static final String VERSAO = "1.0.0";

	private TelleviaMobile() {
	}

	/** The SAT is reached through its own device drivers, not an embedded native SAT. */
	public static boolean isSatNativo() {
		return false;
	}

	/** Library version, sent to the licence service. */
	public static String retornaVersao() {
		return VERSAO;
	}
}
