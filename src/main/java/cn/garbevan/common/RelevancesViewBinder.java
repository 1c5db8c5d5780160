/*
 * Binds the people columns of a relevance list row for SimpleAdapter; each column takes the row's
 * JSON object and decides its visibility from the usertype field. Only usertype 2 rows expose an
 * email and a tappable mobile number, and their nickname and avatar open LawyerInfoActivity with
 * the row's userid. Other types show just a nickname and a type-specific avatar. Each case returns
 * true once it has set the view. It falls through to false when the data or view has the wrong
 * type or a JSON read fails, which hands the view back to the adapter's default binding.
 */
package cn.garbevan.common;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.garbevan.nextsecond.LawyerInfoActivity;
import cn.garbevan.nextsecond.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RelevancesViewBinder implements SimpleAdapter.ViewBinder {
	private Context mContext;

	public RelevancesViewBinder(Context c) {
		mContext = c;
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		switch (view.getId()) {
			case R.id.email:
				if ((data instanceof JSONObject) && (view instanceof TextView)) {
					JSONObject o = (JSONObject) data;
					try {
						// The email appears only when the row has both usertype and email and
						// usertype equals 2; every other case hides the view rather than leaving a
						// recycled row's text.
						if (o.has("usertype") && o.has("email")) {
							int usertype = o.getInt("usertype");
							Log.d("usertype:" + usertype);
							if (usertype == 2) {
								view.setVisibility(View.VISIBLE);
								((TextView) view).setText(o.getString("email"));
							} else {
								view.setVisibility(View.GONE);
							}
						} else {
							view.setVisibility(View.GONE);
						}
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.mobile:
				if ((data instanceof JSONObject) && (view instanceof TextView)) {
					JSONObject o = (JSONObject) data;
					try {
						if (o.has("usertype") && o.has("mobile")) {
							int usertype = o.getInt("usertype");
							Log.d("usertype:" + usertype);
							if (usertype == 2) {
								final String m = o.getString("mobile").trim();
								// Numbers shorter than five characters after trimming are hidden;
								// the trimmed value is captured for the click, so Util.call gets
								// exactly the text that is shown.
								if (m.length() >= 5) {
									view.setVisibility(View.VISIBLE);
									((TextView) view).setText(m);
									view.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											Util.call(mContext, m);
										}
									});
								} else {
									view.setVisibility(View.GONE);
								}
							} else {
								view.setVisibility(View.GONE);
							}
						} else {
							view.setVisibility(View.GONE);
						}
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.nickname:
				if ((data instanceof JSONObject) && (view instanceof TextView)) {
					JSONObject o = (JSONObject) data;
					try {
						if (o.has("usertype") && o.has("nickname")) {
							view.setVisibility(View.VISIBLE);
							((TextView) view).setText(o.getString("nickname"));
							int usertype = o.getInt("usertype");
							Log.d("usertype:" + usertype);
							// a recycled row may hold a lawyer's listener
							view.setOnClickListener(null);
							if (usertype == 2) {
								// A missing userid throws here after the name is already shown, so
								// the method ends up returning false.
								final int uid = o.getInt("userid");
								view.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The uid is compared with -1 at click time, and only
										// other values start the profile screen.
										if (uid != -1) {
											Intent intentb = new Intent();
											intentb.putExtra("USER_ID", uid);
											intentb.setClass(mContext, LawyerInfoActivity.class);
											mContext.startActivity(intentb);
										}
									}
								});
							}
						} else {
							view.setVisibility(View.GONE);
						}
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.avatar:
				if ((data instanceof JSONObject) && (view instanceof ImageView)) {
					JSONObject o = (JSONObject) data;
					try {
						if (o.has("usertype")) {
							view.setVisibility(View.VISIBLE);
							int usertype = o.getInt("usertype");
							Log.d("usertype:" + usertype);
							// Cleared first because rows are reused: a view that last showed
							// usertype 2 would otherwise keep opening that profile.
							view.setOnClickListener(null);
							// Usertype 2 gets the lawyer icon and a profile link, 3 gets the admin
							// icon, and any other value gets the questioner icon.
							if (usertype == 2) {
								((ImageView) view).setImageResource(R.drawable.lawyer);
								final int uid = o.getInt("userid");
								view.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (uid != -1) {
											Intent intentb = new Intent();
											intentb.putExtra("USER_ID", uid);
											intentb.setClass(mContext, LawyerInfoActivity.class);
											mContext.startActivity(intentb);
										}
									}
								});
							} else if (usertype == 3) {
								((ImageView) view).setImageResource(R.drawable.admin);
							} else {
								((ImageView) view).setImageResource(R.drawable.questioner);
							}
						} else {
							view.setVisibility(View.GONE);
						}
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
		}
		return false;
	}
}
