/*
 * Tests processServerRequest against a local HTTP server started from CloudStandIn with activation
 * key KEY-1 before each test and stopped after it. XML answers become a table of RowVO rows, and
 * JSON answers stay available through getJsonResponse. An answer that reports failure sets
 * hasErrors, while transport failures and a null request config throw ApplicationException
 * instead.
 */
package com.elvania.imenu4u.pos.commonapp.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.common.vo.RowVO;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.cloud.CloudStandIn;

public class ServerCommunicationServiceTest {

    private CloudStandIn cloud;
    /**
     * Built with a null argument, which is enough for every call these tests make.
     */
    private final ServerCommunicationService service = new ServerCommunicationService(null);

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start(0, "KEY-1", "");
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /**
     * kv alternates names and values, so its length must be even; an odd count fails with
     * ArrayIndexOutOfBoundsException at kv[i + 1].
     */
    private ResponseVO call(String action, String subAction, boolean json, String... kv) throws ApplicationException {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            params.put(kv[i], kv[i + 1]);
        return service.processServerRequest(cloud.url() + "AppRequestProcessor?", params, action, subAction, json);
    }

    @Test
    public void xmlAnswerBecomesRowsAndErrorAnswerBecomesError() throws Exception {
        // A key other than KEY-1 is rejected with an error message and no rows.
        ResponseVO wrongKey = call("a1001", "s2001", false, "activationKey", "KEY-2");
        assertTrue(wrongKey.hasErrors());
        assertEquals("Invalid activation key", wrongKey.getErrorMessage());
        assertTrue(wrongKey.getTable().isEmpty());

        ResponseVO setup = call("a1001", "s2002", false, "facilityId", "201");
        assertFalse(setup.hasErrors());
        assertTrue(setup.getTable().size() > 1);
        assertEquals("Y", setup.getTable().getRow(0).get("status"));
        assertEquals("201", setup.getTable().getRow(0).get("facilityId"));

        // markup characters and line breaks in a value come back unchanged
        String title = "A & <B> \"C\"\nline 2";
        // s2044 with deliveryAddressId 0 creates an address and returns its new id in row 0; s2042
        // then reads the address back by that id.
        String id = call("a1008", "s2044", false, "facilityId", "201", "deliveryAddressId", "0", "Title", title)
                .getTable().getRow(0).get("deliveryAddressId");
        RowVO address = call("a1008", "s2042", false, "facilityId", "201", "deliveryAddressId", id).getTable().getRow(0);
        // The ampersand, angle brackets, quotes and newline all come back as sent, in both the
        // request and the XML answer.
        assertEquals(title, address.get("title"));

        ResponseVO unknown = call("a1008", "s2042", false, "facilityId", "201", "deliveryAddressId", "999999");
        assertTrue(unknown.hasErrors());
        assertTrue(unknown.getTable().isEmpty());
    }

    @Test
    public void jsonAnswerKeepsStatusAndDataMap() throws Exception {
        ResponseVO notes = call("a1024", "s2324", true, "facilityId", "201",
                "strOrdComments", "[{\"commentId\":0,\"ordUID\":\"u1\",\"status\":\"E\"}]");
        assertFalse(notes.hasErrors());
        assertEquals("Y", notes.getJsonResponse().getString("status"));
        assertTrue(notes.getJsonResponse().getJSONObject("dataMap").getInt("commentIds") > 0);

        // Facility 7 is refused, and the JSON body is still kept, with status N.
        ResponseVO refused = call("a1024", "s2324", true, "facilityId", "7");
        assertTrue(refused.hasErrors());
        assertEquals("N", refused.getJsonResponse().getString("status"));
    }

    @Test
    public void httpErrorRefusedConnectionAndMissingConfigThrow() throws Exception {
        // Started and stopped at once, which gives a URL where nothing listens.
        CloudStandIn gone = CloudStandIn.start(0, "KEY-1", "");
        String stopped = gone.url() + "AppRequestProcessor?";
        gone.stop();
        // The unknown servlet answers with an HTTP error, and the stopped server refuses the
        // connection. Both cases throw instead of returning a ResponseVO.
        for (String url : new String[]{cloud.url() + "NoSuchServlet?", stopped}) {
            try {
                service.processServerRequest(url, new HashMap<>(), "a1001", "s2003", false);
                fail("no exception for " + url);
            } catch (ApplicationException expected) {
            }
        }
        try {
            service.createRequestObject(null);
            fail("null config accepted");
        } catch (ApplicationException expected) {
        }
    }
}
