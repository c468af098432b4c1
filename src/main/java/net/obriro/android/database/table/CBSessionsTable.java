package net.obriro.android.database.table;

import android.database.sqlite.SQLiteDatabase;

public final class CBSessionsTable implements CBTable {

    public static final String NAME = "SESSIONS";

    public static final String COLUMN_DATA = "DATA";

    public static final String[] COLUMNS = new String[]{
        COLUMN_ID,
        COLUMN_DATA
    };

    /**
     * Here _id is TEXT instead of an autoincrement integer, so every row needs an id supplied by
     * the caller. DATA is also required.
     */
    private static final String SQL_CREATE
            = "CREATE TABLE IF NOT EXISTS SESSIONS ( "
            + " _id TEXT PRIMARY KEY NOT NULL, "
            + " DATA TEXT NOT NULL "
            + ") ";

    private static final String SQL_DROP
            = String.format("DROP TABLE IF EXISTS %1$s", NAME);

    public static final void create(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
    }

    public static final void drop(SQLiteDatabase db) {
        db.execSQL(SQL_DROP);
    }

}
