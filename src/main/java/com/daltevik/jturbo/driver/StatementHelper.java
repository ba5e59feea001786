package com.daltevik.jturbo.driver;

import java.sql.SQLException;

/**
 * Checks shared by prepared and callable statements on their '?' placeholders and parameters.
 */
public class StatementHelper
{
	/**
	 * Counts the '?' placeholders outside quoted strings: "a=? and b='?'" has one.
	 */
	public static int countParameters(String sql)
	{
		int count=0;
		// The next search starts one past the last hit, so each '?' is counted once.
		for(int i=nextPlaceholder(sql,0);i>=0;i=nextPlaceholder(sql,i+1))
			count++;
		return count;
	}

	/**
	 * The index of the first '?' at or after from that is outside quoted strings, or -1.
	 */
	static int nextPlaceholder(String sql,int from)
	{
		char quote=0;
		// Always scans from 0, not from from, because only a scan from the start knows whether
		// from lies inside a quote.
		for(int i=0;i<sql.length();i++)
		{
			char c=sql.charAt(i);
			if(quote!=0)
			{
				// A doubled quote closes and reopens the string, so in 'it''s ?' the '?' stays
				// quoted.
				if(c==quote) quote=0;
			}else if(c=='\'' || c=='"')
			{
				// Single and double quotes both open a quoted span, which only the same character
				// closes.
				quote=c;
			}else if(c=='?' && i>=from)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The SQL must have one placeholder for each parameter, and each parameter must be set.
	 */
	public static void validateParameters(String sql,Parameter[] params) throws SQLException
	{
		int count=countParameters(sql);
		// A null array counts as zero parameters.
		if(count!=(params==null ? 0 : params.length))
			throw new SQLException("[JTurbo Driver]: The SQL has "+count+" parameters, "+params.length+" were given","07001");
		validateParameters(params);
	}

	/**
	 * Every parameter must have been set, or registered as an output parameter, before the
	 * statement runs.
	 */
	public static void validateParameters(Parameter[] params) throws SQLException
	{
		// A null array passes.
		for(int i=0;params!=null && i<params.length;i++)
		{
			if(!params[i].isSet)
				throw new SQLException("[JTurbo Driver]: Parameter #"+(i+1)+" has not been set","07001");
		}
	}
}
