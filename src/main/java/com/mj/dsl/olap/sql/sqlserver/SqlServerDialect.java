/*
 * Supplies the SQL Server specific pieces for SQL generation on top of CommonDialect: the jTDS
 * driver name and connection URLs, catalog queries for tables, sizes and indexes, and a two-way
 * mapping between internal type codes 1 to 4 and SQL Server column types. Date bucketing for each
 * time level is passed to SqlServerQueryDate, which returns SQL expression strings. The class
 * declares no fields of its own, so its methods can be called in any order.
 */
package com.mj.dsl.olap.sql.sqlserver;

import com.mj.dsl.olap.sql.CommonDialect;

public class SqlServerDialect extends CommonDialect {

    /**
     * The two getURL methods build URLs in the matching jdbc:jtds:sqlserver form for this driver.
     */
    public String driverClass() {
        return "net.sourceforge.jtds.jdbc.Driver";
    }


    /**
     * 拼接上引号的值
     *
     * @param dataType 数据类型
     * @param value    参数值
     * @return 拼接后
     */
    public String quoteValue(int dataType, String value) {
        // Adds no SQL Server specific quoting, so the result is whatever CommonDialect produces.
        return super.quoteValue(dataType, value);
    }

    /**
     * 根据类型返回类型字符串
     *
     * @param dataType 数据类型
     * @return 类型字符串
     */
    public String columnType(int dataType) {
        // Maps the codes that toDataType produces back to column definitions: 1, 2, 3 and 4 become
        // varchar(256), int, float and datetime, and any other code, including 0 or a negative
        // one, falls back to the wider varchar(512).
        switch (dataType) {
            case 1:
                return "varchar(256)";
            case 2:
                return "int";
            case 3:
                return "float";
            case 4:
                return "datetime";
            default:
                return "varchar(512)";
        }
    }

    /**
     * 获取数据库的链接URL
     *
     * @param host    数据库主机
     * @param name    数据库名称
     * @param port    数据库端口
     * @return 数据库链接URL
     */
    public String getURL(String host, String name, int port) {
        return "jdbc:jtds:sqlserver://" + host + ":" + port + ";DatabaseName=" + name;
    }

    /**
     * 获取数据库表名的SQL语句
     *
     * @return 查询表信息SQL语句
     */
    public String[] getShowTableSql() {
        // Returns a one-element array holding a query that lists every table name except
        // sysdiagrams.
        String[] sqls = {"select TABLE_NAME from information_schema.tables where table_name!='sysdiagrams'"};
        return sqls;
    }


    /**
     * 获取显示表数据量和空间占用的SQL
     */
    public String[] getShowTableCountAndSizeSql() {
        // The $1 token is not filled in here, so the table name has to be substituted before the
        // statement can run.
        String[] sqls = {
                "exec sp_spaceused '$1'"
        };
        return sqls;
    }

    /**
     * 获取数据库索引是否存在
     *
     * @param indexName 索引名称
     * @return SQL
     */
    public String getIndexExistSql(String tableName, String indexName) {
        return "select * from information_schema.indexes where table_name='" + escapeLiteral(tableName) + "' AND index_name='" + escapeLiteral(indexName) + "'";
    }

    private static String escapeLiteral(String value) {
        // Doubles each single quote so a name like a'b becomes a''b inside the quoted literal;
        // null is passed through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 根据列类型返回DataType中的数据类型代码
     *
     * @param columnType    类型名称
     * @param decimalDigits 精度
     * @return DataType中定义的列类型
     */
    public int toDataType(String columnType, int decimalDigits) {
        // columnType must be non-null; lowering the case lets the substring tests match INT, Float
        // or DATETIME alike.
        columnType = columnType.toLowerCase();

        // Branch order matters: a decimal with decimalDigits 0 counts as integer (2), while
        // decimal with decimalDigits 2 falls through to the float branch (3), and any name
        // containing int, such as bigint, lands here.
        if (columnType.indexOf("int") >= 0 || columnType.indexOf("numeric") >= 0 || (columnType.indexOf("decimal") >= 0 && decimalDigits <= 0)) {
            return 2;
        } else if (columnType.indexOf("float") >= 0 || columnType.indexOf("numeric") >= 0 || columnType.indexOf("decimal") >= 0 || columnType.indexOf("real") >= 0) {
            return 3;
        } else if (columnType.indexOf("date") >= 0 || columnType.indexOf("time") >= 0) {
            // datetime and smalldatetime both contain date and map to 4; unmatched names such as
            // varchar default to 1.
            return 4;
        } else {
            return 1;
        }
    }

    /**
     * 根据列类型和日期查询级别返回不同的获取日期值的方法
     *
     * @param dataName  字段名称
     * @param timeLevel 日期级别
     * @return 日期值
     */
    public String getQueryDate(String dataName, int timeLevel) {
        // A new SqlServerQueryDate is built on each call, and timeLevel 1 to 8 selects year
        // through second, so level 1 with column d gives year(d); any other level returns null.
        SqlServerQueryDate queryDate = new SqlServerQueryDate();
        switch (timeLevel) {
            case 1:
                return queryDate.getYear(dataName);
            case 2:
                return queryDate.getQuarter(dataName);
            case 3:
                return queryDate.getMonth(dataName);
            case 4:
                return queryDate.getWeek(dataName);
            case 5:
                return queryDate.getDay(dataName);
            case 6:
                return queryDate.getHour(dataName);
            case 7:
                return queryDate.getMinute(dataName);
            case 8:
                return queryDate.getSecond(dataName);
            default:
                return null;
        }
    }

    /**
     * 是否允许使用关联ON的方式连接表
     */
    public boolean allowsJoinOn() {
        // These three flags are fixed: ON joins are reported as allowed, while AS aliases and
        // queries in FROM are reported as not allowed.
        return true;
    }

    /**
     * 是否允许使用AS
     */
    public boolean allowsAs() {
        return false;
    }

    /**
     * 是否允许使用查询作为FROM语句
     */
    public boolean allowsFromQuery() {
        return false;
    }

    /**
     * 获取数据库的链接URL
     *
     * @param host     数据库主机
     * @param name     数据库名称
     * @param username 数据库用户名
     * @param password 数据库密码
     * @param port     数据库端口
     * @return 数据库链接URL
     */
    public String getURL(String host, String name, String username, String password, int port) {
        // Extends the three-part URL by appending the user and password properties verbatim after
        // semicolons.
        return "jdbc:jtds:sqlserver://" + host + ":" + port + ";DatabaseName=" + name + ";user=" + username + ";password=" + password;
    }
}
