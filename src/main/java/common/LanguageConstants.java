/*
 * Lists the language resource names that StringTable indexes by language number.
 */
package common;

public interface LanguageConstants {
	public static String languageNames[] = {"lang.ENGLISH", "lang.SPANISH"};
}
