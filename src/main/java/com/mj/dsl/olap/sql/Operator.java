package com.mj.dsl.olap.sql;

/**
 * The comparison of a filter, by the codes of com.mj.dsl.util.Operate. getExpr writes the
 * condition on a column: values become quoted literals (a quote or backslash inside is doubled,
 * as MySQL and Hive read a backslash as an escape), and the value of IN and NOT IN is a
 * comma-separated list.
 */
public enum Operator {

	eq(1, "="),

	neq(2, "<>"),

	in(7, "IN"),

	not_in(8, "NOT IN"),

	gt(9, ">"),

	gte(10, ">="),

	lt(11, "<"),

	lte(12, "<="),

	is_null(17, "IS NULL"),

	not_null(18, "IS NOT NULL");

	private int code;

	private String symbol;

	Operator(int code, String symbol) {
		this.code = code;
		this.symbol = symbol;
	}

	public static Operator getOperator(int code) {
		for (Operator op : values()) {
			if (op.code == code) {
				return op;
			}
		}
		throw new RuntimeException("no enum of Operator found by {" + code + "}");
	}

	/**
	 * ("city", "a,b") gives city IN ('a','b') for in, ("n", "5") gives n >= '5' for gte, and the
	 * value is not used by is_null and not_null.
	 */
	public String getExpr(String column, String value) {
		StringBuilder sb = new StringBuilder();
		sb.append(column).append(" ").append(symbol);
		switch (this) {
		case is_null:
		case not_null:
			break;
		case in:
		case not_in:
			sb.append(" (");
			String[] items = value.split(",");
			for (int i = 0; i < items.length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(quote(items[i]));
			}
			sb.append(")");
			break;
		default:
			sb.append(" ").append(quote(value));
		}
		return sb.toString();
	}

	private static String quote(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}
}
