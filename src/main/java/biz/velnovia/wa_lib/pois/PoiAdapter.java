/*
 * Shows a PoiList in a ListView, drawing each row with a PoiRenderer that receives the HttpManager
 * and origin code stored by setHttpManager. Selection is kept as a poi id rather than a position,
 * so getSelectedPoi looks the poi up again by id in the current list and still finds it after the
 * list is reordered or replaced.
 */
package biz.velnovia.wa_lib.pois;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.talbetro.httpman.HttpManager;

public class PoiAdapter extends BaseAdapter {

	private Context mContext = null;
	private HttpManager mHttpManger = null;
	private int mHttpOrigin = 0;
	private ListView mView = null;
	private PoiList mList = null;
	/**
	 * Holds a poi id, not an index; -1 means nothing is selected.
	 */
	private int mSelectedId = -1;

	public PoiAdapter(Context ctx, ListView view) {
		mContext = ctx;
		mView = view;
		mView.setAdapter(this);
	}

	public void setHttpManager(HttpManager manager, int origin) {
		mHttpManger = manager;
		mHttpOrigin = origin;
	}

	public PoiList getList() {
		return mList;
	}

	public void setPoisList(PoiList list) {
		mList = list;
	}

	/**
	 * Turns a position into the id of the poi there at call time, so later sorting of the list
	 * does not move the selection to another poi.
	 */
	public void setSelectedIndex(int index) {
		if (mList == null)
			mSelectedId = -1;
		else
			mSelectedId = mList.get(index).getId();
	}

	public void setSelectedId(int selected) {
		mSelectedId = selected;
	}

	public int getSelectedId() {
		return mSelectedId;
	}

	public Poi getSelectedPoi() {
		int index;
		Poi poi = null;
		if (mList != null && mSelectedId != -1) {
			index = mList.indexOfPoiById(mSelectedId);
			// An index of -1 is treated as not found and leaves the result null.
			if (index != -1)
				poi = mList.get(index);
		}
		return poi;
	}

	public void clearSelection() {
		mSelectedId = -1;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList == null ? 0 : mList.get(position).getId();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = new PoiRenderer(mContext);
		((PoiRenderer)convertView).refresh(mList.get(position), "", mHttpManger, mHttpOrigin);
		return convertView;
	}

}
