/*
 * Checks a web server for a newer build of the running app and, when asked, downloads and opens
 * its APK. onCreate reads the app's version code and the last segment of its package name, and
 * takes the base URL from the EXTRA_APK_URL extra. After 1.5 s it fetches that URL plus the name
 * plus .txt, whose first three bytes hold a version number. If that number exceeds the installed
 * version code, the button shows it and is enabled. A click then downloads the .apk to external
 * storage on a worker thread and opens it with the APK MIME type.
 */
package com.talbetro.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talbetro.httpclient.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AppUpdateActivity extends Activity implements View.OnClickListener
{  
    public static final String EXTRA_APK_URL = "E_APKURL";
    public static final String EXTRA_APK_NAME = "E_APKNAME";
    private Handler mTimerHandler = new Handler();
    /**
     * If the package lookup fails, this default stays and onCreate trims it to dummy.
     */
    private String mPackageName="dummy.dummy";
    /**
     * Zero also serves as the marker for a failed lookup, which onCreate logs.
     */
    private int mPackageVersionCode=0;
    private String mApkUrl="";
    private String mApkName="";
    /**
     * Holds the number read from the server text file, set by checkUpdateApplication.
     */
    private int mApkVersion=0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);
        try
        {
			mPackageName=this.getPackageManager().getPackageInfo(this.getPackageName(), 0).packageName;
		    mPackageVersionCode=this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) 
        {
		}
        // Keeps only the text after the last dot, so a.b.tool becomes tool, which names both
        // server files.
        int pos=mPackageName.lastIndexOf('.');
        if(pos!=-1)
        	mPackageName=mPackageName.substring(pos+1);
    	if(mPackageVersionCode==0)
    	{
    		Log.d("AppUpdateActivity","onCreate fail to get the application version code");
    	}
    	mApkUrl=this.getIntent().getStringExtra(EXTRA_APK_URL);
    	mApkName=mPackageName;
        /*update intestation text*/
        String upt=String.format (this.getString(R.string.UpAppTextAppName),mApkName);
        ((TextView)findViewById(R.id.UpAppApplicationName)).setText(upt);
        /*define button*/
        ((Button)findViewById(R.id.UpAppActionButton)).setOnClickListener(this);
        
        // Without the URL extra no check runs, and the button keeps its layout text.
        if(mApkUrl!=null && mApkName!=null)
        {
        	mTimerHandler.postDelayed(new Runnable() 
        	{
        		@Override
        		public void run() 
        		{
        			if(checkUpdateApplication())
        			{
                        String upt=String.format (getString(R.string.UpAppActionButtonUpdate),mApkVersion);
     		        	((Button)findViewById(R.id.UpAppActionButton)).setText(upt);
                        ((Button)findViewById(R.id.UpAppActionButton)).setEnabled(true);
        			}
        			else
        			{
        				((Button)findViewById(R.id.UpAppActionButton)).setText(R.string.UpAppActionButtonNoup);
        			}
        		}
        	},
            1500);
        }
    }

	@Override
	public void onClick(final View v) 
	{
		/*the download runs on its own thread, not holding the UI for its whole length;
		  the button waits for it*/
		v.setEnabled(false);
		// updateApplication catches its own exceptions, so the button is re-enabled on the UI
		// thread whether or not the download worked.
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				updateApplication();
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						v.setEnabled(true);
					}
				});
			}
		}).start();
	}
  
    private boolean checkUpdateApplication()
    {
    	boolean retVal=false;
    	// Example: base U and name tool give U/tool.txt.
    	String apkurl=String.format("%s/%s.txt",mApkUrl,mApkName);
    	Log.d ("AppUpdateActivity","checkUpdateApplication: "+apkurl);
    	String v="";
    	try
        {
	         URL url = new URL(apkurl);
	         HttpURLConnection c = (HttpURLConnection) url.openConnection();
	         c.setRequestMethod("GET");
	         c.setDoOutput(false);
	         c.connect();
	         InputStream is = c.getInputStream();
	         int len1 = 0;
	         byte[] buffer = new byte[1024];
	         // Each read fills the buffer from index 0, so after the loop it holds the last chunk
	         // read, with a zero byte just after the data.
	         while ((len1 = is.read(buffer)) != -1) 
	         {
	        	 buffer[len1]=0;
	         }
	         is.close();
	         /*Read data from buffer*/
	         byte []vb=new byte[3];  
	         for(int i=0;i<3;vb[i]=buffer[i++]);
	         v=new String(vb).trim();
	         mApkVersion=Integer.parseInt(v);
	         Log.d ("AppUpdateActivity","VC1:"+mPackageVersionCode+" VC2:"+mApkVersion);
	         // Equal versions count as no update, so the button shows the no-update text.
	         retVal=(mApkVersion > mPackageVersionCode);
        }
        catch (IOException e) 
        {
		} catch(NumberFormatException e)
		{
			Log.d ("AppUpdateActivity",e.getMessage()+" "+v);
		}
    	// Any I/O or parse failure leaves retVal false, which also shows the no-update text.
    	return retVal;
    }
    
    private void updateApplication()
    {
        String apkname=String.format("%s.apk",mApkName);
        String apkurl=String.format("%s/%s.apk",mApkUrl,mApkName);
        try 
        {
            URL url = new URL(apkurl);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();

            // The directory is created if absent, and an existing file with the same APK name is
            // overwritten.
            String PATH = Environment.getExternalStorageDirectory() + "/download/";
            File file = new File(PATH);
            file.mkdirs();
            File outputFile = new File(file,apkname);
            FileOutputStream fos = new FileOutputStream(outputFile);

            InputStream is = c.getInputStream();

            byte[] buffer = new byte[1024];
            int len1 = 0;
            while ((len1 = is.read(buffer)) != -1) 
            {
                fos.write(buffer, 0, len1);
            }
            fos.close();
            is.close();
            // The intent points at the file just written, so the system handles it as a package to
            // install.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/"+apkname)), "application/vnd.android.package-archive");
            startActivity(intent);
        } 
        catch (MalformedURLException e) 
	        {
	            e.printStackTrace();
	        } 
        catch (IOException e) 
	        {
	            e.printStackTrace();
	        }
    }
}
