package biz.velnovia.wa_lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import biz.velnovia.walkingaboutlib.R;

import com.talbetro.httpman.HttpManager;
import com.talbetro.httpman.HttpdRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status goes NET_OFFLINE → NET_LOGGED_OUT → NET_LOGIN_PROGRESS → NET_LOGGED_IN. Every change is
 * broadcast as INTENT_NETCHANGED with EXTRA_NET_STATUS.
 */
public class ConnectionServ {
	//gestione della connessione al server: HttpMan, Service, Activity

	private ConnectivityManager	mConnMan=null;
	private HttpManager			mHttpMan =new HttpManager();
	private int					mHttpReqOrigin =0;
	WalkingAboutServ			mService =null;
	SharedPreferences			mPreferences=null;
	//le richieste inviate al server json
	private static final int	REQTYP_LOGIN =1;
	//categoria dell'utente: username, password e dati riconosciuti dal server
	private String				mUserLogin ="";
	private String				muserPasswd="";
	private int					mUserId =-1;
	private String				mUserPin ="";
	private String				mUserDescr ="";
	// variabili di tracciamento dello stato della connessione

	// stato rete
	private int					mNetStatus =0;
	public static final int		NET_OFFLINE =0;
	public static final int		NET_LOGGED_OUT =1;
	public static final int		NET_LOGGED_IN =2;
	public static final int		NET_LOGIN_PROGRESS =3;
	//parametri passati via Intent
	public static final String	EXTRA_NET_STATUS ="E_NETSTATUS";
	// intent lanciati dal servizio
	public static final String	INTENT_NETCHANGED ="biz.velnovia.walking.WA_NET_CHANGED";
	public static final String	INTENT_LOGINKO ="biz.velnovia.walking.WA_LOGIN_KO";
	public static final String	INTENT_REGISTRATION ="biz.velnovia.walking.WA_REGISTRATION";
	
	//json server
	public static final String JSON_URL="http://dev.trailguide.example/index.ajax.php";
	public static final String IMAGE_URL="http://dev.trailguide.example/image.php";
	public static final String ORIG_IMAGE_URL="http://dev.trailguide.example/image2.php";
	public static final String MEDIA_URL="http://dev.trailguide.example/media.php";
	public static final String MEDIAUP_URL="http://dev.trailguide.example/mediaup.php";
	public static final String API_JSON_URL="http://api.trailguide.example/index.php";

