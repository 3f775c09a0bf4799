package stubs.cloud;

/*
 * Stand-in for the restaurant cloud API the sync server calls (ServerCommunicationService and the Remote*Service classes,
 * FileUploadService, RemoteFileDownloadService): one facility with one restaurant, in memory, on 127.0.0.1, plain JDK.
 * It keeps what devices post (orders, lines, notes, payments, addresses, audits, files, day closes) and answers pulls
 * from that. Start: CloudStandIn.start(port, activationKey, socketIoUrl) (port 0 = free port), or by hand:
 *   java stubs/cloud/java/stubs/cloud/CloudStandIn.java <port> <activationKey> [<socket.io URL>]
 * The app's server URL (the one activation stores) is url() = "http://127.0.0.1:<port>/".
 *
 * POST <url>AppRequestProcessor?_action=<a>&_subAction=<s>, form-urlencoded (a1011: multipart, file part CAPTURED_IMAGE).
 * Every request but activation carries facilityId=201 (form field, or header of an upload). "Accept: application/json"
 * selects the JSON answer, else XML:
 *   <response status="Y"><table><row><col name="status">Y</col><col name="..">..</col></row>...</table></response>
 *   <response status="N" errorMsg="Invalid activation key"/>                       (error answer)
 *   {"status":"Y"|"N","errorMsg":"..",<extras>,"dataMap":{..}}                     (JSON)
 * Unless noted the answer is one row {status=Y}; an unknown order/address gives an error answer. Requests name an order
 * by orderId (server id) or else orderUID; "~" joins lists. The parameters are those the callers send (see handle()).
 *
 * a1001/s2001 activation (activationKey, fcmRegToken): wrong key = error; row organizationId, facilityId, restaurantId.
 * a1001/s2002 setup data, rows by recType: APP (row 0: the AppConfigData fields, restaurantName, lastModifiedTime = the
 *   app state's lastSyncTime); CFG key/value (POS config, keys of AppConfigMapConstants, see posConfig); OM orderManagerId;
 *   WT waiterId; TBL tableId, modifiedTime. a1001/s2003 FCM key. a1040/s2026: hasChanges4POSConfig / 4Users / 4RestTable
 *   against lastModifiedTimeForTechProp / ForRestTable (the app then pulls s2002 again).
 * a1034/s003 push: row result=Y, orderId, displayOrderId, orderUID, orderDetailIds (in sent order), updatedAtCloud.
 * a1040/s1073 pull: one row with status (Y = orders follow), lastOrderTime, lastOrderId and "ord<id>" = the 87 "~"-joined
 *   fields RemoteOrderServiceExt reads by index, for orders dated in [fromDate,toDate] changed after lastOrderTimeFromUI.
 * a1040/s1074 lines of an order and a1034/s2194 its payments: a row per line / payment; line columns are OrderDetailData
 *   field names, address columns (a1008/s2042) DelAddressData field names.
 * Payments (paymentSettlement, partialPmts, partialPmts4Tip) are JSON arrays of flat objects kept by pptUID.
 * Other actions: see handle(). External orders: none stored (pull answers status=N).
 * GET <url>FileRendererServlet?fileName=<name>: PDF receipt of the order whose server id ends the name; 404 if unknown.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloudStandIn {

	static final int ORG = 101, FAC = 201, REST = 301, OM_ID = 401;
	static final String REST_NAME = "Stand-in Restaurant";
	static final String[] ORDER_FIELDS = ("orderId displayOrderId guestUserLName orderStatus expDelivery deliveryType orderType"
			+ " orderStatus guestUserPhone orderDate guestUserEmailId deliveryType - waiterId restaurantTableId asapFlag -"
			+ " updatedAtCloud taxAmt tipAmt totalAmt customerId appliedCouponId discountAmt frCode frComments deliveryAddressId"
			+ " deliveryCharges loyaltiDiscount pmtFlag paymentStatus paymentComment - - cardConvFees addrDesc addrInstr - cardType"
			+ " cardNumber - - couponCode - - adhocDiscNote adhocDiscAmt orderNotifStatus ordObjType pmtSettlementType pmtAddInfo"
			+ " amountPaid dineInNumberofGuest validationStatus - globalOrdUniqueId deliveryChargeNotes comments orderSource"
			+ " parentOrderId - orderCancelComment catBuftOrdFlag pricepp orderClosedTime cgstAmount sgstAmount serviceTaxAmount -"
			+ " isPosWebOrder loyaltyPointConsumed - deliveryDoneBy - - - - - - gratuityAmount restName orderUID parentOrderUID"
			+ " delAddressUID createdBy updatedBy reservationTime").split(" ");
	/** Push list -> detail column. */
	static final String[] DETAIL_LISTS = ("orderDetailIds:orderDetailId menuIds:menuId menuQtys:menuQuantity prices:price"
			+ " priceLabels:priceLabel orderDetailOptions:orderDetailOptions orderNotes:orderNotes orderTags:orderTags"
			+ " objIdType:objIdType ordDetailStatus:orderDetailStatus orderParts:orderPart orderDetailUniqueIds:globalODUniqueId"
			+ " gcNumbers:giftCardNo odSplitCounts:odSplitCount toGoOrderFlags:toGoOrderFlag barcodes:barcode menuNames:itemName"
			+ " categoryNames:categoryName menuUsageTypes:menuUsageType actualValues:actualValue ordDetailUIDs:ordDetailUID"
			+ " strOdCreatedBy:createdBy strOdUpdatedBy:updatedBy strOdCancelNotes:cancelNotes").split(" ");
	/** Posted address field -> stored column. */
	static final String[] ADDRESS_FIELDS = ("customerId:personId Title:title Instructions:instructions AddressLine1:addressLine1"
			+ " AddressLine2:addressLine2 AddressLine3:addressLine3 City:addressCity State:addressState Pin:addressPin"
			+ " Phone1:phone1 Phone2:phone2 OneTimeUse:oneTimeUse Distance:distanceToRestaurant restaurantId:restaurantId"
			+ " addressType:addressType delAddressUID:daUID").split(" ");

	private final HttpServer server;
	private final String activationKey;
	private final long startTime = System.currentTimeMillis();
	private long lastTime = startTime, configTime = startTime;
	private int seq = 1000;

	// What devices posted, by server id / UID.
	public final Map<Integer, Map<String, String>> orders = new LinkedHashMap<>();
	public final Map<Integer, List<Map<String, String>>> details = new HashMap<>();
	public final Map<Integer, Map<String, String>> addresses = new LinkedHashMap<>();
	public final Map<String, Map<String, Object>> payments = new LinkedHashMap<>();
	public final Map<Integer, Map<String, Object>> comments = new LinkedHashMap<>();
	public final Map<String, Map<String, String>> customers = new HashMap<>();
	public final List<Map<String, String>> audits = new ArrayList<>();
	public final List<Map<String, String>> dayCloses = new ArrayList<>();
	public final List<Map<String, Object>> reservations = new ArrayList<>();
	public final Map<String, byte[]> files = new LinkedHashMap<>();
	/** SMS and e-mails the cloud would send. */
	public final List<String> outbox = new ArrayList<>();
	public final Map<String, String> posConfig = new LinkedHashMap<>();
	public String fcmRegToken;

	private CloudStandIn(int port, String activationKey, String socketIoUrl) throws IOException {
		this.activationKey = activationKey;
		String socket = socketIoUrl == null ? "" : socketIoUrl;
		posConfig.put("APP_CONFIG_DATA_SYNC_FREQ_IN_MIN", "15");
		posConfig.put("APP_CONFIG_SOCKET_IO_SERVER_URL", socket);
		posConfig.put("APP_CONFIG_ALLOW_REMOTE_CONN_4_WAITER", socket.isEmpty() ? "N" : "Y");
		posConfig.put("APP_CONFIG_APP_TEST_MODE", "N");
		posConfig.put("APP_CONFIG_PRINT_PDF_RCPT", "Y");
		posConfig.put("APP_CONFIG_CATERING_ORD_FEATURE", "N");
		posConfig.put("APP_CONFIG_SHOW_EXTERNAL_ORDER", "N");
		posConfig.put("APP_CONFIG_POS_WEB_FLOW", "N");
		posConfig.put("ORD_CONFIG_SEND_VAL_MSG", "H");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	public static CloudStandIn start(int port, String activationKey, String socketIoUrl) throws IOException {
		return new CloudStandIn(port, activationKey, socketIoUrl);
	}

	public static void main(String[] args) throws IOException {
		CloudStandIn cloud = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "");
		System.out.println("Cloud stand-in at " + cloud.url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Changes a POS config value; the next a1040/s2026 reports hasChanges4POSConfig=Y. */
	public synchronized void setPosConfig(String key, String value) {
		posConfig.put(key, value);
		configTime = now();
	}

	// ---- HTTP ----

	private static final class Fail extends RuntimeException {
		Fail(String msg) {
			super(msg);
		}
	}

	private static final class Answer {
		final List<Map<String, String>> rows = new ArrayList<>();
		final Map<String, Object> data = new LinkedHashMap<>();
		final Map<String, Object> top = new LinkedHashMap<>();
	}

	private void serve(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			if (path.endsWith("/FileRendererServlet")) {
				byte[] pdf = receipt(query.getOrDefault("fileName", ""));
				send(ex, pdf == null ? 404 : 200, "application/pdf", pdf == null ? new byte[0] : pdf);
				return;
			}
			if (!path.endsWith("/AppRequestProcessor")) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, byte[]> upload = new HashMap<>();
			Map<String, String> p = type.startsWith("multipart/") ? multipart(body, type, upload)
					: form(new String(body, StandardCharsets.UTF_8));
			boolean json = String.valueOf(ex.getRequestHeaders().getFirst("Accept")).contains("json");
			String as = query.get("_action") + "/" + query.get("_subAction");
			Answer answer;
			String error = null;
			try {
				synchronized (this) {
					String facility = p.containsKey("facilityId") ? p.get("facilityId") : ex.getRequestHeaders().getFirst("facilityId");
					if (!as.equals("a1001/s2001") && !String.valueOf(FAC).equals(facility))
						throw new Fail("Unknown facility " + facility);
					answer = handle(as, p, upload);
				}
			} catch (RuntimeException e) {
				answer = new Answer();
				error = e instanceof Fail ? e.getMessage() : "Server error: " + e;
			}
			String text = json ? toJson(answer, error) : toXml(answer, error);
			send(ex, 200, (json ? "application/json" : "text/xml") + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null || raw.isEmpty())
			return m;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	/** Fields of a multipart body; file parts go to files (by field name) and their file name to "filename:<field>". */
	private static Map<String, String> multipart(byte[] body, String type, Map<String, byte[]> files) {
		Map<String, String> m = new HashMap<>();
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9).trim()))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0)
				continue;
			String headers = part.substring(0, head), content = part.substring(head + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (!name.find())
				continue;
			if (file.find()) {
				files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
				m.put("filename:" + name.group(1), file.group(1));
			} else {
				m.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	// ---- actions ----

	private Answer handle(String as, Map<String, String> p, Map<String, byte[]> upload) {
		Map<String, String> o;
		switch (as) {
			case "a1001/s2001":
				if (activationKey == null || !activationKey.equals(p.get("activationKey")))
					throw new Fail("Invalid activation key");
				fcmRegToken = p.get("fcmRegToken");
				return ok("organizationId", "" + ORG, "facilityId", "" + FAC, "restaurantId", "" + REST);
			case "a1001/s2002":
				return setupData();
			case "a1001/s2003":
				fcmRegToken = p.get("fcmRegToken");
				return ok();
			case "a1040/s2026": {
				long tech = num(p.get("lastModifiedTimeForTechProp")), tables = num(p.get("lastModifiedTimeForRestTable"));
				return ok("hasChanges4POSConfig", yn(configTime > tech), "hasChanges4RestTable", yn(startTime > tables),
						"hasChanges4Users", yn(startTime > tech), "lastModifiedTime", "" + configTime);
			}
			case "a1034/s003":
				return pushOrder(p);
			case "a1040/s1073":
				return pullOrders(p);
			case "a1040/s1074": {
				Answer a = new Answer();
				for (Map<String, String> d : details.get((int) num(order(p).get("orderId"))))
					a.rows.add(new HashMap<>(d));
				return a;
			}
			case "a1034/s2129": {
				o = order(p);
				long line = num(p.get("lineItemId")) > 0 ? num(p.get("lineItemId")) : ++seq;
				Map<String, String> d = detail(o, p.get("ordDetailUID"));
				put(d, "orderLineItemId", "" + line, "menuId", "0", "menuQuantity", p.get("splMenuQty"), "price", p.get("splMenuPrice"),
						"priceLabel", p.get("splMenuName"), "orderNotes", p.get("splMenuDesc"), "ordDetailObjectId", p.get("ordLineObjectId"),
						"ordDetailObjectType", p.get("ordLineObjectType"), "odSplitCount", p.get("odSplitCount"), "toGoOrderFlag",
						p.get("toGoOrderFlag"), "orderPart", p.get("orderPart"), "orderDetailStatus", p.get("ordDtlStatus"),
						"taxableCustomMenu", p.get("taxable"));
				for (String k : new String[]{"taxAmt", "totalAmt", "cgstAmount", "sgstAmount", "serviceTaxAmount"})
					o.put(k, p.get(k));
				touch(o);
				return ok("lineItemId", "" + line);
			}
			case "a1034/s2096": {
				o = order(p);
				for (Map<String, String> d : details.get((int) num(o.get("orderId"))))
					if (same(d.get("ordDetailUID"), p.get("ordDetailUID")) || same(d.get("orderDetailId"), p.get("orderDetailId"))
							|| same(d.get("orderLineItemId"), p.get("lineItemId"))) {
						put(d, "orderDetailStatus", "OC", "cancelNotes", p.get("cancelNotes"));
						touch(o);
						return ok();
					}
				throw new Fail("Unknown order detail " + p.get("ordDetailUID"));
			}
			case "a1034/s1198":
				lineStatuses(p.get("jsonOdStsMap"), "orderDetailId");
				lineStatuses(p.get("jsonOdLineStsMap"), "orderLineItemId");
				return ok();
			case "a1040/s2005":
				o = order(p);
				put(o, "orderStatus", p.get("orderStatus"), "orderCancelComment", p.get("orderCancelComment"));
				storePayments(p.get("paymentSettlement"));
				touch(o);
				return ok();
			case "a1040/s2399":
				touch(put(order(p), "orderNotifStatus", p.get("orderNotifStatus")));
				return ok();
			case "a1034/s2524":
				touch(put(order(p), "deliveryDoneBy", p.get("deliveryDoneBy")));
				return ok();
			case "a1034/s2182": {
				String cid = customer(p.get("phoneNo"), p.get("customerName"), p.get("emailId"));
				boolean sms = "Y".equals(p.get("sendValidationSMS"));
				if (sms)
					outbox.add("SMS to " + p.get("phoneNo") + ": validation link for order " + p.get("displayOrderId"));
				for (Map<String, String> x : orders.values())
					if (same(x.get("globalOrdUniqueId"), p.get("globalOrdUniqueId")))
						touch(put(x, "customerId", cid, "validationStatus", sms ? "S" : "N"));
				return ok("customerId", cid, "validationStatus", sms ? "S" : "N", "phoneNo", p.get("phoneNo"),
						"customerName", p.get("customerName"), "emailId", p.get("emailId"));
			}
			case "a1034/s2184": {
				String cid = customer(p.get("phoneNo"), p.get("customerName"), p.get("emailId"));
				touch(put(order(p), "customerId", cid, "validationStatus", "Y", "guestUserPhone", p.get("phoneNo")));
				return ok("customerId", cid);
			}
			case "a1034/s2378": {
				String otp = String.valueOf(1000 + (int) (Math.random() * 9000)), time = "" + now();
				outbox.add("SMS to " + p.get("phoneNo") + ": order " + p.get("displayOrderId") + " started, OTP " + otp);
				o = orders.get((int) num(p.get("orderId")));
				if (o != null)
					put(o, "generatedOTP", otp, "OTPCreatedTime", time);
				return ok("generatedOTP", otp, "OTPCreatedTime", time);
			}
			case "a1034/s2175":
				o = order(p);
				if ("Y".equalsIgnoreCase(p.get("sendReceipt")))
					outbox.add("E-mail to " + p.get("custEmail") + ": receipt of order " + o.get("displayOrderId"));
				return ok();
			case "a1034/s2076":
				o = order(p);
				for (Map.Entry<String, String> e : p.entrySet())
					if (!e.getKey().startsWith("guestUser") && !e.getKey().endsWith("Name") && !e.getKey().equals("paymentSettlement"))
						o.put(e.getKey(), e.getValue());
				put(o, "orderStatus", "OD", "paymentStatus", "D");
				storePayments(p.get("paymentSettlement"));
				touch(o);
				return ok();
			case "a1034/s2185":
				touch(put(order(p), "tipAmt", p.get("tipAdded")));
				storePayments(p.get("partialPmts4Tip"));
				return ok();
			case "a1034/s2139":
				for (String id : ids(p.get("orderIds")))
					if ((o = orders.get(Integer.parseInt(id))) != null)
						touch(put(o, "receiptPrinted", "Y"));
				List<String> detailIds = ids(p.get("orderDetailIds")), lineIds = ids(p.get("lineItemIds"));
				for (List<Map<String, String>> list : details.values())
					for (Map<String, String> d : list)
						if (detailIds.contains(d.get("orderDetailId")) || lineIds.contains(d.get("orderLineItemId")))
							d.put("kitchenPrinted", "Y");
				return ok();
			case "a1034/s2193":
				storePayments(p.get("partialPmts"));
				return ok();
			case "a1034/s2194": {
				o = order(p);
				Answer a = new Answer();
				for (Map<String, Object> pay : payments.values())
					if (belongs(pay, o)) {
						Map<String, String> row = new HashMap<>();
						pay.forEach((k, v) -> row.put(k, v == null ? "" : v.toString()));
						a.rows.add(row);
					}
				return a;
			}
			case "a1024/s2324":
				return postComments(p.get("strOrdComments"));
			case "a1024/s2325": {
				o = order(p);
				List<Object> list = new ArrayList<>();
				for (Map<String, Object> c : comments.values())
					if (belongs(c, o))
						list.add(c);
				Answer a = ok();
				a.data.put("ordCmtList", list);
				return a;
			}
			case "a1034/s2350": {
				dayCloses.add(p);
				Answer a = ok();
				a.data.put("businessDate", p.get("businessDate"));
				return a;
			}
			case "a1008/s2044": {
				int id = (int) num(p.get("deliveryAddressId"));
				Map<String, String> a = addresses.get(id);
				for (Map<String, String> x : addresses.values())
					if (a == null && id <= 0 && same(x.get("daUID"), p.get("delAddressUID")))
						a = x;
				if (a == null && id > 0)
					throw new Fail("Unknown address " + id);
				if (a == null)
					addresses.put(id = ++seq, a = new HashMap<>());
				else
					id = (int) num(a.get("delAddressId"));
				for (String f : ADDRESS_FIELDS)
					put(a, f.substring(f.indexOf(':') + 1), p.get(f.substring(0, f.indexOf(':'))));
				a.put("delAddressId", "" + id);
				return ok("deliveryAddressId", "" + id);
			}
			case "a1008/s2041":
				if (addresses.remove((int) num(p.get("deliveryAddressId"))) == null)
					throw new Fail("Unknown address " + p.get("deliveryAddressId"));
				return ok();
			case "a1008/s2042": {
				Map<String, String> a = addresses.get((int) num(p.get("deliveryAddressId")));
				if (a == null)
					throw new Fail("Unknown address " + p.get("deliveryAddressId"));
				Answer ans = row();
				ans.rows.get(0).putAll(a);
				ans.rows.get(0).put("status", "Y");
				return ans;
			}
			case "a1111/s2600": {
				Answer a = ok();
				a.top.put("lastOrderTimeFromUI", "" + now());
				a.data.put("listReservationData", reservations);
				return a;
			}
			case "a1069/s2173":
				for (String id : ids(p.get("auditRecords"))) {
					String[] f = p.getOrDefault(id, "").split("#", -1);
					audits.add(m("appAuditId", id, "orderId", at(f, 0), "auditType", at(f, 1), "auditInfo", at(f, 2), "createdTime", at(f, 4),
							"userId", p.get("userId"), "objectType", p.get("objectType")));
				}
				return ok();
			case "a1011/s2591": {
				byte[] data = upload.get("CAPTURED_IMAGE");
				if (data == null)
					throw new Fail("No file part CAPTURED_IMAGE");
				String name = p.getOrDefault("fileName", p.get("filename:CAPTURED_IMAGE"));
				files.put(name, data);
				return ok("fileName", name);
			}
			case "a1040/s2583":
				return row("status", "N", "lastOrderTime", "" + num(p.get("lastOrderTimeFromUI")),
						"lastExtOrderId", "" + num(p.get("lastExtOrderIdFromApp")));
			case "a1040/s2584":
				return new Answer();
			case "a1034/s2594":
			case "a1034/s2597":
				return ok();
			case "a1034/s1299":
			case "a1040/s2593":
				throw new Fail("Unknown external order " + p.get("extOrderId"));
			default:
				throw new Fail("Unknown action " + as);
		}
	}

	private Answer setupData() {
		Answer a = ok("recType", "APP", "organizationId", "" + ORG, "facilityId", "" + FAC, "masterFacilityId", "" + FAC,
				"restaurantId", "" + REST, "facilityName", "Stand-in Facility", "restaurantName", REST_NAME, "currencyType", "$",
				"deliveryDoneBy", "B", "userName", "Order Manager", "userLoginId", "om" + OM_ID, "userType", "OM",
				"currentLoginPersonId", "" + OM_ID, "lastModifiedTime", "" + configTime);
		posConfig.forEach((k, v) -> a.rows.add(m("recType", "CFG", "key", k, "value", v)));
		a.rows.add(m("recType", "OM", "orderManagerId", "" + OM_ID, "name", "Order Manager", "loginId", "om" + OM_ID));
		for (int i = 1; i <= 2; i++)
			a.rows.add(m("recType", "WT", "waiterId", "" + (500 + i), "name", "Waiter " + i));
		for (int i = 1; i <= 4; i++)
			a.rows.add(m("recType", "TBL", "tableId", "" + (600 + i), "tableName", "T" + i, "capacity", "4",
					"modifiedTime", "" + startTime));
		return a;
	}

	private Answer pushOrder(Map<String, String> p) {
		int id = (int) num(p.get("orderId"));
		Map<String, String> o = orders.get(id);
		for (Map<String, String> x : orders.values())
			if (o == null && same(x.get("orderUID"), p.get("orderUID")))
				o = x;
		if (o == null && id > 0)
			throw new Fail("Unknown order " + id);
		if (o == null) {
			orders.put(id = ++seq, o = m("pmtFlag", "P", "isPosWebOrder", "N", "restName", REST_NAME));
			details.put(id, new ArrayList<>());
		} else {
			id = (int) num(o.get("orderId"));
		}
		String status = o.get("orderStatus");
		Map<String, String[]> lists = new HashMap<>();
		for (String dl : DETAIL_LISTS) {
			String list = dl.substring(0, dl.indexOf(':'));
			lists.put(list, p.getOrDefault(list, "").split("~", -1));
		}
		for (Map.Entry<String, String> e : p.entrySet())
			if (!lists.containsKey(e.getKey()))
				o.put(e.getKey(), e.getValue());
		if (blank(p.get("orderStatus")))
			o.put("orderStatus", status);
		o.put("orderId", "" + id);
		Map<String, String> addr = addresses.get((int) num(p.get("deliveryAddressId")));
		if (addr != null)
			put(o, "addrDesc", addr.get("addressLine1") + ", " + addr.get("addressCity"), "addrInstr", addr.get("instructions"));
		StringJoiner ids = new StringJoiner("~");
		String[] uids = lists.get("ordDetailUIDs");
		for (int i = 0; !blank(p.get("ordDetailUIDs")) && i < uids.length; i++) {
			Map<String, String> d = detail(o, uids[i]);
			for (String dl : DETAIL_LISTS)
				d.put(dl.substring(dl.indexOf(':') + 1), at(lists.get(dl.substring(0, dl.indexOf(':'))), i));
			String[] objIdType = d.remove("objIdType").split("##", -1);
			put(d, "ordDetailObjectId", at(objIdType, 0), "ordDetailObjectType", at(objIdType, 1));
			if (num(d.get("orderDetailId")) <= 0)
				d.put("orderDetailId", "" + ++seq);
			ids.add(d.get("orderDetailId"));
		}
		touch(o);
		return ok("result", "Y", "orderId", "" + id, "displayOrderId", o.get("displayOrderId"), "orderUID", o.get("orderUID"),
				"orderDetailIds", ids.toString(), "updatedAtCloud", o.get("updatedAtCloud"));
	}

	private Answer pullOrders(Map<String, String> p) {
		long last = num(p.get("lastOrderTimeFromUI")), from = num(p.get("fromDate")), to = num(p.get("toDate")), lastId = num(p.get("lastOrderIdFromApp"));
		Answer a = row();
		Map<String, String> row = a.rows.get(0);
		for (Map<String, String> o : orders.values()) {
			long changed = num(o.get("updatedAtCloud")), date = num(o.get("orderDate"));
			if (changed <= last || (from > 0 && date < from) || (to > 0 && date > to))
				continue;
			StringJoiner fields = new StringJoiner("~");
			for (String f : ORDER_FIELDS)
				fields.add(o.getOrDefault(f, "").replace('~', '-'));
			row.put("ord" + o.get("orderId"), fields.toString());
			lastId = Math.max(lastId, num(o.get("orderId")));
		}
		for (Map<String, String> o : orders.values())
			last = Math.max(last, num(o.get("updatedAtCloud")));
		put(row, "status", yn(!row.isEmpty()), "lastOrderTime", "" + last, "lastOrderId", "" + lastId);
		return a;
	}

	private Answer postComments(String json) {
		StringJoiner ids = new StringJoiner("~");
		for (Object item : (List<?>) new JsonReader(json).read()) {
			@SuppressWarnings("unchecked") Map<String, Object> c = (Map<String, Object>) item;
			int id = (int) num(String.valueOf(c.get("commentId")));
			if (id <= 0)
				id = ++seq;
			c.put("commentId", new BigDecimal(id));
			if ("P".equals(c.get("status")))
				comments.remove(id);
			else
				comments.put(id, c);
			ids.add("" + id);
		}
		Answer a = ok();
		a.data.put("commentIds", ids.toString());
		return a;
	}

	private void storePayments(String json) {
		if (blank(json))
			return;
		for (Object item : (List<?>) new JsonReader(json).read()) {
			@SuppressWarnings("unchecked") Map<String, Object> pay = (Map<String, Object>) item;
			payments.put(pay.get("pptUID") == null ? "p" + ++seq : pay.get("pptUID").toString(), pay);
		}
	}

	private void lineStatuses(String json, String idColumn) {
		if (blank(json) || "null".equals(json))
			return;
		@SuppressWarnings("unchecked") Map<String, Object> statuses = (Map<String, Object>) new JsonReader(json).read();
		for (Map.Entry<Integer, List<Map<String, String>>> e : details.entrySet())
			for (Map<String, String> d : e.getValue())
				if (d.get(idColumn) != null && statuses.containsKey(d.get(idColumn))) {
					d.put("orderDetailStatus", String.valueOf(statuses.get(d.get(idColumn))));
					touch(orders.get(e.getKey()));
				}
	}

	private String customer(String phone, String name, String email) {
		Map<String, String> c = customers.computeIfAbsent(phone, k -> m("customerId", "" + ++seq));
		put(c, "phoneNo", phone, "customerName", name, "emailId", email);
		return c.get("customerId");
	}

	private Map<String, String> order(Map<String, String> p) {
		Map<String, String> o = orders.get((int) num(p.get("orderId")));
		for (Map<String, String> x : orders.values())
			if (o == null && !blank(p.get("orderUID")) && p.get("orderUID").equals(x.get("orderUID")))
				o = x;
		if (o == null)
			throw new Fail("Unknown order " + p.get("orderId"));
		return o;
	}

	/** The order's detail with this UID, added when missing. */
	private Map<String, String> detail(Map<String, String> o, String uid) {
		List<Map<String, String>> list = details.get((int) num(o.get("orderId")));
		for (Map<String, String> d : list)
			if (same(d.get("ordDetailUID"), uid))
				return d;
		Map<String, String> d = m("ordDetailUID", uid);
		list.add(d);
		return d;
	}

	private byte[] receipt(String fileName) {
		Matcher m = Pattern.compile("(\\d+)\\D*$").matcher(fileName);
		Map<String, String> o;
		synchronized (this) {
			o = m.find() ? orders.get(Integer.parseInt(m.group(1))) : null;
			if (o == null)
				return null;
			List<String> lines = new ArrayList<>();
			lines.add(REST_NAME + (fileName.toLowerCase().contains("kitchen") ? " - kitchen receipt" : " - receipt"));
			lines.add("Order #" + o.get("displayOrderId") + " (" + o.get("orderId") + ")");
			for (Map<String, String> d : details.get((int) num(o.get("orderId"))))
				lines.add(d.get("menuQuantity") + " x " + (blank(d.get("itemName")) ? d.get("priceLabel") : d.get("itemName")) + "  " + d.get("price"));
			lines.add("Total: " + o.get("totalAmt"));
			return pdf(lines);
		}
	}

	/** A one-page PDF showing the lines. */
	static byte[] pdf(List<String> lines) {
		StringBuilder text = new StringBuilder("BT /F1 11 Tf 20 800 Td");
		for (String l : lines)
			text.append(" (").append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj 0 -15 Td");
		text.append(" ET");
		String[] objs = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
				"<</Length " + text.length() + ">>stream\n" + text + "\nendstream", "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	// ---- helpers ----

	private long now() {
		return lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
	}

	private void touch(Map<String, String> o) {
		o.put("updatedAtCloud", "" + now());
	}

	private static Answer ok(String... kv) {
		Answer a = row(kv);
		a.rows.get(0).put("status", "Y");
		return a;
	}

	private static Answer row(String... kv) {
		Answer a = new Answer();
		a.rows.add(m(kv));
		return a;
	}

	private static Map<String, String> m(String... kv) {
		return put(new HashMap<>(), kv);
	}

	private static Map<String, String> put(Map<String, String> m, String... kv) {
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		return m;
	}

	private static List<String> ids(String list) {
		List<String> ids = new ArrayList<>();
		for (String id : (list == null ? "" : list).split(","))
			if (!id.replaceAll("\\D", "").isEmpty())
				ids.add(id.replaceAll("\\D", ""));
		return ids;
	}

	private static long num(String s) {
		try {
			return new BigDecimal(s.trim()).longValue();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** A payment or comment of order o (by server id or UID). */
	private static boolean belongs(Map<String, Object> x, Map<String, String> o) {
		return same(String.valueOf(x.get("orderId")), o.get("orderId")) || same(String.valueOf(x.get("ordUID")), o.get("orderUID"));
	}

	private static boolean same(String a, String b) {
		return !blank(a) && a.equals(b);
	}

	private static String yn(boolean b) {
		return b ? "Y" : "N";
	}

	private static String at(String[] a, int i) {
		return i < a.length ? a[i] : "";
	}

	// ---- answer formats ----

	private static String toXml(Answer a, String error) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		if (error != null)
			return x.append("<response status=\"N\" errorMsg=\"").append(esc(error)).append("\"/>").toString();
		x.append("<response status=\"Y\"><table>");
		for (Map<String, String> row : a.rows) {
			x.append("<row>");
			row.forEach((k, v) -> x.append("<col name=\"").append(esc(k)).append("\">").append(esc(v)).append("</col>"));
			x.append("</row>");
		}
		return x.append("</table></response>").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String toJson(Answer a, String error) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("status", error == null ? "Y" : "N");
		m.put("errorMsg", error == null ? "" : error);
		m.putAll(a.top);
		m.put("dataMap", a.data);
		return json(m);
	}

	static String json(Object v) {
		if (v == null || v instanceof Number || v instanceof Boolean)
			return String.valueOf(v);
		StringJoiner j;
		if (v instanceof Map) {
			j = new StringJoiner(",", "{", "}");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				j.add(json(String.valueOf(e.getKey())) + ":" + json(e.getValue()));
			return j.toString();
		}
		if (v instanceof Collection) {
			j = new StringJoiner(",", "[", "]");
			for (Object o : (Collection<?>) v)
				j.add(json(o));
			return j.toString();
		}
		StringBuilder b = new StringBuilder("\"");
		for (char c : v.toString().toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	/** Reads JSON into LinkedHashMap / ArrayList / String / BigDecimal / Boolean / null. */
	static final class JsonReader {
		private final String s;
		private int i;

		JsonReader(String s) {
			this.s = s;
		}

		Object read() {
			ws();
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				i++;
				Map<String, Object> map = c == '{' ? new LinkedHashMap<>() : null;
				List<Object> list = map == null ? new ArrayList<>() : null;
				ws();
				if (s.charAt(i) == (map != null ? '}' : ']'))
					return s.charAt(i++) == '}' ? map : list;
				do {
					if (map != null) {
						String k = (String) read();
						ws();
						i++; // ':'
						map.put(k, read());
					} else {
						list.add(read());
					}
					ws();
				} while (s.charAt(i++) == ',');
				return map != null ? map : list;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; (c = s.charAt(i++)) != '"'; b.append(c))
					if (c == '\\') {
						c = s.charAt(i++);
						if (c == 'u') {
							c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
							i += 4;
						} else {
							c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
						}
					}
				return b.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0)
				i++;
			String t = s.substring(start, i);
			return t.equals("null") ? null : t.equals("true") || t.equals("false") ? Boolean.valueOf(t) : new BigDecimal(t);
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}
	}
}
