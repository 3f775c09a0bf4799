/*
 * Subclasses build the form fields with createRequestObject, add their own, and pass them with an
 * action and subAction to one of the processServerRequestInSyncMode variants. Those variants look
 * up the server URL through AndroidAppUtil and call processServerRequest, which blocks on the
 * network, so Android requires it to run off the main thread. The caller then reads the returned
 * ResponseVO: isSuccess checks the status of the first XML row, getJsonResponse gives the JSON
 * object, and toBean turns a row into a value object. No state is kept between calls except the
 * Context used for the URL lookup.
 */
package com.elvania.imenu4u.pos.commonapp.common.service;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.parser.CloudRespSAXParser;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.GsonUtil;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Base of the cloud calls: each request is a form POST to
 * "&lt;server&gt;AppRequestProcessor?_action=..&amp;_subAction=..". The XML reply is read into the
 * table of the returned ResponseVO, a JSON reply into its jsonResponse. An answer with a status
 * other than "Y" comes back with hasErrors(); a failed connection, an HTTP error or an unreadable
 * reply throws ApplicationException.
 */
public class ServerCommunicationService {

    /**
     * Prefix of every log line written here.
     */
    private static final String CLASS_ID = "ServerCommunicationService: ";
    /**
     * Allows up to 10 s to open the connection and up to 60 s waiting for reply data. Either one
     * expiring throws, and the catch-all below turns it into an ApplicationException naming the
     * action.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * Used only to look up the request processor URL in the sync-mode calls.
     */
    protected Context context;

    public ServerCommunicationService(Context context) {
        this.context = context;
    }

    /**
     * A new mutable map holding organizationId, facilityId and restaurantId.
     */
    protected Map<String, String> createRequestObject(AppConfigData appConfig) throws ApplicationException {
        // Checked first, so no request goes out without the three ids.
        if (appConfig == null) {
            throw new ApplicationException("Can not have null technical properties");
        }
        Map<String, String> request = new HashMap<>();
        // String.valueOf turns each id into its decimal text, e.g. an organization id of 12 is
        // sent as "12".
        request.put("organizationId", String.valueOf(appConfig.getOrganizationId()));
        request.put("facilityId", String.valueOf(appConfig.getFacilityId()));
        request.put("restaurantId", String.valueOf(appConfig.getRestaurantId()));
        return request;
    }

    protected JSONObject createJsonRequestObject(AppConfigData appConfig) throws ApplicationException {
        JSONObject reqObj = new JSONObject();
        try {
            // Copies the same three fields into a JSON object. An ApplicationException from a null
            // config passes through as is, while a JSONException is rewrapped with its message.
            for (Map.Entry<String, String> entry : createRequestObject(appConfig).entrySet()) {
                reqObj.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException je) {
            throw new ApplicationException(je.getMessage());
        }
        return reqObj;
    }

    protected ResponseVO processServerRequestInSyncMode(Map<String, String> params, String action, String subAction) throws ApplicationException {
        // With json false, the Accept header asks for text/xml and the reply is parsed as XML into
        // the response table.
        return processServerRequest(AndroidAppUtil.getAppRequestProcessorURL(context), params, action, subAction, false);
    }

    protected ResponseVO processServerRequestInSyncMode_Json(Map<String, String> params, String action, String subAction) throws ApplicationException {
        // With json true, the reply is read as one JSON object and its status field decides
        // hasErrors().
        return processServerRequest(AndroidAppUtil.getAppRequestProcessorURL(context), params, action, subAction, true);
    }

    /**
     * Posts to requestURL, which ends with "?" or "&amp;" (e.g. "http://host/app/AppRequestProcessor?"),
     * so a call can reach a server before its URL is stored. Null values are sent as "".
     */
    protected ResponseVO processServerRequest(String requestURL, Map<String, String> params, String action, String subAction, boolean json) throws ApplicationException {
        HttpURLConnection uc = null;
        try {
            StringBuilder body = new StringBuilder();
            // Builds a form-encoded body from every entry, e.g. {orderId=7, note=a b} gives
            // "orderId=7&note=a+b", in the map's iteration order. An empty map sends an empty
            // body.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            uc = (HttpURLConnection) new URL(requestURL + "_action=" + action + "&_subAction=" + subAction).openConnection();
            uc.setConnectTimeout(CONNECT_TIMEOUT);
            uc.setReadTimeout(READ_TIMEOUT);
            // Output must be enabled before getOutputStream is called, and caching is off so every
            // call reaches the server.
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            uc.setRequestMethod("POST");
            uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            uc.setRequestProperty("Accept", json ? "application/json" : "text/xml");
            // The stream is closed before getResponseCode, which then waits for the reply to the
            // written body.
            try (OutputStream os = uc.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }
            int code = uc.getResponseCode();
            // Anything but 200 fails the call, including other 2xx codes. This exception passes
            // through the catch below unchanged.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ApplicationException("Server answered HTTP " + code + " to " + action + "/" + subAction);
            }
            ResponseVO responseVO = new ResponseVO();
            try (InputStream is = uc.getInputStream()) {
                if (json) {
                    // Reads the whole body into memory in 4 KB chunks until read returns -1.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = is.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    // A body that is not a JSON object throws JSONException, which the catch-all
                    // reports as a failed server call. The status is compared ignoring case, and a
                    // missing status counts as failure: {"status":"N"} without errorMsg records
                    // "Request failed at the server".
                    JSONObject reply = new JSONObject(bytes.toString("UTF-8"));
                    responseVO.setJsonResponse(reply);
                    if (!"Y".equalsIgnoreCase(reply.optString("status"))) {
                        responseVO.addError(reply.optString("errorMsg", "Request failed at the server"));
                    }
                } else {
                    // A parse error in the XML reply likewise ends in the catch-all.
                    new CloudRespSAXParser(is, responseVO).parseDocument();
                }
            }
            // Errors the server reported are only logged; the response is still returned for the
            // caller to inspect.
            if (responseVO.hasErrors()) {
                Timber.w(CLASS_ID + "%s/%s: %s", action, subAction, responseVO.getErrorMessage());
            }
            return responseVO;
        } catch (ApplicationException ae) {
            // Rethrown as is, so its message is not wrapped a second time.
            throw ae;
        } catch (Exception e) {
            // Any other failure (I/O, timeout, malformed URL, bad reply) is logged with its stack
            // trace and turned into an ApplicationException carrying the original message.
            Timber.e(e, CLASS_ID + "%s/%s", action, subAction);
            throw new ApplicationException("Could not reach the server (" + action + "/" + subAction + "): " + e.getMessage());
        } finally {
            // Runs on success and failure. uc stays null when the failure came before the
            // connection was opened, as with an encoding or URL error.
            if (uc != null) {
                uc.disconnect();
            }
        }
    }

    /** True when the reply's first row has status "Y". */
    protected static boolean isSuccess(ResponseVO responseVO) {
        // The empty check guards getRow(0). Only the first row counts, and a row without status or
        // an XML reply with no rows is a failure.
        return !responseVO.getTable().isEmpty() && "Y".equalsIgnoreCase(responseVO.getTable().getRow(0).get("status"));
    }

    /** A bean from a reply row whose columns are named like its fields; blank values are left out. */
    protected static <T> T toBean(Map<String, String> row, Class<T> type) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> entry : row.entrySet()) {
            // Null and empty values are skipped, so the bean's field keeps its default instead of
            // Gson having to parse "" into a number field.
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                json.addProperty(entry.getKey(), entry.getValue());
            }
        }
        return GsonUtil.getGson().fromJson(json, type);
    }
}
