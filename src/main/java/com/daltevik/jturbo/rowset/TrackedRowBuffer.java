/*
 * Row buffer that records which columns hold a value: setValue stores by 1-based column and may
 * mark it, getValue refuses unmarked columns, and hasRequiredValues checks unmarked ones against
 * metadata nullability. Marks live in a BitSet indexed from 0, so column n is bit n-1.
 */
package com.daltevik.jturbo.rowset;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.BitSet;

import javax.sql.RowSetMetaData;

class TrackedRowBuffer extends RowBuffer implements Serializable, java.lang.Cloneable {
    private BitSet setColumns;
    private int columnCount;
    
    TrackedRowBuffer(int numCols){
        values = new Object[numCols];
        setColumns = new BitSet(numCols);
        columnCount = numCols;
    }
    
    public Object getValue(int column) throws SQLException{
        if(!setColumns.get(column-1))
            throw new SQLException("No value has been inserted");
        else
            return values[column-1];
    }
    
    /**
     * Clears only the marks; the values array keeps its contents, so getValues still returns the
     * old objects while getValue now throws.
     */
    public void clearAll(){
        for(int i=0; i< columnCount; i++){
            setColumns.clear(i);
        }
    }
    
    // Returns false as soon as an unset column reports columnNoNulls (0): a NOT NULL column has no value.
    public boolean hasRequiredValues(RowSetMetaData metaData) throws SQLException {
        for(int i=0; i< columnCount; i++){
            if(!setColumns.get(i)){
                if(metaData.isNullable(i+1)==java.sql.ResultSetMetaData.columnNoNulls){
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Takes a 0-based bit index, unlike setValue and getValue: markSet(0) marks column 1.
     */
    public void markSet(int column){
        setColumns.set(column);
    }
    
    public void setValue(int column, Object value, boolean markSet){
        values[column-1] = value;
        if(markSet)
            markSet(column-1);
    }
}
