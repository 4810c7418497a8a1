/*
 * Drives the home page shown before login. It wires the login and register buttons to the
 * activity's click handler, and it switches between the wait spinner, the login/register panel and
 * the user description as the connection service reports its status. It also handles the sign-up
 * chain of server replies. A user-exists check, if the name is free, sends a register request.
 * Success of that request starts a login. Both steps send the username and password last stored
 * through setUsernamePassword.
 */
package biz.velnovia.wa_lib;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.talbetro.httpman.HttpdRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeSubPage extends SubPage {
	
	/**
	 * Kept between the dialog that collects them and the asynchronous replies, which reuse them
	 * for the register and login requests.
	 */
	private String mUsername;
	private String mPassword;
	private String mFirstname;
	private String mLastname;
	
	
	@Override
	public void onCreate(WalkingAboutActivity a) {
		super.onCreate(a);

		// The logo view is optional in the layout, so the background drawable is set only when the
		// view exists.
		if (mA.findViewById(R.id.PreApplicationLogo)!=null) {
			((ImageView) mA.findViewById(R.id.PreApplicationLogo))
			.setImageDrawable(mA.homeBackGroundDrawable());
		}

		((Button) mA.findViewById(R.id.PreLoginOldUser))
		.setOnClickListener(mA);
		((Button) mA.findViewById(R.id.PreRegisterNewUSer))
		.setOnClickListener(mA);

	}

	@Override
	public void onServiceConnected() {
		super.onServiceConnected();
		// Syncs the panel with the status the service already has at bind time, not only with
		// later changes.
		onChangedConnectionStatus(mS.getConnectionServ().getStatus());
	}

	@Override
	public void onPageFlipped(int flipnum) {
	}

	@Override
	public void onHttpRequestReceived(HttpdRequest drq, boolean postStatus) {
		// Starts true, and each branch that recognises a well-formed reply clears it. A missing
		// key, "error":true or a JSONException therefore ends with the invalid-reply toast. For
		// example, {"error":false,"exists":false} sends the register request with no toast, while
		// {"error":true} shows the toast.
		boolean invrep=true;
		JSONObject jo;
		
		// The origin type set when the request was queued selects the handler here.
		switch (drq.getOriginType()) {
		case WalkingAboutServ.REQTYP_USER_MAIL: // user exists check
			if (drq.hasJson()) {
				if(drq.getJson().has("error")) {
					jo = drq.getJson();
					try {
						if (!jo.getBoolean("error")) {
							if (jo.has("exists")) {
								if(jo.getBoolean("exists")) {
									Toast.makeText(mA.getApplicationContext(), mA.getString(R.string.PreEmailExists),Toast.LENGTH_LONG).show();
								} else {
									// The name is free, so registration is requested with the
									// stored credentials and the activity's request origin.
									mS.requestRegisterUser(mUsername,mPassword,mA.getRequestOrigin());
								}
								invrep=false;
							}
						}
					} catch (JSONException e) {
					}
				} 	   		   
			}
			break;
		case WalkingAboutServ.REQTYP_USER_REGISTER: // sign up
			if (drq.hasJson()) {
				if(drq.getJson().has("error")) {
					jo = drq.getJson();
					try {
						// Success needs both "error" false and a "userId" key. The login then runs
						// with the credentials just registered.
						if (!jo.getBoolean("error") && jo.has("userId")) {
							mS.getConnectionServ().execLoginReq(mUsername,mPassword);
							invrep=false;
						}
					} catch (JSONException e) {

					}
					
				} 	   		   
			}
			break;
		default:
			// Replies of other request types are ignored here without a toast.
			invrep=false;
			break;
		}
		if (invrep) {
			Toast.makeText(mA.getApplicationContext(), mA.getString(R.string.ErrorInvalidReply),Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClickListened(int viewParent, int viewId) {
		// Only the parent id is compared against the two button ids; viewId plays no part on this
		// page.
		if (viewParent==R.id.PreLoginOldUser) {
			mA.myShowDialog(WalkingAboutActivity.DIALOG_LOGIN_USER);
		} else if (viewParent==R.id.PreRegisterNewUSer) {
			mA.myShowDialog(WalkingAboutActivity.DIALOG_REGISTER_USER);
		}
	}

	@Override
	public void onTimerTimeout(int type) {
	}



	/**
	 * Status values without a case leave every view as it is.
	 */
	public void onChangedConnectionStatus(int connStatus) {
		Log.d("HomeSubPage","onChangedConnectionStatus: status="+connStatus);

		switch(connStatus) {
		// Logged out shows the failure toast and then falls through to reset the login and register
		// panel, the same way as offline.
		case ConnectionServ.NET_LOGGED_OUT:
			Toast.makeText(mA.getApplicationContext(), mA.getString(R.string.PreAuthFailed),Toast.LENGTH_SHORT).show();
			// falls through
		case ConnectionServ.NET_OFFLINE:
			((TextView) mA.findViewById(R.id.PreStatusText)).setText(mA.getString(R.string.PreLoginRegisterHelp));
			(mA.findViewById(R.id.PreWaitAuthtenticaion)).setVisibility(View.GONE);
			(mA.findViewById(R.id.PreAuthentication)).setVisibility(View.VISIBLE);
			break;
		case ConnectionServ.NET_LOGGED_IN:
			// Logged in hides both the wait spinner and the login buttons and shows the user
			// description instead.
			String user = mS.getConnectionServ().getUserDescription();
			((TextView) mA.findViewById(R.id.PreStatusText)).setText(user);
			(mA.findViewById(R.id.PreWaitAuthtenticaion)).setVisibility(View.GONE);
			(mA.findViewById(R.id.PreAuthentication)).setVisibility(View.GONE);					
			break;
		// While the login is in progress the status text keeps its previous value.
		case ConnectionServ.NET_LOGIN_PROGRESS:
			(mA.findViewById(R.id.PreWaitAuthtenticaion)).setVisibility(View.VISIBLE);
			(mA.findViewById(R.id.PreAuthentication)).setVisibility(View.GONE);					
			break;
		}
	}

	
	/**
	 * Both must be non-empty; null throws.
	 */
	public boolean validateAuthentication(String username, String password) {
		boolean error=false;
		
		// For example, ("a", "") shows the no-user-or-password toast and returns false.
		if (username.length()==0 || password.length()==0) {
			error=true;
			Toast.makeText(mA.getApplicationContext(),mA.getString(R.string.HomeNoUserOrPassword),Toast.LENGTH_SHORT).show();
		}
		return !error;
	}

	/**
	 * Must be set before the user-exists reply arrives, because both reply branches read these
	 * fields.
	 */
	public void setUsernamePassword(String user,String pwd) {
		mUsername=user;
		mPassword=pwd;
	}
	
	public void setFirstLastName(String fn,String ln) {
		mFirstname=fn;
		mLastname=ln;
	}

	
}
