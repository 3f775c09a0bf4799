/*
 * Exposes server queue message operations to callers. One method uploads queued messages to the
 * cloud through RemoteServerQueueMessageService, and the other exports table data to CSV files
 * through ServerQueueMessageDBService. Each builds a new service from the inherited context on
 * every call.
 */
package com.elvania.syncserver.localsync.mediators;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.syncserver.localsync.remoteservice.RemoteServerQueueMessageService;
import com.elvania.syncserver.localsync.service.ServerQueueMessageDBService;

import java.io.File;
import java.util.List;

public class ServerQueueMessageMediator extends CommonMediator {
	
	public ServerQueueMessageMediator(Context context){
		super(context);
	}
	
	public boolean uploadMessagesToCloud(String exportDate, String updateDeletedFlag) throws ApplicationException{
		// Both string arguments pass through unchanged, and the boolean result comes straight from
		// the remote service; an ApplicationException from it reaches the caller.
		RemoteServerQueueMessageService remoteServerQueueMessageService = new RemoteServerQueueMessageService(context);
		return remoteServerQueueMessageService.uploadMessagesToCloud(exportDate, updateDeletedFlag);
	}

	/**
	 * Thin delegate that returns the file list straight from the DB service for the selected date.
	 */
	public List<File> exportTableDataToCSVFiles(String selectedDate){
		ServerQueueMessageDBService serverQueueMessageService = new ServerQueueMessageDBService(context);
		return serverQueueMessageService.exportTableDataToCSVFiles(selectedDate);
	}

}
