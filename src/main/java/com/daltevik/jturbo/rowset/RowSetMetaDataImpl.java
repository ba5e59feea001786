package com.daltevik.jturbo.rowset;

/**
 * RowSetMetaDataImpl provides the metadata implementation for the
 * rowsets.  It contains basic metadata info for each column in the rowset.
 * 
 */
public class RowSetMetaDataImpl implements javax.sql.RowSetMetaData,
    java.io.Serializable
{

    /**
     * number of columns in the metadata
     */
    private int columnCount;

    /**
     * array of column metadata to contain metadata of each column.
     */
    private ColumnMetaData[] columns;

    /**
     * Every accessor uses columnIndex unchanged as a one-based position in columns. An index above
     * the column count throws ArrayIndexOutOfBoundsException rather than SQLException.
     */
    public String getCatalogName(int columnIndex) throws java.sql.SQLException
    {
        // Just return the name of the catalog.
        return columns[columnIndex].catalogName;
    }

    /**
     * Returns null for every column, whatever has been set.
     */
    public String getColumnClassName(int columnIndex)
        throws java.sql.SQLException
    {
        // always return null
        return null;
    }

    /**
     * Returns the value given to setColumnCount, or 0 if it has not been called.
     */
    public int getColumnCount() throws java.sql.SQLException
    {
        // Just return the value stored in columnCount.
        return columnCount;
    }

    public int getColumnDisplaySize(int columnIndex)
        throws java.sql.SQLException
    {
        // Just return the display size of the specified column.
        return columns[columnIndex].displaySize;
    }

    public String getColumnLabel(int columnIndex) throws java.sql.SQLException
    {
        // Just return the label.
        return columns[columnIndex].label;
    }

    public String getColumnName(int columnIndex) throws java.sql.SQLException
    {
        // just return the name.
        return columns[columnIndex].name;
    }

    public int getColumnType(int columnIndex) throws java.sql.SQLException
    {
        return columns[columnIndex].columnType;
    }

    public String getColumnTypeName(int columnIndex)
        throws java.sql.SQLException
    {
        // just return the type name.
        return columns[columnIndex].typeName;
    }

    public int getPrecision(int columnIndex) throws java.sql.SQLException
    {
        // just return the precison.
        return columns[columnIndex].precision;
    }

    public int getScale(int columnIndex) throws java.sql.SQLException
    {
        // just return the scale.
        return columns[columnIndex].scale;
    }

    public String getSchemaName(int columnIndex) throws java.sql.SQLException
    {
        // just return the schema name
        return columns[columnIndex].schemaName;
    }

    /**
       * getTableName
       *
       * @param columnIndex int
       * @return String
       */
    public String getTableName(int columnIndex) throws java.sql.SQLException
    {
        // This can only be null if setTableName was never called, because that setter always
        // stores a string.
        return columns[columnIndex].tableName;
    }

    /**
     * isAutoIncrement
     *
     * @param columnIndex int
     * @return boolean
     */
    public boolean isAutoIncrement(int columnIndex)
        throws java.sql.SQLException
    {
        // just return the autoincrement flag.
        return columns[columnIndex].autoIncrement;
    }

    public boolean isCaseSensitive(int columnIndex)
        throws java.sql.SQLException
    {
        // just return the case sensitive flag.
        return columns[columnIndex].caseSensitive;
    }

    public boolean isCurrency(int columnIndex) throws java.sql.SQLException
    {
        // just return the currency flag.
        return columns[columnIndex].currency;
    }

    public boolean isDefinitelyWritable(int columnIndex)
        throws java.sql.SQLException
    {
        // always return false, as isReadOnly and isWritable say
        return false;
    }

    public int isNullable(int columnIndex) throws java.sql.SQLException
    {
        // just return the nullable flag.
        return columns[columnIndex].nullable;
    }

    public boolean isReadOnly(int columnIndex) throws java.sql.SQLException
    {
        // always return true
        return true;
    }

    public boolean isSearchable(int columnIndex) throws java.sql.SQLException
    {
        // just return the searchable flag.
        return columns[columnIndex].searchable;
    }

    public boolean isSigned(int columnIndex) throws java.sql.SQLException
    {
        // just return the signed flag.
        return columns[columnIndex].signed;
    }

    public boolean isWritable(int columnIndex) throws java.sql.SQLException
    {
        // always return false
        return false;
    }

    public void setAutoIncrement(int columnIndex,boolean property)
        throws java.sql.SQLException
    {
        // just set the autoincrement flag
        columns[columnIndex].autoIncrement = property;
    }

    public void setCaseSensitive(int columnIndex,boolean property)
        throws java.sql.SQLException
    {
        // just set the flag.
        columns[columnIndex].caseSensitive = property;
    }

    /**
     * Copies the argument with new String, so a null catalogName throws NullPointerException.
     */
    public void setCatalogName(int columnIndex,String catalogName)
        throws java.sql.SQLException
    {
        // create a new string representing the catalog name.
        columns[columnIndex].catalogName = new String(catalogName);
    }

    /**
     * The array has one extra slot so that one-based column numbers index it directly. Slot 0
     * stays null, so any accessor called with index 0 throws NullPointerException. Calling this
     * again replaces every column's metadata with fresh defaults. Until it is first called,
     * columns is null and every accessor throws NullPointerException.
     */
    public void setColumnCount(int columnCount) throws java.sql.SQLException
    {

        // Store the column count
        this.columnCount = columnCount;

        // create an array of column metadata and for each column create
        // a ColumnMetaData objects.
        columns = new ColumnMetaData[this.columnCount + 1];
        // Each column starts with Java defaults: false flags, zero numbers and null strings.
        for ( int i = 1; i <= this.columnCount; i++ )
            columns[i] = new ColumnMetaData();
    }

    public void setColumnDisplaySize(int columnIndex,int size)
        throws java.sql.SQLException
    {
        // just set the display size of specified column.
        columns[columnIndex].displaySize = size;
    }

    /**
     * A null label throws NullPointerException from the String constructor.
     */
    public void setColumnLabel(int columnIndex,String label)
        throws java.sql.SQLException
    {
        // just assign the label
        columns[columnIndex].label = new String(label);
    }

    public void setColumnName(int columnIndex,String name)
        throws java.sql.SQLException
    {
        // just assign the name.
        columns[columnIndex].name = new String(name);
    }

    public void setColumnType(int columnIndex,int type)
        throws java.sql.SQLException
    {
        // just store the column type.
        columns[columnIndex].columnType = type;
    }

    /**
     * A null type name throws NullPointerException from the String constructor.
     */
    public void setColumnTypeName(int columnIndex,String type)
        throws java.sql.SQLException
    {
        // just store the column typename
        columns[columnIndex].typeName = new String(type);
    }

    public void setCurrency(int columnIndex,boolean property)
        throws java.sql.SQLException
    {
        // just set the flag
        columns[columnIndex].currency = property;
    }

    public void setNullable(int columnIndex,int property)
        throws java.sql.SQLException
    {
        // just set the property
        columns[columnIndex].nullable = property;
    }

    public void setPrecision(int columnIndex,int precision)
        throws java.sql.SQLException
    {
        // set the precision of the column.
        columns[columnIndex].precision = precision;
    }

    public void setScale(int columnIndex,int scale)
        throws java.sql.SQLException
    {
        // set the scale.
        columns[columnIndex].scale = scale;
    }

    public void setSchemaName(int columnIndex,String schemaName)
        throws java.sql.SQLException
    {
        // store the schemaName
        columns[columnIndex].schemaName = new String(schemaName);
    }

    public void setSearchable(int columnIndex,boolean property)
        throws java.sql.SQLException
    {
        // set the searchable flag
        columns[columnIndex].searchable = property;
    }

    public void setSigned(int columnIndex,boolean property)
        throws java.sql.SQLException
    {
        // set the signed flag
        columns[columnIndex].signed = property;
    }

    /**
     * A null table name is stored as an empty string. The other string setters do not check for
     * null: new String(null) throws NullPointerException.
     */
    public void setTableName(int columnIndex,String tableName)
        throws java.sql.SQLException
    {
        // if tableName is not a null, just store the tableName.  otherwise,
        // just create an empty string and store it.
        if ( tableName != null )
        {
            columns[columnIndex].tableName = new String(tableName);
        }
        else
            columns[columnIndex].tableName = new String("");
    }

    // Unsupported JDBC 4 methods: this object unwraps only to the interfaces it implements.
    public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException
    {
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws java.sql.SQLException
    {
        if ( !iface.isInstance(this) )
            throw new java.sql.SQLException("[JTurbo Driver]: unwrap() not supported");
        return iface.cast(this);
    }

}
