/*
 * Tests the friends list, the friend row renderer, the mail list, the HTTP request manager and the
 * Costants formatting helpers. friend and friends build JSON in the server's shape, so parsing can
 * be driven with chosen ids, statuses and positions. The HTTP tests run a manager thread against
 * the test server and wait for processed requests by id.
 */
package biz.velnovia.wa_lib.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import biz.velnovia.wa_lib.AppHost;
import biz.velnovia.wa_lib.mails.MailsList;
import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.Costants;

import com.talbetro.httpman.HttpManager;
import com.talbetro.httpman.HttpdRequest;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsMailsRulesTest {

	static String friend(int id, int status, String track) {
		// The icon id is 500 plus the friend id, so id 3 gives 503. track is inserted raw, so
		// callers pass a JSON object or the literal null.
		return "{\"id\":" + id + ",\"nome\":\"N" + id + "\",\"cognome\":\"C\",\"logo_t\":" + (500 + id) + ",\"status\":" + status
				+ ",\"track\":" + track + ",\"usrTrackTime\":100}";
	}

	static JSONObject friends(boolean synt, String... list) throws Exception {
		// synt true makes a summary response, and false a full list.
		return new JSONObject("{\"module\":{\"synt\":" + synt + ",\"friends\":[" + String.join(",", list) + "]}}");
	}

	@Test
	public void friendsFullAndSummaryParsing() throws Exception {
		FriendsList list = new FriendsList();
		// Status 2 reads as tracking. The position string is longitude,latitude, so "14.27,40.85"
		// gives latitude 40.85. Both friends count as changed after the first load.
		assertTrue(list.parseServerResponse(friends(false, friend(3, 2, "{\"trkPosition\":\"14.27,40.85\"}"), friend(4, 0, "null"))));
		Friend anna = list.findById(3);
		assertEquals("N3 C", anna.getName());
		assertEquals(503, anna.getIconId());
		assertEquals("tracking", anna.getStatusString(true));
		assertEquals(40.85, anna.getLocation().getLatitude(), 1e-5);
		assertEquals(14.27, anna.getLocation().getLongitude(), 1e-5);
		assertFalse(list.findById(4).hasLocation());
		assertEquals(2, list.getChangedItems().size());

		// a summary updates status and position of the friends it names
		assertTrue(list.parseServerResponse(friends(true, friend(3, 1, "{\"trkPosition\":\"14.28,40.86\"}"), friend(4, 1, "null"))));
		// The true argument gives the newest value and false the previous one. The same holds for
		// getLocation, which keeps the earlier latitude 40.85.
		assertEquals(Friend.STATUS_ONLINE, anna.getStatus(true));
		assertEquals(Friend.STATUS_TRACKING, anna.getStatus(false));
		assertEquals(40.86, anna.getLocation().getLatitude(), 1e-5);
		assertEquals(40.85, anna.getLocation(false).getLatitude(), 1e-5);
		assertTrue(anna.getDataChanged(Friend.DATA_POSITION) && anna.getDataChanged(Friend.DATA_STATUS));
		// one that leaves a loaded friend out asks for a full list
		assertFalse(list.parseServerResponse(friends(true, friend(3, 1, "{\"trkPosition\":\"14.28,40.86\"}"))));
		// After the rejected summary, the friend reports no pending change.
		assertFalse(anna.isChanged());
		assertEquals(-1, list.findIndexById(9));

		assertTrue(Friend.compareLocation(anna.getLocation(), anna.getLocation()));
		// Passing null clears the location.
		anna.setLocation(null, 0);
		assertFalse(anna.hasLocation());

		// a row that showed Anna's icon, recycled for a friend without one
		FriendRenderer row = new FriendRenderer(AppHost.app());
		Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		anna.setIcon(icon);
		row.display(anna, null);
		row.display(list.findById(4), null);
		Drawable shown = ((ImageView) row.getChildAt(0)).getDrawable();
		// The recycled row must not keep showing the previous friend's bitmap.
		assertFalse(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == icon);
	}

	@Test
	public void mailsParsingAndStatus() throws Exception {
		MailsList mails = new MailsList();
		// The format fields are the id, the read flag and the subject suffix.
		String m = "{\"id\":%d,\"eml_mittente\":3,\"letto\":%d,\"eml_subject\":\"S%d\",\"eml_testo\":\"T\","
				+ "\"mit_nome\":\"Anna\",\"mit_cognome\":\"B\",\"eml_data\":\"2026-12-13 03:44:08\"}";
		mails.parseServerResponse(new JSONObject("{\"module\":{\"emails\":[" + String.format(m, 5, 0, 5) + ","
				+ String.format(m, 7, 1, 7) + ",{\"id\":null}]}}"));
		assertEquals(2, mails.size());
		assertEquals(7, mails.get(0).getId());
		assertEquals(7, mails.getLastId());
		// Only mail 5 has a read flag of 0.
		assertEquals(1, mails.getUnreaded());
		assertTrue(mails.isUpdated());
		assertEquals("Anna B", mails.findById(5).getSender());
		assertEquals("Messaggio non letto. Da: Anna B.Soggetto: S5.", mails.findById(5).speakMail(false));
		// The argument is a list position: index 1 is mail 5, because the list runs 7, then 5.
		mails.markAsRead(1);
		assertEquals(0, mails.getUnreaded());
		assertTrue(mails.findById(5).isReaded());

		// A status whose lastid, 9, is above the loaded 7 reports a change and marks the list
		// outdated. The same status given again reports none.
		assertTrue(mails.statusFromJson(new JSONObject("{\"total\":3,\"unreaded\":1,\"lastid\":9}")));
		assertTrue(mails.isOutdated());
		assertFalse(mails.statusFromJson(new JSONObject("{\"total\":3,\"unreaded\":1,\"lastid\":9}")));

		HttpdRequest send = MailsList.makeSendRequest(4, "Ciao", "Testo");
		assertEquals(HttpdRequest.METHOD_POST, send.getMethod());
		assertEquals("dest_id=4", send.getPostEntity().get(0).toString());
		// The update request passes the last known id as d1.
		assertEquals(ConnectionServ.JSON_URL + "?m=email&p=get_inbox&d1=7", MailsList.makeUpdateRequest(7).getUri());
	}

	@Test
	public void httpManagerServesHighPriorityFirstAndHandsRepliesByOrigin() {
		AppHost.waitForServer();
		HttpManager http = new HttpManager();
		http.setContext(AppHost.app());
		// Originator ids are expected to be positive and consecutive.
		int first = http.uniqueRequestOriginator();
		int other = http.uniqueRequestOriginator();
		HttpdRequest lo = new HttpdRequest(ConnectionServ.requestImageUrl(1), HttpdRequest.DTYPE_BITMAP);
		lo.setOrigin(first);
		HttpdRequest hi = new HttpdRequest(ConnectionServ.requestUrl("interessi", "selezionaprofili", null, null));
		hi.setOrigin(first);
		// Port 1 on localhost is expected to refuse the connection, so this request ends with an
		// error.
		HttpdRequest ko = new HttpdRequest("http://127.0.0.1:1/");
		ko.setOrigin(other);
		// The low-priority request is queued first, but the wait is only on it, so both
		// high-priority requests should be done by then.
		http.appendLoRequest(lo);
		http.appendHiRequest(ko);
		http.appendHiRequest(hi);
		http.startThread();
		AppHost.idleUntil(() -> http.popProcessedRequest(lo.getId()) != null);
		http.stopThread();

		assertTrue(first > 0 && other == first + 1);
		assertEquals(hi, http.popMyFirstProcessedRequest(first));
		assertTrue(hi.hasJson());
		assertNull(http.popMyFirstProcessedRequest(first));
		assertTrue(http.popMyFirstProcessedRequest(0).getError());
		assertNull(http.popMyFirstProcessedRequest(0));
		assertEquals(64, lo.getBitmap().getWidth());
	}

	@Test
	public void httpManagerGivesNewIdsAfterTheWorkerTookOneAndRunsAgainOnceEnabled() throws Exception {
		AppHost.waitForServer();
		HttpManager http = new HttpManager();
		http.setContext(AppHost.app());
		http.startThread();
		String filters = ConnectionServ.requestUrl("interessi", "selezionaprofili", null, null);
		HttpdRequest first = new HttpdRequest(filters);
		http.appendHiRequest(first);
		AppHost.idleUntil(() -> http.popProcessedRequest(first.getId()) != null);
		HttpdRequest second = new HttpdRequest(filters);
		// Once the worker has taken a request, appending another must return a new id.
		assertTrue(http.appendHiRequest(second) != first.getId());

		// disabled, a queued request waits; enabled again, it is served
		AppHost.idleUntil(() -> http.popProcessedRequest(second.getId()) != null);
		http.setIsEnabled(false);
		HttpdRequest third = new HttpdRequest(filters);
		http.appendHiRequest(third);
		// The 300 ms pause gives a disabled worker time in which it must not serve the queued
		// request.
		Thread.sleep(300);
		http.setIsEnabled(true);
		AppHost.idleUntil(() -> http.popProcessedRequest(third.getId()) != null);
		http.stopThread();
	}

	@Test
	public void costants() {
		// 3725 seconds is 3600 plus 120 plus 5, so 1h 2m 5s. 1355.4 metres drops its fraction to
		// 1km 355m, and zero gives an empty string.
		assertEquals("1h 2m 5s", Costants.writeTimeElapsed(3725));
		assertEquals("1km 355m", Costants.writeDistance(1355.4f));
		assertEquals("2km", Costants.writeDistance(2000));
		assertEquals("", Costants.writeDistance(0));
		assertEquals("2 chilometri e 50 metri", Costants.speakDistance(2050));
		// The deprecated Date constructor counts years from 1900 and months from 0, so its
		// arguments line up with the text fields.
		assertEquals(new Date(126, 11, 13, 3, 44, 8).toString(), Costants.parseMysqlDate("2026-12-13 03:44:08").toString());
		// a day that this month or year lacks, whole seconds
		assertEquals(new Date(124, 1, 29, 10, 0, 0), Costants.parseMysqlDate("2024-02-29 10:00:00"));
		assertEquals("40.85181", Costants.round6(40.851812));
	}
}
