/*
 * Declares one method per date or time part, from year to second plus week, quarter and time, each
 * taking a column expression and returning a string.
 */
package com.mj.dsl.olap.sql;

public interface QueryDate {

	public String getYear(String colExpr);
	
	public String getMonth(String colExpr);
	
	public String getDay(String colExpr);
	
	public String getWeek(String colExpr);
	
	public String getTime(String colExpr);
	
	public String getQuarter(String colExpr);
	
	public String getHour(String colExpr);
	
	public String getMinute(String colExpr);
	
	public String getSecond(String colExpr);
	
}
