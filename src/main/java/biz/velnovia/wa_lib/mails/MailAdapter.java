/*
 * Shows a MailsList in a ListView, drawing each row with a MailRenderer and tracking one selected
 * row by its position. The constructor attaches the adapter to the view at once, so the view shows
 * whatever list setList installs later, and getSelectedItem reads the selection back against that
 * current list.
 */
package biz.velnovia.wa_lib.mails;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class MailAdapter extends BaseAdapter {

	private Context pContext;
	private ListView pView;
	private MailsList pList = null;
	/**
	 * A list position, with -1 meaning no selection; setList does not reset it, so it keeps its
	 * index when the list is swapped.
	 */
	private int pSelected = -1;

	public MailAdapter(Context ctx, ListView view) {
		pContext = ctx;
		pView = view;
		pView.setAdapter(this);
	}

	public MailsList getList() {
		return pList;
	}

	public void setList(MailsList list) {
		pList = list;
	}

	public Mail getMessage(int pos) {
		return pList == null ? null : pList.get(pos);
	}

	public int getSelected() {
		return pSelected;
	}

	public void clearSelection() {
		pSelected = -1;
	}

	public void setSelected(int selected) {
		pSelected = selected;
	}

	public Mail getSelectedItem() {
		return (pList == null || pSelected == -1) ? null : pList.get(pSelected);
	}

	@Override
	public int getCount() {
		return pList == null ? 0 : pList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the mail's id boxed as an Integer rather than the Mail itself, and 0 when no
		// list is set.
		return pList == null ? 0 : pList.get(position).getId();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {  
		// Reused rows arrive as MailRenderer instances and are only refilled, not rebuilt.
		if (convertView == null)
			convertView = new MailRenderer(pContext);
		((MailRenderer)convertView).refresh(pList.get(position), pContext);
		return convertView;
	}

}
