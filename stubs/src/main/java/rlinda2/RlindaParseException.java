package rlinda2;

/**
 * Stand-in for the absent rLinda library's parse error: a statement or function that cannot be
 * read (unknown kind or function type, missing fields).
 */
public class RlindaParseException extends Exception {
	public RlindaParseException(String msg) {
		super(msg);
	}
}
