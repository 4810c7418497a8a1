/*
 * Shows one POI as a list row: the constructors inflate the item layout into the view and keep its
 * icon, title and subtitle views, and refresh fills them from a Poi. When the POI has no image
 * yet, refresh shows a placeholder and, if given an HttpManager, asks for the image, so a later
 * refresh can show it.
 */
package biz.velnovia.wa_lib.pois;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import biz.velnovia.wa_lib.service.Costants;
import biz.velnovia.walkingaboutlib.R;

import com.talbetro.httpman.HttpManager;

public class PoiRenderer extends FrameLayout {
	//gestisce il rendering di un poi associato nella vista della lista
	
	private ImageView	pIcon =null;
	private TextView	pTitleText =null;
	private TextView	pSubtitleText =null;

	public PoiRenderer (Context context, AttributeSet attr) {
        super(context, attr);
        
	    innerConstructor(context);
	}

    public PoiRenderer(Context context) {
        super(context);
        
	    innerConstructor(context);
	}

	private void innerConstructor(Context context) {
		// List row params: full width, height wrapping content.
		AbsListView.LayoutParams my_pars =new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
	    this.setLayoutParams(my_pars);

	    LayoutInflater inflater =LayoutInflater.from(context); 
	    // Passing this as root attaches the layout's views as children, so the findViewById calls
	    // below find them; refresh needs all three fields set.
	    inflater.inflate(R.layout.poiitem, this);

	    pIcon =(ImageView)findViewById(R.id.PoiItemIcon);
	    pTitleText =(TextView)findViewById(R.id.PoiItemText1);
	    pSubtitleText =(TextView)findViewById(R.id.PoiItemText2);
	}

	public void refresh(Poi poi, String prefix, HttpManager http, int origin) {
		// A null poi resets icon and title only; the subtitle keeps its earlier text.
		if (poi==null) {
			pIcon.setImageResource(R.drawable.icon);
    		pTitleText.setText("Non definito");
		} else {
			if (poi.hasMainImage()) {
				pIcon.setImageBitmap(poi.getMainImage());
			} else {
				if (http != null) {
					//sollecita il download dell'immagine per la POI
					poi.makeMainImageRequest(http, origin, 64);
				}
				pIcon.setImageResource(R.drawable.globe_48);
			}
			// imposta il titolo
    		String text =prefix +" "+poi.getTitle();
    		pTitleText.setText(text);
    		// imposta il sottotitolo
    		text ="";
    		// Distance and rounded bearing show only once a reference is set; e.g. 1250.0 m and
    		// 47.6 degrees give "Dist:1km 250m Bering: 48°".
    		if (poi.getIsReferenced()) {
    			text =text +"Dist:" +Costants.writeDistance(poi.getDistanceFromRef());
    			text =text +" Bering: "+Math.round(poi.getDeltaBearingFromRef())+"\u00b0";
    		}
    		pSubtitleText.setText(text);
    	}
	}
	
	
}
