package rlinda2;

/**
 * Stand-in for the absent rLinda library's execution error: a statement set that reads well but
 * cannot be turned into SQL (no find, a variable no rule binds, a relation with no tuple).
 */
public class RlindaExecException extends Exception {
	public RlindaExecException(String msg) {
		super(msg);
	}
}
