package common;

import java.io.InputStream;

/**
 * Holds 158 fixed strings for the current language; ids are array indices, so an id outside 0..157
 * throws.
 */
public final class StringTable implements LanguageConstants {
	private String strings[] = new String[158]; // The list of strings
	private int language;
	
	public StringTable() {
		// Every slot starts as an empty string, so an entry the file never fills reads as empty
		// rather than null.
		for (int i = 157; i >= 0; --i) {
			strings[i] = new String();
		}
	}
	
	public final String getString(int id) {
		return this.strings[id];
	}
	
	public final String getString(String stringVar) {
		return getString(Integer.parseInt(stringVar));
	}
	
	public final void loadLanguage(int lang) {
		InputStream fileStream = null; // The file stream used for reading from the file
		StringBuffer currentString = new StringBuffer(); // The string currently being read
		char lastLetter = ' '; // The last letter read
		char currentLetter; // The current letter read
		int current = 0; // The current string being constructed
		int nChars; // The last byte read from the file
		
		// The language index selects the resource name, so it must be 0 or 1.
		String langStringPath = "/" + StringTable.languageNames[lang]; // The path to the language string list

		try {
			fileStream = getClass().getResourceAsStream(langStringPath);

			nChars = fileStream.read();

			// Entries are quoted and separated by commas
			while (nChars != -1) {
				currentLetter = (char) nChars;
				nChars = fileStream.read();

				// A comma ends an entry only right after a closing quote; commas inside quotes
				// stay in the text.
				if ((currentLetter == ',') && (lastLetter == '"')) {
					this.strings[current] = currentString.toString();
					currentString.delete(0, currentString.length());
					++current;
				} else {
					// Quote marks are dropped, so an entry cannot contain one.
					if (currentLetter != '"') {
						currentString.append(currentLetter);
					}
				}

				lastLetter = currentLetter;
			}
			// The last entry may end at its closing quote, with no comma after it.
			if (lastLetter == '"') {
				this.strings[current] = currentString.toString();
			}
		}
		catch (Throwable e) {
		}
		try {
			fileStream.close();
		} catch (Throwable e) {
		}
		this.language = lang;
	}
	
	public final int getLanguage() {
		return this.language;
	}
}
