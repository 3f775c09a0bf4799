/*
 * Robolectric test of the day-wise CSV export from the message queue table. Rows are stored with
 * chosen createdTime values, exported for one day and read back with OpenCSV. A day runs from its
 * first to its last millisecond, and each day with rows yields one file holding a header and those
 * rows. Widening the range to three days yields two files, so a day without rows produces no file.
 */
package com.elvania.imenu4u.pos.commonapp.common.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.db.MessageQueueDatabase;
import com.elvania.imenu4u.pos.commonapp.db.ServerQueueMessageDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.ServerQueueMessageData;
import com.opencsv.CSVReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonDBHandler4MessageQueueTest {

    @Test
    public void exportWritesOneCsvPerDayWithThatDaysRows() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ServerQueueMessageDBHandler msgs = MessageQueueDatabaseManager.getInstance(ctx).getServerQueueMessageDBHandler();
        // Clears rows left by other tests, so the counts below depend only on these four rows.
        msgs.deleteAllRecords();
        long dayStart = DateUtil.getStartTimeOfDate(ctx, new Date(1700000000000L));
        long dayEnd = DateUtil.getEndTimeOfDate(ctx, new Date(dayStart));
        // Each boundary and one millisecond outside it: only g1 and g2, at dayStart and dayEnd,
        // belong to the day.
        long[] times = {dayStart - 1, dayStart, dayEnd, dayEnd + 1};
        for (int i = 0; i < times.length; i++) {
            ServerQueueMessageData m = new ServerQueueMessageData();
            m.setGmid("g" + i);
            m.setCreatedTime(times[i]);
            msgs.createRecord(m);
        }

        List<File> files = CommonDBHandler4MessageQueue.exportDayWiseDataToCSVFile(ctx, MessageQueueDatabase.getDatabase(),
                ServerQueueMessageDBHandler.TABLE_NAME, "*", dayStart, dayEnd);
        assertEquals(1, files.size());
        try (CSVReader reader = new CSVReader(new FileReader(files.get(0)))) {
            List<String[]> rows = reader.readAll();
            assertEquals(3, rows.size());
            assertEquals("MESSAGE_QUEUE_ID", rows.get(0)[0]);
            // Column 1 holds GMID, since the "*" export starts with MESSAGE_QUEUE_ID.
            assertEquals("g1", rows.get(1)[1]);
            assertEquals("g2", rows.get(2)[1]);
        }
        // three days, the last one without rows
        assertEquals(2, CommonDBHandler4MessageQueue.exportDayWiseDataToCSVFile(ctx, MessageQueueDatabase.getDatabase(),
                ServerQueueMessageDBHandler.TABLE_NAME, "GMID", dayStart, dayEnd + 2 * 86400000L).size());
    }
}
