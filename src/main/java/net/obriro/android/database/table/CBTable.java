/*
 * Holds the shared _id column name that every implementing table inherits.
 */
package net.obriro.android.database.table;

public interface CBTable {
    public static final String COLUMN_ID = "_id";
}
