package rlinda2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import pelvono.sm.SmArray;
import pelvono.sm.SmOmap;

/**
 * Stand-in for the absent rLinda library: a set of rLinda statements, translated by toSql into
 * one SQLite SELECT.
 *
 * Statements, each a "~" list:
 *   find=~set~v1~v2...          output variables, in column order
 *   tuple=~REL~REL.c1~REL.c2... relation REL and its columns by position
 *   rule=~set~REL~p1~p2...      one row of REL: pi is matched with column i; "?x" is a variable
 *                               (the same name anywhere is an equality join), "_" any value,
 *                               anything else a literal
 *   function=~name~type~...     see Rlinda_Function
 * Every rule is a table alias. A rule that binds no new shared variable only filters and becomes
 * an IN/EXISTS subquery, so it does not multiply rows; rules holding a nullable variable become
 * LEFT JOINs. Literals are written as quoted SQL literals (numbers bare), names as quoted
 * identifiers.
 */
public class RlindaSet {

	private static final List<String> KINDS = Arrays.asList("find", "tuple", "rule", "function");

	private String[] _find = null;	// set, variables
	private HashMap<String,ArrayList<String>> _tuples = new HashMap<String,ArrayList<String>>();
	private ArrayList<String[]> _rules = new ArrayList<String[]>();	// set, relation, terms
	private ArrayList<Rlinda_Function> _functions = new ArrayList<Rlinda_Function>();
	private ArrayList<Object> _lines = new ArrayList<Object>();	// statements in order, for toString

	public RlindaSet() {
	}

	/**
	 * Adds one statement "kind=~f1~f2...".
	 */
	public void addNonRiri(String stmt) throws RlindaParseException {
		int eq = stmt.indexOf('=');
		if (eq < 0) throw new RlindaParseException("no '=' in statement: " + stmt);
		add(stmt.substring(0, eq).trim(), splitList(stmt.substring(eq + 1)));
	}

	/**
	 * Keeps f itself: operands set on it later are used by toSql.
	 */
	public void addFunction(Rlinda_Function f) {
		_functions.add(f);
		_lines.add(f);
	}

	/**
	 * The set of the find, tuple, rule and function entries of an omap, in order (as riri gives
	 * them: "~" lists, as arrays or text); other entries are ignored.
	 */
	public static RlindaSet fromOmap(SmOmap omap) throws RlindaParseException {
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Object> values = new ArrayList<Object>();
		omap.forEach((k, v) -> {
			if (k != null && KINDS.contains(k.toLowerCase())) {
				keys.add(k);
				values.add(v);
			}
		});
		RlindaSet set = new RlindaSet();
		for (int i = 0; i < keys.size(); i++) {
			Object v = values.get(i);
			if (v instanceof SmArray)
				set.add(keys.get(i), ((SmArray)v).toList().toArray(new String[0]));
			else if (v instanceof String)
				set.add(keys.get(i), splitList((String)v));
			else
				throw new RlindaParseException(keys.get(i) + " is not a list");
		}
		return set;
	}

	/**
	 * One row per entity of table that meets every filter of query (name -> value, or String[]
	 * of accepted values): column keys[0] is the entityID, then one column per further key with
	 * the entity's value of that name (null when it has none). set names the statement set
	 * (null gives "set1").
	 */
	public static RlindaSet queryKeyTuples(HashMap<String,Object> query, ArrayList<String> keys,
			String set, String table) {
		RlindaSet rl = new RlindaSet();
		if (set == null) set = "set1";
		String eid = keys.get(0);
		ArrayList<String> find = new ArrayList<String>(keys);
		find.add(0, set);
		rl.put("find", find.toArray(new String[0]));
		rl.putTuple(table);
		if (query.isEmpty()) rl.put("rule", set, table, "?" + eid, "_", "_", "_", "_");
		rl.putFilters(query, set, table, eid);
		if (keys.size() > 1) {
			ArrayList<String> nul = new ArrayList<String>(keys.subList(1, keys.size()));
			nul.add(0, "nullable");
			nul.add(0, "f1");
			rl.put("function", nul.toArray(new String[0]));
			for (String k : keys.subList(1, keys.size()))
				rl.put("rule", set, table, "?" + eid, "_", k, "?" + k, "_");
		}
		rl.put("function", "f2", "groupby", eid);
		rl.put("function", "f3", "sort", "ASC", eid);
		return rl;
	}

