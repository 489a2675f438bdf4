/*
 * Holds one result column's label and SQL type, plus its values for the current and the previous
 * row. That lets a caller detect a change between consecutive rows and read the value as text.
 * Query creates one per column on the first fetch and calls setValue for every row after that.
 */
package com.rentevio.query;

import com.rentevio.util.Logger;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 
 * This class contains all of the information required to store a column
 * within the result set for a JDBC query.
 * 
 */
public class QueryColumn {
   
    /**
     * Shared by all instances and assigned again by every constructor.
     */
    private static Logger log;

    private String columnName;
    private int columnType;
    /**
     * Advances only when the old current value was non-null, so a NULL row never displaces the
     * last non-null value.
     */
    private Object previousValue;
    private Object currentValue;
    private SimpleDateFormat dateFormat;

    /**
     * Constructor - setup the types correctly
     */
    public QueryColumn(String columnName,
                       int columnType,
                       boolean isCurrency,
                       int isNullable,
                       SimpleDateFormat dateFormat) {
        log = Logger.getLogger(QueryColumn.class);
        this.columnName = columnName;
        this.columnType = columnType;
        this.dateFormat = dateFormat;
        // TODO: Handle currency and nullable correctly
    }

    // Methods to return information about the column
    public String getColumnName() {
        // Lower-cased on every call; Query uses this form both as its map key and to read values
        // from the result set.
        return columnName.toLowerCase();
    }

    /**
     * Store the current value and set the previous value
     */
    public void setValue (Object value) {
        // For the rows 'A', NULL, 'A' the (previous, current) pairs become (null,'A'), ('A',null)
        // and ('A','A'), so hasChanged reports true, false, false.
        if (currentValue != null) {
            previousValue = currentValue;
        }
        currentValue = value;
    }

    /**
     * Return a flag to indicate if this column has a new value or not.
     * NULL values are accepted.
     */
    public boolean hasChanged () {

        // Going from nothing to a value counts as new. A value turning NULL, or NULL staying NULL,
        // does not.
        if (previousValue == null && currentValue != null) {
            return true;
        }

        if (previousValue == null && currentValue == null) {
            return false;
        }

        if (previousValue != null && currentValue == null) {
            return false;
        }

        // Every branch, the default included, compares with equals, and the typed cases only add a
        // trace message. Values whose Java classes differ therefore never compare equal.
        switch (columnType) {
            case Types.CHAR:
            case Types.VARCHAR:
                log.trace("Comparing strings [" + previousValue 
                          + "] [" + currentValue + "]");
                return !previousValue.equals(currentValue);
            case Types.INTEGER:
                log.trace("Comparing integers [" + previousValue 
                          + "] [" + currentValue + "]");
                return !previousValue.equals(currentValue);
            case Types.BIGINT:
                log.trace("Comparing long [" + previousValue 
                          + "] [" + currentValue + "]");
                return !previousValue.equals(currentValue);
            default:
                return !previousValue.equals(currentValue);
        }
    }

    /**
     * Return the value of the column as a string. Date types will be
     * converted with the preferred date format
     */
    public String getColumnValueAsString() {

        if (currentValue == null) {
            return "";
        }

        // The standard JDBC date, time and timestamp objects extend java.util.Date, so the cast
        // holds for them. dateFormat must be non-null for these types.
        if (columnType == Types.DATE ||
            columnType == Types.TIMESTAMP ||
            columnType == Types.TIME) {
            return dateFormat.format((Date) currentValue);
        }
        else {
            return currentValue.toString();
        }
    }
    
    /**
     * Retuen true is the value stored is NULL.
     */
    public boolean columnValueIsNull() {
        return (currentValue == null);
    }

}
