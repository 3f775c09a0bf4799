/*
 * Checks the diagnostic screens reached from the dashboard drawer and from MessageListActivity.
 * These are the paged message list with device status, the typed test message, the date-picked
 * push to the cloud, export through a share chooser, the app-log list and its upload, and device
 * deregistration. Messages are seeded straight into the server queue through q, devices through
 * Device, and results are awaited with until or run before the views, broadcasts or cloud contents
 * are read.
 */
package com.elvania.syncserver.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.common.db.MessageQueueDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.vo.ServerQueueMessageData;
import com.elvania.syncserver.ActivatedApp;
import com.elvania.syncserver.common.and.service.MessageDataCloudSyncService;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.elvania.syncserver.localsync.localservice.LocalClientSocketDataService;
import com.elvania.syncserver.localsync.service.ServerQueueDeletedMessageDBService;
import com.elvania.syncserver.localsync.service.ServerQueueMessageDBService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

public class DiagnosticsScreensTest extends ActivatedApp {

	/**
	 * q reads and writes the server message queue; tests that need a known list clear it before
	 * seeding.
	 */
	private final ServerQueueMessageDBService q = new ServerQueueMessageDBService(app);

	/** A queued message with no links, as the list shows it; the queue starts empty. */
	private int queue(String gmId) {
		ServerQueueMessageData m = new ServerQueueMessageData();
		m.setGmid(gmId);
		m.setMessage("{\"x\":\"" + gmId + "\"}");
		m.setMessageType("SM");
		m.setMessageTime(System.currentTimeMillis() - 250);
		m.setDeletedFlag("N");
		m.setPublisherACK("Y");
		// Queued for device WT5 with an empty link list; the returned int identifies the new
		// message, which the first test uses to move one message to the deleted table.
		return q.createMessage(m, new ArrayList<>(), "WT5", false);
	}

