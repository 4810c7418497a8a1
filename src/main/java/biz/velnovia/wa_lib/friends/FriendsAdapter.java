package biz.velnovia.wa_lib.friends;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendsAdapter extends BaseAdapter
{
	private Context pContext;
	private ListView pView;
	private Location pMyLocation = null;
	//La lista completa degli amici (assegnata agli overlays)
	private List<Friend> pFriends = null;
	//La lista completa degli amici da gestire nella lista (filtrabile) 
	private List<Friend> pMetaFriends = null;
	//Indice dell'amico selezionato (se -1 nessun amico selezionato)
	private int pSelected = -1;
	
	public FriendsAdapter(Context baseContext, ListView view)
	{
		pContext = baseContext;
		pView = view;
		pView.setAdapter(this);
	}
	
	/**
	 * loc must not be null when a friend list is set. The sort by distance reorders the list
	 * shared with the caller.
	 */
	public void setMyLocation(Location loc)
	{
		pMyLocation = loc;
		
		//Calcola la distanza di ogni amico e riordina la lista
		if (pFriends != null) {
			for (int i = 0; i < pFriends.size(); ++i)
				if (pFriends.get(i).hasLocation()) {
					// Friends without a position keep their last distance. GeoItem.compareTo
					// treats them as equal to everyone, so their place after sorting is not
					// defined.
					float distfrom = loc.distanceTo(pFriends.get(i).getLocation());
					pFriends.get(i).setDistanceFrom(distfrom);
				}
			Collections.sort(pFriends);
		}
	}
	
	public List<Friend> getFriends()
	{
		return pFriends;
	}
	
	public void setFriendsList(List<Friend> friends)
	{
		//Ricrea la lista degli amici
		if (pMetaFriends == null) 
			pMetaFriends = new ArrayList<Friend>();
		else
			pMetaFriends.clear();
		
		// The list is kept by reference, so later sorting changes the caller's list while
		// pMetaFriends keeps the order it had when copied.
		pFriends = friends;
		
		//Inserisce gli amici calcolando le distanze
		if (pFriends != null) {
			//Se serve calcola le distanze	
			if (pMyLocation != null)
				setMyLocation(pMyLocation);
			//Inserisce la lista nella lista: TODO filtrare
			for (int i = 0; i < pFriends.size(); ++i)
				pMetaFriends.add(friends.get(i));
		}		
	}
	
	@Override
	public int getCount() 
	{
		return (pMetaFriends == null ? 0 : pMetaFriends.size());
	}

	@Override
	public Object getItem(int index) 
	{
		// Returns the friend id, not the Friend itself, boxed as an Integer.
		return (pMetaFriends == null ? 0 : pMetaFriends.get(index).getId());
	}

	@Override
	public long getItemId(int index) 
	{
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) 
	{
		if (convertView == null)
			convertView = new FriendRenderer(pContext);
		
		FriendRenderer fr = (FriendRenderer)convertView;
		fr.display(pMetaFriends.get(index), pMyLocation);
		
		return convertView;
	}

	public void setSelected(int index)
	{
		pSelected = index;
	}
	
	//In questo caso il parametro selected e' il vero
	//e proprio valore dell'indice di amico
	public void setSelectedById(int id)
	{
		pSelected = -1;
		// If ids repeat, the last match wins; an unknown id leaves nothing selected.
		for (int i = 0; i < pMetaFriends.size(); ++i)
			if (pMetaFriends.get(i).getId() == id)
			{
				pSelected = i;
			}
	}
	
	public int getSelected()
	{
		return pSelected;
	}
	
	public Friend getSelectedFriend()
	{
		// pSelected is an index into pMetaFriends and is not updated when the list is rebuilt.
		if ((pSelected != -1) && (pMetaFriends != null))
			return pMetaFriends.get(pSelected);
		else
			return null;
	}
	
	public void clearSelection()
	{
		pSelected = -1;
	}
}
