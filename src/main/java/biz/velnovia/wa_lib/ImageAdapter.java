/*
 * Feeds a gallery-style view with one fixed-size image per entry of a bitmap array supplied from
 * outside. A null entry falls back to the logo drawable. The item and the id of a position are the
 * position itself. The adapter also keeps a selected index that callers read and write but that
 * getView does not use.
 */
package biz.velnovia.wa_lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import biz.velnovia.walkingaboutlib.R;

public class ImageAdapter extends BaseAdapter  {
	
    private Context mContext;
    private int mItemSelected=0;
    private Bitmap mImages[]=null;
    private int mGalleryItemBackground;

    public ImageAdapter(Context c,AdapterView<?> ga) {
        mContext = c;
        // Takes the first attribute of the styleable as the item background resource id, with 0 if
        // it is absent. It then recycles the TypedArray.
        TypedArray a = mContext.obtainStyledAttributes(R.styleable.Gallery1);
        mGalleryItemBackground = a.getResourceId(0, 0);
        a.recycle();

    }

    public int getItemSelected() {
		return mItemSelected;
	}

	public void setItemSelected(int itemSelected) {
		this.mItemSelected = itemSelected;
	}

	public void setImagesArray(Bitmap[] bar) {
		mImages=bar;
		// Makes the attached view query the count and the item views again.
		this.notifyDataSetChanged();
    }
    
    public int getCount() {
    	// Before any array is set the count is 0, so no views are requested.
    	return mImages!=null?mImages.length:0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = new ImageView(mContext);

        if (mImages[position]!=null) {
            imageView.setImageBitmap(mImages[position]);
        } else {
        	imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.logo));
        }
        // Each item is 150 by 150, and FIT_XY stretches the bitmap to that size whatever its
        // aspect ratio.
        imageView.setLayoutParams(new Gallery.LayoutParams(150, 150));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundResource(mGalleryItemBackground);

        return imageView;
    }

}
