package biz.velnovia.wa_lib.pois;

/**
 * One interest filter from the server. A new PoiFilter is the "no filter" choice: id -1, sum 0.
 */
public class PoiFilter {

	private int pId = -1;
	private String pName = "";
	private double pSum = 0;

	public int getId() {
		return pId;
	}

	public void setId(int id) {
		pId = id;
	}

	public String getName() {
		return pName;
	}

	public void setName(String name) {
		pName = name;
	}

	/**
	 * A double, so the seek-bar factor in WalkingAboutActivity.onClick is not floored.
	 */
	public double getSum() {
		return pSum;
	}

	/**
	 * The int widens into the double field, so getSum returns whole values that are not floored.
	 */
	public void setSum(int sum) {
		pSum = sum;
	}

}
