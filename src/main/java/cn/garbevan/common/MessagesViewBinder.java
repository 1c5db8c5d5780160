/*
 * Controls how SimpleCursorAdapter fills three row views: the avatar from the user type, the send
 * time as text from Util.getTimeInfo, and the title in bold for unread rows. Returning true tells
 * the adapter the view has been handled; returning false leaves every other view to the adapter's
 * default binding.
 */
package cn.garbevan.common;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cn.garbevan.nextsecond.R;

public class MessagesViewBinder implements SimpleCursorAdapter.ViewBinder {

	private Context mContext = null;
	
	public MessagesViewBinder(Context c){
		mContext = c;
	}
	
	@Override
	public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {

		if (aView.getId() == R.id.sender_avatar){
			// set different image for the user type
			int usertype = aCursor.getInt(aColumnIndex);
			ImageView v = (ImageView) aView;
			// Types 1 to 3 map to the questioner, lawyer and admin images; any other value leaves
			// the view's current image in place.
			switch (usertype) {
			case 1:
				v.setImageResource(R.drawable.questioner);
				break;
			case 2:
				v.setImageResource(R.drawable.lawyer);
				break;
			case 3:
				v.setImageResource(R.drawable.admin);
				break;
			}
			return true;
		} else if (aView.getId() == R.id.sendtime){
			// show create time in human readable format
			String sendtime = aCursor.getString(aColumnIndex);
			Util UTIL = new Util();
			String s = UTIL
					.getTimeInfo(mContext, sendtime);
			TextView v = (TextView) aView;
			v.setText(s);
			return true;
		} else if (aView.getId() == R.id.title) { 
			// unread entries (flag 0) are shown in bold
		    String title = aCursor.getString(aColumnIndex);
			AutoResizeTextView v = (AutoResizeTextView) aView;
			// The flag is read by column name from the same cursor row, so the query must include
			// a "flag" column.
			int flag = aCursor.getInt(aCursor.getColumnIndex("flag"));
		    v.setText(title);
		    
		    // Both branches set the paint because list rows are reused, and bold text set for an
		    // earlier row must be cleared.
		    if(flag == 0){
		    	v.getPaint().setFakeBoldText(true);
		    } else {
		    	v.getPaint().setFakeBoldText(false);
		    }
		
			return true;
		} else {
			return false;
		}
	}

}
