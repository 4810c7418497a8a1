package biz.velnovia.wa_lib.pois;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import biz.velnovia.wa_lib.service.ConnectionServ;

import com.talbetro.httpman.HttpManager;
import com.talbetro.utils.Angle;
import com.talbetro.utils.Orientation;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoiRulesTest {

	static JSONObject poi(int id, double lat, double lng, String extra) throws Exception {
		return new JSONObject("{\"poiId\":" + id + ",\"nome\":\"P" + id + "\",\"latitudine\":" + lat + ",\"longitudine\":" + lng
				+ ",\"quota\":null,\"attrs\":null" + extra + "}");
	}

	static Location at(double lat, double lng) {
		Location l = new Location("test");
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	@Test
	public void parsing() throws Exception {
		Poi full = new Poi(poi(1, 40.5, 14.25, ",\"descrizione\":\"a\",\"descrizione2\":\"b\",\"immagine_copertina_big\":7,"
				+ "\"images_t\":[3,4],\"images\":[5],\"attrs\":[{\"atnName\":\"relations\",\"atnText\":\"Vedi\",\"attText\":\"9\"}]"));
		assertEquals("a", full.getShortDescr());
		assertEquals(0, full.getLocation().getAltitude(), 0);
		assertEquals(7, full.getMainImageId());
		assertEquals(2, full.getImageThumbnailCount());
		assertEquals(1, full.getImagesCount());
		assertEquals("9", full.getAttributes().get("relations"));
		assertEquals("Vedi", full.getAttributeLabel(0));

		assertEquals(8, new Poi(poi(2, 0, 0, ",\"immagine_copertina\":\"8\"")).getMainImageId());
		Poi bad = new Poi(poi(3, 0, 0, ",\"immagine_copertina\":\"x\""));
		assertEquals(0, bad.getMainImageId());
		assertFalse(bad.makeMainImageRequest(new HttpManager(), 1, 64));
		assertNull(bad.makeImageThumbnailRequest(0));

		full.fromJsonMedia(new JSONObject("{\"module\":{\"media\":[{\"id\":301},{\"id\":302}]}}"));
		assertEquals(302, full.getMediaArray()[1].getId());

		PoiList list = new PoiList();
		list.add(full);
		list.parseServerResponse(new JSONObject("{\"module\":{\"pois\":[" + poi(4, 0, 0, "") + ",{\"poiId\":null}]}}"));
		assertEquals(1, list.size());
		assertEquals(4, list.get(0).getId());
	}

	@Test
	public void referencingAndOrdering() throws Exception {
		PoiList list = new PoiList();
		Poi far = new Poi(poi(1, 41.0, 14.0, ""));
		Poi east = new Poi(poi(2, 40.0, 14.01, ""));
		Poi north = new Poi(poi(3, 40.001, 14.0, ""));
		list.add(far);
		list.add(east);
		list.add(north);
		Orientation facingEast = new Orientation();
		facingEast.setFromSensors(new float[] { 90, 0, 0 });
		list.setReference(at(40.0, 14.0), facingEast);
		assertEquals(111, north.getDistanceFromRef(), 0);
		assertEquals(-90, north.getDeltaBearingFromRef(), 0.5);
		assertEquals(0, east.getDeltaBearingFromRef(), 0.5);
		Collections.sort(list);
		assertSame(north, list.get(0));
		assertSame(far, list.get(2));
		assertSame(north, list.findNearestPoi());
		assertEquals(2, list.indexOfPoiById(1));

		far.setReference(null, null);
		assertFalse(far.getIsReferenced());
		assertTrue(far.compareTo(north) > 0 && north.compareTo(far) < 0 && far.compareTo(far) == 0);
	}

	@Test
	public void angles() {
		assertEquals(20, Angle.rotation(350, 10), 0);
		assertEquals(-20, Angle.rotation(10, 350), 0);
		assertEquals(-90, Angle.rotation(0, -90), 0);
		assertEquals(180, Angle.rotation(0, 180), 0);
		assertEquals(10, Angle.normalize(730), 0);
		assertEquals(350, Angle.normalize(-370), 0);
	}

	@Test
	public void requestUrls() {
		String base = ConnectionServ.JSON_URL + "?m=geopoi&p=ffilterpoi&lat=40.5&lng=14.25&rng=500";
		assertEquals(base, new PoiList().makeUpdateRequest(40.5, 14.25, 500, 0, -1, null, -1, -1).getUri());
		assertEquals(base + "&key=san+gennaro&filter=3&tresh=70&d1=136",
				new PoiList().makeUpdateRequest(40.5, 14.25, 500, 0, 136, "san gennaro", 3, 70).getUri());
		assertEquals(ConnectionServ.API_JSON_URL + "?r=api/user/checkFreeEmail&addr=a",
				ConnectionServ.requestApiUrl("user/checkFreeEmail", "addr=a"));
		assertEquals(ConnectionServ.IMAGE_URL + "?im=5&w=64", ConnectionServ.requestImageThumbUrl(5, 64));
		assertEquals(ConnectionServ.API_JSON_URL + "?r=image/thumb&w=96&h=48&id=5", ConnectionServ.requestNewImageUrl(5, 96, 48));
		assertEquals(ConnectionServ.JSON_URL + "?m=group&p=null&a=autosubscribe&d1=136",
				ConnectionServ.requestUrl("group", "null", "autosubscribe", "d1=136"));
	}
}
