/*
 * Lets the user create a point of interest with a title, texts and optional audio and photo
 * captured by external activities. Sending builds the POI from the form and the service's
 * location, then queues an insert request tagged with this activity's request originator. OK and
 * KO broadcasts trigger a drain of the processed requests for that originator. An insert reply
 * that carries the new id uploads any captured media against that id and then finishes the
 * activity. The service is bound and the receiver registered in onResume, and both are undone in
 * onPause.
 */
package biz.velnovia.wa_lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import biz.velnovia.wa_lib.pois.Poi;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.talbetro.httpman.HttpUpload;
import com.talbetro.httpman.HttpdRequest;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPoiActivity extends Activity implements View.OnClickListener {

    /**
     * Request codes that tell the recorder result from the camera result in onActivityResult.
     */
    private static final int ACTIVITY_RECORD_SOUND = 1;
    private static final int ACTIVITY_IMAGE_CAPTURE= 2;

    /**
     * Collects the form fields and the location just before the insert request is built.
     */
    Poi mPoi=new Poi();
    Bitmap mSmallPhoto;
    /**
     * Both stay null until a capture succeeds, and a null path means that file is not uploaded.
     */
    String mFullPhotoPath=null;
    String mFullAudioPath=null;
    
    /**
     * 0 means no originator has been taken yet, and the first bind replaces it.
     */
    private int mHttpReqOrigin=0;
	WalkingAboutServ mService=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        Log.d("NewPoiActivity","onCreate");
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.newpoi);        
 
    	((Button) findViewById(R.id.NewPoiAttachPahoto)).setOnClickListener(this);
    	((Button) findViewById(R.id.NewPoiAttachNote)).setOnClickListener(this);
    	((Button) findViewById(R.id.NewPoiSendPoi)).setOnClickListener(this);

    }
    
	@Override
    protected void onResume() {
		Log.d("NewPoiActivity","onResume");
		Intent i=new Intent(this, WalkingAboutServ.class);
        bindService(i, mServConn, Context.BIND_AUTO_CREATE);
        // The same receiver is registered for two actions; the single unregisterReceiver in
        // onPause removes both registrations.
        registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_OK"));
        registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_KO"));
		super.onResume();
	}
	
	@Override
    protected void onPause() {
		unregisterReceiver(mBroadRecv);
		unbindService(mServConn);
		Log.d("NewPoiActivity","onPause");
		super.onPause();
	}
	
    private ServiceConnection mServConn=new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("NewPoiActivity","onServiceDisconnected");
			onSrviceConnectionStatusChanged(null);
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("NewPoiActivity","onServiceConnected");
            // The binder is cast to the service's own binder type to reach the service instance.
            onSrviceConnectionStatusChanged(((WalkingAboutServ.WalkingAboutBinder)service).getService());
			
		}
	};

	private BroadcastReceiver mBroadRecv=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onIntentReceived(intent);
		}
	};

    
	@Override
    public void onClick(View v) {
		int vId=v.getId();
		if (vId==R.id.NewPoiAttachNote) {
			Intent intent=new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			startActivityForResult(intent, ACTIVITY_RECORD_SOUND);						
		} else if (vId==R.id.NewPoiAttachPahoto) {
		    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    // The camera writes the full photo to this fixed file on external storage.
		    // onActivityResult rebuilds the same path, so the two must match. Each new capture
		    // overwrites the previous photo.
		    String SD_CARD_TEMP_DIR=Environment.getExternalStorageDirectory() + File.separator+"tmpPhoto.jpg";
		    intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(SD_CARD_TEMP_DIR)));
		    Log.d("NewPoiActivity","onClick NewPoiAttachPahoto "+android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, ACTIVITY_IMAGE_CAPTURE);			            
		} else if (vId==R.id.NewPoiSendPoi) {
			// Sending needs a bound service with a location fix. Otherwise only a toast is shown
			// and nothing is queued.
			if (mService!=null && mService.hasLocation()) {
				mPoi.setTitle(((EditText)findViewById(R.id.NewPoiTitle)).getText().toString());
				// The title is always set, even when empty, but the short and long texts are set
				// only when non-empty, so the Poi keeps its own values otherwise.
				if (((EditText)findViewById(R.id.NewPoiShortText)).length()>0)
					mPoi.setShortDescr(((EditText)findViewById(R.id.NewPoiShortText)).getText().toString());
				if (((EditText)findViewById(R.id.NewPoiLongText)).length()>0)
					mPoi.setDescription( ((EditText)findViewById(R.id.NewPoiLongText)).getText().toString());
				mPoi.setLocation(mService.getLocation());
				// Tagging the request with mHttpReqOrigin is what lets onHttpRequestReceived pop
				// its reply.
				mPoi.makeInsertPoiRequest(mService.getHttpMan(),mHttpReqOrigin);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.ErrorNoLocation),Toast.LENGTH_LONG).show();
			}

		}
	}
	
	@Override
        protected void onActivityResult(int requestCode, int resultCode,
                        Intent intent) {
                super.onActivityResult(requestCode, resultCode, intent);
                
                // A cancelled or failed capture leaves the stored paths as they were.
                if (resultCode == Activity.RESULT_OK) {
                        switch(requestCode) {
                        case ACTIVITY_RECORD_SOUND:
                                Log.d("NewPoiActivity","onActivityResult SOUND: "+intent.getDataString());
                                // The recorder returns a content URI, which is resolved to a file
                                // path for the later upload.
                                mFullAudioPath = getRealPathFromURI(Uri.parse(intent.getDataString()));
                                break;
                        case ACTIVITY_IMAGE_CAPTURE:
                                // the camera wrote the photo to the file passed as output extra
                                mFullPhotoPath = Environment.getExternalStorageDirectory() + File.separator+"tmpPhoto.jpg";
                                break;
                        }
                }
        }

	
	private void onSrviceConnectionStatusChanged(WalkingAboutServ serv) {
        mService=serv;
        if (mService!=null && mHttpReqOrigin==0) {
                // The originator is taken on the first bind and kept, like a title typed before a
                // later bind (back from the camera or the recorder). The title defaults to the
                // current timestamp; "hh" is a 12-hour clock.
                mHttpReqOrigin=mService.getHttpMan().uniqueRequestOriginator();
                java.util.Date now = new java.util.Date();
            	CharSequence tst=DateFormat.format("yyyy-MM-dd hh:mm:ss",now);
            	((EditText)findViewById(R.id.NewPoiTitle)).setText(tst);
        }
	}

	
	private void onIntentReceived(Intent intent) {
		// Broadcasts that arrive before the first bind are ignored. OK and KO both lead to the
		// same drain of this activity's processed requests.
		if (mService!=null) {
			String action = intent.getAction();
			if (action.equals("com.talbetro.HTTP_REQUEST_OK")) {
				onHttpRequestReceived(intent.getExtras().getInt("E_ORIGIN"),true);

			} else if (action.equals("com.talbetro.HTTP_REQUEST_KO")) {
				onHttpRequestReceived(intent.getExtras().getInt("E_ORIGIN"), false);

			}
		}
	}
	
    private void onHttpRequestReceived(int origin,boolean q) {
		// Pops every processed request for this originator until none is left. The origin from the
		// broadcast is passed in, but requests are selected by mHttpReqOrigin.
		while(true) {
			HttpdRequest drq=mService.getConnectionServ().getHttpMan().popMyFirstProcessedRequest(mHttpReqOrigin);
			if (drq==null) {
				break;
			}
			switch(drq.getOriginType()) {
			case WalkingAboutServ.REQTYP_POI_INSERT: // poi insertion
				JSONObject jo=drq.getJson();
				if (jo!=null) {
					try {
						// The reply must look like {"module":{"idPoi":n}}. A missing key throws
						// JSONException, which shows the invalid-reply toast and keeps the
						// activity open.
						int idPoi=jo.getJSONObject("module").getInt("idPoi");				
						if (mFullAudioPath!=null) {
							// The uploads run inline in this callback, audio first and then photo,
							// before the activity finishes.
							HttpUpload.doFileUpload( mFullAudioPath,"http://media.example/mediaup.php?typ=MMF&pid="+idPoi);
                        }
						if (mFullPhotoPath!=null) {
							Log.d("NewPoiActivity","onHttpRequestReceived uploading photo "+mFullPhotoPath);
							HttpUpload.doFileUpload(mFullPhotoPath,"http://media.example/mediaup.php?pid="+idPoi);
						}			
						// Finishes only after the id was parsed and the uploads were started.
						this.finish();
					} catch (JSONException ex) {
						Log.d("NewPoiActivity","onHttpRequestReceived ex:"+ex.getMessage());
				    	Toast.makeText(getApplicationContext(), getString(R.string.ErrorInvalidReply),Toast.LENGTH_LONG).show();
					}					
				} else { // we have an error
			    	Toast.makeText(getApplicationContext(), getString(R.string.ErrorInvalidReply),Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
    }
	
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to the activity's lifecycle, and only the DATA column of
        // the first row is read.
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }


}
