package com.daltevik.jturbo.driver;

/**
 * One parameter of a prepared or callable statement: its JDBC type, its value (SQL literal
 * text once set, the raw reply bytes for an output value), and how it is passed.
 */
public class Parameter
{
	public Object value=null;
	public int sqlType=java.sql.Types.NULL;
	public int length=0;
	public int scale=0;
	public boolean isSet=false;
	/**
	 * JTurboPreparedStatement.PARAM_UNSET for a value written into the SQL text; otherwise a
	 * ParameterMode constant, for a parameter declared as a variable and passed OUTPUT.
	 */
	public int direction=JTurboPreparedStatement.PARAM_UNSET;
	/** The T-SQL type of the declared variable, e.g. "int" or "numeric(28,2)". */
	public String declaredType=null;
	/** Set for the first parameter of {?=call ...}: it receives the return status. */
	public boolean isReturnStatus=false;

	/**
	 * Makes the parameter unset again, as clearParameters requires.
	 */
	public void clear()
	{
		// sqlType, scale, direction, declaredType and isReturnStatus are kept, so an output
		// registration survives. With isSet false, validateParameters rejects the parameter until
		// it is set again.
		value=null;
		isSet=false;
		length=0;
	}
}
