package com.daltevik.jturbo.driver;

import java.sql.SQLException;
import java.sql.Types;

/**
 * A temporary stored procedure made from a prepared statement's SQL, for one set of parameter
 * types: "select * from t where a=? and b=?" with an int and a string becomes
 * "create proc #jtp1 @P1 int, @P2 varchar(255) as select * from t where a=@P1 and b=@P2".
 * The statement then calls it by name with the parameter values.
 */
public class ProcedureCall
{
	private String name;
	private String sql;
	private Parameter[] parameters;

	public ProcedureCall(String sql,Parameter[] params) throws SQLException
	{
		// The '#' prefix makes it a temporary procedure of the session.
		this.name="#jtp"+IdGenerator.nextId();
		this.sql=sql;
		// Only the type data is copied. Values stay null, and isSet is forced true so the formal
		// list passes validateParameters.
		this.parameters=new Parameter[params.length];
		for(int i=0;i<params.length;i++)
		{
			parameters[i]=new Parameter();
			parameters[i].sqlType=params[i].sqlType;
			// The scale is fixed from the value given now: 1.5 makes numeric(28,1), so a later
			// 1.50 (scale 2) no longer matches and needs another procedure.
			parameters[i].scale=scale(params[i]);
			parameters[i].length=params[i].length;
			parameters[i].declaredType=params[i].declaredType;
			parameters[i].direction=params[i].direction;
			parameters[i].isSet=true;
		}
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The procedure's formal parameters: the types it was made with, without values.
	 */
	public Parameter[] getParameters()
	{
		return parameters;
	}

	/**
	 * True when the given parameters have the types this procedure was made with.
	 */
	public boolean matches(Parameter[] params)
	{
		// Compares the T-SQL text from typeOf, so JDBC types that map to the same text, such as
		// FLOAT and DOUBLE, still match.
		if(params.length!=parameters.length) return false;
		for(int i=0;i<params.length;i++)
		{
			if(!typeOf(params[i]).equals(typeOf(parameters[i]))) return false;
		}
		return true;
	}

	public String getCreateSql()
	{
		StringBuffer s=new StringBuffer("create proc ").append(name);
		for(int i=0;i<parameters.length;i++)
		{
			// Parameters are named @P1, @P2 and so on in order, matching the placeholder numbering
			// below.
			s.append(i==0 ? " " : ", ").append("@P").append(i+1).append(' ').append(typeOf(parameters[i]));
		}
		s.append(" as ");
		int from=0;
		int p=0;
		// Each search restarts at from, one past the last '?', so placeholders are replaced left
		// to right. A '?' inside quotes is left as written.
		for(int i=StatementHelper.nextPlaceholder(sql,0);i>=0;i=StatementHelper.nextPlaceholder(sql,from))
		{
			s.append(sql.substring(from,i)).append("@P").append(++p);
			from=i+1;
		}
		// Appends the text after the last placeholder, or all of sql when it has none.
		s.append(sql.substring(from));
		return s.toString();
	}

	/**
	 * A decimal value's own scale; otherwise the parameter's.
	 */
	static int scale(Parameter p)
	{
		// The value's own scale wins, so the declared type follows the BigDecimal actually set.
		return p.value instanceof java.math.BigDecimal ? ((java.math.BigDecimal)p.value).scale() : p.scale;
	}

	/**
	 * The T-SQL type a parameter of this JDBC type is declared with.
	 */
	static String typeOf(Parameter p)
	{
		// A non-empty declaredType wins over the JDBC type. An empty string counts as unset.
		if(p.declaredType!=null && p.declaredType.length()>0) return p.declaredType;
		switch(p.sqlType)
		{
			case Types.BIT: return "bit";
			case Types.TINYINT: return "tinyint";
			case Types.SMALLINT: return "smallint";
			case Types.INTEGER: return "int";
			// numeric(19,0) holds every long, since a long has at most 19 digits.
			case Types.BIGINT: return "numeric(19,0)";
			case Types.REAL: return "real";
			case Types.FLOAT:
			case Types.DOUBLE: return "float";
			case Types.DECIMAL:
			case Types.NUMERIC: return "numeric(28,"+scale(p)+")";
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP: return "datetime";
			case Types.BINARY:
			case Types.VARBINARY: return "varbinary(255)";
			case Types.LONGVARBINARY: return "image";
			// A LONGVARCHAR of length up to 255 stays varchar(255). Only a longer one is declared
			// text.
			case Types.LONGVARCHAR: return p.length>255 ? "text" : "varchar(255)";
		}
		// CHAR, VARCHAR, NULL and every other unlisted type are declared varchar(255).
		return "varchar(255)";
	}
}
