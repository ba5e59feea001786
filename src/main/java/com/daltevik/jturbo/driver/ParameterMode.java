package com.daltevik.jturbo.driver;

/**
 * The ways a declared parameter is passed, as stored in Parameter.direction:
 * registerOutParameter marks a parameter OUTPUT, and a value set on it as well makes it
 * INPUT_OUTPUT.
 */
public class ParameterMode
{
	/**
	 * Both values share Parameter.direction with PARAM_UNSET, so neither may equal it.
	 */
	public static final int OUTPUT=1;
	public static final int INPUT_OUTPUT=2;
}
