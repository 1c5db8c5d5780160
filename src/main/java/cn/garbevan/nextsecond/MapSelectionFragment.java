/*
 * Lets the user pick a search radius and a result limit, then opens a map screen centred on the
 * device's position. onCreateView builds the panel through setupCanvas, then requestLocation
 * starts the Baidu location client. MyLocationListenner writes each fix into the shared mMyLocData
 * and stops the client after one reading. The range and limit dialogs write mSearchRange and
 * mSearchLimit through setRangeValue and setLimitValue. showMap reads those fields together with
 * mMyLocData to fill the Intent extras for BaiduMapActivity.
 */
package cn.garbevan.nextsecond;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.garbevan.common.Util;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.LocationData;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class MapSelectionFragment extends Fragment {

	final static String TAG = "baidu.nexts";

	/**
	 * 定位相关
	 */
	LocationClient mLocClient;
	private TheApplication mApp = null;
	LocationData mMyLocData = null;

	private TextView mRangeTextView = null;
	private TextView mLimitTextView = null;

	private TextView mLocInfo = null;

	/**
	 * Holds the last where clause built by showMap; only the question and lawyer maps set it.
	 */
	private String mShowRangeClause = "";

	/**
	 * Stored in metres; setupCanvas overwrites this initial 30000 with 40 km (40000) before the
	 * user can act.
	 */
	private int mSearchRange = 30000; // in meter
	private int mSearchLimit = 50;

	/**
	 * The same instance must be passed to register in requestLocation and to unregister in
	 * onDestroy.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	
	/**
	 * Choices offered in the wheel dialogs; distances are in kilometres and are converted to
	 * metres by setRangeValue.
	 */
	final Integer [] DistanceValues = new Integer[] { 5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400, 500 };
	final Integer [] LimitValues = new Integer[] { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300 };
	final Integer [] DistanceValuesAdmin = new Integer[] { 5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000, 2500, 3000, 4000, 5000 };
	final Integer [] LimitValuesAdmin = new Integer[] { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000 };
	/**
	 * The active lists, which are switched to the admin arrays when a logged-in admin is detected.
	 */
	Integer [] dv= DistanceValues;
	Integer [] lv= LimitValues;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Needed before setupCanvas, which reads login and admin state from it, and before
		// requestLocation, which passes it to LocationClient.
		mApp = (TheApplication) getActivity().getApplicationContext();

		View view = setupCanvas(inflater);

		mLocInfo = (TextView) view.findViewById(R.id.location_info);

		requestLocation();
		return view;
	}


	
	@Override
	public void onDestroy() {
		// requestLocation is the only place the client is created, so it is null if that never
		// ran.
		if (mLocClient != null) {
			mLocClient.stop();
			mLocClient.unRegisterLocationListener(myListener);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Inflates the selection panel and wires up the range, limit and map buttons.
	 * 
	 * @param inflater
	 * @return
	 */
	private View setupCanvas(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.fragment_map_selection, null);

		mRangeTextView = (TextView) view.findViewById(R.id.search_range);
		mLimitTextView = (TextView) view.findViewById(R.id.search_limit);

		// user type 3 gets the extended value lists
		if (mApp.hasLogin() && mApp.isAdmin()) {
			 dv= DistanceValuesAdmin;
			 lv= LimitValuesAdmin;
		}
		// Index 4 holds 40 in both distance arrays and 50 in both limit arrays, so the panel
		// starts at 40 km and 50 results whichever lists are active.
		setRangeValue(dv[4]);
		setLimitValue(lv[4]);

		View setSearchRange = view.findViewById(R.id.set_search_range);
		setSearchRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final WheelView distance;
                if (mApp.hasLogin() && mApp.isAdmin()) {
                    dv= DistanceValuesAdmin;
                }

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View textEntryView = inflater.inflate(R.layout.dialog_number, null);
                distance = (WheelView)textEntryView.findViewById(R.id.number);
                ArrayWheelAdapter<Integer> adapter =
                        new ArrayWheelAdapter<Integer>(getActivity(), dv);
                adapter.setTextSize(18);
                distance.setViewAdapter(adapter);

                // Preselects the wheel at the current range; mSearchRange is in metres, so 20000 /
                // 1000 = 20 matches dv[2], and with no match the wheel stays on the first entry.
                int currentIndex=0;
                for (int i=0; i<dv.length; i++) {
                    if (dv[i]==mSearchRange/1000) {
                        currentIndex=i;
                        break;
                    }
                }
                distance.setCurrentItem(currentIndex);

                AlertDialog.Builder setupDialog = new AlertDialog.Builder(getActivity());
                setupDialog.setTitle(R.string.select_distance);
                setupDialog.setView(textEntryView);
                setupDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int index = distance.getCurrentItem();
                        // The wheel index maps straight back into dv because the adapter was built
                        // from the same array.
                        setRangeValue(dv[index]);
                    }
                });
                setupDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                setupDialog.show();

            }
        });
		View setSearchLimit = view.findViewById(R.id.set_search_limit);
		setSearchLimit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final WheelView limit;
                if (mApp.hasLogin() && mApp.isAdmin()) {
                    lv = LimitValuesAdmin;
                }

				LayoutInflater inflater = LayoutInflater.from(getActivity());
				View textEntryView = inflater.inflate(R.layout.dialog_number, null);
				limit = (WheelView) textEntryView.findViewById(R.id.number);
				ArrayWheelAdapter<Integer> adapter =
						new ArrayWheelAdapter<>(getActivity(), lv);
				adapter.setTextSize(18);
				limit.setViewAdapter(adapter);

                // Same preselection as the range dialog, but mSearchLimit is compared directly
                // because it is stored unconverted.
                int currentIndex=0;
                for (int i=0; i<lv.length; i++) {
                    if (lv[i]==mSearchLimit) {
                        currentIndex=i;
                        break;
                    }
                }
                limit.setCurrentItem(currentIndex);

				AlertDialog.Builder setupDialog = new AlertDialog.Builder(getActivity());
				setupDialog.setTitle(R.string.search_limit);
				setupDialog.setView(textEntryView);

				setupDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						int index = limit.getCurrentItem();
						setLimitValue(lv[index]);
					}
				});
				setupDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				setupDialog.show();

			}
		});

		View showQuestionPanel = view.findViewById(R.id.show_question_map);
		View showLawyerPanel = view.findViewById(R.id.show_lawyer_map);
		View showLawfirmPanel = view.findViewById(R.id.show_lawfirm_map);

		// One listener serves all three panels and picks the map type by comparing the clicked
		// view's identity.
		View.OnClickListener clickListner = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (  v == showQuestionPanel) {
					showMap(MAP_TYPE.QUESTION_MAP);
				}
				if (  v == showLawyerPanel) {
					showMap(MAP_TYPE.LAWYER_MAP);
				}
				if (  v == showLawfirmPanel) {
					showMap(MAP_TYPE.LAWFIRM_MAP);
				}
			}
		};

		showQuestionPanel.setOnClickListener(clickListner);
		showLawyerPanel.setOnClickListener(clickListner);
		showLawfirmPanel.setOnClickListener(clickListner);

		return view;
	}

	enum MAP_TYPE {
		QUESTION_MAP,
		LAWYER_MAP,
		LAWFIRM_MAP,
	}

	/**
	 * Opens the map of the given type around the current location.
	 */
	private void showMap(MAP_TYPE type) {

		// A zero latitude or longitude is treated as no fix yet; the user gets a toast and no map
		// opens until the listener has stored a reading.
		if (mMyLocData == null || mMyLocData.latitude == 0 || mMyLocData.longitude == 0) {
			Toast.makeText(getActivity(), R.string.acquiring_fix, Toast.LENGTH_SHORT).show();
			return;
		}

		// Location updates stop before leaving, and the map screen receives the coordinates
		// through the extras instead.
		mLocClient.stop();
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putDouble("LOCATION_LAT", mMyLocData.latitude);
		b.putDouble("LOCATION_LNG", mMyLocData.longitude);
		b.putString("cn.garbevan.extra.title", getString(R.string.title_activity_map));


		switch (type) {
			case QUESTION_MAP:
				// The question and lawyer maps get a where clause built by Util.where4Range from
				// the position and the radius in metres; the two calls differ only in their last
				// argument.
				mShowRangeClause = Util.where4Range(mMyLocData.latitude, mMyLocData.longitude, mSearchRange, true, "location");
				b.putString("WHERE_CLAUSE", mShowRangeClause);
				b.putShort("QUERY_TYPE", BaiduMapActivity.QUERY_QUESTION);
				break;
			case LAWYER_MAP:
				mShowRangeClause = Util.where4Range(mMyLocData.latitude, mMyLocData.longitude, mSearchRange, true, "userinfo");
				b.putString("WHERE_CLAUSE", mShowRangeClause);
				b.putShort("QUERY_TYPE", BaiduMapActivity.QUERY_LAWYER);
				break;
			case LAWFIRM_MAP:
				// The law-firm map gets the raw radius in metres rather than a where clause.
				b.putInt("SEARCH_RANGE", mSearchRange);
				b.putShort("QUERY_TYPE", BaiduMapActivity.QUERY_LAWFIRM);
				break;
			default:
				break;
		}
		// The limit is sent for every map type.
		b.putInt("SEARCH_LIMIT", mSearchLimit);
		intent.putExtras(b);
		intent.setClass(getActivity(), BaiduMapActivity.class);
		startActivity(intent);
	}

	private void setRangeValue(Integer val)
	{
		String info;
		// The label shows the kilometre value while the field stores metres: choosing 20 shows 20
		// and stores 20000.
		info = String.format(getString(R.string.nearby), val);
		mSearchRange = val * 1000;
		mRangeTextView.setText(info);
	}

	private void setLimitValue(Integer val)
	{
		mSearchLimit = val;
		mLimitTextView.setText(val.toString());
	}

	/**
	 * 定位相关
	 */
	private void requestLocation() {
		// mMyLocData is created only once, so a recreated view keeps the last known position, but
		// a new LocationClient is still built on each call.
		if (mMyLocData == null) {
			mMyLocData = new LocationData();
			if (TheApplication.isInDevelopmentMode()) {
				mMyLocData.latitude = 40.07754;
				mMyLocData.longitude = 116.33128;
			}
		}

		mLocClient = new LocationClient(mApp);
		mLocClient.registerLocationListener(myListener); // 注册监听函数

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setAddrType("all");
		// Asks for a reading every 60 seconds, though the listener stops the client after its
		// first reading.
		option.setScanSpan(60 * 1000);
		option.setPriority(2);
		mLocClient.setLocOption(option);
		// Starts delivering fixes to myListener; showMap refuses to open a map until one has set
		// non-zero coordinates.
		mLocClient.start();
	}

	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null reading leaves the previous position in place.
			if (location == null)
				return;
			// Development mode ignores the reported coordinates and keeps the fixed ones also set
			// in requestLocation, while accuracy and direction still come from the reading.
			if (TheApplication.isInDevelopmentMode()) {
				mMyLocData.latitude = 40.07754;
				mMyLocData.longitude = 116.33128;
			} else {
				mMyLocData.latitude = location.getLatitude();
				mMyLocData.longitude = location.getLongitude();
			}
			mMyLocData.accuracy = location.getRadius();
			mMyLocData.direction = location.getDerect();

			switch (location.getLocType()) { // 161： 网络定位结果
			case 161:
				// isAdded guards the getString call, which needs the fragment attached to an
				// activity, because the callback can arrive after detachment.
				if (location.getAddrStr() != null && isAdded())
					mLocInfo.setText(String.format(getString(R.string.where), location.getAddrStr(), location.getRadius()));
				break;

			default:
				break;
			}

			// Stopping here makes each start of the client yield a single handled reading.
			mLocClient.stop();
		}

		/**
		 * Only logs the point-of-interest reading and does not touch mMyLocData or the view.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation == null) {
				return;
			}
			StringBuffer sb = new StringBuffer(256);
			sb.append("Poi time : ");
			sb.append(poiLocation.getTime());
			sb.append("\nerror code : ");
			sb.append(poiLocation.getLocType());
			sb.append("\nlatitude : ");
			sb.append(poiLocation.getLatitude());
			sb.append("\nlontitude : ");
			sb.append(poiLocation.getLongitude());
			sb.append("\nradius : ");
			sb.append(poiLocation.getRadius());
			if (poiLocation.getLocType() == 161) {
				sb.append("\naddr : ");
				sb.append(poiLocation.getAddrStr());
			}
			if (poiLocation.hasPoi()) {
				sb.append("\nPoi:");
				sb.append(poiLocation.getPoi());
			} else {
				sb.append("noPoi information");
			}
			Log.d(TAG, sb.toString());
		}
	}

}
