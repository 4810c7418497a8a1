package biz.velnovia.wa_lib.mails;

import biz.velnovia.wa_lib.service.ConnectionServ;

import com.talbetro.httpman.HttpdRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inbox mails plus the server status counters, used to decide when a new inbox download is needed.
 */
public class MailsList extends ArrayList<Mail> { 

	private static final long serialVersionUID = 1L;
	private boolean pIsLoading = false;
	private int pStatusTotal = 0;
	private int pStatusUnreaded = 0;
	private int pStatusLastId = 0;
	private int pUnreaded = 0;
	private int pOldLastId = 0;
	private int pLastId = 0;

	/**
	 * Loads the list of vissible email. The data is taken from a JSON response.
	 * Just forwards the data to the Mail constructor.
	 * 
	 * @param resp JSON response containing the list of email descriptors.
	 */
	public void parseServerResponse(JSONObject resp) throws JSONException {
		JSONArray emails = resp.getJSONObject("module").getJSONArray("emails");

		// Saving the previous highest id lets isUpdated tell whether this response brought newer
		// mails.
		pOldLastId = pLastId; // save current id of last mail
		
		for (int i=0; i<emails.length(); ++i) {
			JSONObject msg = emails.getJSONObject(i);
			// Entries with a null id are skipped entirely and do not touch the counters.
			if (!msg.isNull("id")) {
				Mail newmsg = new Mail(msg);
				// Each mail is inserted at the front, so the final order is the reverse of the
				// server array.
				add(0, newmsg);
				if (newmsg.getId() > pLastId)
					pLastId = newmsg.getId();
				// The unread counter only grows here and is never reset, so parsing the same mails
				// twice counts them twice.
				if (!newmsg.isReaded())
					pUnreaded++;
			}
		}
	}

	public boolean statusFromJson(JSONObject status) throws JSONException {
		// Returns true only when the server's last id changed since the previous status, e.g. 41
		// then 42.
		int stslastid = pStatusLastId;
		pStatusTotal = status.getInt("total");
		pStatusUnreaded = status.getInt("unreaded");
		pStatusLastId = status.getInt("lastid");
		return stslastid != pStatusLastId;
	}

	public Mail findById(int id) {
		Mail msg = null;
		// The scan goes on to the end, so with duplicate ids the last match is returned; no match
		// gives null.
		for (int i=0; i<size(); ++i)
			if (get(i).getId() == id)
				msg = get(i);
		return msg;
	}

	public void setIdLoading(boolean isloading) {
		pIsLoading = isloading;
	}

	public boolean isLoading() {
		return pIsLoading;
	}

	/**
	 * Signs the mail pointed by the specified index as read.
	 * 
	 * @param location The location of the email in the list.
	 */
	public void markAsRead(int location) {
		get(location).markAsRead();
		// The counter drops even if the mail was already read, so callers should only call this
		// for unread mails.
		pUnreaded--;
	}

	public int getUnreaded() {
		return pUnreaded;
	}

	public boolean isUpdated() {
		return pOldLastId != pLastId;
	}
	
	public boolean isOutdated() {
		// The server knows a mail newer than any loaded one, so the inbox needs fetching again.
		return pStatusLastId > pLastId;
	}

	public int getLastId() {
		return pLastId;
	}

	public int getTotal() {
		return pStatusTotal;
	}

	public int getStatusUnreaded() {
		return pStatusUnreaded;
	}

	public static HttpdRequest makeUpdateRequest(int lastid) {
		// lastid is passed as d1, and the server is asked for mails after that id.
		String extra = "d1="+lastid;
		return new HttpdRequest(ConnectionServ.requestUrl("email", "get_inbox", null, extra));
	}
	
	/**
	 * Produces the request to mark as read the given email. Sends the id of the email on the server.
	 * 
	 * @param mailid The id of the mail object to report as read.
	 */
	public static HttpdRequest makeReadedRequest(int mailid) {
		String extra = "d1="+mailid;
		return new HttpdRequest(ConnectionServ.requestUrl("email", "nopage", "mark_read", extra));
	}

	/**
	 * Produces the request to request the server to delete the given email.
	 * 
	 * @param mailid The id of the mail to ask to delete.
	 */
	public static HttpdRequest makeDeleteRequest(int mailid) {
		String extra = "d1="+mailid;
		return new HttpdRequest(ConnectionServ.requestUrl("email", "nopage", "delete", extra));
	}

	/**
	 * Produces the POST request to send an email to the specified user.
	 * 
	 * @param userid The id of the recipient.
	 * @param subject The subject of the email.
	 * @param text The text of the email.
	 */
	public static HttpdRequest makeSendRequest(int userid, String subject, String text) {
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("email", "nopage", "invia_email", null));
		// A POST, so the subject and text go in the body instead of the URL.
		req.setMethod(HttpdRequest.METHOD_POST);
		req.putPostNameValue("dest_id", Integer.toString(userid));
		req.putPostNameValue("soggetto", subject);
		req.putPostNameValue("text", text);
		return req;
	}

}
