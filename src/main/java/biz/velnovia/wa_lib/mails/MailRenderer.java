package biz.velnovia.wa_lib.mails;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import biz.velnovia.walkingaboutlib.R;

import java.text.DateFormat;

/**
 * Specific renderer class to handle the list items view. It inflates the
 * <i>poiitem.xml</i> layout and fill it with the informations of the mail.
 *
 */
public class MailRenderer extends FrameLayout {

	/**
	 * Row view for one mail, built from the poiitem layout.
	 */
	private ImageView pReadIcon=null;
	private TextView pSenderText=null;
	private TextView pSubjectText=null;

	public MailRenderer(Context context) {
		super(context);

		AbsListView.LayoutParams my_pars = new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(my_pars);

		LayoutInflater.from(context).inflate(R.layout.poiitem, this);

		pReadIcon = (ImageView)findViewById(R.id.PoiItemIcon);
		pSenderText = (TextView)findViewById(R.id.PoiItemText1);
		pSubjectText = (TextView)findViewById(R.id.PoiItemText2);
	}

	public void refresh(Mail msg, Context context) {
		// Age of the mail in whole seconds; a date in the future gives a negative value and so
		// shows the time.
		long delta = (System.currentTimeMillis() - msg.getDate().getTime()) / 1000; // seconds

		pReadIcon.setImageDrawable(context.getResources().getDrawable(msg.isReaded() ? R.drawable.mail_message_new : R.drawable.mail_mark_unread));
		String time;
		// Older than 43200 seconds (12 hours) shows the date only; newer mails show only the time
		// of day.
		if (delta > 60*60*12)  // dodici ore
			time = " il "+DateFormat.getDateInstance().format(msg.getDate());
		else
			time = " alle "+DateFormat.getTimeInstance().format(msg.getDate());
		// Unread mails are drawn in bold so they stand out in the list.
		pSenderText.setTypeface(Typeface.defaultFromStyle(msg.isReaded() ? Typeface.NORMAL : Typeface.BOLD));
		pSenderText.setText("Da: "+msg.getSender()+time);
		pSubjectText.setText(msg.getSubject());
	}

}
