package rlinda2;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the absent rLinda library's function: one "function=~name~type~operands..."
 * statement of an RlindaSet. The set keeps the object, so operands set after addFunction are
 * seen by toSql.
 *
 * Types: sort (operands ASC|DESC then variables), nullable, groupby and max (variables),
 * list (the name is the variable, the operands its allowed values) and between (the name is the
 * variable, the operands low and high).
 */
public class Rlinda_Function {

	private String _name;
	private String _type;
	private ArrayList<String> _operands = new ArrayList<String>();

	Rlinda_Function(String name, String type, String[] operands, int start) {
		_name = name;
		_type = type;
		if (operands != null) setOperands(operands, start, false);
	}

	/**
	 * A function of the given type; operands from index start on are taken (null gives none).
	 */
	public static Rlinda_Function factory(String name, String type, String[] operands, int start) {
		return new Rlinda_Function(name, type, operands, start);
	}

	/**
	 * Takes ops from index start on, after the current operands when append is true, else in
	 * their place.
	 */
	public void setOperands(String[] ops, int start, boolean append) {
		if (!append) _operands.clear();
		_operands.addAll(Arrays.asList(ops).subList(start, ops.length));
	}

	String getName() { return _name; }
	String getType() { return _type; }
	ArrayList<String> getOperands() { return _operands; }

	public String toString() {
		StringBuilder sb = new StringBuilder("function=~" + _name + "~" + _type);
		for (String op : _operands) sb.append('~').append(op);
		return sb.toString();
	}
}
