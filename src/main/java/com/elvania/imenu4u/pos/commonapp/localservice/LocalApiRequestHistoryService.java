/*
 * Purges the cloud API request history older than a week, and uploads the last week of it as a
 * JSON file. The upload writes the rows to a file in the cache directory, sends it with
 * FileUploadService, and then deletes it. Neither step throws to the caller.
 */
package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.remoteservice.FileUploadService;
import com.elvania.imenu4u.pos.commonapp.util.GsonUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/** History of the cloud API requests (API_REQ_HISTORY_MASTER). */
public class LocalApiRequestHistoryService extends CommonLocalService {

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the L suffix makes the product a long.
     */
    private static final long ONE_WEEK_MS = 7 * 24 * 60 * 60 * 1000L;

    public LocalApiRequestHistoryService(Context context) {
        super(context);
    }

    public void clearAllDataBeforeOneWeek() {
        // The cutoff is now minus one week. Which side of it is removed depends on
        // deleteAllRecordsBeforeOneWeek.
        DatabaseManager.getInstance(context).getApiRequestHistoryDBHandler().deleteAllRecordsBeforeOneWeek(System.currentTimeMillis() - ONE_WEEK_MS);
    }

    /** Uploads the last seven days' requests as a JSON file (a1011/s2591); failures are only logged. */
    public void uploadLast7DaysReqHistoryToCloud() {
        // One now value sets both the file name and the query window, so the file name matches the
        // window end.
        long now = System.currentTimeMillis();
        File file = new File(context.getCacheDir(), "ApiReqHistory_" + now + ".json");
        // The writer is closed when this block ends, so the JSON is complete on disk before the
        // upload reads it.
        try (Writer writer = new FileWriter(file)) {
            GsonUtil.getGson().toJson(DatabaseManager.getInstance(context).getApiRequestHistoryDBHandler().getApiReqHistoryList(now - ONE_WEEK_MS, now), writer);
        } catch (IOException e) {
            Timber.e(e, "API request history not written");
            // Returning here skips the upload when the JSON could not be written.
            return;
        }
        try {
            Map<String, String> params = new HashMap<>();
            params.put("fileName", file.getName());
            // Only the file name goes along as a parameter; an ApplicationException is logged, not
            // rethrown.
            new FileUploadService(context).uploadFile(file, params, "s2591");
        } catch (ApplicationException e) {
            Timber.e(e, "API request history not uploaded");
        } finally {
            // Runs after the upload succeeds or throws, so the cache file does not pile up.
            file.delete();
        }
    }
}
