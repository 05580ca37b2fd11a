/*
 * SQLite helper for the band's data. It creates three tables whose columns are all TEXT apart from
 * the autoincrement _id, and inserts rows given as column-to-value maps. Every value is stored as
 * a string, so callers convert numbers themselves and read them back as text.
 */
package com.cn.aldario.walkbank.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

/**
 * 手环数据库: 每天的总步数、卡路里和距离, 每条计步或睡眠记录, 以及每五分钟的记录
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String name, CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE database_total_name (_id INTEGER PRIMARY KEY AUTOINCREMENT, e_mail TEXT,"
                + " datetime TEXT, total_steps TEXT, total_carles TEXT, total_distance TEXT, submit TEXT)");
        db.execSQL("CREATE TABLE database_step_name (_id INTEGER PRIMARY KEY AUTOINCREMENT, e_mail TEXT,"
                + " datetime TEXT, states TEXT, sleepstate TEXT, steps TEXT, carles TEXT, counts TEXT, submit TEXT)");
        db.execSQL("CREATE TABLE database_record_name (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " datetime TEXT, steps TEXT, calories TEXT, distance TEXT)");
    }

    /**
     * Empty, so raising the version leaves an existing database's tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 存入一行, 列名与值来自 map
     */
    public long insert(String table, Map<String, String> map) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        // Map keys must be column names of table; returns the new row id, or -1 when SQLite
        // rejects the insert.
        return getWritableDatabase().insert(table, null, values);
    }
}
