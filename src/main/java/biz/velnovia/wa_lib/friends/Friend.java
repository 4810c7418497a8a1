package biz.velnovia.wa_lib.friends;

import android.graphics.Bitmap;
import android.location.Location;

import com.google.android.maps.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

/* 
 * Classe che rappresenta il singolo amico.
 */
public class Friend extends GeoItem
{
	//Identificativo dell'amico
	private int pId;
	//Nome dell'amico
	private String pName = "";
	//Eventuale icona dell'amico
	private Bitmap pIcon = null;
	//ID fittizio dell'icona dell'amico (per verificare velocemente se e' gia' cambiato) 
	private int pIconId = 0;
	//Se qualche richiesta di update delle icone e' stata spedita per questo amico
	private boolean pIconReq = false;
	//Se i dati sono stati aggiornati di recente da una richiesta di update, flag usati piu' volte nell'arco della stessa operazione
	private int pChangedData = 0;
	//Lo stato precedente e corrente (0 = off-line, 1 = on-line, 2 = tracking, 3 = sconosciuto)
	private int pOldStatus = STATUS_UNKONOW;
	private int pStatus = STATUS_UNKONOW;
	//La posizione precedente e corrente dell'amico
	private Location pOldLocation = null;
	//Istante temporale della posizione corrente (in secondi dall Epoch)
	private int pLocationTime = 0;
	
	//Stati dell'amico
	public static final int STATUS_OFFLINE = 0;
	public static final int STATUS_ONLINE = 1;
	public static final int STATUS_TRACKING = 2;
	public static final int STATUS_UNKONOW = 3;
	//Elementi dell'amico
	public static final int DATA_EMPTY = 0;
	public static final int DATA_NAME = 1;
	public static final int DATA_STATUS = 2;
	public static final int DATA_POSITION = 4;
	public static final int DATA_ALL = 255;
	
	/**
	 * Two locations count as equal when both latitude and longitude differ by less than 0.00001
	 * degrees; a change smaller than that never marks the position as changed.
	 */
	public static final boolean compareLocation(Location st1, Location st2)
	{
		double diflat = st2.getLatitude() - st1.getLatitude();
		double diflng = st2.getLongitude() - st1.getLongitude();
		if ((Math.abs(diflat) < 0.00001) && (Math.abs(diflng) < 0.00001))
			return true;
		else
			return false;
	}
	
	public Friend(int id)
	{
		pId = id;
	}
	
	public int getId()
	{
		return pId;
	}
	
	public void setStatus(int st)
	{
		// Only a real change moves the current status into the old one and sets DATA_STATUS, so
		// repeating the same status keeps the previous old status.
		if (pStatus != st) {
			pOldStatus = pStatus;
			pStatus = st;
			setDataChanged(Friend.DATA_STATUS);
		}
	}
	
	/**
	 * Any string other than "offline", "online" or "tracking" maps to STATUS_UNKONOW; a null
	 * string throws.
	 */
	public void setStatus(String st)
	{
		int stsid = Friend.STATUS_UNKONOW;
		if (st.compareTo("offline") == 0)
			stsid = Friend.STATUS_OFFLINE;
		else if (st.compareTo("online") == 0)
			stsid = Friend.STATUS_ONLINE;
		else if (st.compareTo("tracking") == 0)
			stsid = Friend.STATUS_TRACKING;
		if (stsid != pStatus) {
			pOldStatus = pStatus;
			pStatus = stsid;
			pChangedData |= Friend.DATA_STATUS;
		}
	}
	
	public int getStatus(boolean newst)
	{
		if (newst)
			return pStatus;
		else
			return pOldStatus;
	}
	
	public String getStatusString(boolean newst)
	{
		// The array is indexed by the status constants, so pStatus and pOldStatus must stay within
		// 0..3 or this throws.
		String[] conv = new String[4]; 
		conv[Friend.STATUS_OFFLINE] = "offline";
		conv[Friend.STATUS_ONLINE] = "online";
		conv[Friend.STATUS_TRACKING] = "tracking";
		conv[Friend.STATUS_UNKONOW] = "unknow";
		if (newst)
			return conv[pStatus];
		else
			return conv[pOldStatus];
	}
	