	@Test
	public void messagesListShowsDevicesAndQueuedThenDeletedMessagesTenAtATime() throws Exception {
		// d0 is queued, copied to the deleted table and then removed from the live queue, so it
		// exists only as a deleted message.
		q.deleteAllUnDeletedMessagingTableRecords("");
		int gone = queue("d0");
		new ServerQueueDeletedMessageDBService(app).moveToServerQueueMessageDeletedTable(gone);
		MessageQueueDatabaseManager.getInstance(app).getServerQueueMessageDBHandler().deleteMessage(gone);
		// m0 to m11 give twelve queued messages, so together with d0 there are 13, more than the
		// first page of ten.
		for (int i = 0; i < 12; i++)
			queue("m" + i);
		Device d = new Device("WT5");
		drawer(1);
		assertEquals("Waiter 5(WT5)\nSocket IO- Not Connected", text(view(R.id.tvSocClientStatus)));
		RecyclerView rv = (RecyclerView) view(R.id.rvClientMsgs);
		PosSyncMsgListAdapter a = (PosSyncMsgListAdapter) rv.getAdapter();
		// Eleven rows: the ten newest queued messages, m11 down to m2, then d0 from the deleted
		// table at position 10, which the check on Deleted time below confirms.
		until(() -> a.getItemCount() == 11);
		assertEquals("Message:{\"x\":\"m11\"}", text(rv.getChildAt(0).findViewById(R.id.tvMsg)));
		List<String> inserted = new ArrayList<>();
		a.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeInserted(int start, int count) {
				inserted.add(start + "+" + count);
			}
		});
		rv.scrollToPosition(10); // the last row on screen loads the next page
		// Null entries are filtered out of listMsg before counting, so 13 means the remaining m1
		// and m0 have arrived.
		until(() -> a.listMsg.stream().filter(Objects::nonNull).count() == 13);
		host.run(500);
		// The next queued page is inserted after d0, so d0 stays between m2 and m1 instead of
		// moving to the end.
		assertEquals("m11 m10 m9 m8 m7 m6 m5 m4 m3 m2 d0 m1 m0",
				a.listMsg.stream().filter(Objects::nonNull).map(ServerQueueMessageData::getGmid).collect(Collectors.joining(" ")));
		assertEquals("[11+1, 11+2]", inserted.toString()); // the loading row, then the page in its place
		rv.scrollToPosition(10);
		host.run(300);
		assertTrue(text(rv.getLayoutManager().findViewByPosition(10).findViewById(R.id.tvMsgInfo)).contains("\nDeleted time (ms): "));

		// The status text is read as Spanned because the red colour sits on a span over its first
		// five characters, not on the TextView's own colour.
		d.close();
		until(() -> ((Spanned) ((TextView) view(R.id.tvSocClientStatus)).getText())
				.getSpans(0, 5, ForegroundColorSpan.class)[0].getForegroundColor() == Color.RED);
	}

	@Test
	public void sendBroadcastsTheTypedTestMessage() {
		List<String> sent = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				sent.add(i.getStringExtra("msg"));
			}
		}, new IntentFilter("sendSockMsg"));
		host.open(MessageListActivity.class, new Intent());
		// The first tap, with the field still empty, must broadcast nothing; only the tap after
		// typing ping reaches the receiver, so the list holds exactly one entry.
		tap(view(R.id.btnSendMessage));
		((EditText) view(R.id.etClientMsg)).setText("ping");
		tap(view(R.id.btnSendMessage));
		assertEquals(Arrays.asList("ping"), sent);
	}

	@Test
	public void pushDataUploadsThePickedDay() throws Exception {
		host.open(MessageListActivity.class, new Intent());
		tap(view(R.id.btnPushDataToCloud));
		assertEquals(str(R.string.lblSelectDate), text(dlg(R.id.txtViewHeaderTitle)));
		((DatePicker) dlg(R.id.datePicker)).updateDate(2024, Calendar.JUNE, 12);
		tap(dlg(R.id.btnSetDateTime));
		assertEquals("Data will be push to cloud running in background..", ShadowToast.getTextOfLatestToast());
		// Waiting until MessageDataCloudSyncService is gone as well as files exist ensures the
		// upload has finished before every name is checked.
		until(() -> !cloud.files.isEmpty() && host.service(MessageDataCloudSyncService.class) == null);
		// the "MM/dd/yyyy" the screen sends must parse as that day
		assertTrue(cloud.files.keySet().toString(), cloud.files.keySet().stream().allMatch(f -> f.startsWith("301_SS401_06122024")));
	}

	/**
	 * Returns the first ACTION_CHOOSER among intents sent outside the app, or null while none has
	 * been sent, so until can poll it.
	 */
	private Intent chooser() {
		return host.outsideIntents().stream().filter(i -> Intent.ACTION_CHOOSER.equals(i.getAction())).findFirst().orElse(null);
	}

	@Test
	public void exportSharesTheZips() throws Exception {
		// With the queue emptied, export only shows the toast; after one message is queued the
		// screen is opened again so its list shows that message before export.
		q.deleteAllUnDeletedMessagingTableRecords("");
		host.open(MessageListActivity.class, new Intent());
		host.pump();
		tap(view(R.id.btnExport));
		assertEquals("No data to export", ShadowToast.getTextOfLatestToast());
		queue("m0");
		host.open(MessageListActivity.class, new Intent());
		until(() -> ((RecyclerView) view(R.id.rvClientMsgs)).getAdapter().getItemCount() == 1);
		tap(view(R.id.btnExport));
		until(() -> chooser() != null);
		Intent share = chooser().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		ArrayList<Uri> zips = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// More than one archive must be shared, and every shared path must end in .zip.
		assertTrue(zips.toString(), zips.size() > 1 && zips.stream().allMatch(u -> u.getPath().endsWith(".zip")));
	}

	@Test
	public void appLogsListAuditsByTypeAndPostThemToTheCloud() throws Exception {
		// A PT entry must be listed as TYPE: Payment; the Service row with Sync Server Started. is
		// not created here, so the app writes it itself.
		new LocalDeviceAuditService(app).createDeviceAuditEntry("card paid", "PT", "P");
		drawer(2);
		ListView lv = (ListView) view(R.id.listViewAppLogs);
		until(() -> lv.getAdapter() != null);
		String rows = "";
		// Each row view is built from the adapter with no recycled view, so rows outside the
		// screen are read as well.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			rows += text(lv.getAdapter().getView(i, null, lv)) + "|";
		assertTrue(rows, rows.contains(": TYPE: Payment\ncard paid|") && rows.contains(": TYPE: Service\nSync Server Started.|"));
		tap(view(R.id.btnPostAppLogs2Cloud));
		// The upload must carry both a record with auditType H and the card paid entry written
		// above.
		until(() -> cloud.audits.stream().anyMatch(a -> "H".equals(a.get("auditType")))
				&& cloud.audits.stream().anyMatch(a -> "card paid".equals(a.get("auditInfo"))));
	}

	@Test
	public void devicesListDeregistersTheConfirmedDevice() throws Exception {
		new Device("WT5");
		new Device("WT6").close();
		// A message to all devices leaves unsent work for WT6, which is already closed;
		// deregistering must remove it.
		SyncServerMessageProcessor.getInstance(app).syncMessageToAllDevices(new JSONObject(), "a1040", "s2026");
		until(() -> q.isUnsentMessageExist("WT6"));
		drawer(3);
		RecyclerView rv = (RecyclerView) view(R.id.rvDevicesList);
		// The WT6 row is picked by its label, whichever of the first two children it is.
		View row = rv.getChildAt(text(rv.getChildAt(0).findViewById(R.id.tvDevice)).equals("Waiter 6") ? 0 : 1);
		tap(row.findViewById(R.id.btnDeregister));
		assertEquals(str(R.string.lblDeregisterAlert), text(dlg(R.id.txtViewDialogContent)));
		tap(dlg(R.id.btnNegative));
		// The negative button must leave WT6 in place.
		assertTrue(live().containsKey("WT6"));
		tap(row.findViewById(R.id.btnDeregister));
		tap(dlg(R.id.btnPositive));
		assertEquals("Device unregistered successfully...", ShadowToast.getTextOfLatestToast());
		// The list shrinks to one row at once, while the view held in row still exists for the tap
		// below.
		assertEquals(1, rv.getAdapter().getItemCount());
		host.run(500);
		int dialogs = ShadowDialog.getShownDialogs().size();
		tap(row.findViewById(R.id.btnDeregister)); // the row that went: nothing to confirm
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals("[WT5]", live().keySet().toString());
		// Deregistering also clears WT6's unsent messages and its stored socket data.
		assertFalse(q.isUnsentMessageExist("WT6"));
		assertFalse(new LocalClientSocketDataService(app).getClientSocketDataMap().containsKey("WT6"));
	}
}
