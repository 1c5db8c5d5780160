/*
 * Holds the immutable fields of one topic row, set once in the constructor and read by
 * ChatMsgViewAdapter to pick the row layout, avatar and texts.
 */
package cn.garbevan.common;

/**
 * One row of a topic: who wrote it, when, what, and which row layout shows it
 * (R.layout.topic_left_item or R.layout.topic_right_item).
 */
public class ChatMsgEntity {
	/**
	 * A layout resource id; ChatMsgViewAdapter treats anything other than
	 * R.layout.topic_right_item as the left layout.
	 */
	private int mLayout;
	private String mName;
	/**
	 * The adapter picks the avatar from this value: 2 and 3 have their own pictures, and every
	 * other value gets the questioner picture.
	 */
	private int mUserType;
	private int mUserId;
	private String mTime;
	private String mContent;
	private int mStatus;

	public ChatMsgEntity(int layout, String name, int usertype, int uid, String time, String content) {
		mLayout = layout;
		mName = name;
		mUserType = usertype;
		mUserId = uid;
		mTime = time;
		mContent = content;
	}

	/**
	 * For a row whose writer's user type is not known (user type 0, user id -1).
	 */
	public ChatMsgEntity(int layout, String name, String time, String content) {
		this(layout, name, 0, -1, time, content);
	}

	public int getLayout() {
		return mLayout;
	}

	public String getName() {
		return mName;
	}

	public int getUserType() {
		return mUserType;
	}

	public String getTime() {
		return mTime;
	}

	public String getContent() {
		return mContent;
	}

	public void setStatus(int status) {
		mStatus = status;
	}
}
