/*
 * Checks the SQL fragments each platform's dialect supplies: limit clauses, SQL mode, table-count
 * statements, date-level expressions, column types and JDBC URLs. Dialects are looked up through
 * Platform by number. Date expressions are compared with the QueryDate class of the matching
 * database, and each URL is also handed to the dialect's own JDBC driver.
 */
package com.mj.dsl.olap.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Driver;

import org.junit.Test;

import com.mj.dsl.data.Cell;
import com.mj.dsl.olap.sql.db2.DB2QueryDate;
import com.mj.dsl.olap.sql.mysql.MysqlQueryDate;
import com.mj.dsl.olap.sql.oracle.OracleQueryDate;
import com.mj.dsl.olap.sql.sqlserver.SqlServerQueryDate;
import com.mj.dsl.util.Platform;

/**
 * The SQL pieces a query takes from each platform's dialect, chosen as the engine chooses it.
 */
public class DialectTest {

	private static Dialect dialect(int platform) {
		return Platform.getPlatform(platform).getDialect();
	}

	@Test
	public void limitClauseOfEachDialect() {
		assertEquals("limit 0,10", dialect(0).limit(0, 10));
		// A negative row count gives no clause at all, so callers must handle null.
		assertNull(dialect(0).limit(0, -1));
		assertEquals("fetch first 10 rows only ", dialect(4).limit(0, 10));
		// Platform 4 adds the offset part only for a nonzero offset: (20, 10) puts "offset 20 rows
		// " before the fetch clause, and (0, 10) does not.
		assertEquals("offset 20 rows fetch first 10 rows only ", dialect(4).limit(20, 10));
		// These platforms give no limit clause, even for a positive count.
		for (int platform : new int[] { 2, 21, 3, 5 }) {
			assertNull(dialect(platform).limit(0, 10));
		}
	}

	@Test
	public void sqlModeAndCountStatementsOfEachPlatform() {
		for (int platform : new int[] { 0, 2, 21, 3, 4, 5 }) {
			// The dialect and its Platform entry must agree on the SQL mode for each platform
			// number.
			assertEquals("platform " + platform, dialect(platform).getSqlMode(), Platform.getPlatform(platform).getSqlMode());
		}
		// Entry 1 is a template with $-numbered slots left in the text; platform 2 counts rows
		// with a plain select instead.
		assertEquals("CALL SYSPROC.ADMIN_CMD('runstats on table $3.$1')", dialect(4).getShowTableCountAndSizeSql()[1]);
		assertEquals("select count(*) as TABLE_ROWS from \"$1\"", dialect(2).getShowTableCountAndSizeSql()[1]);
	}

	@Test
	public void queryDateLevelsRunFromYearToSecond() {
		Object[][] cases = { { 0, new MysqlQueryDate() }, { 2, new OracleQueryDate() },
				{ 21, new OracleQueryDate() }, { 4, new DB2QueryDate() },
				{ 5, new SqlServerQueryDate() } };
		for (Object[] c : cases) {
			Dialect d = dialect((Integer) c[0]);
			QueryDate qd = (QueryDate) c[1];
			// Level n uses the nth of these: 1 year, 2 quarter, 3 month, 4 week, 5 day, 6 hour, 7
			// minute, 8 second.
			String[] expected = { qd.getYear("d"), qd.getQuarter("d"), qd.getMonth("d"),
					qd.getWeek("d"), qd.getDay("d"), qd.getHour("d"), qd.getMinute("d"),
					qd.getSecond("d") };
			for (int level = 1; level <= 8; level++) {
				assertEquals("platform " + c[0] + " level " + level, expected[level - 1],
						d.getQueryDate("d", level));
			}
			// Levels past 8 give null.
			assertNull(d.getQueryDate("d", 9));
		}
		// Platform 3 has no date expressions, not even at level 1.
		assertNull(dialect(3).getQueryDate("d", 1));
	}

	@Test
	public void columnTypeOfEachCellType() {
		int[] types = { Cell.DATATYPE_VARCHAR, Cell.DATATYPE_INTEGER, Cell.DATATYPE_DOUBLE,
				Cell.DATATYPE_DATETIME, Cell.DATATYPE_UNKNOWN };
		// Unknown cell types fall back to a text type. On platforms 2, 21, 4 and 5 that type is
		// wider than the plain varchar one (512 against 256), and platform 3 stores datetimes as
		// STRING too.
		Object[][] cases = {
				{ 0, "varchar(256)", "int(11)", "double", "datetime", "varchar(256)" },
				{ 2, "varchar2(256)", "integer", "number(9,4)", "date", "varchar2(512)" },
				{ 21, "varchar2(256)", "integer", "number(9,4)", "date", "varchar2(512)" },
				{ 3, "STRING", "INT", "DOUBLE", "STRING", "STRING" },
				{ 4, "varchar(256)", "integer", "double", "date", "varchar(512)" },
				{ 5, "varchar(256)", "int", "float", "datetime", "varchar(512)" } };
		for (Object[] c : cases) {
			Dialect d = dialect((Integer) c[0]);
			for (int i = 0; i < types.length; i++) {
				assertEquals("platform " + c[0], c[i + 1], d.columnType(types[i]));
			}
		}
	}

	/**
	 * Each URL is also accepted by the driver the dialect names.
	 */
	@Test
	public void urlsFitTheDialectsDrivers() throws Exception {
		Object[][] cases = {
				{ 0, "jdbc:mysql://h:1/d?useUnicode=true&characterEncoding=UTF-8&zeroDateTimeBehavior=convertToNull",
						"jdbc:mysql://h:1/d?useUnicode=true&characterEncoding=UTF-8&user=u&password=p" },
				{ 2, "jdbc:oracle:thin:@h:1:d", "jdbc:oracle:thin:u/p@h:1:d" },
				{ 21, "jdbc:oracle:thin:@//h:1/d", "jdbc:oracle:thin:u/p@//h:1/d" },
				{ 3, "jdbc:hive2://h:1/d", "jdbc:hive2://h:1/d" },
				{ 4, "jdbc:db2://h:1/d", "jdbc:db2://h:1/d:user=u;password=p;" },
				{ 5, "jdbc:jtds:sqlserver://h:1;DatabaseName=d",
						"jdbc:jtds:sqlserver://h:1;DatabaseName=d;user=u;password=p" } };
		for (Object[] c : cases) {
			Dialect d = dialect((Integer) c[0]);
			// The short form leaves out credentials. Each platform puts user and password in its
			// own place, and platform 3 leaves them out entirely.
			assertEquals(c[1], d.getURL("h", "d", 1));
			assertEquals(c[2], d.getURL("h", "d", "u", "p", 1));
			// The class named by driverClass() is loaded by reflection, so every driver must be on
			// the test classpath.
			Driver driver = (Driver) Class.forName(d.driverClass()).getConstructor().newInstance();
			assertTrue(driver.acceptsURL((String) c[1]));
			assertTrue(driver.acceptsURL((String) c[2]));
		}
	}
}
