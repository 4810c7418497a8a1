/*
 * Drives the main activity's POI list page. It attaches main-image replies to list entries by POI
 * id. List taps open an action dialog, and the TTS control toggles reading the whole list aloud.
 * whatIsThis speaks the POIs ahead of, left of or right of the user based on bearing.
 */
package biz.velnovia.wa_lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import biz.velnovia.wa_lib.pois.Poi;
import biz.velnovia.wa_lib.pois.PoiAdapter;
import biz.velnovia.wa_lib.pois.PoiList;
import biz.velnovia.wa_lib.service.Costants;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.talbetro.httpman.HttpdRequest;

public class PoiSubPage extends SubPage 
{
	private PoiAdapter mPoisAdapter = null;
	
	public PoiAdapter getAdapter()
	{
		return mPoisAdapter;
	}
	
	@Override
	public void onCreate(WalkingAboutActivity activity)
	{
		// The adapter is created before super.onCreate stores the activity in mA.
		mPoisAdapter = new PoiAdapter(activity, (ListView) activity.findViewById(R.id.MainPoisListView));
		super.onCreate(activity);
	}
	
	@Override
	public void onServiceConnected()
	{
		// Needs the activity's service to be connected; super then copies that service into mS.
		mPoisAdapter.setHttpManager(mA.getService().getHttpMan(), mA.getRequestOrigin());
		super.onServiceConnected();
	}
	
	@Override
	public void onPageFlipped(int flipped)
	{
		
	}

	@Override
	public void onHttpRequestReceived(HttpdRequest req, boolean replyok)
	{
		switch(req.getOriginType())
		{
		case WalkingAboutServ.REQTYP_POI_MAINIMAGE: // poi main image
		{
			// The sub type is a POI id; the list is refreshed even when no matching POI is found.
			Poi poi = mPoisAdapter.getList().findById(req.getOriginSubType());
			if (poi != null)
			{
				poi.setMainImage(req.getBitmap());
			}
			mPoisAdapter.notifyDataSetChanged();
		}
		break;
		}
	}

	@Override
	public void onClickListened(int view, int index) {
		// only handled while the pois page is shown
		if (mA.getFlipper().getDisplayedChild() != WalkingAboutActivity.FLIP_PAGE_POIS)
		{
			return;
		}
		if (view == R.id.MainPoisListView)
		{
			mPoisAdapter.setSelectedIndex(index);
			buildPoiChoices();
		}
		if (view == R.id.MainHeadTtsControl)
		{
			// Toggles speech: it reads the whole list, flushing earlier speech, or stops speech
			// already in progress.
			if (!mA.getService().getTtsServ().isSpeaking())
			{
				speakList(mPoisAdapter.getList(), true, -1);
			}
			else
			{
				mA.getService().getTtsServ().stop();
			}
		}
	}

	@Override
	public void onTimerTimeout(int secs)
	{
		
	}
	
	/**
	 * Sorts POIs by bearing offset in degrees. Under 5 either way is ahead; -40 to 0 is left; 0 to
	 * 40 is right; anything wider is dropped. Example: -12 goes left, 3 goes ahead, 60 is ignored.
	 * If anything is ahead, only the first ahead POI is spoken; otherwise up to three each on the
	 * left and right.
	 */
	public void whatIsThis()
	{
		PoiList pois = mPoisAdapter.getList();
		if (pois != null)
		{
			PoiList up = new PoiList();
			PoiList lf = new PoiList();
			PoiList rt = new PoiList();
			for(int a = 0; a < pois.size(); a++)
			{
				Poi p = pois.get(a);
				float delta = p.getDeltaBearingFromRef();
				if (Math.abs(delta) < 5)
				{
					up.add(p);
					continue;
				}
				if (delta < 0 && delta > -40)
				{
					lf.add(p);
				}
				if (delta > 0 && delta < 40)
				{
					rt.add(p);
				}
			}
			if (up.size() > 0)
			{
				mA.getService().getTtsServ().speak("Davanti a te trovi:", false);
				speakList(up, false, 1);
			}
			else
			{
				if (lf.size() > 0)
				{
					mA.getService().getTtsServ().speak("Alla tua sinistra trovi:", false);
					speakList(lf, false, 3);
				}
				if (rt.size() > 0)
				{
					mA.getService().getTtsServ().speak("Alla tua destra trovi:", false);
					speakList(rt, false, 3);
				}
			}
		}
	}
	
	/**
	 * A maxspeak of -1 means all entries; other values are capped at the list size (5 POIs with
	 * maxspeak 3 speaks 3). Only the first utterance may flush, so the rest queue behind it. A
	 * null or empty list speaks a fixed message with flush.
	 */
	private void speakList(PoiList pois, boolean flush, int maxspeak)
	{
		if (pois != null && pois.size() != 0)
		{
			if (maxspeak == -1)
			{
				maxspeak = pois.size();
			}
			else
			{
				if (pois.size() < maxspeak)
				{
					maxspeak = pois.size();
				}
			}
			for(int a = 0; a < maxspeak; a++)
			{
				Poi poi = pois.get(a);
				String speak = poi.getTitle()+" a "+Costants.speakDistance(poi.getDistanceFromRef())+".";
				mA.mService.getTtsServ().speak(speak, a == 0? flush : false);
			}
		}
		else
		{
			mA.mService.getTtsServ().speak("Nessun POI nella lista", true);
		}
	}
	
	/**
	 * Choice indices follow the order of the MainPoiActions array; any index past 3 shows a to-do
	 * toast. Nothing happens if no POI is selected when a choice is made.
	 */
	public void buildPoiChoices()
	{
		ArrayAdapter<String> poiChoicesAdapter =
				new ArrayAdapter<String>(mA, android.R.layout.simple_list_item_1, 
				mA.getResources().getStringArray(R.array.MainPoiActions));
		
		AlertDialog.Builder alert = new AlertDialog.Builder(mA);
		alert.setTitle(mA.getString(R.string.MainActionsPoi));
		
		alert.setAdapter(poiChoicesAdapter, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {
				Poi poi = mPoisAdapter.getSelectedPoi();
				if (poi != null)
				{
					switch(which)
					{
					//See array android:entries="@array/MainPoiActions"
					case 0:
						mA.showPoiDetails(poi.getId());
						break;
					case 1:
						mA.poiAnimateTo(poi);
						break;
					case 2:
						mA.onDriveTo(poi.getTitle(), poi.getLocation());
						break;
					case 3:
						mA.directionsToPoi(poi);
						break;
					default:
						Toast.makeText(mA.getApplicationContext(), mA.getString(R.string.MainToDo), Toast.LENGTH_LONG).show();
						break;
					}
				}
			  }
		});
		alert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    // Canceled.
			}});
		alert.show();
	}
}
