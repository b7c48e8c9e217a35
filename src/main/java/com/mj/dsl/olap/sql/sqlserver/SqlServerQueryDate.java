package com.mj.dsl.olap.sql.sqlserver;

import com.mj.dsl.olap.sql.QueryDate;

/**
 * Builds T-SQL expressions that group a date column by period. dataName is pasted in verbatim, so
 * it must already be a valid column expression.
 */
public class SqlServerQueryDate implements QueryDate {

    /**
     * 查询年的字段写法
     *
     * @param dataName 字段名称
     */
    public String getYear(String dataName) {
        return "year(" + dataName + ")";
    }

    /**
     * 查询月的格式
     *
     * @param dataName 字段名称
     */
    public String getMonth(String dataName) {
        // The month is not zero-padded, so a March value yields a year followed by "-3".
        return "cast(year(" + dataName + ") as varchar)+('-')+cast(month(" + dataName + ") as varchar)";
    }

    /**
     * 查询日的格式
     *
     * @param dataName 字段名称
     */
    public String getDay(String dataName) {
        // Style 23 formats the date as yyyy-mm-dd.
        return "CONVERT(varchar(100)," + dataName + ", 23)";
    }

    /**
     * 查询周的格式
     *
     * @param dataName 字段名称
     */
    public String getWeek(String dataName) {
        // Week numbers restart at 1 each year and depend on the server's DATEFIRST setting.
        return "datepart(wk," + dataName + ")";
    }

    /**
     * 查询时间的格式
     *
     * @param dataName 字段名称
     */
    public String getTime(String dataName) {
        // Style 108 gives hh:mi:ss, which fits within varchar(12).
        return "convert(varchar(12) ," + dataName + ", 108 )";
    }

    /**
     * 查询季度的格式
     *
     * @param dataName 字段名称
     */
    public String getQuarter(String dataName) {
        return (getYear(dataName) + "datepart(qq," + dataName + ")");
    }

    /**
     * 查询时的格式
     *
     * @param dataName 字段名称
     */
    public String getHour(String dataName) {
        // Hour, minute and second build on each other, so changing getDay or getHour changes every
        // finer level.
        return (getDay(dataName) + "(' ')+datepart(hh," + dataName + ")");
    }

    /**
     * 查询分的格式
     *
     * @param dataName 字段名称
     */
    public String getMinute(String dataName) {
        return (getHour(dataName) + "(':')+datepart(mi," + dataName + ")");
    }

    /**
     * 查询秒的格式
     *
     * @param dataName 字段名称
     */
    public String getSecond(String dataName) {
        return (getMinute(dataName) + "(':')+datepart(ss," + dataName + ")");
    }

}
