package PelvaLix;

/**
 * Helper that matches wildcards.
 */
public class WildcardMatcher {
	/**
	 * '^' caret character.
	 */
	static char negateChar = '^';

	/**
	 * '<' character which opens a set range.
	 */
	static char rangeOpen = '<';

	/**
	 * '>' character which closes a set range.
	 */
	static char rangeClose = '>';

	/**
	 * Evaluates name case insensitively against a wildcard pattern.
	 * 
	 * @param name
	 *            A filename to test.
	 * @param wildcard
	 *            A wildcard pattern.
	 * 
	 * @return Boolean indicating match status.
	 */
	public static boolean matchIgnoreCase(String name, String wildcard) {
		return matchWildcard(name.toLowerCase(), wildcard.toLowerCase());
	}

	/**
	 * Evaluates a string against a wildcard pattern.
	 * <p/>
	 * <p/>
	 * Special characters are:<br/>
	 * *: Any number of characters.<br/>
	 * ?: A single character.<br/>
	 * &lt;xy&gt;: Any of the listed characters.<br/>
	 * &lt;x-y&gt;: Any character between x and y.<br/>
	 * </p>
	 * 
	 * @param value
	 *            A filename to test.
	 * @param wildcard
	 *            A wildcard pattern.
	 * 
	 * @return Boolean indicating match status.
	 */
	public static boolean matchWildcard(String value, String wildcard) {
		// i walks the wildcard and z walks the value; they only advance together on literal, '?'
		// and set matches.
		int i = 0;
		int z = 0;

		while (wildcard.length() != i) {
			// Once the value is used up, only a '*' can still match, since it may stand for no
			// characters.
			if (value.length() == z && wildcard.charAt(i) != '*') {
				return false;
			}

			if (wildcard.charAt(i) == '*') {
				// A trailing '*' matches whatever is left of the value.
				if (wildcard.length() == ++i) {
					return true;
				}

				// Tries the rest of the pattern at every later value position, down to the empty
				// remainder. For example, "a*c" against "abc" tries "bc", then "c".
				while (!matchWildcard(value.substring(z), wildcard
						.substring(i))) {
					if (value.length() == z) {
						return false;
					}

					z++;
				}

				return true;
			} else if (wildcard.charAt(i) == '?') {
				++i;
				++z;
			} else if (wildcard.charAt(i) == rangeOpen) {
				i = matchRange(value, wildcard, i, z);

				if (i < 0) {
					return false;
				}

				// A set matches exactly one value character.
				++z;
			} else if (wildcard.charAt(i++) != value.charAt(z++)) {
				return false;
			}
		}

		// Both the pattern and the value must be used up, so "ab" does not match "abc".
		if (value.length() != z) {
			return false;
		}

		return true;
	}

	/**
	 * Matches one character of the name against a set range.
	 * 
	 * @return Index after the closing character, or -1 when nothing in the
	 *         range matched.
	 */
	private static int matchRange(String name, String wildcard, int i,
			int z) {
		char endRange;

		// The pre-increment steps past the opening character before the first set member is read.
		while (++i < wildcard.length() && wildcard.charAt(i) != rangeClose) {
			if (wildcard.length() != i) {
				if (wildcard.charAt(i) != name.charAt(z)) {
					if (wildcard.length() == i + 1 || wildcard.charAt(i + 1) != '-') {
						continue;
					}

					if (wildcard.length() <= i + 2) {
						return -1;
					}

					endRange = wildcard.charAt(i + 2);

					// Range bounds work in either order, so both "<a-c>" and "<c-a>" match "b".
					if (!((wildcard.charAt(i) <= name.charAt(z) && endRange >= name
							.charAt(z))
							|| (wildcard.charAt(i) >= name.charAt(z) && endRange <= name
									.charAt(z)))) {
						// Skips the '-' and the end bound so the next set member is read.
						i += 2;

						continue;
					}
				}

				// Matched: skip to the closing character.
				while (wildcard.length() == i || wildcard.charAt(i) != rangeClose) {
					if (wildcard.length() != i) {
						i++;
					} else {
						i--;

						break;
					}
				}

				return i + 1;
			} else {
				return -1;
			}
		}

		return -1;
	}
}
