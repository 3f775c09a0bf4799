/*
 * Fetches the comments of one order from the server, merges each into the local order comment
 * table and forwards each to other devices. The response is read as JSON: a "status" of "Y" gates
 * the work, and "dataMap.ordCmtList" holds the comment list, which Gson parses with a date
 * adapter. Each comment is stored and broadcast one at a time.
 */
package com.elvania.syncserver.cloudsync.remoteservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.service.ServerCommunicationService;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.db.OrderCommentDBHandler;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.GsonUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.OrderCommentData;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteOrderCommentService extends ServerCommunicationService {
	
	private static final String CLASS_ID = "OrderCommentService: ";
	
	public RemoteOrderCommentService(Context context){
		super(context);
	}
	
	/**
	 * The server is queried by numeric orderId, while orderUID is written onto every downloaded
	 * comment so local rows link to the order by UID. Failures after the parameter map is built
	 * are caught and logged, not rethrown.
	 */
	public void downloadOrderComments4Order(int orderId, String orderUID) throws ApplicationException{
		Map params = createRequestObject(RestoAppCache.getAppConfig(context));		
		params.put("orderId", String.valueOf(orderId));
		try{
			ResponseVO responseVO = processServerRequestInSyncMode_Json(params, "a1024", "s2325");
			JSONObject jsonResponse = null;
			if(responseVO != null){
				jsonResponse = responseVO.getJsonResponse();
			}
			if(jsonResponse != null && "Y".equalsIgnoreCase(jsonResponse.optString("status"))) {
				// getJSONObject throws if "dataMap" is absent; the outer catch logs that and
				// nothing is stored.
				JSONObject dataJsonObj = jsonResponse.getJSONObject("dataMap");

				Gson appGson = GsonUtil.getGsonWithDateTypeAdapter();
				ArrayList<OrderCommentData> cmtList = appGson.fromJson(dataJsonObj.optString("ordCmtList"), new TypeToken<ArrayList<OrderCommentData>>(){}.getType());
				OrderCommentDBHandler ordCmtDBHandler = DatabaseManager.getInstance(context).getOrderCommentDBHandler();
				JSONObject reqObj = null;
				for (OrderCommentData cmtData: cmtList){
					cmtData.setOrdUID(orderUID);
					// An update matched by server id that touches no row means the comment is new
					// locally. It is then inserted with status "E" and sync flag "N".
					int cnt = ordCmtDBHandler.updateRecordByServerId(cmtData);
					if(cnt <= 0){
						cmtData.setStatus("E");
						cmtData.setSyncFlag("N");
						ordCmtDBHandler.createRecord(cmtData);
					}

					try{
						// A single request object is built lazily and reused. "ordUID" and
						// "commentData" are overwritten on each pass, so each broadcast carries
						// exactly one comment.
						if(reqObj == null) {
							reqObj = createJsonRequestObject(RestoAppCache.getAppConfig(context));
						}
						reqObj.put("ordUID", orderUID);
						String cmntJson = appGson.toJson(cmtData);
						reqObj.put("commentData", cmntJson);
						SyncServerMessageProcessor messageProcessor = SyncServerMessageProcessor.getInstance(context);
						// A JSON or application error while broadcasting is logged, and the loop
						// continues with the next comment.
						messageProcessor.syncMessageToAllDevices(reqObj, "a6001", "s6018");
					} catch (JSONException je) {
						AppLoggingUtility.logError(context, je," sendOrderCommentToAllDevices: "+je.getLocalizedMessage());
					} catch (ApplicationException ae) {
						AppLoggingUtility.logError(context, ae," sendOrderCommentToAllDevices: "+ae.getLocalizedMessage());
					}
				}
			}
		}catch(Throwable e){
			AppLoggingUtility.logError(context, e, "downloadOrderComments4Order: ");
		}
	}

}
