/*
 * Base for pages hosted by WalkingAboutActivity, which forwards lifecycle, service connection,
 * page flips, clicks, timer ticks and HTTP replies to them. onCreate must run first, since
 * onServiceConnected reads the service through mA.
 */
package biz.velnovia.wa_lib;

import biz.velnovia.wa_lib.service.WalkingAboutServ;

import com.talbetro.httpman.HttpdRequest;

public abstract class SubPage {
	protected WalkingAboutActivity mA = null;
	protected WalkingAboutServ mS = null;
	public SubPage(){}
	public void onCreate(WalkingAboutActivity a)
	{
		mA = a;
	}
	public void onResume(){}
	public void onPause(){}
	public void onDestroy(){}
	public void onServiceConnected()
	{
		mS = (mA != null)? mA.getService() : null;
	}
	public abstract void onPageFlipped(int flipped);
	public abstract void onClickListened(int view, int index);
	public abstract void onTimerTimeout(int secs);
	public abstract void onHttpRequestReceived(HttpdRequest req, boolean replyok);
}
