/**
 * Splits a string into tokens separated by any character of a delimiter string. All scan state is
 * static, so each constructor call resets the one shared state that the static hasMoreTokens,
 * nextToken and countTokens then read and advance. hasMoreTokens stores the position after skipped
 * delimiters in newPosition, and nextToken reuses it once and then sets it back to -1.
 */
public final class DelimitedTokenizer {
	private static int currentPosition;
	private static int newPosition;
	private static int maxPosition;
	private static String str;
	private static String delimiterText;
	private static boolean returnDelimiters;
	private static boolean delimsChanged;
	/**
	 * Highest delimiter character; any character above it cannot be a delimiter, so the indexOf
	 * lookup is skipped for it.
	 */
	private static char maxDelimiter;

	private static void setMaxDelimiter() {
		if (delimiterText == null) {
			maxDelimiter = 0;
		} else {
			// Example: delimiters ",;" give ';' because it has the higher code, so letters and
			// other characters above it skip the lookup.
			char max = 0;

			for (int i = 0; i < delimiterText.length(); ++i) {
				char c;
				if (max < (c = delimiterText.charAt(i))) {
					max = c;
				}
			}

			maxDelimiter = max;
		}
	}

	private DelimitedTokenizer(String str, String delim, boolean returnDelims) {
		currentPosition = 0;
		newPosition = -1;
		delimsChanged = false;
		DelimitedTokenizer.str = str;
		maxPosition = str.length();
		delimiterText = delim;
		returnDelimiters = returnDelims;
		setMaxDelimiter();
	}

	/**
	 * Always passes false for returnDelims, so skipDelimiters never stops early and the
	 * delimiter-as-token step in scanToken does not run for tokenizers built here.
	 */
	public DelimitedTokenizer(String str, String delim) {
		this(str, delim, false);
	}

	private static int skipDelimiters(int startIndex) {
		if (delimiterText == null) {
			throw new NullPointerException();
		} else {
			int i;
			char c;
			for (i = startIndex; !returnDelimiters && i < maxPosition && (c = str.charAt(i)) <= maxDelimiter && delimiterText.indexOf(c) >= 0; ++i) {
			}

			return i;
		}
	}

	private static int scanToken(int startIndex) {
		int i;
		char c;
		for (i = startIndex; i < maxPosition && ((c = str.charAt(i)) > maxDelimiter || delimiterText.indexOf(c) < 0); ++i) {
		}

		char first;
		if (returnDelimiters && startIndex == i && (first = str.charAt(i)) <= maxDelimiter && delimiterText.indexOf(first) >= 0) {
			++i;
		}

		return i;
	}

	public static boolean hasMoreTokens() {
		newPosition = skipDelimiters(currentPosition);
		return newPosition < maxPosition;
	}

	public static String nextToken() {
		currentPosition = newPosition >= 0 && !delimsChanged ? newPosition : skipDelimiters(currentPosition);
		delimsChanged = false;
		newPosition = -1;
		if (currentPosition >= maxPosition) {
			// Real tokens are never empty because scanning starts on a non-delimiter, so an empty
			// string only means the input is used up.
			return "";
		} else {
			int start = currentPosition;
			currentPosition = scanToken(currentPosition);
			return str.substring(start, currentPosition);
		}
	}

	public static int countTokens() {
		int count = 0;

		// Counts without moving currentPosition. Example: "a,,b" with "," skips to 0, scans to 1,
		// skips to 3, scans to 4, so the count is 2.
		for (int p = currentPosition; p < maxPosition && (p = skipDelimiters(p)) < maxPosition; ++count) {
			p = scanToken(p);
		}

		return count;
	}
}
