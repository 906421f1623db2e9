/*
 * Lets the user pick an address and returns it to the caller as a MyLocation under the "location"
 * extra. The starting point comes from the intent's MyLocation or, failing that, from saved
 * preferences. The first time the window gains focus, an asynchronous AMap POI search runs around
 * the stored coordinates. onPoiSearched then lists the results with the stored address checked at
 * the top. Tapping an entry, confirming typed text or deleting the location each sets a result and
 * finishes. Without network the screen shows an error panel; without coordinates it shows at most
 * the stored address.
 */
package com.ralsadex.lehuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.model.MyLocation;
import com.ralsadex.lehuo.model.MyPoiItem;
import com.ralsadex.lehuo.ui.adapter.SelectLocationAdapter;
import com.ralsadex.lehuo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 地理位置页面：获取用户详细地址信息
 */
public class ActivitySelectLocation extends ActivityBase implements
		PoiSearch.OnPoiSearchListener, AdapterView.OnItemClickListener,
		View.OnClickListener {
	private EditText et_location;
	private View tv_del_location;
	private ListView lv_location;
	private View iv_back;
	private View btn_confirm;
	private View rl_net_error;
	private View ll_net_error;
	// 选填关键字，地址等
	private String mAddress;
	private String mDistrict;
	/**
	 * Null means no coordinates. locationIsNull checks both, and the POI search only starts when
	 * both are set.
	 */
	private Double mLongitude;
	private Double mLatitude;
	// 展示数据项
	private List<MyPoiItem> poiItems;
	private SelectLocationAdapter selectLocationAdapter;

	// 传递值
	public static final String LOCATION = "location";
	public static final String CANCLE = "cancle";
	public static final String ADDRESS_KEY = "address";
	public static final String DISTRICT_KEY = "district";
	public static final String LONGITUDE = "Longitude";
	public static final String LATITUDE = "Latitude";
	// 查询区域信息
	private PoiSearch.Query query;
	// 界面加载判断
	private boolean isFirst = true;
	private MyPoiItem selectedPoiItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_location);
	}

	@Override
	protected void initParams() {
		super.initParams();
		Intent intent = getIntent();
		MyLocation location = (MyLocation) intent.getSerializableExtra(LOCATION);
		poiItems = new ArrayList<MyPoiItem>();

		// Looked up now because the branches below set its visibility and listener.
		tv_del_location = findViewById(R.id.tv_del_location);
		if (location != null) {
			tv_del_location.setVisibility(View.VISIBLE);
			tv_del_location.setOnClickListener(this);
			mAddress = location.getAddress();
			mDistrict = location.getDistrict();
			mLongitude = location.getLongitude();
			mLatitude = location.getLatitude();
			tv_del_location.setVisibility(View.VISIBLE);
			tv_del_location.setOnClickListener(this);
		} else {
			// The reads run in order, so a failed parse keeps what was already read. For example,
			// an unparsable longitude leaves address and district set but both coordinates null,
			// which later skips the search.
			try {
				mAddress = SharedPreferenceUtil.getStringData(ADDRESS_KEY);
				mDistrict = SharedPreferenceUtil.getStringData("District");
				mLongitude = Double.parseDouble(SharedPreferenceUtil
						.getStringData(LONGITUDE));
				mLatitude = Double.parseDouble(SharedPreferenceUtil
						.getStringData(LATITUDE));
			} catch (Exception e) {
			}
			tv_del_location.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		lv_location = (ListView) findViewById(R.id.lv_location);
		iv_back = findViewById(R.id.iv_back);
		btn_confirm = findViewById(R.id.btn_confirm);
		et_location = (EditText) findViewById(R.id.et_location);
		rl_net_error = findViewById(R.id.rl_net_error);
		ll_net_error = findViewById(R.id.ll_net_error);

	}

	@Override
	protected void initListeners() {
		super.initListeners();
		iv_back.setOnClickListener(this);
		lv_location.setOnItemClickListener(this);
		btn_confirm.setOnClickListener(this);
		ll_net_error.setOnClickListener(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// isFirst is cleared before searching, so later focus gains do not search again.
		if (hasFocus && isFirst) {
			showProgressDialog();
			isFirst = false;
			searchAreaLocation();
		}
	}

	private void searchAreaLocation() {
		if (!Util.isNetworkConnected(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), "无网络连接",
					Toast.LENGTH_SHORT).show();
			dismissProgressDialog();
			rl_net_error.setVisibility(View.VISIBLE);
			lv_location.setVisibility(View.GONE);
		} else {
			int currentPage = 0;
			/**
			 * keyWord表示搜索字符串， ctype 表示poi搜索类型{@link PoiSearch.Query#setType(String)}
			 * cityCode表示POI搜索区域，可以是城市编码也可以是城市名称，也可以传空字符串，空字符串代表全国在全国范围内进行搜索
			 */
			if (!this.locationIsNull(mLongitude, mLatitude)) {
				// Uses an empty keyword and type, with the saved "adcode" as the area. The search
				// is then narrowed to a circle of radius 2000 around the stored point; LatLonPoint
				// takes latitude first.
				query = new PoiSearch.Query("", "",SharedPreferenceUtil.getStringData("adcode"));
				query.setPageSize(20);// 设置每页最多返回多少条poiitem
				query.setPageNum(currentPage);// 设置查第一页

				PoiSearch poiSearch = new PoiSearch(this, query);
				poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(mLatitude,
						mLongitude), 2000));// 设置搜索区域
				poiSearch.setOnPoiSearchListener(this);
				poiSearch.searchPOIAsyn();
			} else {
				// Without coordinates only the stored address, if any, is listed. No search reply
				// will dismiss the dialog, so it is dismissed here.
				if (!TextUtils.isEmpty(mAddress)) {
					setOldAddress();
				}
				dismissProgressDialog();
				Toast.makeText(getApplicationContext(), "无法获取您的地理位置信息",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Lists the stored address as one checked entry wrapped in an AMapLocation, with coordinates
	 * set only when both exist. Each call appends to poiItems rather than replacing it.
	 */
	private void setOldAddress() {
		lv_location.setVisibility(View.VISIBLE);
		rl_net_error.setVisibility(View.GONE);
		dismissProgressDialog();
		AMapLocation aMapLocation = new AMapLocation(mAddress);
		aMapLocation.setAddress(mAddress);
		aMapLocation.setDistrict(mDistrict);
		if (!this.locationIsNull(mLongitude, mLatitude)) {
			aMapLocation.setLongitude(mLongitude);
			aMapLocation.setLatitude(mLatitude);
		}
		// When the address equals the saved one, the entry shows the "当前所在位置" label in place of
		// its district.
		if (TextUtils.equals(mAddress,
				SharedPreferenceUtil.getStringData(ADDRESS_KEY))) {
			aMapLocation.setDistrict("当前所在位置");
		}
		MyPoiItem myPoiItem = new MyPoiItem();
		myPoiItem.setIsChecked(1);
		myPoiItem.setPoiItem(aMapLocation);
		poiItems.add(myPoiItem);
		selectLocationAdapter = new SelectLocationAdapter(poiItems,
				getApplicationContext());
		lv_location.setAdapter(selectLocationAdapter);
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail arg0, int arg1) {
	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		dismissProgressDialog();
		// rCode 0 is treated as success. Results are shown only when their query equals the
		// current query.
		if (rCode == 0) {
			if (result != null && result.getQuery() != null) {
				if (result.getQuery().equals(query)) {
					lv_location.setVisibility(View.VISIBLE);
					rl_net_error.setVisibility(View.GONE);
					poiItems = parsePoiItem(result.getPois());
					selectLocationAdapter = new SelectLocationAdapter(poiItems,
							getApplicationContext());
					lv_location.setAdapter(selectLocationAdapter);
				}
			}
		} else {
			// On failure the stored address is still offered when there is one; otherwise the
			// error panel lets the user retry.
			if (!TextUtils.isEmpty(mAddress)) {
				setOldAddress();
			} else {
				rl_net_error.setVisibility(View.VISIBLE);
				lv_location.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Wraps each POI for the adapter, moving any whose title equals mAddress to the front and
	 * checking it. Example: titles [A, B, C] with mAddress B give [B checked, A, C]. With mAddress
	 * X no title matches, so an entry for X is prepended: [X checked, A, B, C]. Two matching
	 * titles both end up checked, with the later one first.
	 */
	private List<MyPoiItem> parsePoiItem(List<PoiItem> list) {
		boolean hasSameLocation = false;
		List<MyPoiItem> itemList = new ArrayList<MyPoiItem>();
		if (list != null && list.size() > 0) {
			for (PoiItem poiItem : list) {
				MyPoiItem usedPoiItem = new MyPoiItem();
				usedPoiItem.setPoiItem(poiItem);
				if (TextUtils.equals(poiItem.getTitle(), mAddress)) {
					hasSameLocation = true;
					usedPoiItem.setIsChecked(1);
					itemList.add(0, usedPoiItem);
				} else {
					itemList.add(usedPoiItem);
				}
			}
		}
		// The coordinates are set here, because the search only starts when both are non-null.
		if (!hasSameLocation) {
			AMapLocation aMapLocation = new AMapLocation(mAddress);
			aMapLocation.setAddress(mAddress);
			aMapLocation.setDistrict(mDistrict);
			aMapLocation.setLongitude(mLongitude);
			aMapLocation.setLatitude(mLatitude);
			if (TextUtils.equals(mAddress,
					SharedPreferenceUtil.getStringData(ADDRESS_KEY))) {
				aMapLocation.setDistrict("当前所在位置");
			}
			MyPoiItem myPoiItem = new MyPoiItem();
			myPoiItem.setPoiItem(aMapLocation);
			myPoiItem.setIsChecked(1);
			itemList.add(0, myPoiItem);
		}

		return itemList;

	}

	/**
	 * 判断位置信息是否为空
	 * 
	 * @param mLongitude2
	 * @param mLatitude2
	 * @return whether the param is null
	 */
	private boolean locationIsNull(Double mLongitude2, Double mLatitude2) {
		return (mLongitude2 == null || mLatitude2 == null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_del_location:
			Intent dataIntent = new Intent();
			// The CANCLE flag lets the caller tell a deleted location apart from a plain back
			// press, which also finishes with RESULT_CANCELED but no data.
			dataIntent.putExtra(CANCLE, true);// 设定是否取消
			setResult(RESULT_CANCELED, dataIntent);
			finish();
			break;
		case R.id.btn_confirm:
			// Typed text becomes a MyLocation with the fixed "当前位置" district and the stored
			// coordinates, which may be null. Empty text cancels without data.
			String address = et_location.getText().toString();
			Intent data = new Intent();
			if (!TextUtils.isEmpty(address)) {
				MyLocation MyLocation = new MyLocation();
				MyLocation.setAddress(address);
				MyLocation.setDistrict("当前位置");
				MyLocation.setLongitude(mLongitude);
				MyLocation.setLatitude(mLatitude);

				data.putExtra(LOCATION, MyLocation);
				setResult(RESULT_OK, data);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
			break;
		case R.id.ll_net_error:
			// Retry hides the error panel and reruns the whole search, including the network
			// check.
			rl_net_error.setVisibility(View.GONE);
			showProgressDialog();
			searchAreaLocation();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Amounts to taking the item at position. Only that item is marked checked; other entries
		// keep their flags.
		for (int i = 0; i < poiItems.size(); i++) {
			if (i == position) {
				poiItems.get(i).setIsChecked(1);
				selectedPoiItem = poiItems.get(i);
				break;
			}
		}
		Intent data = new Intent();
		MyLocation MyLocation = new MyLocation();
		// Stored-address entries are AMapLocation objects from setOldAddress or parsePoiItem.
		// Every other entry is a search PoiItem, whose title and snippet become address and
		// district.
		if (selectedPoiItem.getPoiItem() instanceof AMapLocation) {
			AMapLocation poiItem = (AMapLocation) selectedPoiItem.getPoiItem();
			MyLocation.setAddress(poiItem.getAddress());
			MyLocation.setDistrict(poiItem.getDistrict());
			MyLocation.setLongitude(poiItem.getLongitude());
			MyLocation.setLatitude(poiItem.getLatitude());
		} else {
			PoiItem poiItem = (PoiItem) selectedPoiItem.getPoiItem();
			MyLocation.setAddress(poiItem.getTitle());
			MyLocation.setDistrict(poiItem.getSnippet());
			MyLocation.setLongitude(poiItem.getLatLonPoint().getLongitude());
			MyLocation.setLatitude(poiItem.getLatLonPoint().getLatitude());
		}

		data.putExtra(LOCATION, MyLocation);
		setResult(RESULT_OK, data);
		finish();
	}
}
