package com.elvania.imenu4u.pos.commonapp.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 * Base of the message-queue handlers: row reading and the day-wise CSV export. Every table it
 * exports has a CREATED_TIME column in epoch milliseconds.
 */
public class CommonDBHandler4MessageQueue {

    /**
     * Writes one CSV file (header row first) per day of [startTime, endTime] that has rows, named
     * TABLE_ddMMyyyy.csv in the cache folder. A day whose file can't be written is skipped.
     */
    public static List<File> exportDayWiseDataToCSVFile(Context context, SQLiteDatabase db, String tableName, String columns, long startTime, long endTime) {
        List<File> files = new ArrayList<>();
        SimpleDateFormat dayFormat = DateUtil.getSimpleDateFormat(context, "ddMMyyyy");
        String query = "SELECT " + columns + " FROM " + tableName + " WHERE CREATED_TIME >= ? AND CREATED_TIME <= ? ORDER BY CREATED_TIME";
        long dayStart = DateUtil.getStartTimeOfDate(context, new Date(startTime));
        while (dayStart <= endTime) {
            long dayEnd = DateUtil.getEndTimeOfDate(context, new Date(dayStart));
            String[] args = {String.valueOf(Math.max(dayStart, startTime)), String.valueOf(Math.min(dayEnd, endTime))};
            File file = new File(context.getCacheDir(), tableName + "_" + dayFormat.format(new Date(dayStart)) + ".csv");
            try (Cursor cursor = db.rawQuery(query, args)) {
                if (cursor.getCount() > 0) {
                    try (CSVWriter writer = new CSVWriter(new FileWriter(file))) {
                        writer.writeNext(cursor.getColumnNames());
                        while (cursor.moveToNext()) {
                            writer.writeNext(getRow(cursor));
                        }
                    }
                    files.add(file);
                }
            } catch (IOException e) {
                Timber.e(e, "CSV export of %s failed", tableName);
            }
            dayStart = dayEnd + 1;
        }
        return files;
    }

    /** Every row as strings, with the column names as first row when withHeader is set. */
    protected static ArrayList<String[]> readRows(SQLiteDatabase db, String query, String[] args, boolean withHeader) {
        ArrayList<String[]> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(query, args)) {
            if (withHeader)
                rows.add(cursor.getColumnNames());
            while (cursor.moveToNext()) {
                rows.add(getRow(cursor));
            }
        }
        return rows;
    }

    private static String[] getRow(Cursor cursor) {
        String[] row = new String[cursor.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            row[i] = cursor.getString(i);
        }
        return row;
    }
}
