/*
 * Application class that sets up ACRA crash reporting with the @ReportsCrashes settings and starts
 * WalkingAboutServ when the process starts, before any activity binds to it.
 */
package biz.velnovia.wa_lib;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import biz.velnovia.wa_lib.service.WalkingAboutServ;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
formKey = "YOUR_ACRA_FORM_KEY")

public class WalkingAboutApp extends Application 
{
	@Override
	public void onCreate()
	{
		// Setting up Crash Reports
		ACRA.init(this);
		startService(new Intent(this,WalkingAboutServ.class));
		super.onCreate();
		Log.d("Walking", "WalkingAboutApp.onCreate");
	}
}
