package biz.velnovia.wa_lib.mails;

import biz.velnovia.wa_lib.friends.Friend;
import biz.velnovia.wa_lib.service.Costants;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one inbox email as read from the server JSON; the sender Friend object is only attached
 * later through setSenderObj.
 */
public class Mail {

	private Date pDate;
	private int pId;
	private int pSenderId = 0;
	private String pSender = "";
	private Friend pSenderObj = null;
	private boolean pReaded = false;
	private boolean pSpeaked = false;
	private String pSubject = "";
	private String pText = null;


	/**
	 * Loads the email from a JSON response.
	 * 
	 * @param json Email object descriptor.
	 */
	public Mail(JSONObject json) throws JSONException {
		// Any missing required key makes fromJson throw, so a Mail is never built from a partial
		// descriptor.
		fromJson(json);
	}

	public boolean fromJson(JSONObject json) throws JSONException {
		pId = json.getInt("id");
		pSenderId = json.getInt("eml_mittente");
		// The server sends the read flag as an integer; only exactly 1 counts as read.
		pReaded = (json.getInt("letto") == 1);
		// The spoken flag is local state only, so every reload resets it and the mail may be
		// spoken again.
		pSpeaked = false;
		pSubject = json.getString("eml_subject");
		pText = json.getString("eml_testo");
		// Sender is name and surname joined by one space, e.g. "Mario" and "Rossi" give "Mario
		// Rossi".
		pSender = json.getString("mit_nome")+" "+json.getString("mit_cognome");
		pDate = Costants.parseMysqlDate(json.getString("eml_data"));
		return true;
	}

	public void markAsRead() {
		pReaded = true;
	}
	
	/**
	 * Returns the id of the Mail value.
	 * 
	 * @return The id of the Mail value.
	 */
	public int getId() { return pId; }

	/**
	 * Returns the <b>isReaded</b> value: true when the email has already been read,
	 * false when still unread.
	 * 
	 * @return The <b>isReaded</b> value.
	 */
	public boolean isReaded() { return pReaded; }

	public boolean getIsSpeaked() { return pSpeaked; }
	
	public void markAsSpeaked() { pSpeaked = true; }
	
	/**
	 * Returns the subject of the email.
	 * 
	 * @return The <b>subject</b> value.
	 */
	public String getSubject() { return pSubject; }

	/**
	 * Returns the text of the email.
	 * 
	 * @return The <b>text</b> value.
	 */
	public String getText() { return pText; }

	public int getSenderId() { return pSenderId; }

	/**
	 * Returns the text-message sender textual form.
	 * 
	 * @return The sender text (name and surname of the user).
	 */
	public String getSender() { return pSender; }

	/**
	 * Returns the sender friend object reference.
	 * 
	 * @return The object reference.
	 */
	public Friend getSenderObj() { return pSenderObj; }

	/**
	 * Assciates the giben friend's object with this email.
	 * 
	 * @param obj The friend object to assign.
	 */
	public void setSenderObj(Friend obj) { pSenderObj = obj; }

	public Date getDate() { return pDate; }

	/**
	 * Returns the string used to speak out loud this message. It combine the
	 * information about the email in a human readable sentence.
	 * 
	 * @param withtext True to add the full text of the messsage.
	 * @return The complete sentence.
	 */
	public String speakMail(boolean withtext) {
		// Sentences are joined with no space after "Da: ...", so the subject follows directly
		// after the period.
		String text = "";

		text += isReaded() ? "Messaggio letto. " : "Messaggio non letto. ";
		
		text += "Da: "+getSender()+".";

		text += "Soggetto: "+getSubject()+".";
		
		// The body is appended only on request, since it may be long to read aloud.
		if (withtext) {
			text += "Contenuto: "+getText();
		}

		return text;
	}

}
