package com.daltevik.jturbo.rowset;

import java.io.Serializable;

/**
 * CachedRow provides caching functionality to the rowset objects.  CachedRow
 * is a row buffer and provides information on update status of a particular
 * row.  It also caches the value of each column.
 * 
 */
class CachedRow extends RowBuffer implements Serializable, Cloneable
{

    /**
     * flag indicating whether row is inserted or not.
     */
    private boolean inserted;

    /**
     * flag indicating whether row is deleted or not.
     */

    private boolean deleted;

    /**
     * array that holds the values of each column that are updated.
     */
    private Object updateValues[];

    /**
     * bitset that keeps status on whether a column value is updated or not.
     */
    private java.util.BitSet updatedFlags;

    /**
     * initialize flag.
     */
    private boolean initialized;

    /**
     * modified flag.
     */
    private boolean modified;

    /**
     * CachedRow(int numColumns)
     * constructor for CachedRow to create a new row buffer that has some
     * columns.
     * @param numColumns # of columns in the row.
     */

    CachedRow(int numColumns)
    {
        // Initialize all arrays.
        values = new Object[numColumns];
        // Both update structures are sized to the column count and are indexed from zero, while
        // callers pass one-based column numbers.
        updateValues = new Object[numColumns];
        updatedFlags = new java.util.BitSet(numColumns);

        // Set initialized to true.
        this.setInitialized();
    }

    /**
     * CachedRow(int numColumns,Object[] values)
     * constructor for CachedRow to create a new row buffer that has some
     * columns for the given values.
     * @param numColumns - number of columns in the row.
     * @param values - value of each column.
     */
    CachedRow(int numColumns, Object values[])
    {
        // initialize row buffer
        super();

        // initialize values that will contain the value of each column
        this.values = new Object[numColumns];

        // For each column, set its value.
        for ( int i = 0; i < numColumns; i++ )
            this.values[i] = values[i];

        // Create array to hold update values.  Also create bitset to
        // hold update status of each column.
        this.updateValues = new Object[numColumns];
        this.updatedFlags = new java.util.BitSet(numColumns);

        // Set initialized flag to true.
        this.setInitialized();
    }

    /**
     * Only the inserted flag is reset; the deleted flag, the modified flag and any pending updates
     * are left as they are.
     */
    public void clearInserted()
    {
        // Just set insert flag to false.
        inserted = false;
    }

    /**
     * Drops pending updates and the modified flag, so getValue falls back to the original values.
     * The inserted and deleted flags are kept.
     */
    public void clearValues()
    {
        modified = false;

        // Clear internal update arrays and their flags.
        for ( int i = 0; i < updateValues.length; i++ )
        {
            updateValues[i] = null;
            updatedFlags.clear(i);
        }
    }

    /**
     * columnIndex is one-based. A column marked as updated returns its update value even when that
     * value is null.
     */
    public Object getValue(int columnIndex) throws java.sql.SQLException
    {
        if ( this.isUpdated(columnIndex) )
            return updateValues[columnIndex - 1];
        else
            return values[columnIndex - 1];
    }

    public boolean isInserted()
    {
        return inserted;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    /**
     * Takes a one-based column number and reads bit columnIndex - 1.
     */
    private boolean isUpdated(int columnIndex)
    {
        return updatedFlags.get(columnIndex - 1);
    }

    public boolean isModified()
    {
        return modified;
    }

    private void setInitialized()
    {
        initialized = true;
    }

    private void clearInitialized()
    {
        initialized = false;
    }

    /**
     * Unlike the other methods, this takes a zero-based bit index. setValue passes columnIndex -
     * 1, so column 3 sets bit 2.
     */
    public void markUpdated(int columnIndex)
    {
        updatedFlags.set(columnIndex);
    }

    /**
     * columnIndex is one-based. With initialize false the original value is kept, so clearValues
     * can restore it.
     */
    public void setValue(int columnIndex,Object value,boolean initialize)
    {
        // An initial value replaces the original value only; otherwise the
        // value is stored as an update.
        if ( initialize )
        {
            values[columnIndex - 1] = value;
            return;
        }

        updateValues[columnIndex - 1] = value;
        this.markUpdated(columnIndex - 1);
    }

    /**
     * Marking a row as inserted, deleted or modified also clears the initialized flag.
     */
    public void markInserted()
    {
        inserted = true;
        this.clearInitialized();
    }

    public void markDeleted()
    {
        deleted = true;
        this.clearInitialized();
    }

    /**
     * Sets modified only if at least one column has a pending update. With no updates the row is
     * left unchanged.
     */
    public void markModified()
    {
        for ( int i = 1; i <= values.length; i++ )
            if ( this.isUpdated(i) )
            {
                modified = true;
                this.clearInitialized();
                break;
            }
    }

}
