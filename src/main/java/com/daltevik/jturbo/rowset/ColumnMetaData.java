package com.daltevik.jturbo.rowset;

import java.io.Serializable;

/**
 * ColumnMetaData contains all metadata for a column.  This is used
 * as a wrapper for getting, setting metadata of a column in a result set.
 * 
 */
public class ColumnMetaData implements Serializable
{

    /**
     * autoIncrement flag, true if the column is autoincremented, false
     * if it is not.
     */
    boolean autoIncrement;

    /**
     * caseSensitive flag, true if the column is case sensitive.
     */
    boolean caseSensitive;

    /**
     * currency flag, true if the column is a cash value.
     */
    boolean currency;

    /**
     * nullable, the nullability of the column.
     */
    int nullable;

    /**
     * signed flag, true if the column is signed.
     */
    boolean signed;

    /**
     * searchable flag, true if the column is searchable, false if it is not.
     */
    boolean searchable;

    /**
     * displaySize, the displaySize of the column.
     */
    int displaySize;

    /**
     * label, label of the column.
     */
    String label;

    /**
     * name, name of the column.
     */
    String name;

    /**
     * schemaName, schema name of column.
     */
    String schemaName;

    /**
     * precision, the precision of the column.
     */
    int precision;

    /**
     * scale, the scale of the column.
     */
    int scale;

    /**
     * tableName, table name of the column.
     */
    String tableName;

    /**
     * catalogName, name of the catalog to which the column belongs.
     */
    String catalogName;

    /**
     * columnType, type of the column.
     */
    int columnType;

    /**
     * typeName, typename of the column.
     */
    String typeName;
}
