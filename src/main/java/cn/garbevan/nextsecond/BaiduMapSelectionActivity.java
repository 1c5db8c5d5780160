/*
 * Lets the user pick one point on a Baidu map and hands it back to the calling activity. A point
 * can come from an earlier pick passed in the starting intent, from a tap on the map, or from a
 * search-result pin reported through mHandler. Each route sets mCurrentPt and calls setMarker,
 * which redraws the single marker and starts a reverse geocode whose reply fills mCurrentAddress.
 * Keyword searches run through mMKSearch and are drawn as pins. The third title button returns the
 * point in degrees, plus the address once it has arrived, on the same intent.
 */
package cn.garbevan.nextsecond;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import cn.garbevan.common.MyActivity;
import cn.garbevan.common.Util;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapTouchListener;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class BaiduMapSelectionActivity extends MyActivity {
	public static final int REQUEST_LOCATION=1;
	/**
	 * MY_* and MAP_LAT/MAP_LNG extras hold degrees as doubles; the *_E6 keys are read only from
	 * handler message bundles and hold microdegrees as ints.
	 */
	public static final String INTENT_EXTRA_MY_LAT="MY_LAT";
	public static final String INTENT_EXTRA_MY_LNG="MY_LNG";
	public static final String INTENT_EXTRA_CURRENT_CITY="CURRENT_CITY";
	public static final String INTENT_EXTRA_MAP_LAT="MAP_LAT";
	public static final String INTENT_EXTRA_MAP_LNG="MAP_LNG";
	public static final String INTENT_EXTRA_MAP_ADDRESS="MAP_ADDRESS";
	public static final String INTENT_EXTRA_MAP_LAT_E6="MAP_LAT_E6";
	public static final String INTENT_EXTRA_MAP_LNG_E6="MAP_LNG_E6";
	private Drawable LocationMarker;
	private MapView mMapView = null;
	private MapController mMapController = null;
	MKMapViewListener mMapListener = null;
	MKMapTouchListener mMapTouchListener = null;
	/**
	 * Null until the user or the caller supplies a point; while it is null, the third button only
	 * shows help.
	 */
	private GeoPoint mCurrentPt = null;
	/**
	 * setMarker clears this and onGetAddrResult fills it, so it is null between a new pick and the
	 * geocode reply.
	 */
	private String mCurrentAddress=null;
	private Button mZoomInButton=null;
	private Button mZoomOutButton=null;
	private Button mSearchButton=null;
	private EditText mToSearchText=null;
	private float mZoomLevel=15;
	private MKSearch mMKSearch=null;
	private CheckinOverlay mSearchOverlay=null;
	private ItemizedOverlay<OverlayItem> mLocationMarkerOverLay=null;
	/**
	 * Map centre and search origin used when the caller passes no MY_LAT and MY_LNG pair.
	 */
	private double mInitLat=39.945;
	private double mInitLng=116.404;
	/**
	 * Handed to the search-result overlay in onGetPoiResult; MapHandler interprets the messages it
	 * receives.
	 */
	private Handler mHandler=new Handler(new MapHandler());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.LocationMarker=getResources().getDrawable(R.drawable.set_location);
		TheApplication app=(TheApplication)getApplication();
		// The map manager is created once, kept on the application object and initialized before
		// setContentView inflates the MapView.
		if(app.mBMapManager==null){
			app.mBMapManager=new BMapManager(app);
			app.mBMapManager.init(TheApplication.getMapKey(), new TheApplication.MyGeneralListener());
		}
		setContentView(R.layout.activity_baidu_map_selection);
		mMapView = (MapView)findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		mMapController.setZoom(mZoomLevel);
		initListener();
		mMKSearch = new MKSearch();
		// Search shares the application's map manager; POI results and reverse-geocode replies
		// both arrive on MySearchListener.
		mMKSearch.init(app.mBMapManager, new MySearchListener());
		init();
		
		this.enableThirdButton(true, R.string.use);
		// Runs before the earlier pick is restored, so when both are present the last animateTo,
		// and therefore the final centre, is the earlier pick.
		whereAmI();
		Intent i=getIntent();
		if(i.hasExtra(INTENT_EXTRA_MAP_LAT)&&i.hasExtra(INTENT_EXTRA_MAP_LNG)){
			// Degrees become microdegrees by multiplying by 1E6 and truncating, so 39.945 becomes
			// 39945000. A 0 on either axis counts as no earlier pick.
			int lastlate6=(int)(i.getDoubleExtra(INTENT_EXTRA_MAP_LAT, 0)*1E6);
			int lastlnge6=(int)(i.getDoubleExtra(INTENT_EXTRA_MAP_LNG, 0)*1E6);
			Log.d("acme.activity","has map location:" + lastlate6 + "," + lastlnge6);
			if(lastlate6!=0&&lastlnge6!=0){
				mCurrentPt=new GeoPoint(lastlate6,lastlnge6);
				this.setMarker(mCurrentPt);
				mMapController.animateTo(mCurrentPt);
			}
		}
	}
	@Override
	protected void onThirdButtonClicked(){
		// The result is put on the intent that started this activity. Microdegrees go back to
		// degrees, so 39945000 times 1e-6 gives 39.945.
		Intent i=getIntent();
		if(mCurrentPt==null){
			Util.toast(this, R.string.map_selection_help, Toast.LENGTH_SHORT, Gravity.TOP);
		}
		else{
			i.putExtra(INTENT_EXTRA_MAP_LNG,mCurrentPt.getLongitudeE6()*1e-6);
			i.putExtra(INTENT_EXTRA_MAP_LAT,mCurrentPt.getLatitudeE6()*1e-6);
			// The address is left out if the reverse geocode has not answered yet or gave no type
			// 1 reply, so callers must treat MAP_ADDRESS as optional.
			if(mCurrentAddress!=null){
				i.putExtra(INTENT_EXTRA_MAP_ADDRESS, mCurrentAddress);
			}
			this.setResult(RESULT_OK, i);
			finish();
		}
		// Called on both branches, after finish() when a point was returned.
		super.onThirdButtonClicked();
	}
	
	private void whereAmI(){
		Intent i=getIntent();
		// The caller's position is used only when both coordinates are present; otherwise the
		// defaults stay.
		if(i.hasExtra(INTENT_EXTRA_MY_LAT)&&i.hasExtra(INTENT_EXTRA_MY_LNG)){
			this.mInitLat=i.getDoubleExtra(INTENT_EXTRA_MY_LAT, 39.945);
			this.mInitLng=i.getDoubleExtra(INTENT_EXTRA_MY_LNG, 116.404);
		}
		MyLocationOverlay myLocationOverlay=new MyLocationOverlay(mMapView);
		LocationData locData=new LocationData();
		locData.latitude=this.mInitLat;
		locData.longitude=this.mInitLng;
		locData.direction = 2.0f;
		myLocationOverlay.setData(locData);
		mMapView.getOverlays().add(myLocationOverlay);
		mMapView.refresh();
		mMapController.animateTo(new GeoPoint((int) (locData.latitude * 1e6), (int) (locData.longitude * 1e6)));
	}
	
	private void initListener() {
		// Single, double and long taps all do the same thing: they select the tapped point and
		// move the marker there.
		mMapTouchListener = new MKMapTouchListener(){

			@Override
			public void onMapClick(GeoPoint point) {
				mCurrentPt=point;
				setMarker(point);
			}

			@Override
			public void onMapDoubleClick(GeoPoint point) {
				mCurrentPt=point;
				setMarker(point);
			}

			@Override
			public void onMapLongClick(GeoPoint point) {
				mCurrentPt=point;
				setMarker(point);
			}
			
		};
		mMapView.regMapTouchListner(mMapTouchListener);
		mMapListener = new MKMapViewListener() {
			@Override
			public void onMapMoveFinish() {
			}
			@Override
			public void onClickMapPoi(MapPoi mapPoiInfo) {
			}
			@Override
			public void onGetCurrentMap(Bitmap b) {
			}
			@Override
			public void onMapAnimationFinish() {
			}
			@Override
			public void onMapLoadFinish() {
			}
		};
		mMapView.regMapViewListener(TheApplication.getInstance().mBMapManager, mMapListener);
		mZoomInButton=(Button)findViewById(R.id.zoom_in_button);
		mZoomOutButton=(Button)findViewById(R.id.zoom_out_button);
		mSearchButton=(Button)findViewById(R.id.search_btn);
		mToSearchText=(EditText)findViewById(R.id.to_search);
		// One listener serves all three views and tells them apart by identity.
		OnClickListener ocl=new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(v.equals(mZoomInButton))
					performZoom(true);
				else if(v.equals(mZoomOutButton))
					performZoom(false);
				else if(v.equals(mSearchButton)){
					// Fewer than two characters are rejected with an inline error, but the
					// keyboard search action below calls performSearch without this check.
					if(mToSearchText.getText().length()<2){
						mToSearchText.setError(getString(R.string.must_2_words_at_least));
						mToSearchText.requestFocus();
					}
					else{
						performSearch();
					}
				}
			}
		};
		mZoomInButton.setOnClickListener(ocl);
		mZoomOutButton.setOnClickListener(ocl);
		mSearchButton.setOnClickListener(ocl);
		mToSearchText.setOnEditorActionListener(new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean rv=false;
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					performSearch();
					rv=true;
				}
				// Returns true only for the search action, so other editor actions keep their
				// default handling.
				return rv;
			}
		});
	}
	/**
	 * Zoom moves by one step from the map's current zoom and is held within 3 to 19. For example,
	 * 19 plus one stays 19, and 3 minus one stays 3.
	 */
	private void performZoom(boolean in){
		// Starts from the map's live zoom, so zoom changes made by gestures since the last button
		// press are kept.
		this.mZoomLevel=mMapView.getZoomLevel();
		if(in){
			if(this.mZoomLevel+1>19)
				this.mZoomLevel=19;
			else
				this.mZoomLevel++;
		}
		else{
			if(this.mZoomLevel-1<3){
				this.mZoomLevel=3;
			}
			else{
				this.mZoomLevel--;
			}
		}
		this.mMapController.setZoom(this.mZoomLevel);
	}
	private void performSearch(){
		Intent i=getIntent();
		// With a city extra, the keyword is searched across that city. Otherwise it is searched
		// within a radius of 50000 around the starting position from whereAmI, not around
		// mCurrentPt.
		if(i.hasExtra(INTENT_EXTRA_CURRENT_CITY)){
			mMKSearch.poiSearchInCity(i.getStringExtra(INTENT_EXTRA_CURRENT_CITY),mToSearchText.getText().toString());
		}
		else{
			mMKSearch.poiSearchNearBy(mToSearchText.getText().toString(), new GeoPoint((int)(this.mInitLat*1e6),(int)(this.mInitLng*1e6)),50000);
		}
	}
	@Override
	protected void onPause() {
		if(mMapView!=null){
			mMapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if(mMapView!=null){
			mMapView.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The search object is released before the map view, and both are released before the
		// superclass teardown.
		if(mMKSearch!=null){
			mMKSearch.destory();
		}
		if(mMapView!=null){
			mMapView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map view stores its own state in the same bundle and reads it back in
		// onRestoreInstanceState.
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	private void setMarker(GeoPoint point){
		// the earlier point's address does not belong to this one
		mCurrentAddress=null;
		// The reply is asynchronous and arrives in onGetAddrResult, possibly after later picks.
		if(mMKSearch!=null){
			mMKSearch.reverseGeocode(point);
		}
		// One overlay is reused: it is created on the first pick and emptied on each later pick,
		// so only one marker is ever shown.
		if(this.mLocationMarkerOverLay==null){
			this.mLocationMarkerOverLay=new ItemizedOverlay<OverlayItem>(this.LocationMarker,this.mMapView);
		}
		else{
			this.mLocationMarkerOverLay.removeAll();
		}
		OverlayItem oi=new OverlayItem(point,getString(R.string.i_am_here),"");
		this.mLocationMarkerOverLay.addItem(oi);
		List<Overlay> mapOverlays=mMapView.getOverlays();
		// The contains check keeps repeated picks from adding the overlay to the map's list twice.
		if(!mapOverlays.contains(this.mLocationMarkerOverLay)){
			mapOverlays.add(this.mLocationMarkerOverLay);
		}
		mMapView.refresh();
	}
	
	/**
     * on search map
     *
     */
	public class MySearchListener implements MKSearchListener {
		@Override
		public void onGetPoiDetailSearchResult(int type, int error) {
			if (error != 0) {
				Util.toast(BaiduMapSelectionActivity.this, R.string.not_found,
						Toast.LENGTH_SHORT, Gravity.TOP);
			}
		}
		/**
		 * Status 100 is reported as not found, status 0 with a result draws pins, and any other
		 * status or a null result shows a search error.
		 */
		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int iError) {
			// 错误号可参考MKEvent中的定义
			if (iError == 100) {
				Util.toast(BaiduMapSelectionActivity.this, R.string.not_found,
						Toast.LENGTH_SHORT, Gravity.TOP);
			} else if (iError == 0 && res != null && (mMapView != null)) {
				int n=res.getCurrentNumPois();
				if(n>0){
					List<OverlayItem> geoList=new ArrayList<OverlayItem>();
					OverlayItem item;
					for(MKPoiInfo p:res.getAllPoi()){
						// POIs without a coordinate are skipped, so geoList can be shorter than n
						// or even empty.
						if(p.pt!=null){
							
							// The uid becomes the snippet only for POIs with catering details; all
							// others get an empty snippet.
							if(p.hasCaterDetails){
								item=new OverlayItem(p.pt,p.name,p.uid);
								Log.i("acme.activity","poi has detail:"+p.uid);
							}
							else
								item=new OverlayItem(p.pt,p.name,"");
							item.setMarker(getResources().getDrawable(R.drawable.pin_blank));
							geoList.add(item);
						}
					}
					Drawable marker=getResources().getDrawable(R.drawable.pin_blank);
					GeoPoint geo=null;
					// One search overlay is reused across searches: it is created with mHandler on
					// the first search and cleared on later ones.
					if(mSearchOverlay!=null){
						mSearchOverlay.removeAll();
					}
					else{
						mSearchOverlay=new CheckinOverlay(CheckinOverlay.TYPE_SEARCH_RESULT,mMapView,marker,BaiduMapSelectionActivity.this);
						mSearchOverlay.setHandler(mHandler);
					}
					for(OverlayItem oi:geoList){
						mSearchOverlay.addItem(oi);
						// After the loop, geo holds the last added pin's point, so with three hits
						// the map moves to the third. If no hit had a point, geo stays null and
						// the map does not move.
						geo=oi.getPoint();
					}
					if(mMapView!=null){
						if(!mMapView.getOverlays().contains(mSearchOverlay)){
							mMapView.getOverlays().add(mSearchOverlay);
						}
						mMapView.refresh();
						if(geo!=null){
							// 移动到某经纬度
							mMapView.getController().animateTo(geo);
						}
					}
				}
				else if(res.getCityListNum()>0){
					// With no POIs but a city list, the toast names each city followed by a comma,
					// so two cities give "A,B,". With neither, nothing is shown.
					String strInfo = "";
					for (int i = 0; i < res.getCityListNum(); i++) {
						strInfo += res.getCityListInfo(i).city;
						strInfo += ",";
					}
					strInfo=String.format(getString(R.string.city_results), strInfo);
					Util.toast(BaiduMapSelectionActivity.this,strInfo, Toast.LENGTH_LONG,
							Gravity.TOP);
				}
			}
			else{
				Util.toast(BaiduMapSelectionActivity.this, R.string.search_error,
						Toast.LENGTH_SHORT, Gravity.TOP);
			}
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res,
				int iError) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res,
				int iError) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res,int iError) {
		}

		@Override
		public void onGetAddrResult(MKAddrInfo res, int iError) {
			// A non-zero status toasts the error code and leaves mCurrentAddress null.
			if (iError != 0) {
				String str = String.format(getString(R.string.error_code),iError);
				Util.toast(BaiduMapSelectionActivity.this, str, Toast.LENGTH_LONG,
						Gravity.TOP);
			}
			else{
				mMapView.getController().animateTo(res.geoPt);
		         // Any successful reply recentres the map, but only a type 1 reply sets the
		         // address that the third button returns.
		         if (res.type ==1){
		        	 mCurrentAddress=res.strAddr;
			         Util.toast(BaiduMapSelectionActivity.this,mCurrentAddress, Toast.LENGTH_LONG,
							 Gravity.TOP);
		         }
			}
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult result, int type,
				int error) {
		}
		
	}
	private class MapHandler implements Callback{
		@Override
		public boolean handleMessage(Message msg) {
			// Returning false for unhandled messages lets the Handler fall back to its own
			// handleMessage.
			boolean handle=false;
			Log.d("acme.activity",getClass().getName()+" notify:"+msg.what);
			switch(msg.what){
			// What 4 carries a point in microdegrees and selects it as a tap would; it counts as
			// handled only when both keys are present.
			case 4:
				Bundle b=msg.getData();
				if(b.containsKey(INTENT_EXTRA_MAP_LAT_E6)&&b.containsKey(INTENT_EXTRA_MAP_LNG_E6)){
					mCurrentPt=new GeoPoint(b.getInt(INTENT_EXTRA_MAP_LAT_E6),b.getInt(INTENT_EXTRA_MAP_LNG_E6));
					setMarker(mCurrentPt);
					handle=true;
					Log.d("acme.activity","set mark");
				}
				break;
			}
			return handle;
		}
		
	}
}
