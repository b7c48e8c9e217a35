package com.mj.dsl.olap.sql;

import com.mj.dsl.util.Operate;
import com.mj.dsl.util.SqlUtil;

import java.util.List;

/**
 * The comparison of a filter, by the codes of com.mj.dsl.util.Operate. getExpr writes the
 * condition on a column: values become quoted literals (a quote or backslash inside is doubled,
 * as MySQL and Hive read a backslash as an escape), and the value of IN and NOT IN is a
 * comma-separated list.
 */
public enum Operator {

	eq("="),

	neq("<>"),

	in("IN"),

	not_in("NOT IN"),

	gt(">"),

	gte(">="),

	lt("<"),

	lte("<="),

	is_null("IS NULL"),

	not_null("IS NOT NULL");

	private String symbol;

	Operator(String symbol) {
		this.symbol = symbol;
	}

	/**
	 * The operator named as Operate names the code.
	 */
	public static Operator getOperator(int code) {
		return valueOf(Operate.getOperator(code).name());
	}

	/**
	 * ("city", "a,b") gives city IN ('a','b') for in, ("n", "5") gives n >= '5' for gte, and the
	 * value is not used by is_null and not_null.
	 */
	public String getExpr(String column, String value) {
		return getExpr(column, value, null);
	}

	/**
	 * As getExpr(column, value), but with args given each value is written as a ? parameter and
	 * added to args in order: ("city", "a,b") gives city IN (?,?) for in.
	 */
	public String getExpr(String column, String value, List<Object> args) {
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
				sb.append(quote(items[i], args));
			}
			sb.append(")");
			break;
		default:
			sb.append(" ").append(quote(value, args));
		}
		return sb.toString();
	}

	private static String quote(String value, List<Object> args) {
		if (args != null) {
			args.add(value);
			return "?";
		}
		return SqlUtil.singleQuoteString(value.replace("\\", "\\\\"));
	}
}
