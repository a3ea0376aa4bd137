/*
 * Case-sensitive test of whether pattern occurs in source, starting where a source character first
 * equals the pattern's first character; two indices walk both strings together.
 */
package se.cytatia.kbcore.utils;

public class StringMatcher {

	public static boolean match(String source, String pattern) {
		if (source == null || pattern == null)
			return false;
		// Null input or a longer pattern gives false; an empty pattern, even against an empty
		// source, gives true.
		if (pattern.length() > source.length())
			return false;

		if (pattern.isEmpty())
			return true;

		int sourceIndex = 0;
		int patternIndex = 0;
		while (true) {
			char sourceChar = source.charAt(sourceIndex);
			char patternChar = pattern.charAt(patternIndex);

			if (isIgnorableSourceChar(sourceChar) && isIgnorablePatternChar(patternChar)) {
				// ignored
			} else if (sourceChar == patternChar) {
				sourceIndex++;
				patternIndex++;
			} else if (patternIndex > 0) {
				break;
			} else {
				sourceIndex++;
			}

			// For source "ab" and pattern "bc", "a" is skipped, "b" matches, then source ends with
			// patternIndex 1, giving false.
			if (sourceIndex >= source.length() || patternIndex >= pattern.length())
				break;
		}

		return patternIndex == pattern.length();
	}

	private static boolean isIgnorableSourceChar(int c) {
		return false;
	}

	private static boolean isIgnorablePatternChar(int c) {
		return false;
	}
}