	/**
	 * The distinct values of name key in table among the entities that meet every filter of query.
	 */
	public static RlindaSet queryKeyRange(HashMap<String,Object> query, String key, String table) {
		RlindaSet rl = new RlindaSet();
		rl.put("find", "set1", "value");
		rl.putTuple(table);
		rl.put("rule", "set1", table, "?eid", "_", key, "?value", "_");
		rl.putFilters(query, "set1", table, "eid");
		rl.put("function", "f1", "groupby", "value");
		rl.put("function", "f2", "sort", "ASC", "value");
		return rl;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Object line : _lines) {
			if (sb.length() > 0) sb.append('\n');
			sb.append(line.toString());
		}
		return sb.toString();
	}

	// ==========================================================================
	// statements

	private static String[] splitList(String v) {
		if (v.startsWith("~")) v = v.substring(1);
		return v.split("~", -1);
	}

	private void add(String kind, String[] f) throws RlindaParseException {
		if (!KINDS.contains(kind.toLowerCase()))
			throw new RlindaParseException("unknown statement: " + kind);
		if (f.length < 2)
			throw new RlindaParseException(kind + " needs at least two fields: " + String.join("~", f));
		put(kind.toLowerCase(), f);
	}

	private void put(String kind, String... f) {
		if (kind.equals("function")) {
			addFunction(new Rlinda_Function(f[0], f[1], f, 2));
			return;
		}
		if (kind.equals("find")) _find = f;
		if (kind.equals("rule")) _rules.add(f);
		if (kind.equals("tuple")) {
			// "ritdb1.entityID" names column entityID of relation ritdb1
			ArrayList<String> cols = new ArrayList<String>();
			for (int i = 1; i < f.length; i++)
				cols.add(f[i].startsWith(f[0] + ".") ? f[i].substring(f[0].length() + 1) : f[i]);
			_tuples.put(f[0], cols);
		}
		_lines.add(kind + "=~" + String.join("~", f));
	}

	private void putTuple(String table) {
		put("tuple", table, table + ".entityID", table + ".indexID", table + ".name",
				table + ".value", table + ".value2");
	}

	// Each filter is a rule on the entity variable with a list of accepted values, so values are
	// never read as rule terms.
	private void putFilters(HashMap<String,Object> query, String set, String table, String eid) {
		int n = 0;
		for (Map.Entry<String,Object> e : query.entrySet()) {
			String var = "in" + (++n);
			put("rule", set, table, "?" + eid, "_", e.getKey(), "?" + var, "_");
			Object v = e.getValue();
			String[] ops = v instanceof String[] ? (String[])v : new String[] { String.valueOf(v) };
			addFunction(new Rlinda_Function(var, "list", ops, 0));
		}
	}

	// ==========================================================================
	// translation

	public String toSql() throws RlindaExecException, RlindaParseException {
		if (_find == null) throw new RlindaExecException("no find statement");
		if (_rules.isEmpty()) throw new RlindaExecException("no rule statement");

		HashSet<String> nullable = new HashSet<String>();
		HashSet<String> max = new HashSet<String>();
		ArrayList<String> groupBy = new ArrayList<String>();
		ArrayList<String[]> sorts = new ArrayList<String[]>();	// variable, direction
		HashMap<String,ArrayList<Rlinda_Function>> limits = new HashMap<String,ArrayList<Rlinda_Function>>();
		// variables needed outside the rules
		HashSet<String> used = new HashSet<String>(Arrays.asList(_find).subList(1, _find.length));
		for (Rlinda_Function fn : _functions) {
			ArrayList<String> ops = fn.getOperands();
			String type = fn.getType().toLowerCase();
			if (type.equals("sort")) {
				String dir = ops.isEmpty() ? "" : ops.get(0).toUpperCase();
				if (!dir.equals("ASC") && !dir.equals("DESC"))
					throw new RlindaParseException("sort needs ASC or DESC: " + fn);
				for (String v : ops.subList(1, ops.size())) sorts.add(new String[] { v, dir });
				used.addAll(ops.subList(1, ops.size()));
			} else if (type.equals("nullable")) {
				nullable.addAll(ops);
			} else if (type.equals("groupby")) {
				groupBy.addAll(ops);
				used.addAll(ops);
			} else if (type.equals("max")) {
				max.addAll(ops);
				used.addAll(ops);
			} else if (type.equals("list") || type.equals("between")) {
				if (type.equals("between") && ops.size() != 2)
					throw new RlindaParseException("between needs two operands: " + fn);
				limits.computeIfAbsent(fn.getName(), k -> new ArrayList<Rlinda_Function>()).add(fn);
			} else {
				throw new RlindaParseException("unknown function type: " + fn);
			}
		}

		// number of rules holding each variable; rules with a nullable variable go last
		HashMap<String,Integer> ruleCount = new HashMap<String,Integer>();
		ArrayList<String[]> inner = new ArrayList<String[]>();
		ArrayList<String[]> outer = new ArrayList<String[]>();
		for (String[] rule : _rules) {
			HashSet<String> vars = new HashSet<String>();
			for (int i = 2; i < rule.length; i++)
				if (rule[i].startsWith("?")) vars.add(rule[i].substring(1));
			vars.forEach(v -> ruleCount.merge(v, 1, Integer::sum));
			vars.retainAll(nullable);
			(vars.isEmpty() ? inner : outer).add(rule);
		}
		ArrayList<String[]> rules = new ArrayList<String[]>(inner);
		rules.addAll(outer);

		HashMap<String,String> bind = new HashMap<String,String>();	// variable -> column
		StringBuilder from = new StringBuilder();
		ArrayList<String> where = new ArrayList<String>();
		int joined = 0;
		for (int r = 0; r < rules.size(); r++) {
			String[] rule = rules.get(r);
			ArrayList<String> cols = _tuples.get(rule[1]);
			if (cols == null) throw new RlindaExecException("no tuple for relation " + rule[1]);
			if (rule.length - 2 > cols.size())
				throw new RlindaExecException("rule has more terms than " + rule[1] + " has columns: "
						+ String.join("~", rule));
			String alias = "r" + r;
			boolean isOuter = r >= inner.size();
			// a rule binding no variable used elsewhere only filters
			boolean filter = !isOuter && joined > 0;
			for (int i = 2; i < rule.length; i++) {
				String v = rule[i].startsWith("?") ? rule[i].substring(1) : null;
				if (v != null && !bind.containsKey(v) && (ruleCount.get(v) > 1 || used.contains(v)))
					filter = false;
			}
			ArrayList<String> conds = new ArrayList<String>();
			ArrayList<String> linkCols = new ArrayList<String>();	// columns equal to outer ones
			ArrayList<String> linkTo = new ArrayList<String>();
			for (int i = 2; i < rule.length; i++) {
				String t = rule[i];
				String col = alias + "." + ident(cols.get(i - 2));
				if (t.equals("_")) continue;
				if (!t.startsWith("?")) {
					conds.add(col + " = " + literal(t));
					continue;
				}
				String v = t.substring(1);
				String b = bind.get(v);
				if (b == null) {
					bind.put(v, col);
					for (Rlinda_Function fn : limits.getOrDefault(v, new ArrayList<Rlinda_Function>()))
						conds.add(limit(fn, col));
				} else if (filter && !b.startsWith(alias + ".")) {
					linkCols.add(col);
					linkTo.add(b);
				} else {
					conds.add(col + " = " + b);
				}
			}
			String table = ident(rule[1]) + " " + alias;
			String cond = String.join(" AND ", conds);
			if (filter) {
				String sub = " FROM " + table + (conds.isEmpty() ? "" : " WHERE " + cond) + ")";
				if (linkCols.isEmpty())
					where.add("EXISTS (SELECT 1" + sub);
				else if (linkCols.size() == 1)
					where.add(linkTo.get(0) + " IN (SELECT " + linkCols.get(0) + sub);
				else
					where.add("(" + String.join(", ", linkTo) + ") IN (SELECT "
							+ String.join(", ", linkCols) + sub);
			} else if (joined++ == 0) {
				from.append("\nFROM ").append(table);
				where.addAll(conds);
			} else {
				from.append(isOuter ? "\nLEFT JOIN " : "\nJOIN ").append(table)
					.append(" ON ").append(conds.isEmpty() ? "1" : cond);
			}
		}
		for (String v : limits.keySet()) bound(bind, v);

		ArrayList<String> select = new ArrayList<String>();
		HashMap<String,String> out = new HashMap<String,String>();
		for (String v : Arrays.asList(_find).subList(1, _find.length)) {
			String e = max.contains(v) ? "max(" + bound(bind, v) + ")" : bound(bind, v);
			out.put(v, e);
			select.add(e + " AS " + ident(v));
		}
		StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", select)).append(from);
		if (!where.isEmpty()) sql.append("\nWHERE ").append(String.join("\n AND ", where));
		if (!groupBy.isEmpty()) {
			ArrayList<String> g = new ArrayList<String>();
			for (String v : groupBy) g.add(bound(bind, v));
			sql.append("\nGROUP BY ").append(String.join(", ", g));
		}
		if (!sorts.isEmpty()) {
			ArrayList<String> o = new ArrayList<String>();
			for (String[] s : sorts) o.add((out.containsKey(s[0]) ? out.get(s[0]) : bound(bind, s[0])) + " " + s[1]);
			sql.append("\nORDER BY ").append(String.join(", ", o));
		}
		return sql.toString();
	}

	private static String bound(HashMap<String,String> bind, String v) throws RlindaExecException {
		String b = bind.get(v);
		if (b == null) throw new RlindaExecException("variable " + v + " is bound by no rule");
		return b;
	}

	private static String limit(Rlinda_Function fn, String col) {
		ArrayList<String> ops = fn.getOperands();
		if (fn.getType().equalsIgnoreCase("between"))
			return col + " BETWEEN " + literal(ops.get(0)) + " AND " + literal(ops.get(1));
		ArrayList<String> lits = new ArrayList<String>();
		for (String op : ops) lits.add(literal(op));
		return col + " IN (" + String.join(", ", lits) + ")";
	}

	// numbers bare, anything else a quoted SQL string with its quotes doubled
	private static String literal(String v) {
		if (v.matches("-?\\d+(\\.\\d+)?")) return v;
		return "'" + v.replace("'", "''") + "'";
	}

	private static String ident(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
