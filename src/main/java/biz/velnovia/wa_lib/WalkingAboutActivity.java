/*
 * Runs the app's main screen: a ViewFlipper of five pages (home, map, POIs, friends, mails) with
 * helper sub-page objects, and a map carrying my-location, friend and POI overlays. onResume binds
 * WalkingAboutServ and registers one broadcast receiver, and the service connection stores
 * mService and takes a unique HTTP request originator from the service's HTTP manager. Broadcasts
 * are dispatched in onIntentReceived, which refreshes overlays and lists or drains this activity's
 * finished HTTP requests. Buttons, lists, the distance spinner and the seek bar all funnel into
 * onClick, which forwards every view id to each sub-page. A self-rescheduling Handler timer
 * refreshes friends, re-references POI distances and drives the direction arrow, with its period
 * switched among 2000, 500 and 450 ms.
 */
package biz.velnovia.wa_lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import biz.velnovia.wa_lib.friends.Friend;
import biz.velnovia.wa_lib.friends.FriendsAdapter;
import biz.velnovia.wa_lib.friends.FriendsList;
import biz.velnovia.wa_lib.friends.FriendsOverlay;
import biz.velnovia.wa_lib.mails.Mail;
import biz.velnovia.wa_lib.mails.MailsList;
import biz.velnovia.wa_lib.pois.Poi;
import biz.velnovia.wa_lib.pois.PoiFilter;
import biz.velnovia.wa_lib.pois.PoiFilterList;
import biz.velnovia.wa_lib.pois.PoisOverlay;
import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.Costants;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.talbetro.httpman.HttpdRequest;
import com.talbetro.utils.AppUpdateActivity;

import java.util.ArrayList;
import java.util.List;

