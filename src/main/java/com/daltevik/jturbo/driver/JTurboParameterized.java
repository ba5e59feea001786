package com.daltevik.jturbo.driver;

/**
 * Marks a statement whose SQL takes parameters that are set by index.
 */
public interface JTurboParameterized
{
}
