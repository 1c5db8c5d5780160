/*
 * Base activity that gives subclasses a shared custom title bar, a back button and two optional
 * action buttons. It finishes itself when an app-wide exit broadcast arrives, and it brackets each
 * resume and pause with Util stat calls. The exit receiver lives from onCreate to onDestroy.
 * Subclasses set their layout and then call init, which finds the bar's views and wires their
 * clicks to finish or to the overridable onSecondButtonClicked and onThirdButtonClicked hooks.
 * Later setTitle and enable...Button calls act on the views that init found.
 */
package cn.garbevan.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.garbevan.nextsecond.R;
import cn.garbevan.nextsecond.TheApplication;

public abstract class MyActivity extends Activity {
	public final static String INTENT_ACTION_EXIT = "cn.garbevan.action.exit";
	public final static String INTENT_ACTION_LOGOUT = "cn.garbevan.action.logout";
	public final static String INTENT_EXTRA_TITLE = "cn.garbevan.extra.title";
    protected final static String TAG = "nexts.activity";
	
    private View mTitleBarView = null;	
    private TextView mTitleTextView = null;
    private ImageButton mBackButton = null;
    private ImageButton mSecondButton = null;
    private Button mThirdButton = null;
    protected String mTitle = null;
    /**
     * Cast of the application context, which only succeeds when the manifest's application class
     * is TheApplication; otherwise onCreate throws ClassCastException.
     */
    protected TheApplication mApp = null;
    
    /**
     * Registered in onCreate and unregistered in onDestroy, so it finishes this activity on an
     * exit broadcast for its whole lifetime; any other action is ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() 
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equalsIgnoreCase(MyActivity.INTENT_ACTION_EXIT)) {
				Log.d(TAG, "exiting...");
				finish();
			}		
		}     	
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {        
    	IntentFilter fIntent = new IntentFilter();
    	fIntent.addAction(INTENT_ACTION_EXIT);
    	// Registered before super.onCreate; the matching unregister in onDestroy must stay, or the
    	// receiver outlives the activity.
    	registerReceiver(mBroadcastReceiver, fIntent);
    	
    	mApp = (TheApplication) getApplicationContext();
    	super.onCreate(savedInstanceState);   				
    }
    
    @Override
    protected void onDestroy()
    {
    	unregisterReceiver(mBroadcastReceiver);
    	super.onDestroy();
    }
    
    @Override
    protected void onPause() {        
            Util.endStat(this);
            super.onPause();
    }

    @Override
    protected void onResume() {
            Util.startStat(this);
            super.onResume();
    }
    
    /**
     * Must run after the content view is set, because it looks up views by id; any id missing from
     * the layout yields null and that part is skipped.
     */
    protected void init() {
    	Intent intent = getIntent();
		mTitleBarView = findViewById(R.id.title_bar_panel);		
		
		mTitleTextView = (TextView) findViewById(R.id.title_text);
		// The bar hides whenever the title extra is absent, even if the layout has a title text
		// view: for example, an intent with no extra leaves mTitle null and sets the panel GONE.
		if (mTitleTextView != null && intent.hasExtra(INTENT_EXTRA_TITLE)) {
			mTitle = intent.getStringExtra(INTENT_EXTRA_TITLE);
			mTitleTextView.setText(mTitle);
		}
		else if (mTitleBarView != null) {
			mTitleBarView.setVisibility(View.GONE);
		}
		
		mBackButton = (ImageButton) findViewById(R.id.back_button);
		if (mBackButton != null) {			
			mBackButton.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View arg0) {
					finish();
				}
			});
		}
		
		mSecondButton = (ImageButton) findViewById(R.id.second_button);
		if (mSecondButton != null) {			
			mSecondButton.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View arg0) {
					onSecondButtonClicked();
				}
			});
		}
		
		mThirdButton = (Button) findViewById(R.id.third_button);
		if (mThirdButton != null) {
			mThirdButton.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View arg0) {
					onThirdButtonClicked();
				}
			});
		}
    }
    
    @Override
    public void setTitle(CharSequence title) {
    	// Before init runs, mTitleTextView is still null, so only the platform title changes.
    	if (mTitleTextView != null)
    		mTitleTextView.setText(title);
    	super.setTitle(title);
    }
    
    @Override
    public void setTitle(int titleId) {
		if (mTitleTextView != null) {			
			mTitleTextView.setText(titleId);
		}
    	super.setTitle(titleId);
    }
    
    protected void onSecondButtonClicked() {
    	
    }
    
    protected void onThirdButtonClicked() {
    	
    }
    
    /**
     * resId is read only when enabling; disabling uses GONE, so the button takes no space. Nothing
     * happens if the layout has no second button.
     */
    protected void enableSecondButton(boolean enable, int resId) {
    	if (mSecondButton != null) {
    		if (enable) {
    			mSecondButton.setImageResource(resId);
    			mSecondButton.setVisibility(View.VISIBLE);
    			Log.d(TAG, "2nd button enabled");
    		}
    		else {
    			mSecondButton.setVisibility(View.GONE);
    			Log.d(TAG, "2nd button disabled");
    		}
    	}
    }
    
    /**
     * Same as enableSecondButton, but resId is a string resource applied as the button's text.
     */
    protected void enableThirdButton(boolean enable, int resId) {
    	if (mThirdButton != null) {
    		if (enable) {
    			mThirdButton.setText(resId);
    			mThirdButton.setVisibility(View.VISIBLE);
    			Log.d(TAG, "3rd button enabled");
    		}
    		else {
    			mThirdButton.setVisibility(View.GONE);
    			Log.d(TAG, "3rd button disabled");
    		}
    	}
    }
}