public class WalkingAboutActivity extends MapActivity
	implements View.OnTouchListener, View.OnClickListener {
	/**
	 * Menu item ids, used both when adding items in onCreateOptionsMenu and when dispatching in
	 * onMenuItemSelected.
	 */
	public static final int MNU_EXIT		= 0;
	public static final int MNU_SATELLITE	= 1;
	public static final int MNU_PREFERENCES	= 2;
	public static final int MNU_UPDATEADD	= 3;
	
	/**
	 * Child indexes of the ViewFlipper; they are passed to setDisplayedChild and compared with
	 * getDisplayedChild, so they follow the order of the flipper's children in the main layout.
	 */
	protected static final int FLIP_PAGE_HOME		= 0;
	protected static final int FLIP_PAGE_MAP		= 1;
	protected static final int FLIP_PAGE_POIS		= 2;
	protected static final int FLIP_PAGE_FRIENDS	= 3;
	protected static final int FLIP_PAGE_MAILS		= 4;
	
	/**
	 * Dialog ids handled by onCreateDialog and onPrepareDialog; the login and register ids also
	 * pick the branch in mDialogClick through mLastDialogShow.
	 */
	protected static final int DIALOG_MAIL_READ		= 1;
	protected static final int DIALOG_MAIL_EDITOR	= 2;
	protected static final int DIALOG_LOGIN_USER	= 3;
	protected static final int DIALOG_REGISTER_USER	= 4;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on the sound-recording
	 * result.
	 */
	private static final int ACTIVITY_RECORD_SOUND	= 1;
	private static final int ACTIVITY_IMAGE_CAPTURE	= 2; 
	
	/**
	 * Passed as extras to the app update activity opened from the options menu.
	 */
	private static final String APK_NAME			= "WalkingAbout2";
	private static final String APK_URL				= "https://dev.strollnet.example/upload/android/";
	
	/**
	 * Null until onServiceConnected delivers the binder, and set back to null on
	 * onServiceDisconnected.
	 */
	WalkingAboutServ		mService	= null;
	/**
	 * Originator id obtained on connection; it tags requests made here and filters completion
	 * broadcasts, so only this activity's requests are popped. It stays 0 before the first
	 * connection.
	 */
	private int 			mHttpReqOrigin	= 0;
	
	private ViewFlipper		mFlipper	= null;
	/**
	 * Kept so the page chooser can be dismissed after a choice, or replaced when it is opened
	 * again.
	 */
	private Dialog			mPageSelectDialog	= null;
	private LinearLayout	mGetDirectLayout	= null;
	private ImageButton		mGetDirectICompass	= null;
	/**
	 * POI being guided to; while non-null and its layout is visible, each timer tick updates the
	 * compass arrow.
	 */
	private Poi				mGetDirectPoi		= null;
	private MapView			mMap				= null;
	private LinearLayout	mMapDetailsCont		= null;
	private MyLocationOverlay mMyLocOverlay		= null;
	private FriendsOverlay	mFriendsOverlay		= null;
	private PoisOverlay		mPoisOverlay		= null;
	/**
	 * Records which kind of item the map popup last showed, so the popup icon opens either the POI
	 * or the friend action list.
	 */
	private boolean			mPopupItemIsPoi		= true;
	private FriendsAdapter	mFriendsAdapter		= null;
	/**
	 * Time in ms of the last friends refresh request; starting at 0 lets the first eligible tick
	 * request at once.
	 */
	private long			mFriendsLastUpdate	= 0;
	/**
	 * Id of the last dialog opened through myShowDialog; mDialogClick reads it to know which
	 * form's fields to read.
	 */
	private int				mLastDialogShow		= 0;
	
	/**
	 * Sub-pages receive lifecycle, click, flip, service and HTTP callbacks in insertion order:
	 * home, POI, mail.
	 */
	private ArrayList<SubPage> 	mSubPages		= new ArrayList<SubPage>();
	private HomeSubPage			mHomeSubPage	= new HomeSubPage();
	private PoiSubPage			mPoiSubPage		= new PoiSubPage();
	private MailSubPage			mMailSubPage	= new MailSubPage();
	
	/**
	 * Positive-button handler shared by the login and register dialogs. Login stores the
	 * credentials and, if they validate, sends a login request; register also stores the names and
	 * asks the service to check the username, tagged with this activity's originator so the reply
	 * returns through onHttpRequestReceived.
	 */
	protected DialogInterface.OnClickListener mDialogClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The listener receives the AlertDialog built in onCreateDialog, whose inflated layout
			// holds the EditText fields.
			Dialog dlg = (Dialog)dialog;
			
			// The branch depends on mLastDialogShow rather than on the dialog object, so these two
			// dialogs must be opened through myShowDialog.
			switch( mLastDialogShow) {
			case DIALOG_LOGIN_USER:
				String username = ((EditText) dlg.findViewById(R.id.DlgLoginUsername)).getText().toString();
				String password = ((EditText) dlg.findViewById(R.id.DlgLoginPassword)).getText().toString();
				mHomeSubPage.setUsernamePassword(username, password);
				if (mHomeSubPage.validateAuthentication(username, password))
					mService.getConnectionServ().execLoginReq( username, password);
				break;
			case DIALOG_REGISTER_USER:
				String firstname = ((EditText) dlg.findViewById(R.id.DlgRegisterFirstName)).getText().toString();
				String lastname = ((EditText) dlg.findViewById(R.id.DlgRegisterLastName)).getText().toString();
				username = ((EditText) dlg.findViewById(R.id.DlgRegisterUsername)).getText().toString();
				password = ((EditText) dlg.findViewById(R.id.DlgRegisterPassword)).getText().toString();
				mHomeSubPage.setUsernamePassword(username, password);
				mHomeSubPage.setFirstLastName(firstname, lastname);
				if (mHomeSubPage.validateAuthentication(username, password))
					mService.requestCheckMailExists(username, getRequestOrigin());
				break;
			};
		}
	};
	
	/**
	 * Only the end of a drag matters: releasing the threshold bar reruns the search through the
	 * same onClick branch as the update button.
	 */
	protected SeekBar.OnSeekBarChangeListener mSeekChanged = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			onClick(seekBar);
		}
	};

	/**
	 * Only the distance spinner reacts; choosing a new distance reruns the POI search via onClick.
	 */
	protected AdapterView.OnItemSelectedListener mSelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
			Log.d("WalkingAboutActivity", "onItemSelected:" );
			
			if( parent.getId()==R.id.MainDistanceSearch )
				onClick(parent);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}		
	};
	
	/**
	 * A friend list tap selects that friend, clears any POI selection so only one item is
	 * highlighted, and opens the friend actions; every list tap is then forwarded to each sub-page
	 * with the list id and position.
	 */
	protected AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.d("WalkingAboutActivity", "onItemLongClick: long clicked item:" );
			
			if( parent.getId()==R.id.MainFriendsList ) {
				mFriendsAdapter.setSelected( position );
				mPoiSubPage.getAdapter().clearSelection();
				buildFriendChoices(); 
			}
			
			for( int i=0;i<mSubPages.size(); i++)
				mSubPages.get(i).onClickListened( parent.getId(), position);
		}
	};

	/**
	 * The listener is attached to the in-animation only, so it runs once per flip: it sets the
	 * header page icon from the shown child's view id and then calls onPageFlipped with the child
	 * index.
	 */
	private Animation.AnimationListener mAnimListen	=  new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) { }
		@Override
		public void onAnimationRepeat(Animation animation) { }		
		@Override
		public void onAnimationEnd(Animation animation) {
			int iconres	= 0;
			View v		= mFlipper.getCurrentView();
			int id		= v.getId();
			
			if( id==R.id.MainFlippedViewSub1 ) iconres = R.drawable.dialog_information;
			else if( id==R.id.MainFlippedViewSub2 ) iconres = R.drawable.globe_22;
			else if( id==R.id.MainFlippedViewSub3 ) iconres = R.drawable.marker_icon;
			else if( id==R.id.MainFlippedViewSub4 ) iconres = R.drawable.system_users;
			else if( id==R.id.MainFlippedViewSub5 ) iconres = R.drawable.internet_mail;
			ImageButton ib = (ImageButton) findViewById( R.id.MainCurrentPage);
			ib.setImageResource( iconres);
			onPageFlipped( mFlipper.getDisplayedChild());
		}
	};
	
	/**
	 * Both callbacks go through one method; a disconnect passes null so mService is cleared.
	 */
	private ServiceConnection mServConn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
    		Log.d("WalkingAboutActivity", "onServiceDisconnected" );
            onSrviceConnectionStatusChanged(null);
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
    		Log.d("WalkingAboutActivity", "onServiceConnected" );
        	onSrviceConnectionStatusChanged( ((WalkingAboutServ.WalkingAboutBinder)service).getService());
        }
    };
    
    /**
     * A single receiver serves every action registered in onResume; onIntentReceived tells them
     * apart by action string.
     */
    private BroadcastReceiver mBroadRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onIntentReceived(intent);
        }
    };
    
    /**
     * Timer period in ms; run() reads it at each reschedule, so changes made by directionsToPoi or
     * onPageFlipped take effect from the next tick.
     */
    private int mTimerTime		= 2000;
	private Handler mTimerHandler	= new Handler();
	/**
	 * Each tick schedules the next one, so the loop runs until onPause removes the pending
	 * callback.
	 */
	private Runnable mRunnable	= new Runnable() {
	    public void run() {
	    	onTimerTimeout();
	    	mTimerHandler.postDelayed( mRunnable, mTimerTime);
	    }
	};
	
	protected boolean hasService() {
		return mService!=null;
	}
	
	protected WalkingAboutServ getService() {
		return mService;
	}
	
	protected int getRequestOrigin() {
		return mHttpReqOrigin;
	}
	
	protected ViewFlipper getFlipper() {
		return mFlipper;
	}
	
	/**
	 * Records the id before showDialog so mDialogClick can tell which form is open; dialogs shown
	 * with plain showDialog leave the previous value.
	 */
	public void myShowDialog(int id) {
		mLastDialogShow = id;
		showDialog(id);
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.d("Walking", "WalkingAboutActivity.onCreate");

		// Window features must be requested before setContentView; this one enables the title
		// progress spinner toggled by the HTTP running and idle broadcasts.
		requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS);
		
        setContentView( R.layout.main);
        
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        ((ImageButton)findViewById(R.id.MainWalkingButt)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.MainPrevPage)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.MainNextPage)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.MainCurrentPage)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.MainUpdateSearch)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.MainHeadTtsControl)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.MainHeadWhatIsThis)).setOnClickListener(this);
        ((Spinner)findViewById(R.id.MainDistanceSearch)).setOnItemSelectedListener( mSelectListener);
        ((SeekBar)findViewById(R.id.MainHeadFilterTresh)).setOnSeekBarChangeListener(mSeekChanged);
        // These two views are kept for directionsToPoi and for the arrow updates in
        // onTimerTimeout.
        mGetDirectLayout     = (LinearLayout)findViewById(R.id.MainGetDirectionLayout);
        mGetDirectICompass   = (ImageButton) findViewById(R.id.MainGetDirCompass);
        ((ImageButton)findViewById(R.id.MainGetDirMainIcon)).setOnClickListener(this);

        mFlipper = (ViewFlipper)findViewById(R.id.MainViewFlipper);
        // The lists are looked up with null checks because the layout may lack them; without a
        // friends list the adapter stays null and later code checks for that.
        if( findViewById(R.id.MainPoisListView) != null)
			((ListView)findViewById(R.id.MainPoisListView)).setOnItemClickListener( mClickListener);
        
		if( findViewById(R.id.MainFriendsList) != null) {
			((ListView)findViewById(R.id.MainFriendsList)).setOnItemClickListener( mClickListener);
			
			mFriendsAdapter = new FriendsAdapter( this, (ListView)findViewById(R.id.MainFriendsList));
		}	

        // The preference gives only the initial map mode; the menu toggle changes the map and
        // leaves the preference as it is.
        boolean satellite = p.getBoolean( getString(R.string.PrefsTrackingSatelliteKey), false);
        mMap = (MapView)findViewById( R.id.MainMapView);
        mMap.setSatellite(satellite);
        mMap.setBuiltInZoomControls(true);
        
		mMyLocOverlay = new MyLocationOverlay(this, mMap);
		mMap.getOverlays().add(mMyLocOverlay);
		// On the first location fix the map centres on the user and zooms to level 13.
		mMyLocOverlay.runOnFirstFix( new Runnable() {
		    public void run() {
		    	mMap.getController().animateTo( mMyLocOverlay.getMyLocation());
		    	mMap.getController().setZoom(13);
		    };
		});
		
		mMapDetailsCont = (LinearLayout)findViewById(R.id.MainMapDettContain);        
        ((ImageButton)findViewById(R.id.MainMapDettIcon)).setOnClickListener(this);
        
        // Sub-pages are registered before their onCreate so that later broadcasts of callbacks
        // reach all three in the same order.
        mSubPages.add(mHomeSubPage);
        mSubPages.add(mPoiSubPage);
        mSubPages.add(mMailSubPage);
        for( int i=0;i<mSubPages.size(); i++)
        	mSubPages.get(i).onCreate( this);
        
        // Only on a fresh start; on recreation the spinner keeps its restored selection.
        if( savedInstanceState == null){
        	int i;
        	// The distance preference is stored as a string: "2000" parses to 2000, while an
        	// unparsable value logs the error and keeps the fallback of 5000.
        	String distkey	= p.getString( getString(R.string.PrefsSearchDistanceKey), 
        			getString(R.string.PrefsSearchDistanceDefault));
        	int distdef		= 5000; 
        	try { distdef = Integer.parseInt( distkey); }
        	catch( Exception e) {
        		Log.d("WalkingAboutActivity", "onCreate " +
        				getString(R.string.PrefsSearchDistanceKey) + 
        				" " + e.getMessage());
        	}
        	
        	// Finds the spinner index whose conversion value equals the preferred distance; with
        	// no match the spinner keeps its default, and with duplicates the last matching index
        	// wins because the loop does not break.
        	int[] disrconv = getResources().getIntArray( R.array.MainDistanceSearchConv);
        	for( i=0;i<disrconv.length; i++) {
        		if( distdef==disrconv[ i]) {
                	Spinner sp = (Spinner)findViewById(R.id.MainDistanceSearch);
        			sp.setSelection(i);
        		};
        	}
        }
		
		// The touch listener returns false, so touches on this layout are not consumed.
		LinearLayout ll = (LinearLayout)findViewById( R.id.MainViewLayout);
		ll.setOnTouchListener(this);
    }
    
    @Override
    protected void onResume() {
		Log.d("Walking", "WalkingAboutActivity.onResume");

		// The service is bound on each resume and unbound on each pause; the connection callback
		// arrives later, so mService may still be null right after this call.
		bindService( new Intent(this, WalkingAboutServ.class), mServConn, Context.BIND_AUTO_CREATE);
        // The same receiver is registered once per action; the single unregisterReceiver in
        // onPause removes all of these registrations.
        registerReceiver( mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_NET_CHANGED"));
        registerReceiver( mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_FRIENDS_UPDATED"));
        registerReceiver( mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_POIS_UPDATED"));
        registerReceiver( mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_OK"));
        registerReceiver( mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_KO"));
        registerReceiver( mBroadRecv, new IntentFilter("com.talbetro.HTTP_IS_RUNNING"));
        registerReceiver( mBroadRecv, new IntentFilter("com.talbetro.HTTP_IS_IDLE"));
        registerReceiver( mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_LOC_CHANGED"));
        
        mMyLocOverlay.enableMyLocation();
        mMyLocOverlay.enableCompass();
        
        // The first tick comes one period after resuming.
        mTimerHandler.postDelayed( mRunnable, mTimerTime);
        for( int i=0;i<mSubPages.size(); i++)
        	mSubPages.get(i).onResume();
        
        super.onResume();
    }
    
    @Override
    protected void onPause() {
		Log.d("Walking", "WalkingAboutActivity.onPause");
        
		// The timer is stopped first, before the overlays, sub-pages, receiver and service are
		// released.
		mTimerHandler.removeCallbacks(mRunnable);
		mMyLocOverlay.disableMyLocation();
		mMyLocOverlay.disableCompass();
        for( int i=0;i<mSubPages.size(); i++)
        	mSubPages.get(i).onPause();
        unregisterReceiver(mBroadRecv);
        unbindService(mServConn);
        
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
		Log.d("Walking", "WalkingAboutActivity.onDestroy");

        for( int i=0;i<mSubPages.size(); i++)
        	mSubPages.get(i).onDestroy();
        super.onDestroy();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful sound recording leads to further work; a captured image result is
		// accepted but ignored.
		super.onActivityResult(requestCode, resultCode, data);
		
		if( resultCode == RESULT_OK) {
			switch( requestCode) {
			case ACTIVITY_RECORD_SOUND: sendVocalNote(data); break;
			case ACTIVITY_IMAGE_CAPTURE: break;
			};
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add( 0, MNU_EXIT, 0, getString(R.string.MainMenuExit))
    			.setIcon( android.R.drawable.ic_menu_close_clear_cancel);
    	// The check mark reflects the map mode at the time the menu is built.
    	menu.add( 0, MNU_SATELLITE, 0, getString(R.string.MainMenuSatellite))
    			.setIcon( android.R.drawable.ic_menu_mapmode)
    			.setCheckable(true)
    			.setChecked(mMap.isSatellite());
    	menu.add( 0, MNU_PREFERENCES, 0, getString(R.string.MainMenuPrefs))
    			.setIcon( android.R.drawable.ic_menu_preferences);
    	menu.add( 0, MNU_UPDATEADD, 0, getString(R.string.MainMenuUpdate))
    			.setIcon( android.R.drawable.ic_menu_manage);
    	
    	return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	// Unknown item ids return false so the platform can handle them.
    	boolean res = true;
    	Log.d("Walking", String.format("WalkingAboutActivity.onMenuItemSelected feat:%d item:%d", featureId, item.getItemId()));
    	
    	switch( item.getItemId()) {
    	case MNU_EXIT: menuEventExit(); break;
    	case MNU_PREFERENCES: menuEventPrefereces(); break;
    	// Flips the map between satellite and normal view for this session only.
    	case MNU_SATELLITE: mMap.setSatellite( !mMap.isSatellite()); break;
    	case MNU_UPDATEADD: menuEventUpdateApp(); break;
    	default: res = false;
    	};
		return res;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog	= null;
    	int layoutid	= 0;
    	int titleid		= 0;
    	int positive	= 0;
    	
    	switch( id) {
    	case DIALOG_MAIL_READ: layoutid	= R.layout.mailread; titleid = R.string.MailDlgReadTitle; break;
    	case DIALOG_MAIL_EDITOR: layoutid = R.layout.mailedit; titleid = R.string.MailDlgWriteTitle; break;
    	case DIALOG_LOGIN_USER: positive = R.string.WAccept; layoutid = R.layout.login_user_dialog; titleid = R.string.DlgLoginTitle; break;
    	case DIALOG_REGISTER_USER: positive = R.string.WAccept; layoutid = R.layout.register_user_dialog; titleid = R.string.DlgRegisterTitle; break;
    	}

    	if( layoutid!=0) {
        	LayoutInflater factory = LayoutInflater.from( this);
        	
    		AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(titleid);
			b.setIcon( android.R.drawable.ic_dialog_alert);
			b.setView( factory.inflate( layoutid, null));
			// The mail editor gets Send and Cancel; login and register get Accept wired to
			// mDialogClick plus Close; the mail reader has no positive id, so it gets only Close.
			if( id==DIALOG_MAIL_EDITOR){
				b.setPositiveButton( R.string.WSend, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The recipient id is taken from the mail sub-page at click time, not when
						// the dialog was built.
						sendMailTo( mMailSubPage.getMailDestination(), (Dialog) dialog);
					}
				});
				b.setNegativeButton( R.string.WCancel, null);
			}
			else {
				if( positive!=0)
					b.setPositiveButton( positive, mDialogClick);
				b.setNegativeButton( R.string.WClose, null);
			}
			
			dialog = b.create();
    	}
		
    	return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	Mail mail     = mMailSubPage.getSelectedItem();
    	Friend friend = mFriendsAdapter!=null ? mFriendsAdapter.getSelectedFriend() : null;

    	switch( id) {
    	// Expects a selected mail, since mail is dereferenced without a check.
    	case DIALOG_MAIL_READ:
    		((TextView)dialog.findViewById( R.id.DlgMailReadFrom)).setText( mail.getSender());
    		((TextView)dialog.findViewById( R.id.DlgMailReadSubject)).setText( mail.getSubject());
    		((TextView)dialog.findViewById( R.id.DlgMailReadContent)).setText( mail.getText());
    		break;
    	case DIALOG_MAIL_EDITOR:
    		// The recipient label is the selected mail's sender if a mail is selected, else the
    		// selected friend's name, else "none".
    		String s = mail!=null ? mail.getSender() : (friend!=null? friend.getName() : "none");
    		((TextView)dialog.findViewById( R.id.DlgMailWriteTo)).setText( s);
    		((TextView)dialog.findViewById( R.id.DlgMailWriteSubject)).setText( "");
    		((TextView)dialog.findViewById( R.id.DlgMailWriteText)).setText( "");
    		break;
    	};
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the touch continue to other handlers.
		return false;
	};

	@Override
	public void onClick(View v) {
		if( v.getId()==R.id.MainCurrentPage )
			pageSelectDialog();
		else if( v.getId()==R.id.MainNextPage ) {
			// Animations are reloaded and the listener reattached before each flip so that
			// mAnimListen fires when the new page is in place.
			mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			mFlipper.getInAnimation().setAnimationListener(mAnimListen);
			mFlipper.showNext();
		}
		else if( v.getId()==R.id.MainPrevPage ) {
			mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			mFlipper.getInAnimation().setAnimationListener(mAnimListen);
			mFlipper.showPrevious();
		}
		else if( v.getId()==R.id.MainHeadFilterTresh || v.getId()==R.id.MainDistanceSearch || 
				 v.getId()==R.id.MainUpdateSearch ) {
			// (no location is known either while the service is not bound yet)
			if( mService==null || !mService.hasLocation()) {
				Toast.makeText(getApplicationContext(), getString(R.string.MainNoLocationMsg), Toast.LENGTH_LONG).show();
			} 
			else {
				// Builds the search request from the filter, the threshold bar, the search text
				// and the distance spinner.
				SeekBar sb			= (SeekBar)findViewById(R.id.MainHeadFilterTresh);
				// A selected filter of -1 means no filter, so a default PoiFilter is used instead
				// of indexing the list.
				PoiFilter	filter  = mService.getSelectedFilter()==-1 ? new PoiFilter() :
										mService.getFilters().get( mService.getSelectedFilter());
				// Scales the bar position into the filter's range: with a sum of 200 and a bar
				// maximum of 99 the factor is 200 / 100 = 2, so progress 50 gives level 100.
				double  factor		= filter.getSum() / (sb.getMax() + 1);
				int		level		= (int) Math.round(( sb.getProgress() * factor));
				int		filterid		= filter.getId();
				String	text		= ((TextView)findViewById(R.id.MainTextSearch)).getText().toString();
				// Empty search text is sent as null.
				text				= text.length()==0 ? null : text;
				int[] disrconv		= getResources().getIntArray(R.array.MainDistanceSearchConv);
				int index			= ((Spinner)findViewById(R.id.MainDistanceSearch)).getSelectedItemPosition();
				// The spinner position indexes the same distance conversion array that onCreate
				// uses to pick the initial entry.
				int dist			= disrconv[ index];
				mService.requestUpdatePois( text, dist, filterid, level);
			}
		} 
		else if( v.getId()==R.id.MainMapDettIcon) {
			// Tapping the popup icon hides the popup while the map page shows it, then opens the
			// actions for whichever kind of item was last tapped.
			if( mFlipper.getDisplayedChild()==FLIP_PAGE_MAP && mMapDetailsCont.getVisibility()==View.VISIBLE) {
				mMapDetailsCont.setVisibility( View.INVISIBLE);
			}
			if( mPopupItemIsPoi)
				mPoiSubPage.buildPoiChoices();
			else
				buildFriendChoices();
		} 
		else if( v.getId() == R.id.MainHeadTtsControl) {
			Log.d("WalkingAboutActivity", "onClick: MainHeadTtsControl tts:" + mService.getTtsServ().isSpeaking());
			
			// While speech is running the button stops it, except on the mails and POIs pages;
			// when idle on the friends page with a valid friends cache, it reads the friend list
			// aloud.
			if( mService.getTtsServ().isSpeaking()) {
				if( mFlipper.getDisplayedChild()!=FLIP_PAGE_MAILS &&
					mFlipper.getDisplayedChild()!=FLIP_PAGE_POIS)
					mService.getTtsServ().stop();
			}
			else if( mFlipper.getDisplayedChild()==FLIP_PAGE_FRIENDS && mService.isFriendsCacheValid() ) {
				speakFriendList( mService.getFriends());
			}
		}
		else if( v.getId()==R.id.Page0SelectDialog ) {
			// The five buttons of the page chooser each jump to one page and close the chooser.
			flipToPage( FLIP_PAGE_HOME);
			dimissPageSelectDialog();
		}
		else if( v.getId()==R.id.Page1SelectDialog ) {
			flipToPage( FLIP_PAGE_MAP);
			dimissPageSelectDialog();
		}
		else if( v.getId()==R.id.Page2SelectDialog ) {
			flipToPage( FLIP_PAGE_POIS);
			dimissPageSelectDialog();
		}
		else if( v.getId()==R.id.Page3SelectDialog ) {
			flipToPage( FLIP_PAGE_FRIENDS);
			dimissPageSelectDialog();
		}
		else if( v.getId()==R.id.Page4SelectDialog ) {
			flipToPage( FLIP_PAGE_MAILS);
			dimissPageSelectDialog();
		}
		else if( v.getId()==R.id.MainWalkingButt ) {
			buildWalkingChoices();
		}
		else if( v.getId()==R.id.MainGetDirMainIcon ){
			// The main directions icon ends guidance by passing null.
			directionsToPoi( null);
		}
		else if( v.getId()==R.id.MainHeadWhatIsThis ) {
			menuEventWhatIsThis();
		}
		
		for( int i=0;i<mSubPages.size(); i++)
			mSubPages.get(i).onClickListened( v.getId(), 0);
	}

	/** Required by MapActivity; no route is displayed. **/
	protected boolean isRouteDisplayed() {
		// Returning false tells the map library that no route is shown.
		return false;
	}
	
	private void onIntentReceived(Intent intent) {
		// Broadcasts arriving before the service is bound are dropped, because every branch below
		// reads service state.
		if( mService==null ) return;
		String action = intent.getAction();

		// Location changes refresh the friend list's reference point so its distances are
		// recomputed.
		if( action.equals("biz.velnovia.walking.WA_LOC_CHANGED")){
			if( mFriendsAdapter!=null && mService.getSensorsServ().hasLocation()) {
				mFriendsAdapter.setMyLocation( mService.getSensorsServ().getLocation());
				mFriendsAdapter.notifyDataSetChanged();
			}
		}
		else if(action.equals("biz.velnovia.walking.WA_FRIENDS_UPDATED")) {
			onFriendsUpdated();
		}
		else if(action.equals("biz.velnovia.walking.WA_POIS_UPDATED")) {
			onPoisUpdated();
		}
		else if(action.equals("com.talbetro.HTTP_IS_IDLE")) {
			setProgressBarIndeterminateVisibility(false);
		}
		else if(action.equals("com.talbetro.HTTP_IS_RUNNING")) {
			setProgressBarIndeterminateVisibility(true);
		}
		else if( action.equals("com.talbetro.HTTP_REQUEST_OK") ) {
			// The E_ORIGIN extra identifies the requester; onHttpRequestReceived ignores other
			// originators.
			onHttpRequestReceived( intent.getExtras().getInt( "E_ORIGIN"), true);
		}
		else if( action.equals("com.talbetro.HTTP_REQUEST_KO") ) {
			onHttpRequestReceived( intent.getExtras().getInt( "E_ORIGIN"), false);
		}
		else if(action.equals("biz.velnovia.walking.WA_NET_CHANGED")) {
			// The new network status is always passed to the home sub-page first.
			int status = intent.getExtras().getInt( "E_NETSTATUS");
			mHomeSubPage.onChangedConnectionStatus( status);
			
			// Logging in starts an unfiltered POI request with no text, zero distance and no
			// level, then moves to the next page.
			if( status==ConnectionServ.NET_LOGGED_IN) {
				mService.requestUpdatePois( "", 0, -1, -1);
				mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
				mFlipper.getInAnimation().setAnimationListener(mAnimListen);
				mFlipper.showNext();
			}
		}
	}
	
	/**
	 * Each tick handles three independent jobs: periodic friend refresh, POI list re-referencing
	 * and the direction arrow.
	 */
	private void onTimerTimeout() {
		if( mService==null) return;
		
		// Friends are re-requested at most once every 60000 ms, and only while the service reports
		// the friends cache as valid.
		if( (System.currentTimeMillis() - mFriendsLastUpdate) > 60000 && 
			mService.isFriendsCacheValid()) {
			mFriendsLastUpdate = System.currentTimeMillis();
			mService.requestUpdateFriends(true);
		};
		
		// On the POIs page with a known location and a non-empty list, each entry is re-referenced
		// to the current location and heading so the shown distances follow the user.
		if( mFlipper.getDisplayedChild() == FLIP_PAGE_POIS && 
			mService.hasLocation() &&
			mPoiSubPage.getAdapter().getCount() > 0){
			mPoiSubPage.getAdapter().getList().setReference(
					mService.getLocation(), 
					mService.getSensorsServ().getOrientation());
			mPoiSubPage.getAdapter().notifyDataSetChanged();
		}
		
		// The arrow follows the bearing difference to the target: -12 picks the slight left arrow,
		// -30 the full left arrow, and 3 the straight arrow with a 500 ms vibration on that tick.
		if( mGetDirectPoi!=null && mGetDirectLayout.getVisibility() ==  View.VISIBLE ){
			float delta = mGetDirectPoi.getDeltaBearingFromRef();
			
			if( delta < -25)
				mGetDirectICompass.setImageResource( R.drawable.arrow_left);
			else if( delta < -5)
				mGetDirectICompass.setImageResource( R.drawable.arrow_lowleft);
			else if(delta > 25)
				mGetDirectICompass.setImageResource( R.drawable.arrow_right);
			else if(delta > 5)				
				mGetDirectICompass.setImageResource( R.drawable.arrow_lowright);
			else {
				mGetDirectICompass.setImageResource( R.drawable.arrow_up);
				mService.getSensorsServ().vibrate(500);
			}
		}
	}
    
    /**
     * Group id handed to the service on each connection; this class returns -1.
     */
    public int getCustomFilterGroup() {
    	return -1;
    };

    /**
     * Called with the bound service or with null; on connection it sets the filter group, takes a
     * fresh request originator and then notifies each sub-page.
     */
    private void onSrviceConnectionStatusChanged(WalkingAboutServ service) {
    	mService		= service;
    	
        if( mService != null) {
        	mService.setSelectedGroup(getCustomFilterGroup());
    		Log.d("WalkingAboutActivity", "onSrviceConnectionStatusChanged login:" + mService.getConnectionServ().getStatus());
    		mHttpReqOrigin	= mService.getConnectionServ().getHttpMan().uniqueRequestOriginator();
    		mService.getConnectionServ().getStatus();

        	for( int i=0;i<mSubPages.size(); i++)
        		mSubPages.get(i).onServiceConnected();
        }
    }
    
    /**
     * Creates the friends adapter on first use if the list view exists, seeding it with the
     * current location when known.
     */
    private void onFriendsUpdated() {
        if( mFriendsAdapter==null && findViewById(R.id.MainFriendsList)!=null){
    		mFriendsAdapter = new FriendsAdapter( this, (ListView)findViewById(R.id.MainFriendsList));
    		if( mService.getSensorsServ().hasLocation())
    			mFriendsAdapter.setMyLocation(mService.getSensorsServ().getLocation());
        }
    	// The old overlay is removed before the new one is added so overlays do not pile up on the
    	// map.
    	if( mFriendsAdapter!=null ) {
    		if( mFriendsOverlay!=null)
    			mMap.getOverlays().remove(mFriendsOverlay);
    		Drawable marker = getResources().getDrawable(R.drawable.reddot);
    		mFriendsOverlay = new FriendsOverlay(this, mService.getFriends(), marker);
    		mMap.getOverlays().add(mFriendsOverlay);
    		mMap.postInvalidate();
    		
    		mFriendsAdapter.setFriendsList( mService.getFriends());
    		mFriendsAdapter.notifyDataSetChanged();
    	}  	  
    }

    /**
     * Rebuilds the POI overlay and list from the service's current POIs, replacing the previous
     * overlay.
     */
    private void onPoisUpdated() {
		if( mPoisOverlay!=null)
			mMap.getOverlays().remove(mPoisOverlay);
		Drawable marker = getResources().getDrawable(R.drawable.marker);
		mPoisOverlay = new PoisOverlay(this, mService.getPois(), marker);
		mMap.getOverlays().add(mPoisOverlay);
		mMap.postInvalidate();
		
		mPoiSubPage.getAdapter().setPoisList( mService.getPois());
		mPoiSubPage.getAdapter().notifyDataSetChanged();
    }
    
	/**
	 * Stops the background service explicitly, then closes the activity; the binding itself is
	 * released in onPause.
	 */
	private void menuEventExit() {
		stopService( new Intent( this, WalkingAboutServ.class));
		finish();
	}
	
	private void menuEventPrefereces() {
        Intent i = new Intent().setClass( this, WaPreferences.class);
        startActivity(i);
	}

	private void menuEventUpdateApp() {
		Intent i = new Intent().setClass( this, AppUpdateActivity.class);
    	i.putExtra("E_APKURL", APK_URL);
    	i.putExtra("E_APKNAME", APK_NAME);
		startActivity( i);
    }
	
	private void menuEventAddPoi() {
		Intent i = new Intent().setClass( this, NewPoiActivity.class);
		startActivity( i);
	}
	
	/**
	 * A vocal note needs a destination address from preferences; without one only a toast is
	 * shown, otherwise the sound recorder is started and its result reaches sendVocalNote through
	 * onActivityResult.
	 */
	private void menuEventSendVocalNote() {
		Intent intent = null;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		String emaildest	= p.getString( getString(R.string.PrefsTrackingEmailKey), "");
		
		if( emaildest.length()==0 )
			Toast.makeText(getApplicationContext(), R.string.MainNoMailDestMsg, Toast.LENGTH_SHORT).show();
		else {
			intent = new Intent( MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    		startActivityForResult( intent, ACTIVITY_RECORD_SOUND);
		};
    }
	
	/**
	 * Makes sure the POIs page is showing, then lets the POI sub-page handle the request.
	 */
	private void menuEventWhatIsThis() {
		if( mFlipper.getDisplayedChild()!=FLIP_PAGE_POIS)
			flipToPage(FLIP_PAGE_POIS);
		mPoiSubPage.whatIsThis();
	}
	
	/**
	 * Centres the map on the last fix and switches to the map page; without a fix it only shows
	 * the no-location message.
	 */
	private void menuEventMyLocation() {
		if( mMyLocOverlay.getMyLocation() != null ) {
			mMap.getController().setCenter( mMyLocOverlay.getMyLocation());
			if( mFlipper.getDisplayedChild()!=FLIP_PAGE_MAP )
				flipToPage(FLIP_PAGE_MAP);			
		}
		else 
			Toast.makeText(getApplicationContext(), getString(R.string.MainNoLocationMsg), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Opens the details screen, passing the POI id as the E_POIID extra.
	 */
	public void showPoiDetails( int poiid) {
        Intent intent = new Intent().setClass( this, PoiDetailsActivity.class);
        intent.putExtra( "E_POIID", poiid);
        startActivity( intent);
	}
	
	/**
	 * Switches pages with setDisplayedChild directly, without flip animations, so mAnimListen does
	 * not run for this change.
	 */
	public void poiAnimateTo( Poi poi) {
		if( mFlipper.getDisplayedChild()!=FLIP_PAGE_MAP )
			mFlipper.setDisplayedChild(FLIP_PAGE_MAP);
		mMap.getController().animateTo( poi.getGeoPoint());
	}
	
	/**
	 * Fills the map popup for a POI and selects it in the POI list; the distance part appears only
	 * when the POI has been referenced to a location.
	 */
	public void onPoiTapped( Poi poi){
		mPopupItemIsPoi = true;
		mPoiSubPage.getAdapter().setSelectedId(poi.getId());

		String dist = poi.getIsReferenced() ? "Dist:" + Costants.writeDistance( poi.getDistanceFromRef()) : "";
		// For example a referenced POI yields "title Dist:<distance> short description", while an
		// unreferenced one leaves an empty slot between title and description.
		String text = String.format("%s %s %s", poi.getTitle(), dist, poi.getShortDescr());
		((TextView) findViewById( R.id.MainMapDettText)).setText( text);
		ImageButton ib = (ImageButton) findViewById( R.id.MainMapDettIcon);
		if( poi.hasMainImage()) {
			ib.setImageBitmap( poi.getMainImage());
		}
		else {
			ib.setImageResource( R.drawable.icon);
			// Shows a placeholder and requests a 96x96 image; when it arrives,
			// onHttpRequestReceived swaps it in for REQTYP_POI_MAINIMAGE.
			poi.makeMainImageRequest( mService.getHttpMan(), mHttpReqOrigin, 96, 96);
		}
		
		mMapDetailsCont.setVisibility( View.VISIBLE);
	}

	public void onFriendTapped( Friend friend){
		// Marks the popup as showing a friend and moves the selection from the POI list to the
		// friends list.
		mPopupItemIsPoi = false;
		mFriendsAdapter.setSelectedById( friend.getId());
		mPoiSubPage.getAdapter().clearSelection();
        
        TextView tv		= (TextView) findViewById( R.id.MainMapDettText);
        ImageButton ib	= (ImageButton) findViewById( R.id.MainMapDettIcon);
        tv.setText( friend.getName());
        // Friends without an icon show the app icon instead.
        if( friend.getIcon() == null )
        	ib.setImageResource( R.drawable.icon);
        else
        	ib.setImageBitmap( friend.getIcon());

        mMapDetailsCont.setVisibility( View.VISIBLE);
	}

	/**
	 * Handles completion broadcasts for this activity's originator only; the same status flag
	 * applies to every request drained in this call.
	 */
	private void onHttpRequestReceived( int orgin, boolean status) {
		if( mHttpReqOrigin!=orgin )
			return;
		
		// Pops processed requests for this originator one by one until none remain, so several
		// completions reported by one broadcast are all handled.
		while(true) {
			int poiid;
			Poi poi;
			HttpdRequest req = mService.getConnectionServ().getHttpMan().popMyFirstProcessedRequest(mHttpReqOrigin);
			if( req==null )
				break;
			
			for( int i=0;i<mSubPages.size(); i++)
				mSubPages.get(i).onHttpRequestReceived(req, status);
			
			// main image of a poi has been downloaded
			if( req.getOriginType()==WalkingAboutServ.REQTYP_POI_MAINIMAGE) {
				// For main image requests the subtype carries the POI id, which locates the POI
				// whose image may now be shown in the popup icon.
				poiid	= req.getOriginSubType();
				poi		= mService.getPois().findById( poiid);
				ImageButton ib	= (ImageButton) findViewById( R.id.MainMapDettIcon);
				if( poi!=null && poi.hasMainImage())
					ib.setImageBitmap( poi.getMainImage());
			}
		};
	};

	/**
	 * Starts external navigation to the given coordinates; the title is used only for logging.
	 */
	public void onDriveTo( String title, Location loc){
		Log.d("WalkingAboutActivity", "onDriveTo: " + title);
		Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+loc.getLatitude()+","+loc.getLongitude()));
		startActivity(i);
	} 
	
	/**
	 * A non-null POI shows the direction panel with its title and distance and sets a 450 ms tick
	 * for quicker arrow updates; null hides the panel and returns to 2000 ms.
	 */
	public void directionsToPoi( Poi poi) {
		mGetDirectPoi	= poi;
		if( poi != null ) {
			String text;
			
			text = poi.getTitle() + "\n";
			text += "Dist:" + Costants.writeDistance( poi.getDistanceFromRef());
			((TextView) findViewById(R.id.MainGetDirTitle)).setText( text);
			if( mGetDirectLayout.getVisibility() == View.GONE )
				mGetDirectLayout.setVisibility( View.VISIBLE);
			if( mTimerTime!=450 ) mTimerTime = 450;
		}
		else {
			if( mGetDirectLayout.getVisibility() == View.VISIBLE )
				mGetDirectLayout.setVisibility( View.GONE);
			if( mTimerTime!=2000 ) mTimerTime = 2000;
		}
	}
	
	/**
	 * Any open chooser is dismissed first, then a new one is built with all five page buttons
	 * routed to this activity's onClick.
	 */
	private void pageSelectDialog() {
		if( mPageSelectDialog!=null ) {
			dimissPageSelectDialog();
		}
		mPageSelectDialog = new Dialog(this);
		mPageSelectDialog.setContentView( R.layout.view_select_dialog);
		((ImageButton)mPageSelectDialog.findViewById(R.id.Page0SelectDialog)).setOnClickListener(this);
		((ImageButton)mPageSelectDialog.findViewById(R.id.Page1SelectDialog)).setOnClickListener(this);
		((ImageButton)mPageSelectDialog.findViewById(R.id.Page2SelectDialog)).setOnClickListener(this);
		((ImageButton)mPageSelectDialog.findViewById(R.id.Page3SelectDialog)).setOnClickListener(this);
		((ImageButton)mPageSelectDialog.findViewById(R.id.Page4SelectDialog)).setOnClickListener(this);
		mPageSelectDialog.setTitle( R.string.MainSelectViewDialogTitle);
		Log.d("WalkingAboutActivity", "onClick MainCurrentPage dialog show");
		mPageSelectDialog.show();
	}

	private void dimissPageSelectDialog() {
		if( mPageSelectDialog!=null ) {
			mPageSelectDialog.dismiss();
			mPageSelectDialog = null;
		}
	}
	
	/**
	 * Uses the same fade animations as next and previous, so the page icon and onPageFlipped are
	 * updated once the animation ends.
	 */
	private void flipToPage( int i) {
		mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		mFlipper.getInAnimation().setAnimationListener(mAnimListen);
		mFlipper.setDisplayedChild(i);
	}
	
	/**
	 * The timer runs at 2000 ms when neither on the POIs page nor guiding, and at 500 ms
	 * otherwise; guiding on the map page therefore ends up at 500 after a flip, replacing the 450
	 * set by directionsToPoi.
	 */
	private void onPageFlipped( int page) {
		if( page!=FLIP_PAGE_POIS && mGetDirectPoi==null ){
			if( mTimerTime!=2000 ) mTimerTime = 2000;
		}
		else
			if( mTimerTime!=500 )  mTimerTime = 500;

        for( int i=0;i<mSubPages.size(); i++)
        	mSubPages.get(i).onPageFlipped( page);
	}
	
	/**
	 * The first entry disables filtering, which shifts the filters down by one; the checked entry
	 * is the selected filter plus one, so -1 checks the disable entry.
	 */
	private void buildFilterChoices() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, android.R.layout.simple_list_item_single_choice);
		PoiFilterList filters = mService.getFilters();
		adapter.add(getString(R.string.MainDisableFilter));
		for( int i=0;i<filters.size(); i++) adapter.add( filters.get(i).getName());
	
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle( getString(R.string.MainActionsFilter));
		alert.setSingleChoiceItems(adapter, mService.getSelectedFilter() + 1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				filterChoiceSelected(which);
			}
		});
		alert.setNeutralButton(R.string.WClose, null);
		alert.show();
	}
	
	/**
	 * Undoes the shift (entry 0 becomes filter -1, entry 3 becomes filter 2) and reruns the search
	 * through the update button's onClick branch.
	 */
	private void filterChoiceSelected( int which) {
		mService.setSelectedFilter(which-1);
		onClick(findViewById(R.id.MainUpdateSearch));
	}
	
	/**
	 * Speaks each friend's name, adding the status and spoken distance only when both the user's
	 * and the friend's locations are known; the second argument of speak is true only for the
	 * first friend.
	 */
	private void speakFriendList( FriendsList friends) {
		for( int i=0; i<friends.size(); i++) {
			Friend friend = friends.get(i);
			String speak = friend.getName();
			if( mService.getSensorsServ().hasLocation() && friend.hasLocation()) {
				Location my = mService.getSensorsServ().getLocation();
				speak += " ";
				speak += friend.getStatusString( true);
				speak += " a ";
				speak += Costants.speakDistance( my.distanceTo( friend.getLocation(true)));
			};
			
			mService.getTtsServ().speak( speak, i==0);
		}
	}
	
	/**
	 * Reads subject and text from the editor dialog and queues the send request on the HTTP
	 * manager with this activity's originator.
	 */
	private void sendMailTo( int userid, Dialog dialog) {
		String subject	= ((EditText)dialog.findViewById( R.id.DlgMailWriteSubject)).getText().toString();
		String text		= ((EditText)dialog.findViewById( R.id.DlgMailWriteText)).getText().toString();
		HttpdRequest req= MailsList.makeSendRequest( userid, subject, text);
		req.setOrigin( mHttpReqOrigin);
		// The ignored type tags outgoing mail requests with this activity's originator.
		req.setOriginType( WalkingAboutServ.REQTYP_REPLY_INGORED);
		mService.getConnectionServ().getHttpMan().appendHiRequest( req);
	}
	
	/**
	 * Builds a multi-attachment email for the recorded note: the body holds fixed text, the user
	 * id and description and, when a location is known, a map link plus latitude and longitude.
	 */
	private void sendVocalNote( Intent data) {
		Log.d("WalkingAboutActivity", "sendVocalNote attach:" + data.getDataString());
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        String userid	= String.valueOf( mService.getConnectionServ().getUserId());
        String usertext	= mService.getConnectionServ().getUserDescription();
		String emaildest	= p.getString( getString(R.string.PrefsTrackingEmailKey), "");
		Location l = mService.getLocation();
		Log.d("WalkingAboutActivity", "sendVocalNote email to:" + emaildest);
		
		String mailtext = "Georeferenced note fro WalkingAbout\n\n";
		mailtext += "Se sei al PC, basta un click su Download per ascoltare il messaggio con VLC " +
					"(se non ce l\u2019hai, puoi installarlo da: http://www.softonic.it/s/vlc/italiano).\n\n";
		mailtext += "Anche tu puoi inviare e-mail vocali contemporaneamente a piu' Smartphone e/o PC e\n" +
					"PUOI FARE MOLTE ALTRE COSE ANCORA.\n" + 
					"Download WalkingAbout per Android a questo indirizzo.\n"+
					"http://www.strollnet.example/?m=welcome&p=android\n\n";
		mailtext += "-------------------------------------\n\n";
		mailtext += "Id: " + userid + "\n";
		mailtext += "Nome utente: " + usertext + "\n";
		mailtext += "Coordinate: \n"; 
		if( l != null) {
			mailtext += "http://maps.google.it/?ie=UTF8&hq=&ll=" +
						l.getLatitude() + "," + l.getLongitude() + "&spn=0.008243,0.021136&t=h&z=16";
			mailtext += "\n";
			mailtext += "Latiudine: " + l.getLatitude() + "\n";
			mailtext += "Longitudine: " + l.getLongitude() + "\n";
		}

		// Two attachments are sent: a fixed file path and the URI of the recording returned by the
		// recorder.
		ArrayList<Uri> uris	= new ArrayList<Uri>();
		List<String>	files = new ArrayList<String>();
		files.add("file:///sdcard/walkingabout/vocalnote.pdf");
		files.add( data.getDataString());

	    Intent sendIntent = new Intent("android.intent.action.SEND_MULTIPLE");
	    sendIntent.setType("plain/text");
	    sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emaildest }); 
	    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Nota vocale da " + usertext);
	    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailtext ); 
		for( String file: files) uris.add(Uri.parse(file));
	    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris); 
	    
	    // A chooser lets the user pick the app that sends the email.
	    startActivity( Intent.createChooser(sendIntent, "Email file"));
	}
	
	/**
	 * List positions 0 to 3 map to add POI, vocal note, filter choice and my location, so they
	 * must follow the order of the MainWalkingActions array; other positions show a to-do message.
	 */
	private void buildWalkingChoices() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, 
				android.R.layout.simple_list_item_1,
				getResources().getStringArray( R.array.MainWalkingActions));
	
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle( getString(R.string.MainActionsWalking));
		alert.setAdapter( adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch( which) {
				case 0: menuEventAddPoi(); break;
				case 1: menuEventSendVocalNote(); break;
				case 2: buildFilterChoices(); break;
				case 3: menuEventMyLocation(); break;
				default: Toast.makeText(getApplicationContext(), getString(R.string.MainToDo), 
						Toast.LENGTH_LONG).show();
				};
			}
		});
		alert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		  }
		});
		alert.show();
	};
	
	/**
	 * Actions for the selected friend: position 0 opens the mail editor addressed to the friend's
	 * id, 1 shows the friend on the map, 2 starts navigation when the friend has a location; the
	 * positions follow the MainFriendActions array.
	 */
	private void buildFriendChoices() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, 
				android.R.layout.simple_list_item_1,
				getResources().getStringArray( R.array.MainFriendActions));
	
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle( getString(R.string.MainActionsFriend));
		alert.setAdapter( adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Friend friend = mFriendsAdapter.getSelectedFriend();
				switch( which) {
				case 0: 
					mMailSubPage.setMailDestination( friend.getId() );
					showDialog( DIALOG_MAIL_EDITOR); 
					break;
				case 1:
					if( mFlipper.getDisplayedChild() != FLIP_PAGE_MAP )
						mFlipper.setDisplayedChild( FLIP_PAGE_MAP);
					if( friend.hasLocation())
						mMap.getController().animateTo( friend.getGeoPoint());
					break;
				case 2: 
					if( friend.hasLocation()) 
						onDriveTo( friend.getName(), friend.getLocation(true));
					else
						Toast.makeText(getApplicationContext(), 
								getString(R.string.MainNoLocationMsg), Toast.LENGTH_LONG).show();
					break;
				default: Toast.makeText(getApplicationContext(), getString(R.string.MainToDo), 
						Toast.LENGTH_LONG).show();
				};
			}
		});
		alert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		  }
		});
		alert.show();
	};
	
	public Drawable homeBackGroundDrawable() {
		// This class supplies no home background drawable.
		return null;
	}
}
