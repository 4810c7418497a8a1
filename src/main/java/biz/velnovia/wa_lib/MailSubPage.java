/*
 * Runs the mails page. The first flip to the page creates the list adapter and queues the initial
 * mails request, and that reply is parsed into the adapter's MailsList. Tapping a mail selects it
 * and opens an action dialog that reads, answers, deletes or speaks it. Each action either queues
 * a request through the service's HTTP manager or uses the text-to-speech service. mSendMailTo
 * holds the answer target, which the answer action sets before showing the mail editor dialog.
 */
package biz.velnovia.wa_lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import biz.velnovia.wa_lib.mails.Mail;
import biz.velnovia.wa_lib.mails.MailAdapter;
import biz.velnovia.wa_lib.mails.MailsList;
import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.talbetro.httpman.HttpdRequest;

import org.json.JSONException;

public class MailSubPage extends SubPage {
	
	/**
	 * 0 until an answer action copies the selected mail's sender id here.
	 */
	private int mSendMailTo=0;
	private MailAdapter mMailsAdapter=null;

	
	public int getMailDestination() {return mSendMailTo;}

	public void setMailDestination(int usrId) { mSendMailTo=usrId;	}

 	public Mail getSelectedItem() {
  		// Null before the first visit to the mails page, because the adapter does not exist yet.
  		return mMailsAdapter!=null?mMailsAdapter.getSelectedItem():null;
  	}


	@Override
	public void onPageFlipped(int flipnum) {
		switch (flipnum) {
		case WalkingAboutActivity.FLIP_PAGE_MAILS: // mails page
			// The adapter is created only on the first visit to the mails page. This also sends the
			// one initial mail fetch from index 0, so later flips do not refetch.
			if (mMailsAdapter == null) {
				mMailsAdapter = new MailAdapter(mA, (ListView) mA.findViewById(R.id.MainMailsList));
				((ListView) mA.findViewById(R.id.MainMailsList)).setOnItemClickListener(mA.mClickListener);
				HttpdRequest rq=MailsList.makeUpdateRequest(0);
				rq.setOrigin(mA.getRequestOrigin());
				rq.setOriginType(WalkingAboutServ.REQTYP_MAILS);
				mA.getService().getHttpMan().appendHiRequest(rq);
			}
			break;
		}
	}
	
	@Override
	public void onHttpRequestReceived(HttpdRequest drq, boolean postStatus) {
		
		switch (drq.getOriginType()) {
		case WalkingAboutServ.REQTYP_MAILS: // mails update
			// A reply that arrives before the adapter exists is dropped. Otherwise the list is
			// created on the first reply, the JSON is parsed into it and the view is refreshed.
			if (mMailsAdapter!=null) {
				try {
					if (mMailsAdapter.getList() == null) {
						mMailsAdapter.setList(new MailsList());
					}
					mMailsAdapter.getList().parseServerResponse(drq.getJson());
					mMailsAdapter.notifyDataSetChanged();
				} catch (JSONException ex) {
					Log.d("MailSubPage ",
							"onHttpRequestReceived REQTYP_MAILS ex:"
									+ ex.getMessage());
				}
			}
			break;
		}
	}


	@Override
	public void onClickListened(int viewParent, int viewId) {
		// Clicks count only while the mails page is on screen. The TTS control toggles
		// between speaking the list and stopping it.
		if (mA.getFlipper().getDisplayedChild()==WalkingAboutActivity.FLIP_PAGE_MAILS) {
			if (viewParent==R.id.MainMailsList) {
				// viewId is used as the selection index before the action dialog opens, so the
				// dialog acts on that row.
				mMailsAdapter.setSelected(viewId);
				buildMailChoices();
			}        		
			if (viewParent==R.id.MainHeadTtsControl) {
				if (!mA.getService().getTtsServ().isSpeaking()) {
					speakList();
				} else {
					mA.getService().getTtsServ().stop();
				}
			}
		}
	}

