package com.daltevik.jturbo.driver;

import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Translates the SQL92 escape functions to a
 * format supported by SQL Server.
 * Only a minimal number of function translations are supported.
 *
 */
public class EscapeFunctions {
	/**
	 * These tables are filled only in the static block and are only read afterwards.
	 */
	private static final Hashtable scalarFunctions = new Hashtable();
	private static final Hashtable timestampFunctions = new Hashtable();
	private static final Hashtable intervalUnits = new Hashtable();
	private static final String dateDiffPrefix = "DATEDIFF(";
	private static final String dateAddPrefix = "DATEADD(";

	static {
		// init the mathematics scalar functions
		scalarFunctions.put("ABS", "ABS"); // identity mapping
		scalarFunctions.put("ACOS", "ACOS");
		scalarFunctions.put("ASIN", "ASIN");
		scalarFunctions.put("ATAN", "ATAN");
		scalarFunctions.put("ATAN2", "ATAN2");
		scalarFunctions.put("CEILING", "CEILING");
		scalarFunctions.put("COS", "COS");
		scalarFunctions.put("COT", "COT");
		scalarFunctions.put("DEGREES", "DEGREES");
		scalarFunctions.put("EXP", "EXP");
		scalarFunctions.put("FLOOR", "FLOOR");
		scalarFunctions.put("LOG", "LOG");
		scalarFunctions.put("LOG10", "LOG10");
		scalarFunctions.put("PI", "PI");
		scalarFunctions.put("POWER", "POWER");
		scalarFunctions.put("RADIANS", "RADIANS");
		scalarFunctions.put("RAND", "RAND");
		scalarFunctions.put("ROUND", "ROUND");
		scalarFunctions.put("SIGN", "SIGN");
		scalarFunctions.put("SIN", "SIN");
		scalarFunctions.put("SQRT", "SQRT");
		scalarFunctions.put("TAN", "TAN");

		// date/time functions
		scalarFunctions.put("NOW", "GETDATE");
		// CURDATE and CURTIME map to the same function as NOW, so both return the full date and
		// time.
		scalarFunctions.put("CURDATE", "GETDATE");
		scalarFunctions.put("CURTIME", "GETDATE");
		// TIMESTAMPDIFF and TIMESTAMPADD map directly to the DATEDIFF
		// and DATEADD prefixes.
		timestampFunctions.put("DAYNAME", "DATENAME(dw,");
		timestampFunctions.put("DAYOFMONTH", "DATEPART(dd,");
		timestampFunctions.put("DAYOFWEEK", "DATEPART(dw,");
		timestampFunctions.put("DAYOFYEAR", "DATEPART(dy,");
		timestampFunctions.put("HOUR", "DATEPART(hh,");
		timestampFunctions.put("MINUTE", "DATEPART(mi,");
		timestampFunctions.put("MONTH", "DATEPART(mm,");
		timestampFunctions.put("MONTHNAME", "DATENAME(mm,");
		timestampFunctions.put("QUARTER", "DATEPART(qq,");
		timestampFunctions.put("SECOND", "DATEPART(ss,");
		timestampFunctions.put("WEEK", "DATEPART(wk,");
		timestampFunctions.put("YEAR", "DATEPART(yy,");
		timestampFunctions.put("TIMESTAMPDIFF", "DATEDIFF(");
		timestampFunctions.put("TIMESTAMPADD", "DATEADD(");

		// process interval units
		// FRAC_SECOND is mapped to milliseconds
		intervalUnits.put("SQL_TSI_FRAC_SECOND", "ms");
		intervalUnits.put("SQL_TSI_SECOND", "ss");
		intervalUnits.put("SQL_TSI_MINUTE", "mi");
		intervalUnits.put("SQL_TSI_HOUR", "hh");
		intervalUnits.put("SQL_TSI_DAY", "dd");
		intervalUnits.put("SQL_TSI_WEEK", "wk");
		intervalUnits.put("SQL_TSI_MONTH", "mm");
		intervalUnits.put("SQL_TSI_QUARTER", "qq");
		intervalUnits.put("SQL_TSI_YEAR", "yy");
	}

	/**
	 * Translates an escaped function "foo(x)" to its SQL Server form.
	 * Functions without a known translation are returned wrapped as "{fn foo(x)}".
	 *
	 * @param s the function string to be translated
	 * @return The function string using a style which is consistent with the native
	 *         SQL Server syntax.
	 */
	public static String translate(String s) throws SQLException {

		// The input must contain '('. Otherwise indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		s = s.trim();
		int pos = s.indexOf('(');
		// The name is trimmed and upper-cased, so lookups ignore case and spaces before the
		// bracket.
		String functionName = s.substring(0, pos).trim().toUpperCase();
		String rep;

		rep = (String) scalarFunctions.get(functionName);
		if (rep != null) {
			// Only the name is swapped and the argument list is kept as written, so "now()"
			// becomes " GETDATE() ". The padding spaces keep the result from fusing with the text
			// around it.
			return ' ' + rep + s.substring(pos) + ' ';
		}

		rep = (String) timestampFunctions.get(functionName);
		// For TIMESTAMPADD and TIMESTAMPDIFF a comma must follow the unit. Otherwise indexOf
		// returns -1 and substring throws StringIndexOutOfBoundsException.
		if (rep != null) {
			pos++;	// move past the bracket
			// Identity comparison works because the map values and these constants are the same
			// interned string literals. A value built at runtime would not match.
			if (rep == dateDiffPrefix || rep == dateAddPrefix) {

				// get the interval units and the first occurrence of the delimiter seperating the first argument from the second
				int pos2 = s.indexOf(",", pos);
				// Maps the unit case-insensitively, so "TIMESTAMPADD(SQL_TSI_DAY, 1, d)" becomes "
				// DATEADD(dd, 1, d) ".
				String intervalUnitsArg = s.substring(pos, pos2).trim().toUpperCase();
				String intervalUnitsRep = (String) intervalUnits.get(intervalUnitsArg);
				// if the unit is not known, pass it through unchanged
				if (intervalUnitsRep == null)
					intervalUnitsRep = intervalUnitsArg;
				// return the replaced string
				return ' ' + rep + intervalUnitsRep + s.substring(pos2) + ' ';
			} else {
				// The prefix already holds the datepart and its comma, so the argument text
				// follows it directly: "month(d)" becomes " DATEPART(mm,d) ".
				return ' ' + rep + s.substring(pos) + ' ';
			}
		}

		// An unknown function is left in escape form for the server to handle.
		return "{fn " + s + '}';
	}
}
