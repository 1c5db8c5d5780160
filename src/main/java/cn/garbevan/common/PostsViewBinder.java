/*
 * Binds cursor rows of a post list to their views, choosing the work by each view's id. It formats
 * the update time, attaches click actions that open a map, a photo viewer or a list filter, and
 * shows thumbnails, reply counts and a user-type avatar. It also offers admins a confirmed delete.
 * The handler given at construction receives the title-filter message and is passed on to
 * DeletePostTask. A return of true means the view is fully bound; false lets SimpleCursorAdapter
 * also write the column's text itself.
 */
package cn.garbevan.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.garbevan.nextsecond.R;
import cn.garbevan.nextsecond.SimpleBaiduMapActivity;
import cn.garbevan.nextsecond.TheApplication;
import cn.garbevan.nextsecond.ViewPhotoActivity;

public class PostsViewBinder implements SimpleCursorAdapter.ViewBinder
{
	private static final String TAG = "nexts";
	public static final String KEY_LIST_FILTER = "cn.garbevan.PostsViewBinder.filter";
	/**
	 * Read from the nexts.photos system property; photo paths from the cursor are appended with no
	 * separator added, so the base must carry its own trailing slash.
	 */
	public static final String PHOTO_URL = System.getProperty("nexts.photos", "http://localhost:8085/");
	
	private TheApplication mApp = null;
	private Context mContext = null;
	private Handler mHandler = null;
	private String mActionTable = null;
	private Util UTIL = new Util();
	
	/**
	 * The context's application must be TheApplication, and the non-admin toast on delete casts
	 * the context to Activity, so pass an Activity.
	 */
	public PostsViewBinder(Context c, Handler h, String table)
	{
		mContext = c;
		mApp = (TheApplication) mContext.getApplicationContext();
		mHandler = h;
		mActionTable = table;		
	}
	