	// ********************************** EVENT LISTENER ********************
	private BroadcastReceiver	mIntentReceiver =new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action =intent.getAction();
			// The same receiver gets all three actions. The origin extra is read, but
			// onHttpRequest drains every processed request of this service's origin anyway.
			if(action.equals("com.talbetro.HTTP_REQUEST_OK") == true) {
				//annuncio di completamento con successo della richiesta
   				//E_ORIGIN: int con l'origine della richiesta
				onHttpRequest(intent.getExtras().getInt("E_ORIGIN"), true);
			}
			if(action.equals("com.talbetro.HTTP_REQUEST_KO") == true) {
				//annuncio di fallimento della richiesta
   				//E_ORIGIN: int con l'origine della richiesta
				onHttpRequest(intent.getExtras().getInt("E_ORIGIN"), false);
			}
           	// cambio della configurazione di rete
            if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION) == true) {
            	onConnectivityChanged(intent);
            }
        }
  	};
	
	public int getStatus() {
		return mNetStatus;
	}
	
	public boolean isLoggedIn() {
		return mNetStatus==NET_LOGGED_IN;
	}
	
	public int getUserId() {
		return mUserId;
	}
	
	public String getUserDescription() {
		return mUserDescr;
	}
	
	public HttpManager getHttpMan() {
		return mHttpMan;
	}

	public String getPrefUsername() {
		//legge i dati di login memorizzati
		return mPreferences.getString(mService.getString(R.string.PrefsNetworkLoginKey), "");
	}
	
	public String getPrefPassword() {
		//legge i dati di password memorizzati
		return mPreferences.getString(mService.getString(R.string.PrefsNetworkPasswordKey), "");
	}
	
	public void onCreate(WalkingAboutServ ctx, SharedPreferences prefs) {
		//procedura di avvio del servizio
		mService =ctx;	
		mPreferences =prefs;
		
		//registra le trappole degli intent
		mService.registerReceiver(mIntentReceiver, new IntentFilter("com.talbetro.HTTP_REQUEST_OK"));
		mService.registerReceiver(mIntentReceiver, new IntentFilter("com.talbetro.HTTP_REQUEST_KO"));
		// crea l'http Manager
		mHttpReqOrigin =mHttpMan.uniqueRequestOriginator();
		mHttpMan.setContext(ctx);
		mHttpMan.startThread();
		//registra la trappola del cambio di stato della rete
		mConnMan =(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		ctx.registerReceiver(mIntentReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		//controlla lo stato della connessione
		//(un dispositivo senza rete mobile, o senza wifi, non ha il suo NetworkInfo)
		NetworkInfo mobile =mConnMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi =mConnMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// noconn is true only when neither mobile nor wifi is connected. A device with neither
		// NetworkInfo counts as offline.
		boolean noconn =!(mobile!=null && mobile.isConnected())
			&&!(wifi!=null && wifi.isConnected());
		// Otherwise the status stays NET_OFFLINE, and the login attempt below does nothing until
		// connectivity changes.
		if (!(noconn)) {
			// se possibile attiva la connessione
			mNetStatus =NET_LOGGED_OUT;
		}
		tryExecLoginReq();
	}
	
	public void onDestroy() {
		// The receiver was registered once per filter. This single unregister removes all of them.
		mService.unregisterReceiver(mIntentReceiver);	
		//disattiva l'http Manager
		mHttpReqOrigin =0;
		mHttpMan.stopThread();
	}

	public void tryExecLoginReq() {
		//tenta il login con i dati registrati nel preferences
		mUserLogin =getPrefUsername();
		muserPasswd =getPrefPassword();
		// Login runs only from NET_LOGGED_OUT. That avoids a second request while one is in
		// progress or while logged in, and avoids any attempt while offline.
		if (mUserLogin.length()>0 && muserPasswd.length()>0 && mNetStatus ==NET_LOGGED_OUT) {
			execLoginReq(mUserLogin,muserPasswd);
		}
	}

	public void execLoginReq(String user, String pass) {
		//invia la richiesta di autenticazione al server, con le credenziali nel corpo POST e non nell'url
		HttpdRequest req =new HttpdRequest(ConnectionServ.requestUrl("userlogin", "login", "login", null));
		req.setMethod(HttpdRequest.METHOD_POST);
		req.putPostNameValue("username", user);
		req.putPostNameValue("password", pass);
		req.setOrigin(mHttpReqOrigin);
		req.setOriginType(REQTYP_LOGIN);
		mHttpMan.appendHiRequest(req);
		// The credentials are stored in the preferences right away, whatever the server later
		// replies.
		changeNetStatus(NET_LOGIN_PROGRESS);
		authValuesChanged(user, pass);
	}
	
	private void parseLoginReply(HttpdRequest req) {
		//interpreta la risposta alla richiesta di login
		mUserId=-1;
		Log.d("ConnectionServ", "parseLoginReply");
		JSONObject json =req.getJson();
		if (json!=null) {
			try {
				if (json.getString("status").equals("OK")) {
					mUserId =json.getJSONObject("module").getInt("userid");
					Log.d("ConnectionServ", "parseLoginReply UserId "+mUserId);
					// Ids of 1 and below are rejected. For example, a userid of 1 becomes -1 and
					// the login fails.
					if (mUserId<=1) {
						// id utente non valido
						mUserId=-1;
					} else {
						if ( !json.getJSONObject("module").isNull("userpin") ) {
							mUserPin =json.getJSONObject("module").getString("userpin");
							Log.d("ConnectionServ", "parseLoginReply Pin received");
						}
						if ( !json.getJSONObject("module").isNull("usertxt") ) {
							mUserDescr =json.getJSONObject("module").getString("usertxt");
							Log.d("ConnectionServ", "parseLoginReply Name "+mUserDescr);
						}
						changeNetStatus(NET_LOGGED_IN);
					}
				} else {
					// mUserId is still -1 here, so the block below also runs and broadcasts
					// INTENT_LOGINKO.
					changeNetStatus(NET_LOGGED_OUT);
				}
			} catch (JSONException e) {
				Log.d("ConnectionServ", "parseLoginReply Json ex "+e.getMessage());
			}
		}
		if (mUserId==-1) {
			// il login è fallito (anche senza risposta json), gestisce l'eccezione
			changeNetStatus(NET_LOGGED_OUT);
			mService.sendBroadcast(new Intent(INTENT_LOGINKO));
			Log.d("ConnectionServ", "parseLoginReply login failed");
		}
	}

	private void onHttpRequest(int orgin, boolean status) {
		//completato il recupero di una richiesta effettuata al server json
		for(;;) {
			HttpdRequest req =mHttpMan.popMyFirstProcessedRequest(mHttpReqOrigin);
			if (req == null) {
				break;
			}
			switch (req.getOriginType()) {
			case REQTYP_LOGIN:
				//gestisce la risposta di accesso
				parseLoginReply(req);
				break;
			}			
		}
	}
	
	private void changeNetStatus(int status) {
		mNetStatus =status;
		// The broadcast is sent even when the status did not change.
		mService.sendBroadcast(new Intent(INTENT_NETCHANGED)
									.putExtra(EXTRA_NET_STATUS, mNetStatus));
	}
	
	private void onConnectivityChanged(Intent intent) {
		// The extra defaults to false, so a broadcast without it counts as connected.
		boolean noconn =intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		Log.d("SrvServer", "onConnectivityChanged noconn="+noconn);
		// The two checks are exclusive, since the first needs !noconn and the second needs noconn.
		// Going offline leaves mUserId untouched.
		if ((mNetStatus == NET_OFFLINE) &&(!noconn)) {
			// se era off-line e la connessione si è attivata allora aggiorna lo stato
			// e tenta il riconnect mediante richiesta di autenticazione
			mNetStatus =NET_LOGGED_OUT;
			mService.sendBroadcast(new Intent(INTENT_NETCHANGED)
										.putExtra(EXTRA_NET_STATUS, mNetStatus));
			tryExecLoginReq();
		}
		if ((mNetStatus != NET_OFFLINE) &&(noconn)) {
			// se invece era on-line e la connessione si è disattivata allora aggiorna lo stato
			mNetStatus =NET_OFFLINE;
			mService.sendBroadcast(new Intent(INTENT_NETCHANGED)
										.putExtra(EXTRA_NET_STATUS, mNetStatus));
		}
	}

	private void authValuesChanged(String user, String pass) {
		// inserisce i dati di autenticazione nel preferences
		boolean changed =false;
		SharedPreferences.Editor edit =mPreferences.edit();
		if (!(mPreferences.getString(mService.getString(R.string.PrefsNetworkLoginKey), "").equals(user))) {
			edit.putString(mService.getString(R.string.PrefsNetworkLoginKey), user);
			changed =true;
		}
		if (!(mPreferences.getString(mService.getString(R.string.PrefsNetworkPasswordKey), "").equals(pass))) {
			edit.putString(mService.getString(R.string.PrefsNetworkPasswordKey), pass);
			changed =true;
		}
		Log.d("ConnectionServ","authValuesChanged u:"+user+" c:"+changed);
		// Commits only when a value differs, so the second log shows whether the commit succeeded.
		if (changed) {
			changed =edit.commit();
		}
		Log.d("ConnectionServ","authValuesChanged u:"+user+" c:"+changed);
	}

	public static String requestImageThumbUrl(int id, int width) {
		// For example, (12, 64) gives IMAGE_URL + "?im=12&w=64".
		return String.format("%s?im=%d&w=%d", IMAGE_URL, id, width);
	}

	public static String requestNewImageUrl(int id, int width, int height) {
		return String.format("%s?r=image/thumb&w=%d&h=%d&id=%d", API_JSON_URL, width, height, id);
	}
	
	public static String requestImageUrl(int id) {
		return String.format("%s?id=%d", IMAGE_URL, id);
	}
	
	public static String requestOriginalImageUrl(int id) {
		return String.format("%s?id=%d", ORIG_IMAGE_URL, id);
	}
	
	public static String requestMediaUrl(int id) {
		return String.format("%s?id=%d", MEDIA_URL, id);
	}
	
	/**
	 * Values go in unencoded, and extra must already be a formed query string. For example,
	 * ("userlogin","login","login",null) gives JSON_URL + "?m=userlogin&p=login&a=login".
	 */
	public static String requestUrl(String module, String page, String action, String extra) {
		String url =String.format("%s?m=%s&p=%s", JSON_URL, module, page);
		if (action!=null)
			url =url +String.format("&a=%s", action);
		if (extra!=null)
			url =url +String.format("&%s", extra);
		return url;
	}
	
	public static String requestApiUrl(String route, String extra) {
		String url =String.format("%s?r=api/%s", API_JSON_URL, route);
		if (extra!=null)
			url =url +String.format("&%s", extra);
		return url;
	}
	
}
