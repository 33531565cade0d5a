/*
 * Runs a full-screen WebView above a Bottoniere tab bar inside contenitore, and each tab touch
 * loads one of the five urlTab pages. A progress dialog opens when a navigation starts and closes
 * in onPageFinished; the PD flag keeps the two in step. Fullscreen web content goes through the
 * WebChromeClient, which swaps contenitore for mCustomViewContainer. The back key first closes
 * that view, then steps back through the history, then leaves. The web history and tabSelected are
 * saved in onSaveInstanceState and read back in onCreate.
 */
package me.pushapp.fantagazzetta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.arellomobile.android.push.PushManager;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends Activity {

	static String push_application_code="XXXXX-XXXXX";
	WebView webView;
	String TAG="MAINACTIVITY";
	Bottoniere bottoniere;
	int tabSelected=0;
	LinearLayout contenitore;
	ProgressDialog pd;
	/**
	 * True while pd is showing; apri_progress and kiudi_progress check it so that at most one
	 * dialog is open at a time.
	 */
	boolean PD=false;
	boolean inHome=false;
	/**
	 * 1000*60*60 milliseconds, one hour.
	 */
	private final int MINTIME=1000*60*60;
	private String tag_to_go_back_fast="/articolo.vbhtml?id";
	public String urlTab[]={"http://m2.calcio-mobile.example/","http://m2.calcio-mobile.example/video.vbhtml",
			"http://m2.calcio-mobile.example/probabili-formazioni.vbhtml","http://m2.calcio-mobile.example/voti.vbhtml","http://m2.calcio-mobile.example/live.vbhtml"};
	/**
	 * Taken from urlTab[0] when the object is built; onBackPressed compares lastUrlLoaded with it
	 * to decide whether to leave.
	 */
	public String urlHome=urlTab[0];
	boolean ultimata=false;
	/**
	 * Holds the URL of the last finished page; while empty it matches no home URL.
	 */
	String lastUrlLoaded="";
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestFeature must come before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE); 

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		
		// Push is set up only when that package is installed; the launch intent is then checked
		// for a push event to show.
		if (isPackageExists("com.google.android.gsf"))
		{
        PushManager pushManager = new PushManager(this, push_application_code, "YOUR_GCM_SENDER_ID" );
        pushManager.onStartup( this );
        checkMessage(getIntent());
		}
        else
        	Log.e("SpashAct","Niente push qui");
		setContentView(R.layout.activity_main);
		contenitore=(LinearLayout)findViewById(R.id.contenitore);
		
		
		
		
		
		webView=new WebView(this);
		
		
		

		WebViewClient webViewClient= new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the link itself. loadUrl calls do not pass
				// through here, so click_bottoniere and onCreate open the progress dialog
				// themselves.
				apri_progress();
				return false;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// Records the page for the back-key check before the dialog is closed.
				lastUrlLoaded=url;
				kiudi_progress();
			}

		};

		FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams (
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
		
		mCustomViewContainer =  (FrameLayout)findViewById(R.id.fullscreen_custom_content);
		
		
		WebChromeClient webChromeClient=new WebChromeClient(){
			public void onShowCustomView(View view,  CustomViewCallback callback) {
				
				// Only one custom view is shown at a time; a second request is turned down at once
				// through its own callback.
				if (mCustomView != null) {
					callback.onCustomViewHidden();
					return;
				}

				mCustomViewContainer.addView(view, COVER_SCREEN_GRAVITY_CENTER);
				mCustomView = view;
				mCustomViewCallback = callback;
				// The web view and tab bar are hidden while the fullscreen content covers the
				// screen.
				contenitore.setVisibility(View.GONE);
				mCustomViewContainer.setVisibility(View.VISIBLE);
				mCustomViewContainer.bringToFront();
			}

			// Undoes onShowCustomView and only then tells the WebView, through the saved callback,
			// that the view is gone.
			public void onHideCustomView() {
				if (mCustomView == null)
					return;

				mCustomView.setVisibility(View.GONE);
				mCustomViewContainer.removeView(mCustomView);

				mCustomView = null;
				mCustomViewContainer.setVisibility(View.GONE);
				mCustomViewCallback.onCustomViewHidden();

				contenitore.setVisibility(View.VISIBLE);
			}
			

		};
		
		
		
		
		
		
		webView.setWebViewClient(webViewClient);
		
		
		
		webView.setWebChromeClient(webChromeClient);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		LinearLayout.LayoutParams laypar=new 
				LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Weight 1, against the bar's weight 0, gives the web view whatever space the bar leaves
		// in contenitore.
		laypar.weight=1;
		laypar.height=200;
		webView.setLayoutParams(laypar);
		webView.getSettings().setJavaScriptEnabled(true);
		contenitore.addView(webView);

		bottoniere=new Bottoniere(this);
		LinearLayout.LayoutParams laypar1=new 
				LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int[] dim=get_size();
		Log.e("dimensioni = ", Arrays.toString(dim));
		boolean portrait=true;
		// Width at least equal to height counts as landscape, so a square display uses the
		// landscape bitmaps.
		if (dim[0]>=dim[1])
		{
			portrait=false;
		}
		
		bottoniere.set_portrait(portrait);
		// The height keeps the bitmap's 94-to-width proportion, using the same 639 and 1041 as
		// Bottoniere: a 720 px portrait width gives 720*94/639 = 105, and a 1280 px landscape
		// width gives 1280*94/1041 = 115.
		laypar1.height=portrait?dim[0]*94/639:dim[0]*94/1041;
		laypar1.weight=0;
		bottoniere.setLayoutParams(laypar1);
		contenitore.addView(bottoniere);
		
		
		bottoniere.setOnTouchListener(new
				View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int tab=bottoniere.click(event);
						if (tab!=-1)
							click_bottoniere(tab);
						// Returning false leaves the event unconsumed.
						return false;
					}});

		// A fresh start loads the home page; a re-created activity restores its web history
		// instead of reloading.
		if (savedInstanceState==null){


			
			apri_progress();
			webView.loadUrl(urlHome);
		}
		else 
		{
			webView.restoreState(savedInstanceState);
			int tab=savedInstanceState.getInt("tabSelected");
			// Both the bar and tabSelected get the restored index, so the next save keeps it.
			tabSelected=tab;
			bottoniere.set_selected(tab);
			Log.e("main", "restora stato, tabSelected da bundle = "+Integer.toString(tab));
		}
	}
	public void click_bottoniere(int tab)
	{
		Log.e("click_bottoniere()","cosa = "+Integer.toString(tab)+" carica url: "+ urlTab[tab]);
		// Stored so that onSaveInstanceState can keep the tab; the dialog is opened before the
		// load starts.
		tabSelected=tab;
		ultimata=false;
		apri_progress();
		webView.loadUrl(urlTab[tab]);
	}
	/**
	 * True when there is an active network that is connected or connecting; no active network
	 * means false.
	 */
	public boolean connesso(){

		ConnectivityManager cm =  
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Any orientation other than portrait switches the bar to its landscape bitmaps.
		bottoniere.set_portrait(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT);
		Log.e("configuration","changed mammt");
		super.onConfigurationChanged(newConfig);
	}
	protected void onResume() {
		Log.e("ON RESUME", "RESUMA STO CAZZO");
		// The fullscreen flag is set again on every resume.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onResume();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the web history next to tabSelected, which onCreate reads back under the same key.
		webView.saveState(outState);
		outState.putInt("tabSelected", tabSelected);
		Log.e("onSaveInstanceState","mammt");
	}

	/**
	 * Walks the whole list of installed applications and stops at the first exact package-name
	 * match.
	 */
	public boolean isPackageExists(String targetPackage){
		PackageManager pm=getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);

		boolean exists=false;
		Log.e("asdasd", "n packages = "+Integer.toString(packages.size()));
		for (ApplicationInfo packageInfo : packages) {
			if(packageInfo.packageName.equals(targetPackage)) {
				exists=true;
				break;
			}
		}
		return exists;
	}
	private void checkMessage(Intent intent) {
		// Shows at most one toast, for the first of these extras in the order checked.
		if (null != intent) {
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
				showMessage("push message is " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
			} 
			else if (intent.hasExtra("REGISTER_EVENT")) {
				showMessage("register");
			} 
			else if (intent.hasExtra("UNREGISTER_EVENT")) {
				showMessage("unregister");
			}

			else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
				showMessage("register error");

			}

			else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
				showMessage("unregister error");
			}
		}

	}
	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The intent is set only while it is checked, then replaced with an empty one so that a
		// later getIntent does not find the push event again.
		this.setIntent(intent);
		checkMessage(intent);
		this.setIntent( new Intent());
	}

	/**
	 * Returns the display width and height in pixels, in that order.
	 */
	public int[] get_size(){
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int width = display.getWidth();  // deprecated
		@SuppressWarnings("deprecation")
		int height = display.getHeight();  // deprecated
		return new int[] {width,height};
	}
	@Override
	public void onBackPressed() {
		// Any open progress dialog is closed first, whatever the back key goes on to do.
		kiudi_progress();
		if ( mCustomView != null ) {
			mCustomView.setVisibility(View.GONE);
			mCustomViewContainer.removeView(mCustomView);

			mCustomView = null;
			mCustomViewContainer.setVisibility(View.GONE);
			mCustomViewCallback.onCustomViewHidden();

			contenitore.setVisibility(View.VISIBLE);
		}		
	    else if (webView.canGoBack() ) {
	        // goBack completes later, so lastUrlLoaded still holds the page being left when it is
	        // compared below.
	        webView.goBack();
	        
	        // se la pagina mostrata era la home si esce dall'app
	        if (lastUrlLoaded.equalsIgnoreCase(urlHome) )
	        {
	        	webView.clearHistory();
	        	webView.loadUrl("about:blank");
	        	super.onBackPressed();
	        }
	    }
	    else
	    {
	    	// The blank page is loaded before the default back action finishes the activity.
	    	webView.loadUrl("about:blank");
	        super.onBackPressed();
	    }
	}




	public void apri_progress()
	{
		if (!PD)
		{
			// HONEYCOMB_MR2 is API level 13; older versions get the default dialog theme.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
				pd=new ProgressDialog(this,ProgressDialog.THEME_HOLO_LIGHT);
			else
				pd=new ProgressDialog(this);
			pd.setMessage("Caricamento...");

			pd.setCancelable(true);
			pd.show();
			PD=true;
		}
	}
	public void kiudi_progress()
	{
		if (PD)
		{
			PD=false;
			pd.dismiss();
		}
	}
	
	
	/**
	 * mCustomView is non-null only while fullscreen web content is shown; mCustomViewCallback is
	 * the callback that goes with it.
	 */
	View mCustomView;
	FrameLayout mCustomViewContainer;
	WebChromeClient.CustomViewCallback mCustomViewCallback;
	
	
	
	
	
}
