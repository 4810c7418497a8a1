package biz.velnovia.wa_lib.friends;

import android.location.Location;

//Classe che rappresenta un elemento con informazioni geografiche, il
//confronto avviene sulla distanza calcolata dalla posizione corrente
public class GeoItem implements Comparable<GeoItem> 
{
	protected Location  mLocation = null;
	protected float mDistanceFrom = 0.0f;
	
	public boolean hasLocation()
	{
		return (mLocation != null); 
	}
	
	public Location getLocation()
	{
		return mLocation;
	}
	
	public void setLocation(Location loc)
	{
		mLocation = loc;
	}
	
	public float getDistanceFrom()
	{
		return mDistanceFrom;
	}
	
	public void setDistanceFrom(float distance)
	{
		mDistanceFrom = distance;
	}
	
	@Override
	public int compareTo(GeoItem another) 
	{
		// If either item has no location they compare as equal. This is not a consistent ordering
		// when located and unlocated items are mixed.
		if (hasLocation() && another.hasLocation())
			return Float.compare(getDistanceFrom(), another.getDistanceFrom());
		else
			return 0;
	}
}
