/*
 * Shows a splash screen that tries to display a Presage interstitial and then opens MainActivity.
 * The lifecycle methods and the Presage callbacks drive a small state machine through updateState:
 * the first resume asks Presage for an ad and arms a five-second timeout. When Presage has no ad,
 * checkAdFallBack may load a Google publisher interstitial instead, at most about once an hour,
 * using the time stored in SharedPrefsManager. The paths end in launchNextActivity through one of
 * two Runnables posted on mHandler, and Analytics events record each outcome.
 */
package me.pushapp.fantagazzetta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.presage.Presage;
import io.presage.utils.IADHandler;

public class SplashActivity extends Activity implements IADHandler {

    private static final String TAG = "Presage";
    private static final String INTERSTITIAL = "interstitial";
    /**
     * Milliseconds to wait for a Presage answer before opening the next activity anyway.
     */
    private static final int DELAY_MAX = 5000;
    private static final int DELAY_BEFORE_ACTIVITY = 1000;
    /**
     * One hour in milliseconds (1000*60*60 = 3,600,000), the least spacing between fallback
     * interstitials.
     */
    private static final int MINTIME = 1000*60*60;

    private Intent mIntent;
    private Handler mHandler = new Handler();
    private Tracker mTracker;
    private Long lastTime;
    private PublisherInterstitialAd mInterstitialAd;
    /**
     * Set once the fallback path starts; it switches the timeout event's label from presage to
     * admob.
     */
    private boolean passback;

    private enum AD_STATE {INIT, WAITING, AD_FOUND, AD_NOT_FOUND, AD_CLOSED, AD_CLICKED}

    private AD_STATE mCurrentState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Presage gets its context and starts here, before the first onResume calls adToServe.
        Presage.getInstance().setContext(getBaseContext());
        Presage.getInstance().start();
        mCurrentState = AD_STATE.INIT;
        mIntent = new Intent(this, MainActivity.class);
        mTracker = ((FantaApplication) getApplication()).getTracker();
        passback = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume starts the ad request; a resume in AD_CLICKED re-posts the launch
        // that onPause cancelled.
        if (mCurrentState == AD_STATE.INIT)
            updateState(AD_STATE.WAITING);
        else if (mCurrentState == AD_STATE.AD_CLICKED)
            mHandler.postDelayed(mRunnableAfterResponse, DELAY_BEFORE_ACTIVITY);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing after the ad closed moves to AD_CLICKED, which cancels the pending launch, so
        // MainActivity opens only after the splash is resumed.
        if (mCurrentState == AD_STATE.AD_CLOSED || mCurrentState == AD_STATE.AD_CLICKED)
            updateState(AD_STATE.AD_CLICKED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash that is gone opens nothing: pending launches are removed, the null state makes
        // late Presage callbacks change nothing, and the fallback ad no longer reports back.
        mCurrentState = null;
        mHandler.removeCallbacks(mRunnableWaiting);
        mHandler.removeCallbacks(mRunnableAfterResponse);
        if (mInterstitialAd != null)
            mInterstitialAd.setAdListener(null);
    }

    @Override
    public void onAdFound() {
        Log.d(TAG, "Ad Found");
        updateState(AD_STATE.AD_FOUND);
    }

    @Override
    public void onAdNotFound() {
        Log.d(TAG, "Ad Not Found");
        updateState(AD_STATE.AD_NOT_FOUND);
    }

    @Override
    public void onAdClosed() {
        Log.d(TAG, "Ad Closed");
        updateState(AD_STATE.AD_CLOSED);
    }

    private void updateState(AD_STATE newState) {
        // A null state means the next activity was already launched, or the splash is gone. Late
        // callbacks then change nothing, and a late AD_FOUND is only tracked as "after".
        if (mCurrentState != null) {
            switch (newState) {
                case WAITING:
                    // Presage answers through this activity's IADHandler callbacks; if none
                    // arrives within DELAY_MAX, the timeout runnable opens the next activity.
                    Presage.getInstance().adToServe(INTERSTITIAL, this);
                    mHandler.postDelayed(mRunnableWaiting, DELAY_MAX);
                    break;
                case AD_NOT_FOUND:
                    mHandler.removeCallbacks(mRunnableWaiting);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("splash")
                            .setAction("no presage ad")
                            .build());
                    checkAdFallBack();
                    break;
                case AD_FOUND:
                    // A found ad stops the timeout; the launch then waits for onAdClosed.
                    mHandler.removeCallbacks(mRunnableWaiting);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("splash")
                            .setAction("ad displayed")
                            .setLabel("inside")
                            .build());
                    break;
                case AD_CLOSED:
                    // The check sees the old state, because the state is updated only after the
                    // switch, so a repeated close posts the launch just once.
                    if (mCurrentState != AD_STATE.AD_CLOSED) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("splash")
                                .setAction("ad closed")
                                .build());
                        mHandler.postDelayed(mRunnableAfterResponse, DELAY_BEFORE_ACTIVITY);
                    }
                    break;
                case AD_CLICKED:
                    // Cancels the launch posted on close; onResume posts it again.
                    mHandler.removeCallbacks(mRunnableAfterResponse);
                    break;
                default:
                    break;
            }
            mCurrentState = newState;

        } else if (newState == AD_STATE.AD_FOUND)
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("splash")
                    .setAction("ad displayed")
                    .setLabel("after")
                    .build());
    }

    private void checkAdFallBack() {
        passback = true;
        // For Long.class the lookup defaults to 0 on a missing key, so the unboxing below never
        // meets null.
        lastTime = (Long)SharedPrefsManager.getInstance(this).getValFromPrefs(SharedPrefsManager.KEY_LAST_TIME_SHOW,Long.class);

        // A show stored 10 minutes ago skips the fallback, and a missing key (0) always loads it.
        if (lastTime > 0 && System.currentTimeMillis()-lastTime < MINTIME) {
            mHandler.postDelayed(mRunnableAfterResponse, DELAY_BEFORE_ACTIVITY);
        } else {
            // Once loaded, the ad is shown at once, and a load failure or a close launches the
            // next activity after the usual delay.
            mInterstitialAd = new PublisherInterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_interstitial_id));
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                    .build();
            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    displayInterstitial();
                }
                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    mHandler.postDelayed(mRunnableAfterResponse, DELAY_BEFORE_ACTIVITY);
                }
        
                @Override
                public void onAdOpened()
                {
        
                }
        
                @Override
                public void onAdClosed()
                {
                    mHandler.postDelayed(mRunnableAfterResponse, DELAY_BEFORE_ACTIVITY);
                }
            });
            // In this branch the check also holds for a stored 0, since now minus 0 is far above
            // an hour, so the show time is saved when the ad is requested, not when it appears.
            if(System.currentTimeMillis()-lastTime >= MINTIME)
            	SharedPrefsManager.getInstance(this).saveValue(SharedPrefsManager.KEY_LAST_TIME_SHOW, System.currentTimeMillis());
        }
    }

    private void displayInterstitial() {
        // Skips show when no fallback ad was created or it has not finished loading.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    private void launchNextActivity() {
        // Clearing the state first makes any later ad callback change nothing in updateState.
        mCurrentState = null;
        startActivity(mIntent);
        finish();
    }

    private Runnable mRunnableWaiting = new Runnable() {
        @Override
        public void run() {
            String ad = "presage";
            if(passback)
                ad="admob";
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("splash")
                    .setAction("timeout")
                    .setLabel(ad)
                    .build());

            launchNextActivity();
        }
    };

    private Runnable mRunnableAfterResponse = new Runnable() {
        @Override
        public void run() {
            launchNextActivity();
        }
    };
}
