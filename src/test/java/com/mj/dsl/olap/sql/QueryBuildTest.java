/*
 * Checks how filter conditions are rendered and how SqlQuery assembles SELECT, FROM, WHERE, GROUP
 * BY and UNION ALL text. Whitespace is collapsed before comparing, so only the order and spelling
 * of tokens are pinned.
 */
package com.mj.dsl.olap.sql;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.mj.dsl.olap.sql.mysql.MysqlDialect;
import com.mj.dsl.util.Operate;

/**
 * A filter's condition from its operator, and a grouped select built as QueryServiceImpl builds
 * it.
 */
public class QueryBuildTest {

	/**
	 * Maps an operator name to its numeric id through Operate, then asks Operator for the
	 * condition on column c.
	 */
	private static String expr(String op, String value) {
		return Operator.getOperator(Operate.getOperator(op)).getExpr("c", value);
	}

	@Test
	public void operatorExpressions() {
		assertEquals("c = 'x'", expr("eq", "x"));
		assertEquals("c <> 'x'", expr("neq", "x"));
		// Every value is quoted, numbers included, and the in operators split the value on commas.
		assertEquals("c IN ('a','b')", expr("in", "a,b"));
		assertEquals("c NOT IN ('a')", expr("not_in", "a"));
		assertEquals("c > '1'", expr("gt", "1"));
		assertEquals("c >= '1'", expr("gte", "1"));
		assertEquals("c < '1'", expr("lt", "1"));
		assertEquals("c <= '1'", expr("lte", "1"));
		// The null tests ignore the value, whether it is null or empty.
		assertEquals("c IS NULL", expr("is_null", null));
		assertEquals("c IS NOT NULL", expr("not_null", ""));
		// A single quote is doubled and a backslash is doubled, so it's \ becomes 'it''s \\'.
		assertEquals("c = 'it''s \\\\'", expr("eq", "it's \\"));
	}

	@Test
	public void groupedSelectWithWhereAndLimit() {
		Dialect dialect = new MysqlDialect();
		SqlQuery query = new SqlQuery(true, dialect);
		query.addSelect("city", "city");
		query.addGroupBy("city");
		query.addFrom("sales");
		query.addSelect("SUM(amount)", "amountSUM");
		// Ids 7 and 9 give the same IN and > forms as "in" and "gt" above.
		query.addWhere(Operator.getOperator(7).getExpr("city", "北京,上海"));
		query.addWhere(Operator.getOperator(9).getExpr("amount", "0"));
		// Clauses come out in SELECT, FROM, WHERE, GROUP BY order, whatever the order of the add
		// calls. Several wheres are joined with AND, and the limit clause is appended by the
		// caller.
		String sql = query.toString() + " " + dialect.limit(0, 10);
		assertEquals("SELECT city, SUM(amount) AS amountSUM FROM sales"
				+ " WHERE city IN ('北京','上海') AND amount > '0' GROUP BY city limit 0,10",
				sql.replaceAll("\\s+", " ").trim());
	}

	@Test
	public void getSqlAndUnionPartsRenderOneStatement() {
		Dialect dialect = new MysqlDialect();
		SqlQuery query = new SqlQuery(false, dialect);
		query.addSelect("city");
		query.addFrom("sales");
		assertEquals("SELECT city FROM sales", query.getSql().replaceAll("\\s+", " ").trim());
		for (String table : new String[] { "sales", "returns" }) {
			SqlQuery part = new SqlQuery(false, dialect);
			part.addSelect("city");
			part.addFrom(table);
			// Once union parts are added, the query selects from their UNION ALL as the derived
			// table u, in place of its own FROM.
			query.addUnionFrom(part);
		}
		String union = "SELECT city FROM(SELECT city FROM sales UNION ALL SELECT city FROM returns)u";
		assertEquals(union, query.getSelectSql().replaceAll("\\s+", " ").trim());
		assertEquals(union, query.toString().replaceAll("\\s+", " ").trim());
	}
}
