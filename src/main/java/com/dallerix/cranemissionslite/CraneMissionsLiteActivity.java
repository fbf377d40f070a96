/*
 * Hosts the Unity game as its Android activity and gives the Unity side public methods to call:
 * store links, version and device info, analytics events, the unlock state and preference export.
 * On create it checks once whether a companion unlock package signed with the same key is
 * installed, and keeps the result in mUnlockAll for unlockAllUnity. Each start reports analytics
 * and classifies the user by install age and play frequency, which are kept in shared preferences.
 * Each stop ends the analytics session and copies the package-named preferences into a
 * world-readable export file. Methods that touch the UI or analytics post their work with
 * runOnUiThread.
 */
package com.dallerix.cranemissionslite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.google.analytics.tracking.android.EasyTracker;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;

public class CraneMissionsLiteActivity extends UnityPlayerActivity {
	public final static String LogTag = "CraneMissionsLite";
	private boolean mUnlockAll;
    private Handler mHandler; 

    /**
     * Sets mUnlockAll to true only when the unlock package exists and its signature matches this
     * app's. A missing package makes createPackageContext throw, the empty catch absorbs it, and
     * the flag stays false.
     */
    private void checkAllowAll(){
        //check for an allow all version
        mUnlockAll = false;
        try 
        {
        	String unlockpackage = "com.dallerix.unlockallcranemissions";	
        	Context unlockcontext = createPackageContext(unlockpackage,Context.CONTEXT_IGNORE_SECURITY);
        	if (unlockcontext.getApplicationInfo() != null
        			&& getPackageManager().checkSignatures(getPackageName(), unlockpackage) == PackageManager.SIGNATURE_MATCH)
        	{
        		mUnlockAll = true;
        	}
        }catch (Exception e){}
    }
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once per activity creation, so an unlock package installed while the activity is
        // running is only seen on the next create.
        checkAllowAll();
        mHandler = new Handler();
    }
    
    @Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the analytics session spans start to stop.
		EasyTracker.getInstance().activityStart(this);

		Log.v(LogTag,"Package Name "+ getPackageName());
		trackUserType();
		trackVersion();
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this); 
		// The export runs on every stop, so the export file holds the preferences as they were
		// when the activity last stopped.
		exportPreferences4FullVersion(); 
	}  
   
	/**
	 * Sends the version name as an event label with value 0. Any lookup failure is swallowed and
	 * nothing is sent.
	 */
	private void trackVersion(){   	   
       //track version of the program used.
      try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pinfo.versionName;
            trackEvent("Version","started",""+versionName,0);
         }catch (Exception e){}	
	}
	
	/**
	 * Puts the user into an install-age bucket and a start-frequency bucket and sends both as one
	 * UserClass event with value 1.
	 */
	private void trackUserType(){
 		// find install time using shared preferences
	   		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	   		
	   		// The first-start time is written once under this key, in the activity-level file from
	   		// getPreferences, and is never overwritten.
	   		String StartTimeKey  = "FirstStartTime";
	   		long firststarttime; 
	   		if (prefs.contains(StartTimeKey) == false){
	   			SharedPreferences.Editor edit = prefs.edit(); 
	   			firststarttime = System.currentTimeMillis();
	   			edit.putLong(StartTimeKey, firststarttime);		
	   			edit.commit();
	   		}else{	   			
	   			firststarttime = prefs.getLong(StartTimeKey, 0);
	   		}
	   		
	   		// count the distinct days on which the game was started
	   		long mssinceinstall = System.currentTimeMillis() - firststarttime;
	   		// Days are whole 24-hour periods counted from the first start, not calendar days;
	   		// integer division rounds down, so 47 hours gives 1.
	   		long dayssinceinstall = mssinceinstall/(24L*60L*60L*1000L);
	   		String DaysPlayedCounter	= "DayPlayedCounter";
	   		String LastDayPlayed 		= "LastDayPlayed";
	   		// The defaults start the counter at 1 with last day 0, so the first day counts as one
	   		// played day without any write.
	   		long daysplayed = prefs.getLong(DaysPlayedCounter, 1);			
	   		long lastdayplayed = prefs.getLong(LastDayPlayed, 0);			
	   		
	   		// Example: starts on day 0 keep the count at 1. A start on day 3 sees 0 != 3, raises
	   		// the count to 2 and records day 3; further starts that day add nothing.
	   		if (lastdayplayed != dayssinceinstall){
	   			daysplayed += 1L;
	   			SharedPreferences.Editor edit = prefs.edit(); 
	   			edit.putLong(DaysPlayedCounter, daysplayed);			
	   			edit.putLong(LastDayPlayed, dayssinceinstall);					
	   			edit.commit();
	   		}
	   		double daysinceinstalldouble = (mssinceinstall)/(24.0d*60.0d*60.0d*1000.0d);
	   		// Example: 3.5 days since install over 2 played days gives 1.75, which falls in the B
	   		// bucket below.
	   		double avgsdaysbetweenstarts = daysinceinstalldouble / daysplayed;
	   		
	  		String frequtype="";
	  
	  	 	// The average is negative only when the clock reads earlier than the stored first
	  	 	// start.
	  	 	if (avgsdaysbetweenstarts < 0){
	  	 		frequtype = "Invalid Type";
	  	 	}else if (avgsdaysbetweenstarts < 1.2){
	  	 		frequtype = "A-FrequType:Every 1.2d";
	  	 	}else if (avgsdaysbetweenstarts < 4){
	  	 		frequtype = "B-FrequType:Every 4d";
	  	 	}else if (avgsdaysbetweenstarts < 8){
	  	 		frequtype = "C-FrequType:Every 8d";
	  	 	}else if (avgsdaysbetweenstarts < 15){
	  	 		frequtype = "D-FrequType:Every 15d";
	  	 	}else if (avgsdaysbetweenstarts < 30){
	  	 		frequtype = "E-FrequType:Every 30d";
	  	 	}else {
	  	 		frequtype = "F-FrequType:>30d";
	  	 	}
	  	 	
	  	 	String installstype;
	  	 	// First-start times of zero or less, and ages outside 0 to 10000 days, are Invalid.
	  	 	// The other checks rise in order, so each branch covers the span up to its bound; for
	  	 	// example, 10 days gives C-InstallType.
	  	 	if ( firststarttime <= 0 || dayssinceinstall < 0 || dayssinceinstall > (10*1000)){
	  	 		installstype = "Invalid";
	  	 	}else if (dayssinceinstall == 0){
	  	 		installstype = "A-InstallType:0d";
	  	 	}else if (dayssinceinstall < 7){
	  	 		installstype = "B-InstallType:1-7d";
	  	 	}else if (dayssinceinstall < 30){
	  	 		installstype = "C-InstallType:7-30d";
	  	 	}else if (dayssinceinstall < 90){
	  	 		installstype = "D-InstallType:30-90d";
	  	 	}else if (dayssinceinstall < 365){
	  	 		installstype = "E-InstallType:90-365d";
	  	 	}else if (dayssinceinstall < 365*2){
	  	 		installstype = "F-InstallType:365-730d";
	  	 	}else {
	  	 		installstype = "G-InstallType:>730d";
	  	 	}
	  	 	trackEvent("UserClass",installstype,frequtype,1);
	}
	
	@Override
	protected void onDestroy ()
	{
		super.onDestroy();
	}
		

   
	/**
	 * Opens the store page of the full version, passing a referrer
	 * with the given ad identifier.
	 */
	public void buyCraneMissionsUnity(final String adidentifier)
	{
		// The intent is started on the UI thread through runOnUiThread, whichever thread calls
		// this method.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				String packagename = "com.dallerix.cranemissions";
				
			    Intent intent = new Intent(Intent.ACTION_VIEW);
			    
				// The utm parameters are already percent-encoded, but adidentifier is appended
				// as-is as the content value.
				String referrer = "&referrer=utm_source%3Dcranelite%26utm_medium%3Dapp%26utm_content%3D";
				referrer += adidentifier;
				
				intent.setData(Uri.parse("market://details?id="+packagename+referrer));
	            startActivity(intent);
	    	}//end run
	    });
	}

	/**
	 * Opens the store page of this app so the user can rate it.
	 */
	public void rateItUnity()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
			    // Points the store view at this app's own package.
			    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
			    startActivity(intent);
	    	}//end run
	    });
	}
	
	/**
	 * Only String, Float, Integer, Long and Boolean values are carried over; a value of any other
	 * type is logged and left out of dst.
	 */
	private void CopyPrefs(SharedPreferences src, SharedPreferences dst){
		SharedPreferences.Editor edst = dst.edit();
		edst.clear();
		Map<String,?> m = src.getAll();
		
		Log.v(LogTag,"Printing sharedpref file");
    	for (String key : m.keySet()){
    		Log.v(LogTag,"Checking " +key);
    		// dst is cleared on commit, so every key is copied
    		Object value = m.get(key);
    		if ( value instanceof String){
     			Log.v(LogTag,"Adding String "+key +":"+value);
    			edst.putString(key, (String)value);
       		}else if ( value instanceof Float){
    			Log.v(LogTag,"Adding Float" +key +":"+value);
    			edst.putFloat(key, (Float)value);
    		}else if ( value instanceof Integer){
    			Log.v(LogTag,"Adding Integer "+key +":"+value);
    			edst.putInt(key, (Integer)value);
    		}else if ( value instanceof Long){
    			Log.v(LogTag,"Adding Long "+key +":"+value);
    			edst.putLong(key, (Long)value);
		    }else if ( value instanceof Boolean){     	
    			Log.v(LogTag,"Adding  Boolean "+key +":"+value);
    			edst.putBoolean(key, (Boolean)value);
    		}else{
    			Log.v(LogTag,"Not adding Unknown" +key +":"+value);
    		}
    	}
	  	edst.commit();
	}
	
	/**
	 * The source is the file named after the package, not the activity-level file that
	 * trackUserType writes, so the install-tracking keys are not exported.
	 */
	private void exportPreferences4FullVersion(){
	    SharedPreferences prefs = getSharedPreferences(getPackageName(),Context.MODE_PRIVATE);
	    // readable by the full version
	    SharedPreferences worldprefs = getSharedPreferences(getPackageName()+".export",Context.MODE_WORLD_READABLE);
	    CopyPrefs(prefs,worldprefs);
	}
	
	/**
	 * Returns 0 when the package lookup fails; getVersionCodeUnity behaves the same way.
	 */
	public int getVersionCode(){
		int i = 0;
	    try {
	        PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
	        i = pi.versionCode;
	    } catch (Exception e) {
	    }
	    return i;
	}
	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public String getVersionNameUnity(){
		String s = "";
	    try {
	        PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
	        s = pi.versionName;
	    } catch (Exception e) {
	    }
	    return s;
	}
	public int getVersionCodeUnity(){
		int i = 0;
	    try {
	        PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
	        i = pi.versionCode;
	    } catch (Exception e) {
	    }
	    return i;
	}
	/* ================================================================================================ 
	 * 
	 * Google Analytics
	 */
    
	// ================================================================================================

    private void trackPageView(String pageName){
		EasyTracker.getTracker().trackView(pageName);
	}
	
	private void trackEvent(String category, String action, String label, int value){
		// The int value is boxed into a Long for the tracker call.
		EasyTracker.getTracker().trackEvent(category, action, label, new Long(value));
	}
	
	/**
	 * Builds a colon-separated string with a leading colon: manufacturer, product, OS release and
	 * pixel size as width-height. For a 720 by 1280 display it ends in ":720-1280".
	 */
	public String GetDeviceInfoUnity(){
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    Display display = getWindowManager().getDefaultDisplay();
	    display.getMetrics(displaymetrics);
	   
	    String device = ":"+android.os.Build.MANUFACTURER;
	    device += ":"+android.os.Build.PRODUCT;
	    /*Android Version*/
	    device += ":"+android.os.Build.VERSION.RELEASE;
	    device += ":"+displaymetrics.widthPixels+"-"+displaymetrics.heightPixels;

	    return device; 
	}
	
	public void trackEventUnity(final String category, final String action, final String label, final int value){
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				trackEvent(category,action,label,value);
			}           	
		});
	}
	
	/**
	 * Only pagename is used; allowads and dontremovead have no effect here.
	 */
	public void setPageUnity(final String pagename, boolean allowads, boolean dontremovead){
		runOnUiThread(new Runnable(){
			
			@Override
			public void run() {
				trackPageView(pagename);
			}           	
		});
	}
	/**
	 * Returns the result of the check made in onCreate.
	 */
	public boolean unlockAllUnity(){
		return mUnlockAll;
	}
	/**
	 * Lets the Unity side export on demand, on top of the export done in onStop.
	 */
	public void exportPreferencesUnity(){
		runOnUiThread(new Runnable(){			
			@Override
			public void run() {
				exportPreferences4FullVersion();
			}           	
		});
	}
	
	/* ================================================================================================ 
	 * Stubs
	 */
	public boolean isAdShownUnity() { return false; }
	/**
	 * Ad hooks with fixed results: no ad is shown, sizes are zero and the enable, disable and
	 * fullscreen calls do nothing.
	 */
	public void disableAdUnitUnity() {}
	public void enableAdUnitUnity() {}
	public void considerFullscreenAdUnity() {	}
	public boolean isFullVersionUnity() { return true; }
	public int getAdWidth(){return 0;}
	public int getAdHeight(){return 0;}
	public int getAdWidthUnity(){return 0;}
	public int getAdHeightUnity(){return 0;}

	//------------------------------------------------------------------------------------------
	// Billing stubs
	public boolean isBillingSupportedUnity()	{ return false;	}
	/**
	 * Billing hooks with fixed results: every article reports as bought, purchase and restore do
	 * nothing, and no updated item is ever pending.
	 */
	public boolean isArticleBoughtUnity(final String article) { return true; }
	public void purchaseArticleUnity(final String article) {}
	public void restorePurchasesUnity() {	}
	public boolean hasUpdatedItemUnity()	{ return false;	}
	public String popLastUpdatedItemUnity(){ return ""; }
	//------------------------------------------------------------------------------------------
}
