/*
 * Pushes locally stored device audit records to the cloud (action a1069, sub-action s2173) in
 * batches of ten. The records are chosen by a post mode: "P" for manual or cloud-requested posts,
 * "J" for posts with a request id, and "I" for immediate posts. A batch is deleted from the audit
 * database only when the server reports no errors, so rejected records stay for a later post.
 * postAllDeviceAudit first writes an audit entry about the trigger and then posts on a background
 * task. postAllDeviceAudit4AuditDataSync does the same on the calling thread.
 */
package com.elvania.imenu4u.pos.commonapp.remoteservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.service.ServerCommunicationService;
import com.elvania.imenu4u.pos.commonapp.common.task.CommonAsynkTask;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.AdditionalDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;
import com.elvania.imenu4u.pos.commonapp.vo.DeviceAuditData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteDeviceAuditService extends ServerCommunicationService {

	/**
	 * Used as the log prefix when the background post fails.
	 */
	private static final String CLASS_ID = "DeviceAuditService: ";

	public RemoteDeviceAuditService(Context appContext) {
		super(appContext);
	}

	/**
	 * Returns as soon as the task starts, so the upload may still be running afterwards.
	 */
	public void postAllDeviceAudit(boolean isPullRecordRequest) {
		String message = "Posting Device audits to cloud manually.";
		if (isPullRecordRequest) {
			message = "Pull Device audit request come from cloud";
		}
		LocalDeviceAuditService auditService = new LocalDeviceAuditService(context);
		auditService.createDeviceAuditEntry(message, "L", 0, "P");
		new PostAuditTask().executeParallelly();
	}
	/**
	 * Posts "J" records, sending requestId as fcmRegToken with the first batch the server accepts.
	 */
	public void postAuditRecords(String requestId)
			throws ApplicationException {
		postAuditRecords("J", requestId);
	}
	/**
	 * Failures are logged and never thrown to the caller.
	 */
	public void postImmidiateAuditRecords(){
		try
		{
			postAuditRecords("I", "");
		}catch (Throwable e) {
			AppLoggingUtility.logError(context, "postImmidiateAuditRecords: "+e.getMessage());
		}
	}

	public void postAuditRecords(String auditPostMode, String requestId)
			throws ApplicationException {

		ArrayList<DeviceAuditData> auditRecords = AdditionalDatabaseManager.getInstance(context).getAuditDBHandler().getAuditList(auditPostMode);
		if ((auditRecords == null) || (auditRecords.size() == 0))
			return;
		int totalSize = auditRecords.size();
		// For 23 records, the loop sends [0,10), [10,20), then [20,23), with the last end index
		// clipped to the list size.
		int maxPush = 10;
		int startIndex = 0;
		boolean hasMoreData = true;
		// post the audits in batches of maxPush records
		while (hasMoreData) {
			int endIndex = startIndex + maxPush;
			if (endIndex > totalSize) {
				endIndex = auditRecords.size();
			}
			// subList is a view of auditRecords, and that same view is what gets deleted after a
			// successful post.
			List<DeviceAuditData> auditList = auditRecords.subList(startIndex, endIndex);
			Map<String, String> auditRequestData = createDeviceAuditRequestData(auditList, RestoAppCache.getAppConfig(context), requestId);
			ResponseVO responseVO = processServerRequestInSyncMode(auditRequestData, "a1069", "s2173");
			// Clearing requestId after a success means only the first accepted batch carries it. A
			// failed batch keeps its records, and the loop still moves on to the next one.
			if (!responseVO.hasErrors()) {
				AdditionalDatabaseManager.getInstance(context).getAuditDBHandler().deleteAuditRecords(auditList);
				requestId="";
			}
			startIndex = endIndex;
			if (startIndex >= totalSize) {
				hasMoreData = false;
			}
		}
	}
	
	/**
	 * Each record becomes a map entry keyed by its audit id, with value
	 * "orderId#auditType#auditInfo##createdMillis" (the fourth field is always empty). For
	 * example, id 7 maps to "12#X#info##1700000000000". The shared fields are added after the
	 * loop.
	 */
	private Map<String, String> createDeviceAuditRequestData(List<DeviceAuditData> auditList, AppConfigData appConfig, String requestId) {
		Map<String, String> auditRequestData = new HashMap<String, String>();
		StringBuffer ids = new StringBuffer();
		for (int i = 0, size = auditList.size(); i < size; i++) {
			DeviceAuditData auditData = auditList.get(i);
			ids.append(auditData.getAppAuditId());
			ids.append(",");
			StringBuffer attributesBuffer = new StringBuffer();
			attributesBuffer.append(auditData.getOrderId());
			attributesBuffer.append("#");
			attributesBuffer.append(auditData.getAuditType());
			attributesBuffer.append("#");
			attributesBuffer.append(auditData.getAuditInfo());
			attributesBuffer.append("#");
			attributesBuffer.append("");
			attributesBuffer.append("#");
			attributesBuffer.append(auditData.getCreatedTime().getTime());
			auditRequestData.put(String.valueOf(auditData.getAppAuditId()), attributesBuffer.toString());
		}
		// Removes the trailing comma. The list is never empty here, because postAuditRecords
		// returns early when there are no records.
		ids.deleteCharAt(ids.length() - 1) ;
		auditRequestData.put("userId", String.valueOf(appConfig.getCurrentLoginPersonId()));
		auditRequestData.put("objectType", appConfig.getUserType());
		auditRequestData.put("auditRecords", ids.toString());
		auditRequestData.put("organizationId", String.valueOf(appConfig.getOrganizationId()));
		auditRequestData.put("facilityId", String.valueOf(appConfig.getFacilityId()));
		auditRequestData.put("restaurantId", String.valueOf(appConfig.getRestaurantId()));
		auditRequestData.put("fcmRegToken", requestId);
		return auditRequestData;
	}	

	/**
	 * Runs the "P" post synchronously. Errors are logged rather than propagated.
	 */
	public void postAllDeviceAudit4AuditDataSync(boolean isPullRecordRequest) {
		String message = "Posting Device audits to cloud manually.";
		if (isPullRecordRequest) {
			message = "Pull Device audit request come from cloud";
		}
		LocalDeviceAuditService auditService = new LocalDeviceAuditService(context);
		auditService.createDeviceAuditEntry(message, "L", 0, "P");
		try {
			postAuditRecords("P", "");
		} catch (Throwable e) {
			AppLoggingUtility.logError(context, "postAllDeviceAudit4AuditDataSync: "+e.getMessage());
		}
	}

	/**
	 * Runs the "P" post off the calling thread through executeParallelly, holding the application
	 * context rather than the caller's context.
	 */
	private class PostAuditTask extends CommonAsynkTask {
		public PostAuditTask() {
			super(context.getApplicationContext());
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				postAuditRecords("P", "");
			} catch (Throwable e) {
				AppLoggingUtility.logError(appContext, e, CLASS_ID+"PostAuditTask ");
			}
			return null;
		}
	}
}
