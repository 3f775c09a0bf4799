package com.elvania.imenu4u.pos.commonapp.util;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 * Connection events (connecting, connected, disconnected, err, ...) as CSV rows
 * "time, type, device id, message", one file per day (ConnectionEvents_yyyyMMdd.csv) in the client
 * folder. Never throws.
 */
public class ConnectionEventLogger {
	private static final String FILE_PREFIX = "ConnectionEvents_";

	public ConnectionEventLogger() {
	}

	public static synchronized void logEvent(Context context, String eventType, String deviceId, String message) {
		long now = System.currentTimeMillis();
		Timber.d("%s %s %s", eventType, deviceId, message);
		try (CSVWriter writer = new CSVWriter(new FileWriter(getDayFile(context, now), true))) {
			writer.writeNext(new String[]{DateUtil.getDateTimeFormatterWithMillisecond(context).format(new Date(now)), eventType, deviceId, message});
		} catch (Throwable e) {
			Timber.e(e, "logEvent");
		}
	}

	/** The day files of the days from startTime to endTime that have events. */
	public List<File> exportConnectionEventLogsToCSVFile(Context context, long startTime, long endTime) {
		List<File> files = new ArrayList<>();
		for (long day = DateUtil.getStartTimeOfDate(context, new Date(startTime)); day <= endTime; day = DateUtil.getEndTimeOfDate(context, new Date(day)) + 1) {
			File file = getDayFile(context, day);
			if (file.exists())
				files.add(file);
		}
		return files;
	}

	private static File getDayFile(Context context, long time) {
		return AndroidAppUtil.getClientFile(context, FILE_PREFIX + DateUtil.getSimpleDateFormat(context, "yyyyMMdd").format(new Date(time)) + ".csv");
	}
}
