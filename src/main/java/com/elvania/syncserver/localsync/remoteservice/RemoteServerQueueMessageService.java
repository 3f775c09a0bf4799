/*
 * Exports queue message rows for a given date to CSV files and uploads each one to the server
 * through FileUploadService, using a single request map built from the app config plus the order
 * manager id and the current file name. Each local file is deleted after its own upload attempt,
 * whatever the outcome. Deleted message records are purged only when the last upload succeeded,
 * the caller passed "Y", and the count of successful uploads equals the number of exported files.
 */
package com.elvania.syncserver.localsync.remoteservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.service.ServerCommunicationService;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.common.vo.RowVO;
import com.elvania.imenu4u.pos.commonapp.remoteservice.FileUploadService;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.syncserver.localsync.service.ServerQueueMessageDBService;

import java.io.File;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class RemoteServerQueueMessageService extends ServerCommunicationService {

    public RemoteServerQueueMessageService(Context context) {
        super(context);
    }

    /**
     * The return value reflects only the last file attempted. For example, with three files where
     * the first fails and the last two succeed, it returns true. When the export produces no
     * files, the loop never runs and false is returned.
     */
    public boolean uploadMessagesToCloud(String exportDate, String updateDeletedFlag) throws ApplicationException {
        ServerQueueMessageDBService msgDbService = new ServerQueueMessageDBService(context);
        List<File> messageDataList = msgDbService.exportTableDataToCSVFiles(exportDate);
        Map<String, String> requestMap = createRequestObject(RestoAppCache.getAppConfig(context));
        requestMap.put("orderManagerId", String.valueOf(RestoAppCache.getAppConfig(context).getCurrentLoginPersonId()));

        ResponseVO responseVO = null;
        boolean isUploaded = false;
        int noOfFileUploaded = 0;
        for(File messageDataFile : messageDataList){
            try{
                // The same request map is reused for every file, so only the "fileName" entry
                // changes from one upload to the next.
                requestMap.put("fileName", messageDataFile.getName());

                FileUploadService fileUploadService = new FileUploadService(context);
                responseVO = fileUploadService.uploadFile(messageDataFile, requestMap, "s2591");
                RowVO rowVO = null;
                // A file counts as uploaded only when the first response row has a "status" of
                // "Y", in any case. A null response or an empty table counts as a failure.
                if(responseVO != null && responseVO.getTable().isEmpty() == false){
                    rowVO = responseVO.getTable().getRow(0);
                }
                if(rowVO != null){
                    isUploaded = "Y".equalsIgnoreCase(rowVO.get("status"));
                }else{
                    isUploaded = false;
                }
                if(isUploaded){
                    noOfFileUploaded++;
                }else{
                    Timber.e("%s file not uploaded on cloud", messageDataFile.getName());
                }
            }catch(Throwable e){
                Timber.e(e);
            }finally {
                try{
                    // The file is removed whether or not it uploaded, so a failed file cannot be
                    // retried from disk.
                    messageDataFile.delete();
                }catch (Throwable e){
                    Timber.e(e);
                }
            }
        }

        if(isUploaded && "Y".equalsIgnoreCase(updateDeletedFlag)){
            // The purge needs every file to have uploaded. With 2 of 3 uploaded, only the error is
            // logged and the records stay.
            if(noOfFileUploaded == messageDataList.size()){
                //All files uploaded, so remove the deleted message records
                ServerQueueMessageDBService serverQueueMessageDBService = new ServerQueueMessageDBService(context);
                serverQueueMessageDBService.deleteAllDeletedMessagingTableRecords("Upload messages");
            }else{
                Timber.e("Message not deleted. some files not uploaded");
            }
        }
        Timber.d("Message files uploaded to cloud");
        return isUploaded;
    }

}
