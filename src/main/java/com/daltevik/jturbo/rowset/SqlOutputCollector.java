package com.daltevik.jturbo.rowset;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLOutput;
import java.sql.SQLXML;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;

/**
 * SQLOutput that collects the written values, in order, into a vector.
 * Stream, LOB, reference, array and object values are ignored.
 */
public class SqlOutputCollector implements SQLOutput {
    /**
     * Shared with the caller, which owns it; each collected write appends one element, so the
     * element order is the order of the write calls.
     */
    private Vector values;
    /**
     * Stored but never read by any method of this class.
     */
    private Map typeMap;

    /**
     * Collect values (in the proper order)
     */
    SqlOutputCollector(Vector values, Map typeMap) {
        // The vector is kept by reference, not copied, so the caller sees every value appended
        // after construction.
        this.values = values;
        this.typeMap = typeMap;
    }

    /**
     * Ignored: a SQL ARRAY value is not collected.
     */
    public void writeArray(Array array) throws SQLException {
    }

    /**
     * Ignored: a stream of ascii is not collected.
     * @param stream The value to write.
     */
    public void writeAsciiStream(InputStream stream) throws SQLException {
    }

    /**
     * This method writes a SQL BigDecimal value to the stream.
     * @param data The value to write.
     */
    public void writeBigDecimal(BigDecimal data) throws SQLException {
        // A null BigDecimal is appended as a null element, which still takes up one position in
        // the vector.
        values.add(data);
    }

    /**
     * Ignored: a stream of bytes is not collected.
     * @param stream The value to write.
     */
    public void writeBinaryStream(InputStream stream) throws SQLException {
    }

    /**
     * Ignored: a SQL BLOB value is not collected.
     * @param blob The value to write.
     */
    public void writeBlob(Blob blob) throws SQLException {
    }

    /**
     * This method writes a boolean value to the stream.
     * @param data The value to write.
     */
    public void writeBoolean(boolean data) throws SQLException {
        // Primitives are boxed so they can be stored in the untyped vector; a boolean becomes one
        // Boolean element.
        values.add(new Boolean(data));
    }

    /**
     * This method writes a byte value to the stream.
     * @param data The value to write.
     */
    public void writeByte(byte data) throws SQLException {
        values.add(new Byte(data));
    }

    /**
     * This method writes an array of bytes value to the stream.
     * @param data The value to write.
     */
    public void writeBytes(byte[] data) throws SQLException {
        // The array reference itself is stored, so later changes to the caller's array show up in
        // the collected value.
        values.add(data);
    }

    /**
     * Ignored: a stream of UNICODE characters is not collected.
     * @param reader The value to write.
     */
    public void writeCharacterStream(Reader reader) throws SQLException {
    }

    /**
     * Ignored: a SQL CLOB value is not collected.
     * @param clob The value to write.
     */
    public void writeClob(Clob clob) throws SQLException {
    }

    /**
     * This method writes a SQL DATE value to the stream.
     * @param date The value to write.
     */
    public void writeDate(Date date) throws SQLException {
        // Date, Time and Timestamp values are stored as given; a null argument still adds one null
        // element.
        values.add(date);
    }

    /**
     * This method writes a double value to the stream.
     * @param data The value to write.
     */
    public void writeDouble(double data) throws SQLException {
        values.add(new Double(data));
    }

    /**
     * This method writes a float value to the stream.
     * @param data The value to write.
     */
    public void writeFloat(float data) throws SQLException {
        values.add(new Float(data));
    }

    /**
     * This method writes an int value to the stream.
     * @param data The value to write.
     */
    public void writeInt(int data) throws SQLException {
        // Boxed as an Integer, so a reader of the vector must cast back by type, not by position
        // alone.
        values.add(new Integer(data));
    }

    /**
     * This method writes a long value to the stream.
     * @param data The value to write.
     */
    public void writeLong(long data) throws SQLException {
        values.add(new Long(data));
    }

    /**
     * Ignored: a SQL object is not collected.
     * @param obj The object to write.
     */
    public void writeObject(SQLData obj) throws SQLException {
    }

    /**
     * Ignored: a SQL REF value is not collected.
     * @param ref The value to write.
     */
    public void writeRef(Ref ref) throws SQLException {
    }

    /**
     * This method writes a short value to the stream.
     * @param data The value to write.
     */
    public void writeShort(short data) throws SQLException {
        // Boxed as a Short, so a later reader cannot treat it as an Integer without converting.
        values.add(new Short(data));
    }

    /**
     * This method writes a String value to the stream.
     * @param data The value to write.
     */
    public void writeString(String data) throws SQLException {
        // Plain strings are collected here, while writeNString below is ignored, so national
        // strings leave no slot at all.
        values.add(data);
    }

    /**
     * Ignored: a SQL STRUCT object is not collected.
     * @param struct The object to write.
     */
    public void writeStruct(Struct struct) throws SQLException {
    }

    /**
     * This method writes a SQL TIME value to the stream.
     * @param time The value to write.
     */
    public void writeTime(Time time) throws SQLException {
        // Each collected write adds exactly one element, including a null, which keeps element
        // positions in step with the write calls.
        values.add(time);
    }

    /**
     * This method writes a SQL TIMESTAMP value to the stream.
     * @param timestamp The value to write.
     */
    public void writeTimestamp(Timestamp timestamp) throws SQLException {
        values.add(timestamp);
    }

    /**
     * Ignored: a SQL DATALINK value is not collected.
     * @param url The value to write.
     */
    public void writeURL(URL url) throws SQLException {
    }

    /**
     * Ignored: a national character String value is not collected.
     * @param data The value to write.
     */
    public void writeNString(String data) throws SQLException {
    }

    /**
     * Ignored: a SQL NCLOB value is not collected.
     * @param nclob The value to write.
     */
    public void writeNClob(NClob nclob) throws SQLException {
    }

    /**
     * Ignored: a SQL ROWID value is not collected.
     * @param rowId The value to write.
     */
    public void writeRowId(RowId rowId) throws SQLException {
    }

    /**
     * Ignored: a SQL XML value is not collected.
     * @param xml The value to write.
     */
    public void writeSQLXML(SQLXML xml) throws SQLException {
    }

}
