/*
 * Fragment-capable counterpart of the plain base activity: it shares the same title bar,
 * exit-broadcast finish and stat calls. Its init always hides the back button and falls back to
 * the app name for the title. The receiver is registered in onCreate and removed in onDestroy, and
 * subclasses call init after setting their layout and override the two button hooks. In onPause
 * and onResume it calls the superclass before the stat calls, and it keeps no title or application
 * fields.
 */
package cn.garbevan.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.garbevan.nextsecond.R;

public abstract class MyFragmentActivity extends FragmentActivity {
	public final static String INTENT_ACTION_EXIT = "cn.garbevan.action.exit";
	public final static String INTENT_ACTION_LOGOUT = "cn.garbevan.action.logout";
	public final static String INTENT_EXTRA_TITLE = "cn.garbevan.extra.title";
    protected final static String TAG = "nexts.fragmentactivity";

    private View mTitleBarView = null;	
    private TextView mTitleTextView = null;
    private ImageButton mBackButton = null;
    private ImageButton mSecondButton = null;
    private Button mThirdButton = null;
    
    /**
     * Only INTENT_ACTION_EXIT is added to the filter in onCreate, so this receiver is delivered
     * exit broadcasts alone; an exit finishes the activity.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() 
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equalsIgnoreCase(MyFragmentActivity.INTENT_ACTION_EXIT)) {
				Log.d(TAG, "exiting...");
				finish();
			}
			else if (intent.getAction().equalsIgnoreCase(MyFragmentActivity.INTENT_ACTION_LOGOUT)) {
				Log.d(TAG, "logging out...");			
			}
		}     	
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	IntentFilter fIntent = new IntentFilter();
    	fIntent.addAction(INTENT_ACTION_EXIT);
    	registerReceiver(mBroadcastReceiver, fIntent);    	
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
            super.onPause();
            Util.endStat(this);
    }

    @Override
    protected void onResume() {    	
            super.onResume();
            Util.startStat(this);
    }
    
    /**
     * Looks views up by id, so call it after the content view is set; views absent from the layout
     * are skipped.
     */
    protected void init() {
    	Intent intent = getIntent();
		mTitleBarView = findViewById(R.id.title_bar_panel);		
		
		mTitleTextView = (TextView) findViewById(R.id.title_text);
		// When a title text view is present, the bar always stays visible, showing the extra's
		// text if given and otherwise the app_name string. The panel is hidden only when the
		// layout lacks the text view.
		if (mTitleTextView != null) {
			if (intent.hasExtra(INTENT_EXTRA_TITLE))
				mTitleTextView.setText(intent.getStringExtra(INTENT_EXTRA_TITLE));
			else
				mTitleTextView.setText(R.string.app_name);
		}
		else if (mTitleBarView != null) {
			mTitleBarView.setVisibility(View.GONE);
		}		
		
		mBackButton = (ImageButton) findViewById(R.id.back_button);
		// Screens built on this class get no back button; it is hidden rather than wired to
		// finish.
		if (mBackButton != null) {
			mBackButton.setVisibility(View.GONE);
			Log.d(TAG, "back button hided");
		}
		
		mSecondButton = (ImageButton) findViewById(R.id.second_button);
		if (mSecondButton != null) {			
			mSecondButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					onSecondButtonClicked();
				}
			});			
		}
		
		mThirdButton = (Button) findViewById(R.id.third_button);
		if (mThirdButton != null) {
			mThirdButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					onThirdButtonClicked();
				}
			});
		}
    }
    
    protected void onSecondButtonClicked() {
    	
    }
    
    protected void onThirdButtonClicked() {
    	
    }
    
    /**
     * resId is an image resource used only when enabling; disabling sets GONE. There is no effect
     * when the layout lacks the button.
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
     * Like enableSecondButton, but resId is a string resource set as the button text.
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