	@Override
	public void onTimerTimeout(int timerType) {
	}

	
	/**
	 * Asks the server for the mail status through the activity's request origin.
	 */
	public void makeStatusRequest() {
		Log.d("MailSubPage","SrvMails.sendStatusRequest");
    	HttpdRequest status=new HttpdRequest(ConnectionServ.requestUrl("email", "mail_status", null, null));	
		status.setOrigin(mA.getRequestOrigin());
		// This type has no case in onHttpRequestReceived, so the reply is dropped.
		status.setOriginType(WalkingAboutServ.REQTYP_REPLY_INGORED);	
		mA.getService().getHttpMan().appendHiRequest(status);
	}
	
	/**
	 * A null list (no reply yet) speaks nothing. An empty list speaks one fixed message.
	 */
	private void speakList() {
		MailsList mails=mMailsAdapter.getList();
		if (mails!=null) {
			if (mails.size()==0) {
				mA.mService.getTtsServ().speak("Nessun messaggio nella lista", true);
			}
			for(int i=0;i<mails.size();i++) {
				// the first item interrupts current speech, the rest are queued
				mA.mService.getTtsServ().speak(mails.get(i).speakMail(false), 
						i==0);
			}
		}
	}
	/**
	 * The dialog rows come from the MainMailActions array, and the row index picked selects the
	 * case below. Any index past 3 shows the to-do toast.
	 */
	private void buildMailChoices() {
		ArrayAdapter<String> a=new ArrayAdapter<String>(mA,android.R.layout.simple_list_item_1,mA.getResources().getStringArray(R.array.MainMailActions));
		AlertDialog.Builder alert=new AlertDialog.Builder(mA);
		alert.setTitle(mA.getString(R.string.MainActionsMail));
		alert.setAdapter(a, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The mail is read from the adapter selection at click time, not when the dialog
				// was built.
				Mail m=mMailsAdapter.getSelectedItem();
		    	HttpdRequest rq=null;

		    	
				switch(which) {
	    		case 0:// read mail
					// The server is told the mail was read, while the local item is marked at once
					// so the list redraws without waiting for the reply.
					rq=MailsList.makeReadedRequest(m.getId());
	    			rq.setOrigin(mA.getRequestOrigin());
					rq.setOriginType(WalkingAboutServ.REQTYP_MAIL_READ);
					mA.getService().getHttpMan().appendHiRequest(rq);
					m.markAsRead();
					mMailsAdapter.notifyDataSetChanged();
					mA.showDialog(WalkingAboutActivity.DIALOG_MAIL_READ);
	    			break;
	    		case 1: // answer
					// Stores the sender as the destination before the editor dialog opens.
					mSendMailTo=m.getSenderId();
					mA.showDialog(WalkingAboutActivity.DIALOG_MAIL_EDITOR);
	    			break;
	    		case 2: // delete
	    			rq=MailsList.makeDeleteRequest(m.getId());
					rq.setOrigin(mA.getRequestOrigin());
					rq.setOriginType(WalkingAboutServ.REQTYP_REPLY_INGORED);
					mA.getService().getHttpMan().appendHiRequest(rq);
					// The item is removed locally at once. The server reply (ignored type) is dropped,
					// so a failed delete is not reflected.
					mMailsAdapter.getList().remove(m);
					mMailsAdapter.clearSelection();
					mMailsAdapter.notifyDataSetChanged();
	    			break;
	    		case 3: // to speech
					// Speaks the full form of this one mail and interrupts any current speech.
					mA.getService().getTtsServ().speak(m.speakMail(true), true);
	    			break;
	    		default:
	    			Toast.makeText(mA.getApplicationContext(), mA.getString(R.string.MainToDo),Toast.LENGTH_LONG).show();
	    			break;
				}
			}
		});
		alert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Closing clears the selection so that no row stays marked.
				mMailsAdapter.clearSelection();
			}
		});
		alert.show();
	}

}
