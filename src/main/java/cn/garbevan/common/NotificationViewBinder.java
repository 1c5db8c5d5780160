/*
 * Binds notification list rows: the send time column becomes a readable time string, and the title
 * is drawn bold when the row's flag column is 0. Returning false for other views lets
 * SimpleCursorAdapter apply its default binding.
 */
package cn.garbevan.common;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cn.garbevan.nextsecond.R;

public class NotificationViewBinder implements SimpleCursorAdapter.ViewBinder 
{
	private Context mContext = null;
	
	public NotificationViewBinder(Context c)
	{
		mContext = c;
	}
	
	@Override
	public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex)
	{
		boolean rc = true;		
		if (aView.getId() == R.id.sendtime) {
			String sendtime = aCursor.getString(aColumnIndex);
			TextView textView = (TextView)aView;
			if (sendtime == null) {
				textView.setText(null);
			}
			else {
				// translate into easy-reading time string
				Util UTIL = new Util();
				String timeInfo = UTIL.getTimeInfo(mContext, sendtime);
				textView.setText(timeInfo);				
			}
		}
		else if (aView.getId() == R.id.title) {
			String title = aCursor.getString(aColumnIndex);
			AutoResizeTextView textView = (AutoResizeTextView)aView;
			// The cursor must contain a "flag" column; bold is set on both branches because list
			// rows are recycled and may carry an earlier row's style.
			int flag = aCursor.getInt(aCursor.getColumnIndex("flag"));
			
			textView.setText(title);
			if (flag == 0)
				textView.getPaint().setFakeBoldText(true);
			else {
				textView.getPaint().setFakeBoldText(false);
			}			
		}
		else {
			rc = false;
		}
		
		return rc;
	}

}
