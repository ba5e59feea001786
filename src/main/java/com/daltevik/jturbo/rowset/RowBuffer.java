/*
 * Abstract row of column values: values holds the row's data, getValues returns that same array
 * rather than a copy, and subclasses define reading and writing.
 */
package com.daltevik.jturbo.rowset;

import java.io.Serializable;
import java.sql.SQLException;

abstract class RowBuffer implements Serializable, java.lang.Cloneable {
    protected Object[] values;
    static int iterationFlag;
    
    public abstract Object getValue(int column) throws SQLException;
    
    public Object[] getValues() {
        return values;
    }
    
    public abstract void setValue(int column, Object value, boolean markSet) throws SQLException;
}
