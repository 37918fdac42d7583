package net.telvaza.common;

/**
 * Splits a String into tokens at white space, like {@link java.util.StringTokenizer}, except that a
 * double-quoted part stays in one token, without its quotes.
 */
public class ImprovedStringTokenizer {

	private final String text;
	private int pos;

	/**
	 * @param text the String to split
	 */
	public ImprovedStringTokenizer(String text) {
		this.text = text;
	}

	private void skipWhitespace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos ++;
		}
	}

	/**
	 * @return true if there is another token
	 */
	public boolean hasMoreTokens() {
		skipWhitespace();
		return pos < text.length();
	}

	/**
	 * @return the next token
	 * @throws java.util.NoSuchElementException if there are no more tokens
	 */
	public String nextToken() {
		if (!hasMoreTokens()) {
			throw new java.util.NoSuchElementException();
		}
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (; pos < text.length(); pos ++) {
			char c = text.charAt(pos);
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && Character.isWhitespace(c)) {
				break;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
