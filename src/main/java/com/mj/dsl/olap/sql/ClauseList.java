package com.mj.dsl.olap.sql;

import java.util.ArrayList;

/**
 * The clauses of one part of a statement (select items, where conditions, ...), rendered in order
 * by toBuffer. A list that does not allow duplicates ignores a clause it already holds.
 */
public class ClauseList extends ArrayList<String> {

	private static final long serialVersionUID = 1L;

	private final boolean allowDups;

	public ClauseList() {
		this(true);
	}

	public ClauseList(boolean allowDups) {
		this.allowDups = allowDups;
	}

	@Override
	public boolean add(String clause) {
		if (!allowDups && contains(clause)) {
			return false;
		}
		return super.add(clause);
	}

	@Override
	public void add(int index, String clause) {
		if (!allowDups && contains(clause)) {
			return;
		}
		super.add(index, clause);
	}

	/**
	 * Appends first, the clauses joined by sep, then last; an empty list appends only empty.
	 * Formatted, a blank leading first starts a new line (after prefix), and a blank ending first
	 * or sep puts the next clause on its own indented line: (" WHERE ", " AND ") over [a, b] gives
	 * "\nWHERE\n    a AND\n    b".
	 */
	public void toBuffer(StringBuilder buf, boolean formatted, String prefix, String first,
			String sep, String last, String empty) {
		if (isEmpty()) {
			buf.append(empty);
			return;
		}
		if (formatted) {
			if (first.startsWith(" ")) {
				first = "\n" + prefix + first.substring(1);
			}
			first = indentAfter(first, prefix);
			sep = indentAfter(sep, prefix);
		}
		buf.append(first);
		for (int i = 0; i < size(); i++) {
			if (i > 0) {
				buf.append(sep);
			}
			buf.append(get(i));
		}
		buf.append(last);
	}

	private static String indentAfter(String str, String prefix) {
		if (str.endsWith(" ")) {
			return str.substring(0, str.length() - 1) + "\n" + prefix + "    ";
		}
		return str;
	}
}
