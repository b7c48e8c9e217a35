/*
 * Recognizes and normalizes dates that come from imported data. isCellDateFormatted treats a POI
 * Excel cell as a date when its format string contains a Chinese date or time unit character.
 * dateAdapter strips AM/PM-style suffixes through StringUtil. It then picks a parse pattern from
 * the separator ('-' or '/'), whether a ':' is present, and the length of the text before the
 * first separator, and reformats the parsed date with a four-digit year. Anything it cannot match
 * or parse comes back unchanged, and all parsing uses static SimpleDateFormat objects shared by
 * every caller.
 */
package com.mj.dsl.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;

public class DateUtil {
	
	private static String timeSuffixArray[] = {"AM", "PM", "A", "P", "上", "下", "上午", "下午"};
	
	/**
	 * Built once at class load so that StringUtil.subStringSuffix receives the suffixes as a list.
	 */
	private static List<String> timeSuffixList = ArrayListUtil.arrayToStringList(timeSuffixArray);
	
	private static SimpleDateFormat format_short = new SimpleDateFormat("yyyy-MM-dd");
	
	private static SimpleDateFormat format_long = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private static SimpleDateFormat format_short1 = new SimpleDateFormat("yyyy/MM/dd");
	
	private static SimpleDateFormat format_long1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	/**
	 * The two-digit-year formats resolve yy within a window from 80 years before to 20 years after
	 * the format's creation, so "98" becomes 1998. Note that MM/dd/yy starts with the month.
	 */
	private static SimpleDateFormat format_short2 = new SimpleDateFormat("MM/dd/yy");
	
	private static SimpleDateFormat format_long2 = new SimpleDateFormat("MM/dd/yy HH:mm");

	private static SimpleDateFormat format_short3 = new SimpleDateFormat("yy-MM-dd");
	
	private static SimpleDateFormat format_long3 = new SimpleDateFormat("yy-MM-dd HH:mm:ss");

    /**判断时间
     * 数值不为负数时视为有效的Excel日期
     * @param value the numeric cell value an Excel spreadsheet
     * @return <code>true</code> if the value represents a valid date in the cell
     * @see #isCellDateFormatted(Cell)
     */
    public static boolean isValidExcelDate(double value) {
        // Double.MIN_VALUE is the smallest positive double, so this accepts zero, -0.0 and every
        // positive value, and rejects negatives and NaN.
        return (value > -Double.MIN_VALUE);
    }
    
    public static boolean isCellDateFormatted(Cell cell) {
        if (cell == null) return false;
        boolean bDate = false;

        // POI throws when the cell is not numeric, so callers must pass only numeric cells.
        double d = cell.getNumericCellValue();
        if ( DateUtil.isValidExcelDate(d) ) {
        	CellStyle style = cell.getCellStyle();
            if (style == null) return false;
            short i = style.getDataFormat();
            String f = style.getDataFormatString();
            // The format index is passed along, but isADateFormat decides from the format string
            // alone.
            bDate = isADateFormat(i, f);
        }
        return bDate;
    }

    public synchronized static boolean isADateFormat(int formatIndex, String formatString) {
    	
    	// A format such as "yyyy年m月d日" counts as a date, while "yyyy-mm-dd" does not, because only
    	// these characters are checked. A null format string is never a date.
    	String cnTime[] = {"年", "月", "日", "时", "分", "秒", "毫秒", "微秒"};
    	
        // 格式串中含有中文时间单位即视为日期格式
        if(formatString != null){
        	for (String str : cnTime) {
        		if (formatString.contains(str)) {
        			return true;
        		}
        	}
        }
        return false;
    }
	
	public static String dateAdapter(String value) {
		value = StringUtil.subStringSuffix(value, timeSuffixList);
		// The '-' with ':' case is checked before '-' alone, and the same holds for '/', so a
		// date-time never lands in a date-only pattern. A four-character prefix selects a yyyy
		// pattern, one or two characters select a yy pattern, and any other length returns the
		// value unchanged.
		if (value != null && value.contains("-") && value.contains(":")) {
			int index = value.indexOf("-");
			String prefix = value.substring(0, index);
			if (prefix != null && prefix.length() == 4) {
				try {
					Date date = format_long.parse(value);
					if (date == null) {
						return value;
					} else {
						return dateToString(date, format_long);
					}
				} catch (ParseException e) {
					return value;
				}
			} else if (prefix != null && (prefix.length() == 2 || prefix.length() == 1)) {
				try {
					// For example, "98-5-27 10:00:00" parses with yy-MM-dd HH:mm:ss and comes back
					// as "1998-05-27 10:00:00".
					Date date = format_long3.parse(value);
					if (date == null) {
						return value;
					} else {
						return dateToString(date, format_long);
					}
				} catch (ParseException e) {
					return value;
				}
			} else {
				return value;
			}
		} else if (value != null && value.contains("-")) {
			int index = value.indexOf("-");
			String prefix = value.substring(0, index);
			if (prefix != null && prefix.length() == 4) {
				try {
					Date date = format_short.parse(value);
					if (date == null) {
						return value;
					} else {
						return dateToString(date, format_short);
					}
				} catch (ParseException e) {
					return value;
				}
			} else if (prefix != null && (prefix.length() == 2 || prefix.length() == 1)) {
				try {
					Date date = format_short3.parse(value);
					if (date == null) {
						return value;
					} else {
						return dateToString(date, format_short);
					}
				} catch (ParseException e) {
					return value;
				}
			} else {
				return value;
			}
		} else if (value != null && value.contains("/") && value.contains(":")) {
			int index = value.indexOf("/");
			String prefix = value.substring(0, index);
			if (prefix != null && prefix.length() == 4) {
				try {
					Date date = format_long1.parse(value);
					if (date == null) {
						return value;
					} else {
						return dateToString(date, format_long1);
					}
				} catch (ParseException e) {
					return value;
				}
			} else if (prefix != null && (prefix.length() == 2 || prefix.length() == 1)) {
				try {
					// For example, "5/27/98 10:30" parses as month/day/year with no seconds and is
					// output as "1998/05/27 10:30:00".
					Date date = format_long2.parse(value);
					if (date == null) {
						return value;
					} else {
						return dateToString(date, format_long1);
					}
				} catch (ParseException e) {
					return value;
				}
			} else {
				return value;
			}
		} else if (value != null && value.contains("/")) {
			int index = value.indexOf("/");
			String prefix = value.substring(0, index);
			if (prefix != null && prefix.length() == 4) {
				try {
					Date date = format_short1.parse(value);
					if (date == null) {
						return value;
					} else {
						return dateToString(date, format_short1);
					}
				} catch (ParseException e) {
					return value;
				}
			} else if (prefix != null && (prefix.length() == 2 || prefix.length() == 1))  {
				try {
					Date date = format_short2.parse(value);
					if (date == null) {
						return value;
					} else {
						return dateToString(date, format_short1);
					}
				} catch (ParseException e) {
					return value;
				}
			} else {
				return value;
			}
		} else {
			return value;
		}
	}
	
	public static void main(String[] args) {
		String time = "98/5/27";
		System.out.println(DateUtil.dateAdapter(time));
		
		String date = "Thursday, August 09, 1900";
		System.out.println(DateUtil.dateAdapter(date));
	}
	
	public static String dateToString(Date time, SimpleDateFormat formatter) {
		return formatter.format(time);
	}

}
