/*
 * Static helpers that convert between Date objects, several text date layouts, the "/Date(ms)/"
 * JSON date form and int values, plus a great-circle distance in miles. Each formatting or parsing
 * method builds its own SimpleDateFormat in the default locale and time zone, so the formatters
 * share no state; the earth radius is the only shared field. Parsers try one pattern after another
 * and print each failure's stack trace, then return null, "" or the input string instead of
 * throwing. Several conversions end in dateToString, so "MM/dd/yyyy hh:mm a" in upper case is the
 * common display form.
 */
package com.alderen.mobile.android.buga.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class ConvertUtil {

	/**
	 * Earth's equatorial radius in kilometres; getDistanceFromLatLng multiplies the central angle
	 * by it before converting to miles.
	 */
	private static double EARTHRADIUS = 6378.137;

	/**
	 * Formats in the default zone, e.g. 6 March 2013 17:20 gives "03/06/2013 05:20 PM";
	 * upper-casing makes the AM/PM marker capital. A null Date makes format throw, which is
	 * caught, so "" is returned.
	 */
	public static String dateToString(Date d) {
		String dateTime = "";
		try {
			DateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
			dateTime = df.format(d);
			if(dateTime!=null&&!"".equals(dateTime)){
				dateTime = dateTime.toUpperCase();
			}
					
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dateTime;
	}
	
	/**
	 * 24-hour layout, e.g. 17:20 on 6 March 2013 gives "2013/03/06 17:20"; cnStringToDate reads
	 * this form through its second pattern.
	 */
	public static String dateToCnString(Date d) {
		String dateTime = "";
		try {
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			dateTime = df.format(d);
			if(dateTime!=null&&!"".equals(dateTime)){
				dateTime = dateTime.toUpperCase();
			}
					
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dateTime;
	}
	
	/**
	 * Same pattern and output as dateToLongString, e.g. "03/06/2013 05:20:45 PM".
	 */
	public static String dateToLongTimeString(Date d) {
		String dateTime = "";
		try {
			DateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
			dateTime = df.format(d);
			if(dateTime!=null&&!"".equals(dateTime)){
				dateTime = dateTime.toUpperCase();
			}
					
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dateTime;
	}

	
	public static String dateToLongString(Date d) {
		String dateTime = "";
		try {
			DateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
			dateTime = df.format(d);
			if(dateTime!=null&&!"".equals(dateTime)){
				dateTime = dateTime.toUpperCase();
			}
					
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dateTime;
	}
	
	
	/**
	 * Tries the minute pattern, then the seconds pattern, then the Date(String) constructor.
	 * "03/06/2013 05:20:45 PM" fails the first pattern because ':' meets the literal space before
	 * the marker, so the second pattern reads it. Every failed step prints a trace even when a
	 * later step succeeds; if all three fail, including on null, the result is null.
	 */
	public static Date stringToDate(String date) {
		Date dateTime = null;
		try {
			DateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
			dateTime = df.parse(date);
		} catch (Exception e) {
			try {
				DateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
				dateTime = df.parse(date);
			} catch (Exception e2) {
				try {
					dateTime = new Date(date);					
				} catch (Exception e3) {
					e3.printStackTrace();
				}
				
				e2.printStackTrace();
			}
			e.printStackTrace();
		}

		return dateTime;
	}
	
	/**
	 * For "2013/03/06 17:20" the first pattern fails on reaching the end where the marker is
	 * expected, and the 24-hour pattern then succeeds.
	 */
	public static Date cnStringToDate(String date) {
		Date dateTime = null;
		try {
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd hh:mm a");
			dateTime = df.parse(date);
		} catch (Exception e) {
			try {
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				dateTime = df.parse(date);
			} catch (Exception e2) {
				try {
					dateTime = new Date(date);					
				} catch (Exception e3) {
					e3.printStackTrace();
				}
				
				e2.printStackTrace();
			}
			e.printStackTrace();
		}

		return dateTime;
	}
	
	/**
	 * SimpleDateFormat.parse ignores text after the match, so "2013/03/06 17:20" succeeds at the
	 * first pattern and yields midnight, dropping the time.
	 */
	public static Date cnShortStringToDate(String date) {
		Date dateTime = null;
		try {
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			dateTime = df.parse(date);
		} catch (Exception e) {
			try {
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				dateTime = df.parse(date);
			} catch (Exception e2) {
				try {
					dateTime = new Date(date);					
				} catch (Exception e3) {
					e3.printStackTrace();
				}
				
				e2.printStackTrace();
			}
			e.printStackTrace();
		}

		return dateTime;
	}

	/**
	 * Date only, e.g. "03/06/2013"; null gives "".
	 */
	public static String toShortString(Date d) {
		String dateTime = "";
		try {
			DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
			dateTime = df.format(d);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dateTime;
	}
	
	/**
	 * Same pattern as dateToString but without upper-casing, so the marker keeps the locale's own
	 * case.
	 */
	public static String toHistoryShortString(Date d){
		String dateTime = "";
		try {
			DateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
			dateTime = df.format(d);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dateTime;
	}
	/**
	 * 
	 * @param DateTimeStr
	 *            : time string like:
	 *            03/06/2013 05:20 PM
	 * @return time string with milliseconds ( unix time)
	 */
	public static String dbTimeDisplayTimeSwitch(String DateTimeStr) {

		String errorReturnString = DateTimeStr;
		// A string that cannot be parsed, null and "-" are returned unchanged.
		Date date = Calendar.getInstance().getTime();

		if (DateTimeStr == null || DateTimeStr.equals("-")) {
			return errorReturnString;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a");

		try {
			date = sdf.parse(DateTimeStr);
		} catch (Exception ex) {
			ex.printStackTrace();
			return errorReturnString;
		}

		// Epoch milliseconds as text; with a UTC default zone "03/06/2013 05:20 PM" becomes
		// "1362590400000".
		return String.valueOf(date.getTime());
	}

	/**
	 * Keeps only the date with an abbreviated weekday, e.g. "03/06/2013 05:20 PM" becomes "Wed,
	 * 03/06/2013" in an English locale; null or unparseable input comes back unchanged.
	 */
	public static String stringToShortDateString(String date) {
		String dateStr = date;
		if (date != null) {
			try {
				SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy HH:mm a");
				SimpleDateFormat tempFormat = new SimpleDateFormat(
						"EEE, MM/dd/yyyy");
				Date d = f.parse(date);
				dateStr = tempFormat.format(d);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dateStr;
	}

	/**
	 * Converts to a 24-hour form with seconds, e.g. "03/06/2013 05:20 PM" becomes "Wed, 03/06/2013
	 * 17:20:00".
	 */
	public static String stringToLongENDateString(String date) {
		String dateStr = date;
		if (date != null) {
			try {
				SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
				SimpleDateFormat tempFormat = new SimpleDateFormat(
						"EEE, MM/dd/yyyy HH:mm:ss");
				Date d = f.parse(date);
				dateStr = tempFormat.format(d);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dateStr;
	}

	/**
	 * Reorders year-first text, e.g. "2013/03/06 05:20 PM" becomes "03/06/2013 05:20 PM"; the
	 * marker is not upper-cased here.
	 */
	public static String stringToDateString(String date) {
		String dateStr = date;
		if (date != null) {
			try {
				SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd hh:mm a");
				SimpleDateFormat tempFormat = new SimpleDateFormat(
						"MM/dd/yyyy hh:mm a");
				Date d = f.parse(date);
				dateStr = tempFormat.format(d);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return dateStr;
	}

	/**
	 * Tries the Date(String) constructor, then the locale's default SimpleDateFormat pattern; if
	 * that second parse throws ParseException the input comes back unchanged.
	 */
	public static String formatDateString(String dataStr) {
		String result = dataStr;
		try {
			result = dateToString(new Date(dataStr));
		} catch (Exception e) {
			try {
				result = dateToString(new SimpleDateFormat().parse(dataStr));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}

		return result;
	}
	
	 /** 
	 * 利用半正矢公式计算两点间的距离 
	 * @return 距离，单位英里 
	 */
	public static double getDistanceFromLatLng(double latFrom, double lngFrom,
			double latTo, double lngTo) {
		double radLatFrom = getRad(latFrom);
		double radLatTo = getRad(latTo);
		double rad1 = radLatFrom - radLatTo;
		double rad2 = getRad(lngFrom) - getRad(lngTo);
		// Haversine central angle in radians: 2·asin(√(sin²(Δφ/2) + cosφ1·cosφ2·sin²(Δλ/2))).
		double dis = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(rad1 / 2), 2)
				+ Math.cos(radLatFrom) * Math.cos(radLatTo)
				* Math.pow(Math.sin(rad2 / 2), 2)));
		dis = dis * EARTHRADIUS;
		// Rounds kilometres to four decimals, then divides by 1.609, so the miles value itself is
		// not rounded. Two points one degree of latitude apart give 111.3195 km, about 69.19
		// miles.
		dis = Math.round(dis * 10000) / 10000d / 1.609;// km->mile
		return dis;
	}

	private static double getRad(double d) {
		// Degrees to radians: 180 gives π.
		return d * Math.PI / 180d;
	}

	/**
	 * Splits "MM/dd/yyyy hh:mm X" on its spaces, slashes and colon. Any marker other than exactly
	 * "AM" or 上午 counts as PM. Malformed text throws inside the try, so "" is returned.
	 */
	public static String getJsonTimeFromDateStr(String dateStr) {
		String result = "";
		try {
			Calendar cal = Calendar.getInstance();
			String[] dateArray = dateStr.substring(0,
					dateStr.indexOf(" ")).split("/");
			String timeStr = dateStr.substring(dateStr.indexOf(" ") + 1);
			String[] timeArray = timeStr.substring(0,
					timeStr.indexOf(" ")).split(":");
			String quantumStr = timeStr.substring(timeStr.indexOf(" ") + 1);
			int quantum = 0;
			//for zh-cn
			if(dateStr.indexOf("上午")>0 || dateStr.indexOf("下午")>0)
				if("上午".equals(quantumStr))
					quantum = Calendar.AM;
				else
					quantum = Calendar.PM;
			else{//for en-us
				if("AM".equals(quantumStr))
					quantum = Calendar.AM;
				else
					quantum = Calendar.PM;
			}
			// Month minus one because Calendar months start at 0; seconds and milliseconds stay at
			// the current time's values, because the calendar started from now.
			cal.set(Integer.valueOf(dateArray[2]),
					Integer.valueOf(dateArray[0]) - 1,
					Integer.valueOf(dateArray[1]),
					Integer.valueOf(timeArray[0]),
					Integer.valueOf(timeArray[1]));
			cal.set(Calendar.AM_PM, quantum);
			// 时为12小时制，须与AM_PM一起设置（12点记为0）
			cal.set(Calendar.HOUR, Integer.valueOf(timeArray[0]) % 12);
			Date date = cal.getTime();
			TimeZone tz = TimeZone.getDefault();
			int tOffset = tz.getRawOffset();

			Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

			utcCal.setTime(date);
			// Shifts the instant back by the default zone's raw offset, which leaves daylight
			// saving out. In a UTC+8 zone, 05:20 PM local (09:20 UTC) becomes the milliseconds of
			// 01:20 UTC.
			utcCal.add(Calendar.MILLISECOND, -tOffset);

			Date utcTempDate = utcCal.getTime();
			long utcDate = utcTempDate.getTime();
			result = "/Date(" + utcDate + ")/";

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * E.g. "1362590400000" gives "/Date(1362590400000)/".
	 */
	public static String getJSONDateString(String timeInMillis) {
		return String.format("/Date(%s)/", timeInMillis);
	}

	public static String getDateStringFormJSONString(String jsonStr) {
		// Group 2 holds the digits, with a leading "-" if any, between "Date(" and an optional
		// "+..." or "-..." zone suffix.
		String JSONDateToMilliseconds = "\\/(Date\\((-?.*?)([+-].*)?\\))\\/";

		Pattern pattern = Pattern.compile(JSONDateToMilliseconds);
		// The whole wrapper is replaced by group 2, so "/Date(1362590400000+0800)/" becomes
		// "1362590400000".
		String result = pattern.matcher(jsonStr).replaceAll("$2");

		// There is no try here, so text the pattern leaves non-numeric throws
		// NumberFormatException to the caller.
		return dateToString(new Date(new Long(result)));
	}
	public static String getUTCDateStringFormJSONString(String jsonStr) {
		
		Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		// Current time is the result if any step below throws.
		Date date = utcCal.getTime();
		try {
			String JSONDateToMilliseconds = "\\/(Date\\((-?.*?)([+-].*)?\\))\\/";
			// Takes the five characters before the last ")", e.g. "-0500". Without a zone suffix
			// these are digits, and TimeZone.getTimeZone falls back to GMT, offset 0, for such an
			// ID.
			String zoneString = jsonStr.substring(jsonStr.lastIndexOf(")")-5, jsonStr.lastIndexOf(")"));
			

			Pattern pattern = Pattern.compile(JSONDateToMilliseconds);
			String result = pattern.matcher(jsonStr).replaceAll("$2");
			TimeZone tz = TimeZone.getTimeZone(String.format("GMT%s",zoneString));
			int tOffset = tz.getRawOffset();
			
			TimeZone sysTimeZone =  TimeZone.getDefault();
			int sysOffset = sysTimeZone.getRawOffset();
			
			utcCal.setTimeInMillis(new Long(result));
			// Removing the default zone's offset here and adding the string's offset below means
			// dateToString, which formats in the default zone, shows the wall-clock time of the
			// zone written in the string.
			utcCal.add(Calendar.MILLISECOND, -sysOffset);
			
			// For a "-" zone the raw offset is negative, so adding it moves the time back.
			// For "-0500", 18,000,000 ms is subtracted.
			utcCal.add(Calendar.MILLISECOND, tOffset);

			date = utcCal.getTime();	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return dateToString(date);
	}
	
	//same year and month: returns today's day minus date's day; otherwise returns -2
	public static int compareCurrentDate(Date date) {
		// Both dates go through the same default-zone format, so the days compared are calendar
		// days. Today 2013/03/06 and 2013/03/04 give 2; a null date throws.
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		String currentDateStr = df.format(new Date());
		String dateStr = df.format(date);
		int result = -2;
		
		String[] currentArray = currentDateStr.split("/");
		String[] dateArray = dateStr.split("/");
		int[] currentInt = new int[3];
		int[] dateInt = new int[3];
		for (int i = 0; i < currentArray.length; i++) {
			currentInt[i] = Integer.valueOf(currentArray[i]);
			dateInt[i] = Integer.valueOf(dateArray[i]);
		}
		
		if(currentInt[0] == dateInt[0] && currentInt[1] == dateInt[1])
			result = currentInt[2] - dateInt[2];
		
		return result;
	}
	
	 public static int strToInt(String str)  {  
	        // A leading "+" or "-" gives 0, and so do digit strings beyond int range.
	        if (isNum(str))  
	            try {
	                // Leading zeros are accepted: "0007" gives 7.
	                return Integer.valueOf(str);  
	            } catch (NumberFormatException e) {
	                // 超出int范围（如电话号码），按非数字处理
	            }
	        return 0;  
	    }  
	public static boolean isNum(String str) {
		try {
			// The whole string must be ASCII digits with at least one, so "" and "-1" give false.
			if(str!=null)
				return str.matches("[0-9]+");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
