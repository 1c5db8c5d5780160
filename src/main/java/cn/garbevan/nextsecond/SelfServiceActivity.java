/*
 * Shows a drill-down list of categories. The topic string from the intent is passed to
 * DynamicListView to fill the list. Tapping an entry with a "category" key starts this same
 * activity again with the category appended to the topic, so each level adds one path segment.
 */
package cn.garbevan.nextsecond;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.garbevan.common.DynamicListView;
import cn.garbevan.common.MyActivity;

import java.util.Map;

public class SelfServiceActivity extends MyActivity {
	
	public static final String EXTRA_TITLE = "cn.garbevan.SelfService.Title";
	public static final String EXTRA_TOPIC_STRING = "cn.garbevan.SelfService.TopicString";

	private ListView mListView;
	private TextView mDescrption;
	private String mTopicString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self_service);
		init();

		mListView = (ListView) findViewById(R.id.categories);
		mDescrption = (TextView) findViewById(R.id.descrption);
		
		DynamicListView lv = new DynamicListView(this, mListView);
		
		// check whether this activity is called by self-service top page or
		// recursively itself.
		Intent intent = getIntent();
		mTopicString = intent.getStringExtra(EXTRA_TOPIC_STRING);
		// The title comes from the extra when one is given; otherwise DynamicListView.parseTitle
		// derives it from the topic string.
		if( intent.hasExtra(EXTRA_TITLE) ){
			mDescrption.setText(intent.getStringExtra(EXTRA_TITLE));
		}
		else
			mDescrption.setText(DynamicListView.parseTitle(mTopicString));
		lv.displayListView(mTopicString);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ListView lv = (ListView) parent;
				Intent intent = new Intent();
				Map<String,Object> map = (Map<String,Object>) lv.getItemAtPosition(position);
				if( map != null && map.containsKey("category") ){
					String category = map.get("category").toString();
					Log.d("nexts.activity","category:"+category);
					// For example, topic "a/b" with category "c" opens the next level with "a/b/c"
					// and the title "c". Rows with no map or no "category" key do nothing.
					intent.putExtra(EXTRA_TOPIC_STRING,mTopicString+"/"+category);
					intent.putExtra(EXTRA_TITLE,category);
					intent.setClass(SelfServiceActivity.this,SelfServiceActivity.class);
					startActivity(intent);
				}
			}
			
		});
	}

}
