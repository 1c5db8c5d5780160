/*
 * Hosts four tab fragments in R.id.fragment_container and shows one at a time. TABS order is the
 * part index used by showPart, newPart and the "part" + index fragment tags. Parts are created on
 * first use and then only hidden or shown, so each keeps its state while another is up. The chosen
 * index is saved in onSaveInstanceState and used to pick the part again after re-creation.
 */
package cn.garbevan.nextsecond;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.garbevan.common.MyFragmentActivity;

/**
 * The launcher: latest questions, ask, nearby map and me, one at a time, chosen by the tabs at the
 * bottom; the title bar opens search and the self-service guide.
 */
public class MainActivity extends MyFragmentActivity {
	private static final int[] TABS = { R.id.tab_posts, R.id.tab_post, R.id.tab_map, R.id.tab_myinfo };
	private Fragment[] mParts = new Fragment[TABS.length];
	/**
	 * -1 means no part is shown yet, so the first showPart call is never skipped by the equality
	 * check.
	 */
	private int mCurrent = -1;
	private static final String PART = "part";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init();
		enableSecondButton(true, R.drawable.search);
		enableThirdButton(true, R.string.self_service);

		View.OnClickListener tabListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < TABS.length; i++) {
					if (TABS[i] == v.getId())
						showPart(i);
				}
			}
		};
		for (int id : TABS)
			findViewById(id).setOnClickListener(tabListener);
		int current = 0;
		if (savedInstanceState != null) {
			// The parts come back with the activity (shown); the chosen one is shown again.
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			for (int i = 0; i < TABS.length; i++) {
				mParts[i] = getSupportFragmentManager().findFragmentByTag(PART + i);
				if (mParts[i] != null)
					t.hide(mParts[i]);
			}
			t.commit();
			// A missing saved value falls back to the first tab.
			current = savedInstanceState.getInt(PART, 0);
		}
		showPart(current);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(PART, mCurrent);
	}

	/**
	 * Each part is made when first chosen and kept, hidden, while another is shown.
	 */
	private void showPart(int index) {
		// Tapping the tab already shown does nothing.
		if (index == mCurrent)
			return;
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		if (mCurrent >= 0)
			t.hide(mParts[mCurrent]);
		if (mParts[index] == null) {
			// A part not restored and not yet made is created here and added under its tag, which
			// is how a later restore finds it.
			mParts[index] = newPart(index);
			t.add(R.id.fragment_container, mParts[index], PART + index);
		} else {
			t.show(mParts[index]);
		}
		t.commit();
		// Only the chosen tab is marked selected, so its selected-state look follows the shown
		// part.
		for (int i = 0; i < TABS.length; i++)
			findViewById(TABS[i]).setSelected(i == index);
		mCurrent = index;
	}

	private Fragment newPart(int index) {
		switch (index) {
		case 0:
			return new PostsListFragment();
		case 1:
			return new PostFragment();
		case 2:
			return new MapSelectionFragment();
		default:
			// Index 3 and any other value give the "me" part.
			return new MyInfoFragment();
		}
	}

	@Override
	protected void onSecondButtonClicked() {
		startActivity(new Intent(this, SearchActivity.class));
	}

	@Override
	protected void onThirdButtonClicked() {
		Intent intent = new Intent(this, SelfServiceActivity.class);
		intent.putExtra(SelfServiceActivity.EXTRA_TOPIC_STRING, "nexts/selfservice/public");
		startActivity(intent);
	}

	/**
	 * Leaving the launcher closes every screen of the app.
	 */
	@Override
	public void onBackPressed() {
		sendBroadcast(new Intent(INTENT_ACTION_EXIT));
		super.onBackPressed();
	}
}