	@Override
	public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex)
	{	
		boolean rc = true;
		if (aView.getId() == R.id.updatetime) {
			String updatetime = aCursor.getString(aColumnIndex);
			// Null or blank times return false, letting the adapter's default binding show the raw
			// value.
			if(updatetime != null && updatetime.trim().length() != 0){	

			TextView textView = (TextView)aView;
	
			Log.d(TAG, "updatetime:" + updatetime);
			//translate time format to easy reading
			textView.setText(UTIL.formatTime(updatetime, "yyyy-MM-dd HH:mm"));	
			rc = true;
			}else{
				rc = false;
			}
		} else if (aView.getId() == R.id.title){	
			final String title = aCursor.getString(aColumnIndex);		
			
			// A fresh listener is set on every bind, so a recycled row filters by its current
			// title; rc stays false so the adapter still writes the title text.
			aView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
				
					// Message code 5 carries the row's title under KEY_LIST_FILTER to the
					// handler's owner.
					Message msg = mHandler.obtainMessage(5);
					Bundle data = new Bundle();
					data.putString(KEY_LIST_FILTER, title);
					msg.setData(data);
					mHandler.sendMessage(msg);
				}
			});
			
			rc = false;			
		} else if (aView.getId() == R.id.show_where) {
			try {
				// If either coordinate is null or reading the columns throws, the marker is
				// hidden.
				if (!aCursor.isNull(aCursor.getColumnIndex("cnlat")) &&
					!aCursor.isNull(aCursor.getColumnIndex("cnlng"))) {
					aView.setVisibility(View.VISIBLE);
					
					final int actionId = aCursor.getInt(aCursor.getColumnIndex("_id"));
					
					aView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							// The map receives a clause selecting this row (id 42 gives "_id=42")
							// and zoom level 18; ACTION_TABLE is added only when a table was
							// given.
							bundle.putBoolean("HIDE_MY_LOCATIOM", true);
							bundle.putInt("MAP_ZOOM_LEVEL", 18);
							bundle.putString("SHOW_WHO_CLAUSE", 
									"_id=" + actionId);
							
							if (mActionTable != null) {
								bundle.putString("ACTION_TABLE", mActionTable);
							}
							
							intent.putExtras(bundle);
	
							intent.setClass(mContext, SimpleBaiduMapActivity.class);
							mContext.startActivity(intent);
						}
					});
				}
				else
					aView.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
				aView.setVisibility(View.GONE);
			}
			rc = true;
		}
		else if (aView.getId() == R.id.snapshot) {
			// The projection must put the full photo path at column 5 and the thumbnail path at
			// column 6, both bound to this view; any other column on it is ignored yet still
			// reported as bound.
			if (aColumnIndex == 5) {
				String path = aCursor.getString(aColumnIndex);
				if (path != null) {
					final String url = PHOTO_URL +  path;
					
					aView.setTag(url);
					
					aView.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent();
							intent.putExtra("PHOTO_URI", url);
							intent.setClass(mContext, ViewPhotoActivity.class);
							mContext.startActivity(intent);
						}
					});
				}
				else {
					aView.setTag("NONE");
					// a recycled row may still open its earlier photo
					aView.setOnClickListener(null);
				}
			}
			else if (aColumnIndex == 6) {
				String path2 = aCursor.getString(aColumnIndex);
				if (path2 != null) {
					ImageLoader i = new ImageLoader(mContext, true);			
					i.DisplayImage(PHOTO_URL + path2, (ImageView)aView);
				}
				else {
					ImageView iv = (ImageView) aView;
					// Clearing the drawable stops a recycled row from showing another post's
					// thumbnail.
					iv.setImageDrawable(null);
				}
			}

			rc = true;
		}
		else if (aView.getId() == R.id.delete_checkin) {
			// only admin can delete					
			if (mApp.hasLogin() && mApp.isAdmin()) {
				aView.setVisibility(View.VISIBLE);
				
				// Column 0 must be the row id here, whereas the map click reads "_id" by name. The
				// click checks login and admin again, since they can change after the row was
				// bound.
				final int actionId = aCursor.getInt(0);
				final View view = aView;
				aView.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						if (mApp.hasLogin() && mApp.isAdmin())
							delete(actionId, view);
						else
							Util.toast((Activity) mContext, R.string.must_login_before_delete, 
									Toast.LENGTH_SHORT, Gravity.TOP);
					}
				});
			}
			else {
				aView.setVisibility(View.GONE);
			}
			
			rc = true;
		}
		else if (aView.getId() == R.id.replies) {
			String replies = null;
			
			int lawyer_index = aCursor.getColumnIndex("lawyer_replycount");
			int ask_index = aCursor.getColumnIndex("askcount");
			if (lawyer_index == -1 || ask_index == -1) {
				// Without both detail columns, the bound column holds a single total, so 5 fills
				// reply_count's placeholder. With both, askcount 3 and lawyer_replycount 2 fill
				// reply_count_detail0 in that order.
				int count = aCursor.getInt(aColumnIndex);								
				replies = String.format(mContext.getResources().
						getString(R.string.reply_count), count);
			}
			else {
				int lawyer_replycount = aCursor.getInt(lawyer_index);
				int ask_count = aCursor.getInt(ask_index);
				replies = String.format(mContext.getResources().
						getString(R.string.reply_count_detail0), ask_count, lawyer_replycount);
			}
			
			TextView tv = (TextView) aView;
			tv.setText(replies);
			
			rc = true;
		}
		else if (aView.getId() == R.id.avatar) {
			int usertype = aCursor.getInt(aColumnIndex);
			
			ImageView iv = (ImageView) aView;
			
			// Values other than 1, 2 or 3 leave the view's current image unchanged.
			if (usertype == 1) {
				iv.setImageResource(R.drawable.questioner);
			}
			else if (usertype == 2) {
				iv.setImageResource(R.drawable.lawyer);
			}
			else if (usertype == 3) {
				iv.setImageResource(R.drawable.admin);
			}
			
			rc = true;
		}
		else {
			rc = false;
		}
		
		return (rc);
	}
	
	/**
	 * Asks for confirmation before deleting. Deletion runs in DeletePostTask with the id, context,
	 * handler and true (the local copy goes too), in that order.
	 */
	private void delete(final int actionid, final View av){		
		// The confirm message embeds the id through the format string; cancelling only dismisses,
		// and only the positive button starts the task.
		new AlertDialog.Builder(mContext)
		  .setTitle(mContext.getString(R.string.app_name))
		  .setIcon(R.drawable.ic_launcher)
		  .setMessage(String.format(mContext.getString(R.string.confirm_to_delete_question), 
				  			actionid))
		  .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DeletePostTask task = new DeletePostTask();				
				task.execute(actionid, mContext, mHandler, true);							
			}
		  })
		  .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();				
				}
		  })
		  .show();
	}
}