	public void setName(String name)
	{
		pName = name;
	}
	
	public String getName()
	{
		return pName;
	}
	
	public boolean hasIcon()
	{
		return pIcon != null;
	}
	
	public void setIcon(Bitmap ico)
	{
		pIcon = ico;
	}
	
	public Bitmap getIcon()
	{
		return pIcon;
	}
	
	public int getIconId()
	{
		return pIconId;
	}
	
	public boolean getIconReq()
	{
		return pIconReq;
	}
	
	public void setIconReq(boolean set)
	{
		pIconReq = set;
	}
	
	/**
	 * The string is "longitude,latitude", longitude first. Parsing goes through float, so
	 * precision is lower than a double would give.
	 */
	public void setLocation(String loc, int locTime) 
	{
		Location newloc = null;
		if (loc != null) {
			newloc = new Location("WA");
			String[] a = loc.split(",");
			newloc.setLatitude(Float.parseFloat(a[1]));
			newloc.setLongitude(Float.parseFloat(a[0]));	
		}
		
		// Nothing happens when both the new and the current location are null. When only one side
		// is null the change is always recorded, which covers a friend losing the position as well
		// as gaining it.
		if ((newloc != null) || (hasLocation())) {
			if ((newloc != null) && (hasLocation())) {
				if (!compareLocation(getLocation(), newloc)) {
					pOldLocation = getLocation();
					setLocation(newloc);
					pLocationTime = locTime;
					setDataChanged(Friend.DATA_POSITION);
				}
			} else {
				pOldLocation = getLocation();
				setLocation(newloc);
				pLocationTime = locTime;
				setDataChanged(Friend.DATA_POSITION);
			}
		}
	}
	
	public Location getLocation(boolean newloc)
	{
		if (newloc)
			return getLocation();
		else 
			return pOldLocation;
	}
	
	public int getLocationTime()
	{
		return pLocationTime;
	}
	
	public GeoPoint getGeoPoint()
	{
		GeoPoint someGeoPoint;
		if (!hasLocation())
			someGeoPoint = null;
		else {
			Location lastlocation = getLocation();
			// GeoPoint takes microdegrees, for example 45.123456 becomes 45123456.
			int latitude = (int)(lastlocation.getLatitude() * 1e6);
			int longitude = (int)(lastlocation.getLongitude() * 1e6);
			someGeoPoint = new GeoPoint(latitude, longitude);
		}
		return someGeoPoint;
	}
	
	public boolean isChanged() 
	{
		return (pChangedData != 0);
	}
	
	public void clearDataChanged()
	{
		pChangedData = 0;
	}
	
	/**
	 * Flags are OR-ed together and stay set until clearDataChanged, so several updates in one
	 * operation add up.
	 */
	public void setDataChanged(int who) 
	{
		pChangedData |= who;		
	}
	
	public boolean getDataChanged(int who)
	{
		return ((pChangedData & who) != 0);
	}
	
	public boolean parseServerResponse()
	{
		return true;
	}
	
	/**
	 * With synt true only status and position are read, and id, name and icon id are kept. A full
	 * update marks every item as changed even when the values are unchanged.
	 */
	public void fromJson(JSONObject fr, boolean synt) throws JSONException
	{
		// The flags are reset first so that isChanged afterwards reflects only this response.
		clearDataChanged();
		
		//Id, nome, e id dell'icona
		if (!synt) {
			pId = fr.getInt("id");
			pName = fr.getString("nome") + " " + fr.getString("cognome");
			pIconId = fr.getInt("logo_t");
		}
		
		//Stato dell'amico
		setStatus(fr.getInt("status"));
		
		//Informazioni sulla posizione dell'amico
		if (!fr.isNull("track")) {
			//L'amico e' rintracciabile
			setLocation(fr.getJSONObject("track").getString("trkPosition"), fr.getInt("usrTrackTime"));
		}
		
		//Con un aggiornamento completo forza il riaggiornamento di tutti i dati
		if (!synt)
			setDataChanged(Friend.DATA_ALL);
	}

}
