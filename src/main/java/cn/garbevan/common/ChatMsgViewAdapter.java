/*
 * Binds a caller-owned list of ChatMsgEntity to list rows. The adapter keeps the list by reference
 * and never copies it. Rows are inflated once per view type and their child views cached in a
 * ViewHolder tag. After that, each getView only rebinds the avatar and the three texts for the
 * current position.
 */
package cn.garbevan.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.garbevan.nextsecond.R;

import java.util.ArrayList;

/**
 * Shows the rows of a topic, each in its entity's layout: R.layout.topic_left_item (view type 0)
 * or R.layout.topic_right_item (view type 1). The list is read as it is when the view asks, so
 * the caller adds to it and calls notifyDataSetChanged.
 */
public class ChatMsgViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<ChatMsgEntity> mList;

	public ChatMsgViewAdapter(Context context, ArrayList<ChatMsgEntity> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change when rows are inserted before others.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types let the ListView hand back only a recycled row of the same layout, which is
		// why the holder in its tag can be reused as is.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Any layout id other than the right row maps to type 0, so an unexpected id shows the
		// left row.
		return (mList.get(position).getLayout() == R.layout.topic_right_item) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMsgEntity entity = mList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			int layout = (getItemViewType(position) == 1) ? R.layout.topic_right_item
					: R.layout.topic_left_item;
			// Inflating with the parent but attachToRoot false gives the row the parent's layout
			// params without adding it to the parent.
			convertView = mInflater.inflate(layout, parent, false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.sendtime = (TextView) convertView.findViewById(R.id.sendtime);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every field is set on every bind, because a recycled row still shows the previous
		// entity's avatar and texts.
		switch (entity.getUserType()) {
		case 2:
			holder.avatar.setImageResource(R.drawable.lawyer);
			break;
		case 3:
			holder.avatar.setImageResource(R.drawable.admin);
			break;
		default:
			// 1, and rows whose user type is not known
			holder.avatar.setImageResource(R.drawable.questioner);
			break;
		}
		holder.nickname.setText(entity.getName());
		holder.sendtime.setText(entity.getTime());
		holder.content.setText(entity.getContent());
		return convertView;
	}

	static class ViewHolder {
		ImageView avatar;
		TextView nickname;
		TextView sendtime;
		TextView content;
	}
}
