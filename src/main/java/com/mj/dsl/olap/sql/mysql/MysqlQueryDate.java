/*
 * Builds MySQL expressions that turn a date expression into a grouping key at year, quarter,
 * month, week, day, hour, minute or second level. Most of them do it through date_format patterns.
 */
package com.mj.dsl.olap.sql.mysql;

import com.mj.dsl.olap.sql.QueryDate;

public class MysqlQueryDate implements QueryDate {

	@Override
	public String getYear(String date_expr) {
		return new StringBuilder("year(").append(date_expr).append(")")
				.toString();
	}

	@Override
	public String getMonth(String date_expr) {
		return new StringBuilder("date_format(").append(date_expr)
				.append(",'%Y-%m')").toString();
	}

	@Override
	public String getDay(String date_expr) {
		return new StringBuilder("date_format(").append(date_expr)
				.append(",'%Y-%m-%d')").toString();
	}

	@Override
	public String getWeek(String date_expr) {
		// %x%v is the Monday-based week year followed by the two-digit week number, so a week that
		// crosses a year boundary stays in one bucket.
		return new StringBuilder("date_format(").append(date_expr)
				.append(",'%x%v')").toString();
	}

	@Override
	public String getTime(String date_expr) {
		// %T is hh:mm:ss, so this returns the same string as getSecond, full date included.
		return new StringBuilder("date_format(").append(date_expr)
				.append(",'%Y-%m-%d %T')").toString();
	}

	@Override
	public String getQuarter(String date_expr) {
		// Produces CONCAT(year(d),'-',quarter(d)), so the second quarter becomes the year, a dash
		// and 2.
		return new StringBuilder("CONCAT(").append(getYear(date_expr))
				.append(",'-',").append("quarter(").append(date_expr)
				.append("))").toString();
	}

	@Override
	public String getHour(String date_expr) {
		return new StringBuilder("date_format(").append(date_expr)
				.append(",'%Y-%m-%d %H')").toString();
	}

	@Override
	public String getMinute(String date_expr) {
		return new StringBuilder("date_format(").append(date_expr)
				.append(",'%Y-%m-%d %H:%i')").toString();
	}

	@Override
	public String getSecond(String date_expr) {
		return new StringBuilder("date_format(").append(date_expr)
				.append(",'%Y-%m-%d %T')").toString();
	}

}
