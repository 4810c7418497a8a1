package biz.velnovia.wa_lib.service;

import java.util.Date;

public final class Costants {
	
	/**
	 * For example, 3725 gives "1h 2m 5s". A negative input gives mixed signs: -1 gives "-1h 59m
	 * 59s".
	 */
	static public final String writeTimeElapsed(int seconds)
	{
		// scrive un tempo trascorso in secondi nel formato xh ym zs
		long min = Math.round(Math.floor(seconds/60.0));
		long sec = seconds - (min*60);
		long hou = Math.round(Math.floor(min/60.0));
		min = min - (hou*60);
		return hou+"h "+ min+"m "+ sec +"s";
	}
	
	static public final String writeDistance(float meters)
	{
		//scrive una distanza espressa in metri nel formato xxx km zzz m
		String s="";
		// For example, 1500.4 gives "1km 500m". 999.6 gives "1000m", because rounding happens
		// after the km split. Under 0.5 the result is "".
		long km = Math.round(Math.floor(meters/1000.0));
		long mt = Math.round(meters - (km*1000));
		if (km>0) s=s+km+"km";
		if (km>0 && mt>0) s=s+" ";
		if (mt>0) s=s+mt+"m";
		return s;
	}
	  
	static public final String speakDistance(float meters)
	{
		//scrive una distanza espressa in metri nel formato xxx chilometri e zzz metri
		String s="";
		// Same splitting and rounding as writeDistance, so under 0.5 the result is empty.
		long km = Math.round(Math.floor(meters/1000.0));
		long mt = Math.round(meters - (km*1000));
		if (km>0) s=s+km+" chilometri";
		if (km>0 && mt>0) s=s+" e ";
		if (mt>0) s=s+mt+" metri";
		return s;
	}
	  
	static public final Date parseMysqlDate(String date) 
		//legge una data nel formato MySQL datetime yyyy-mm-dd hh:MM:ss
		{
		// Needs exactly "date time" separated by a space. A missing part throws
		// ArrayIndexOutOfBoundsException, and non-numeric fields throw NumberFormatException. The
		// result is in the local time zone.
		String[] datetime =date.split(" ");
		String[] ymd =datetime[0].split("-");
		String[] hms =datetime[1].split(":");
		// tutti i campi insieme (e millisecondi a zero): un giorno che manca nel mese di oggi non
		// scivola nel mese dopo
		return new Date(Integer.parseInt(ymd[0])-1900, Integer.parseInt(ymd[1])-1, Integer.parseInt(ymd[2]),
				Integer.parseInt(hms[0]), Integer.parseInt(hms[1]), Integer.parseInt(hms[2]));
	}

	  /**
	   * Rounds to 5 decimal places; for example, 12.3456789 gives "12.34568".
	   */
	  public static String round6(float d) {
		  return Float.toString((float)(Math.round(100000.0*d)/100000.0));
	  }

	  public static String round6(double d) {
		  // The result is cast to float, so large coordinates keep only about 7 significant
		  // digits.
		  return Float.toString((float)(Math.round(100000*d)/100000.0));
	  }

}
