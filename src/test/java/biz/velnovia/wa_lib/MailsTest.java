/*
 * Follows one mail from another user through the mail page: the list shows it unread, then the
 * item actions answer, read, speak, answer again and delete it. Each server-side effect is
 * confirmed by fetching the right user's inbox through AppHost.serverCall.
 */
package biz.velnovia.wa_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import biz.velnovia.wa_lib.mails.Mail;
import biz.velnovia.wa_lib.mails.MailAdapter;
import biz.velnovia.walkingaboutlib.R;

import com.velnovia.wa.napoli99.Napoli99Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MailsTest {

	/**
	 * Returns the raw inbox JSON text, so checks match substrings of it.
	 */
	static String lucasInbox() {
		return AppHost.serverCall("luca@example.com", "luca", "m=email&p=get_inbox&d1=0");
	}

	@Test
	public void inboxReadAnswerSpeakAndDelete() {
		String subject = "Gita " + System.nanoTime();
		// Sends as another user to recipient id 4; spaces become '+' to fit in the query string.
		AppHost.serverCall("anna@example.com", "anna",
				"m=email&p=nopage&a=invia_email&dest_id=4&soggetto=" + subject.replace(' ', '+') + "&text=Domani+al+Vesuvio");
		Napoli99Activity a = AppHost.online("luca@example.com", "luca");
		AppHost.showPage(a, R.id.Page4SelectDialog);
		ListView list = (ListView) a.findViewById(R.id.MainMailsList);
		// The adapter is set only after the mails load, and the wait holds until this run's mail
		// is in row 0.
		AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				&& ((Mail) ((MailAdapter) list.getAdapter()).getMessage(0)).getSubject().equals(subject));
		assertFalse(((MailAdapter) list.getAdapter()).getMessage(0).isReaded());

		// an answer begun and dropped: the editor exists before the read dialog is created
		list.performItemClick(null, 0, 0);
		// The second action opens the answer editor, which is then dropped with its negative
		// button.
		AppHost.chooseItem(1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		list.performItemClick(null, 0, 0);
		AppHost.chooseItem(0);
		Dialog read = ShadowDialog.getLatestDialog();
		assertEquals("Anna Bianchi", ((TextView) read.findViewById(R.id.DlgMailReadFrom)).getText().toString());
		assertEquals("Domani al Vesuvio", ((TextView) read.findViewById(R.id.DlgMailReadContent)).getText().toString());
		// Opening the mail marks it read on the server, where "letto":1 comes right before its
		// subject in the inbox JSON.
		AppHost.idleUntil(() -> lucasInbox().contains("\"letto\":1,\"eml_subject\":\"" + subject));

		list.performItemClick(null, 0, 0);
		// The fourth action speaks the mail; the spoken text joins sender, subject and content
		// after a fixed lead-in.
		AppHost.chooseItem(3);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("Messaggio letto. Da: Anna Bianchi.Soggetto: " + subject + ".Contenuto: Domani al Vesuvio", tts.getLastSpokenText());

		list.performItemClick(null, 0, 0);
		// The second action again, now sent: the editor's To field is filled with the sender.
		AppHost.chooseItem(1);
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Anna Bianchi", ((TextView) editor.findViewById(R.id.DlgMailWriteTo)).getText().toString());
		((EditText) editor.findViewById(R.id.DlgMailWriteSubject)).setText("Re: " + subject);
		((EditText) editor.findViewById(R.id.DlgMailWriteText)).setText("Perché no");
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idleUntil(() -> AppHost.serverCall("anna@example.com", "anna", "m=email&p=get_inbox&d1=0").contains("Re: " + subject));
		assertTrue(AppHost.serverCall("anna@example.com", "anna", "m=email&p=get_inbox&d1=0").contains("Perché no"));

		// The third action deletes: the list shrinks by one at once, and the server's removal is
		// awaited.
		int count = list.getAdapter().getCount();
		list.performItemClick(null, 0, 0);
		AppHost.chooseItem(2);
		assertEquals(count - 1, list.getAdapter().getCount());
		AppHost.idleUntil(() -> !lucasInbox().contains(subject));
	}
}
