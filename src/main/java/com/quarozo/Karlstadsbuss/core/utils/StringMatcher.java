package com.quarozo.Karlstadsbuss.core.utils;

/**
 * Utility class for string similarity.
 */

public class StringMatcher {

	/* If the pattern matches the given string. */
	public static boolean match(String str, String pattern) {
		// Null inputs, or a pattern longer than the string, never match.
		if (str == null || pattern == null)
			return false;

		if (pattern.length() > str.length())
			return false;

		int sIdx = 0;
		int pIdx = 0;
		while (sIdx < str.length() && pIdx < pattern.length()) {
			char sChar = str.charAt(sIdx);
			char pChar = pattern.charAt(pIdx);

			// Ignore characters at pattern and/or string.
			if (isIgnoredChar(sChar) && isIgnoredPatternChar(pChar)) {
				continue;
			}

			// Matching -> check next value
			else if (sChar == pChar) {
				sIdx++;
				pIdx++;
				continue;
			}

			// No match
			if (pIdx > 0)
				break;
			sIdx++;

		}

		// We matched the entire pattern. Return true.
		if (pIdx == pattern.length()) {
			return true;
		}

		return false;
	}

	private static boolean isIgnoredPatternChar(int pChar) {
		return false;
	}

	private static boolean isIgnoredChar(int sChar) {
		return false;
	}
}
