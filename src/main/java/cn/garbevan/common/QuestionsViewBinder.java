/*
 * Customises how SimpleAdapter fills a question row, with one rule per view id. setViewValue
 * returns true when it has bound the view itself, or false so the adapter applies its default text
 * or image binding. The title becomes plain button text, and the replies field turns counts from a
 * row's JSON into a localised summary. The delete and map buttons are shown only when the data
 * allows it, and for deletion only when the application object reports an admin.
 */
package cn.garbevan.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.garbevan.nextsecond.R;
import cn.garbevan.nextsecond.SimpleBaiduMapActivity;
import cn.garbevan.nextsecond.TheApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsViewBinder implements SimpleAdapter.ViewBinder {
	private Context mContext;
	private TheApplication mApp;

	public QuestionsViewBinder(Context c) {
		mContext = c;
		// The application object supplies isAdmin, which is asked again on every bind, so a change
		// of role shows on the next redraw.
		mApp = (TheApplication) mContext.getApplicationContext();
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		switch (view.getId()) {
			case R.id.title:
				if (view instanceof Button) {
					view.setBackgroundColor(Color.TRANSPARENT);
					((Button) view).setText(data.toString());
					return true;
				}
				break;
			case R.id.replies:
				if (view instanceof TextView && data instanceof Integer) {
					// A bare Integer is taken as the ask count alone and formatted into the
					// ask_count string.
					String s = String.format(mContext.getResources().getString(R.string.ask_count), data);
					((TextView) view).setText(s);
					return true;
				}
				if (view instanceof TextView && data instanceof JSONObject) {
					try {
						JSONObject obj = (JSONObject) data;
						int ac = obj.getInt("askcount");
						int oc = obj.getInt("other_replycount");
						int lc = obj.getInt("lawyer_replycount");
						String s;
						// The format depends on which reply counts are positive; e.g. askcount 3,
						// lawyer 2, other 0 uses detail1 with (3, 2), and both zero falls back to
						// the plain ask count.
						if (oc > 0 && lc > 0) {
							s = String.format(mContext.getResources().getString(R.string.reply_count_user_detail3), ac, lc, oc);
						} else if (lc > 0) {
							s = String.format(mContext.getResources().getString(R.string.reply_count_user_detail1), ac, lc);
						} else if (oc > 0) {
							s = String.format(mContext.getResources().getString(R.string.reply_count_user_detail2), ac, oc);
						} else {
							s = String.format(mContext.getResources().getString(R.string.ask_count), ac);
						}
						// Admins see the action id as a prefix, e.g. "57:" in front of the
						// summary.
						if (mApp.isAdmin()) {
							s = obj.getString("actionid") + ":" + s;
						}
						((TextView) view).setText(s);
						return true;
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// A missing JSON key or string resource ends here, which leaves the text to
					// the adapter's default binding.
					return false;
				}
				break;
			case R.id.delete_checkin:
				// Returns true in every case, so the adapter never binds this button itself; only
				// admins with a JSON row see it, and that row is stored as the view's tag.
				if ((view instanceof ImageButton) && (data instanceof JSONObject) && mApp.isAdmin()) {
					view.setVisibility(View.VISIBLE);
					view.setTag(data);
				} else {
					view.setVisibility(View.GONE);
				}
				return true;
			case R.id.show_where:
				if (view instanceof ImageButton && data instanceof JSONObject) {
					final JSONObject o = (JSONObject) data;
					// Only rows carrying both cnlat and cnlng get a visible map button, and its
					// listener captures that row's JSON.
					if (o.has("cnlat") && o.has("cnlng")) {
						view.setVisibility(View.VISIBLE);
						view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								// The map screen receives the whole row as a string, plus fixed
								// options: zoom level 18 and a boolean flag under the key
								// HIDE_MY_LOCATIOM.
								bundle.putBoolean("HIDE_MY_LOCATIOM", true);
								bundle.putInt("MAP_ZOOM_LEVEL", 18);
								bundle.putString("ACTION_OBJECT", o.toString());
								intent.putExtras(bundle);
								intent.setClass(mContext, SimpleBaiduMapActivity.class);
								mContext.startActivity(intent);
							}
						});
					} else {
						view.setVisibility(View.GONE);
					}
					return true;
				}
				break;
		}
		return false;
	}
}
