/*
 * Runs a three-level region picker made of province, city and district ListViews that it looks up
 * in the host Activity's layout. Each ListView's adapter wraps one of the three list fields, which
 * DataHelper.queryRegions fills from a parent id, with "0" for provinces. Clicking a province or
 * city row posts a handler message that reloads the levels below it, and every row click records
 * that level's chosen index. The OK button turns those three indices into a RegionInfo for the
 * RegionCallBack. Every list ends with three blank padding rows, and a level with no children gets
 * a "暂无" placeholder row.
 */
package com.dortetix.zww.tv.mitv.pjh.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.adapter.MySpinnerAdapter;
import com.dortetix.zww.tv.mitv.pjh.data.RegionInfo;
import com.dortetix.zww.tv.mitv.pjh.db.DataHelper;

import java.util.ArrayList;
import java.util.List;

public class MySpinner implements View.OnClickListener {

	/**
	 * The adapters hold these same list objects, so contents are changed in place and then
	 * announced with notifyDataSetChanged.
	 */
	private List<RegionInfo> mPList = new ArrayList<RegionInfo>();
	private List<RegionInfo> mCList = new ArrayList<RegionInfo>();
	private List<RegionInfo> mDList = new ArrayList<RegionInfo>();
	private MySpinnerAdapter mPAdapter;
	private MySpinnerAdapter mCAdapter;
	private MySpinnerAdapter mDAdapter;
	private final int NOTIFY_ADAPTER_CITY = 2000;
	private final int NOTIFY_ADAPTER_DISTRAIT = 3000;
	private final int DATA_INIT = 4000;
	private Activity mContext;
	private ListView province;
	private ListView city;
	private ListView district;


	private TextView tv_cancel;

	/**
	 * 主线程handler
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			// For the reload codes, msg.obj carries the parent region id.
			switch (msg.what) {
				case NOTIFY_ADAPTER_CITY:
					initCityData("" + msg.obj);
					break;
				case NOTIFY_ADAPTER_DISTRAIT:
					initDistraitData("" + msg.obj);
					break;
				// The first load fills the cities of the first province and the districts of the
				// first city, adding a placeholder wherever a level comes back empty.
				case DATA_INIT:
					DataHelper.getInstance(mContext).queryRegions("0",mPList);
					if (mPList.size() > 0) {
						DataHelper.getInstance(mContext).queryRegions(mPList.get(0).getId(),mCList);
						if (mCList.size() > 0) {
							DataHelper.getInstance(mContext).queryRegions(mCList.get(0).getId(),mDList);
							if (mDList.size() <= 0) {
								RegionInfo info = new RegionInfo();
								info.setCityName("暂无");
								mDList.add(info);
							}
						} else {
							RegionInfo info = new RegionInfo();
							info.setCityName("暂无");
							mCList.add(info);
						}
					}

					// Padding rows come after the real rows; their empty id is what the click
					// handlers test for.
					addEmptyItem(mPList);
					addEmptyItem(mCList);
					addEmptyItem(mDList);

					mPAdapter.notifyDataSetChanged();
					mCAdapter.notifyDataSetChanged();
					mDAdapter.notifyDataSetChanged();
					break;
			}
		};
	};

	/**
	 * The Activity must already contain every view id used in getView, because the lookups happen
	 * at once.
	 */
	public MySpinner(Activity context) {
		mContext = context;
		getView();
	}

	private void getView() {
		if (mContext != null) {
			View p_bg = mContext.findViewById(R.id.view_bg_p);
			View c_bg = mContext.findViewById(R.id.view_bg_c);
			View d_bg = mContext.findViewById(R.id.view_bg_d);

			p_bg.setVisibility(View.GONE);
			c_bg.setVisibility(View.GONE);
			d_bg.setVisibility(View.GONE);

			tv_cancel = (TextView) mContext.findViewById(R.id.tv_cancel_spinner);
			TextView tv_enter = (TextView) mContext.findViewById(R.id.tv_ok_spinner);
			tv_cancel.setOnClickListener(this);
			tv_enter.setOnClickListener(this);

			tv_enter.setNextFocusLeftId(R.id.tv_cancel_spinner);
			tv_cancel.setNextFocusRightId(R.id.tv_ok_spinner);


			// 省市区域名初始化
			province = (ListView) mContext.findViewById(R.id.lv_province);
			city = (ListView) mContext.findViewById(R.id.lv_city);
			district = (ListView) mContext.findViewById(R.id.lv_distrait);
			mPAdapter = new MySpinnerAdapter(mContext,mPList);
			province.setAdapter(mPAdapter);
			mCAdapter = new MySpinnerAdapter(mContext,mCList);
			city.setAdapter(mCAdapter);
			mDAdapter = new MySpinnerAdapter(mContext,mDList);
			district.setAdapter(mDAdapter);

			province.setSelection(0);
			city.setSelection(0);
			district.setSelection(0);

			// The data load is posted instead of run directly, so it happens after construction,
			// with all three adapters already attached.
			mHandler.sendEmptyMessage(DATA_INIT);

			initProvince();
			initCity();
			initDistrait();
		}
	}

	@SuppressLint("NewApi")
	private void initProvince() {
		province.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				province.setSelectionFromTop(position, 0);
				String pId = mPList.get(position).getId();
				mPFirstItemPos = position;

				// An empty id marks a padding row, so the selection moves to the last real row:
				// with 10 real rows plus 3 blanks the size is 13, and 13-4 gives index 9.
				if (TextUtils.isEmpty(pId)) {
					pId = mPList.get(mPList.size() - 4).getId();
					mPFirstItemPos = mPList.size() - 4;
				}

				Message msg = new Message();
				msg.obj = pId;
				msg.what = NOTIFY_ADAPTER_CITY;
				mHandler.sendMessage(msg);

			}
		});
	}

	@SuppressLint("NewApi")
	private void initCity() {
		// 市级地址
		city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				city.setSelectionFromTop(position, 0);
				String pId = mCList.get(position).getId();

				mCFirstItemPos = position;

				if (TextUtils.isEmpty(pId)) {
					pId = mCList.get(mCList.size() - 4).getId();
					mCFirstItemPos = mCList.size() - 4;
				}

				Message msg = new Message();
				msg.obj = pId;
				msg.what = NOTIFY_ADAPTER_DISTRAIT;
				mHandler.sendMessage(msg);

			}
		});
	}

	@SuppressLint("NewApi")
	private void initDistrait() {
		// 区
		district.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				district.setSelectionFromTop(position, 0);
				String pId = mDList.get(position).getId();

				mDFirstItemPos = position;

				if (TextUtils.isEmpty(pId)) {
					// A district click only records the index, because there is no lower level to
					// reload.
					mDFirstItemPos = mDList.size() - 4;
				}

			}
		});
	}

	/**
	 * These are the chosen row indices that getRegion reads. The reload methods reset the child
	 * indices to 0.
	 */
	private int mPFirstItemPos = 0;
	private int mCFirstItemPos = 0;
	private int mDFirstItemPos = 0;

	/**
	 * The same RegionInfo instance is added three times, giving three blank rows.
	 */
	private void addEmptyItem(List<RegionInfo> list){
		if(list != null) {
			RegionInfo info = new RegionInfo();
			info.setCityName("");
			list.add(info);
			list.add(info);
			list.add(info);
		}
	}

	// 刷新城市数据
	private void initCityData(String id) {

		DataHelper.getInstance(mContext).queryRegions(id,
				mCList);
		if (mCList.size() > 0) {
			// 有地址，需要查询
			DataHelper.getInstance(
					mContext).queryRegions(mCList.get(0)
					.getId(), mDList);

			if (mDList.size() <= 0) {
				RegionInfo info = new RegionInfo();
				info.setCityName("暂无");
				mDList.add(info);
			}
		} else {
			RegionInfo info = new RegionInfo();
			info.setCityName("暂无");
			mCList.add(info);
			// With no cities there is no district query, so the district list is emptied here
			// before it gets its placeholder.
			mDList.clear();
			mDList.add(info);
		}

		addEmptyItem(mCList);
		addEmptyItem(mDList);

		mCAdapter.notifyDataSetChanged();
		mDAdapter.notifyDataSetChanged();

		// Both child lists scroll back to the top after a reload, and so do their chosen rows.
		city.setSelectionFromTop(0, 0);
		district.setSelectionFromTop(0, 0);
		mCFirstItemPos = 0;
		mDFirstItemPos = 0;
	}

	/**
	 * Reloads districts only; the province and city lists and their indices stay as they are.
	 */
	private void initDistraitData(String id) {
		DataHelper.getInstance(mContext).queryRegions(id,
				mDList);
		if (mDList.size() <= 0) {
			// 没地址，加暂无
			RegionInfo info = new RegionInfo();
			info.setCityName("暂无");
			mDList.add(info);
		}

		addEmptyItem(mDList);
		mDAdapter.notifyDataSetChanged();
		district.setSelectionFromTop(0, 0);
		mDFirstItemPos = 0;
	}

	/**
	 * Copies the chosen row's name at each level. A "暂无" placeholder is given the id "-1", and any
	 * other row keeps its own id.
	 */
	private RegionInfo getRegion() {
		RegionInfo info = new RegionInfo();

		info.setProvince(mPList.get(mPFirstItemPos).getCityName());
		if ("暂无".equals(mPList.get(mPFirstItemPos).getCityName())) {
			info.setProvinceId("-1");
		} else {
			info.setProvinceId(mPList.get(mPFirstItemPos).getId());
		}

		info.setCity(mCList.get(mCFirstItemPos).getCityName());
		if ("暂无".equals(mCList.get(mCFirstItemPos).getCityName())) {
			info.setCityId("-1");
		} else {
			info.setCityId(mCList.get(mCFirstItemPos).getId());
		}

		info.setDistrict(mDList.get(mDFirstItemPos).getCityName());
		if ("暂无".equals(mDList.get(mDFirstItemPos).getCityName())) {
			info.setDistrictId("-1");
		} else {
			info.setDistrictId(mDList.get(mDFirstItemPos).getId());
		}

		return info;
	}

	@Override
	public void onClick(View v) {
		// Each button does nothing until setCallBack has supplied a callback.
		switch (v.getId()) {
			case R.id.tv_cancel_spinner:
				if (mCallBack != null) {
					mCallBack.clickCancel();
				}
				break;
			case R.id.tv_ok_spinner:
				if (mCallBack != null) {
					mCallBack.getRegion(getRegion());
				}
				break;
		}
	}

	// 接口回调
	private RegionCallBack mCallBack;

	/**
	 * Puts focus on the cancel button; this does nothing if getView did not run because the
	 * Activity was null.
	 */
	public void setFocus() {
		if (null != tv_cancel) {
			tv_cancel.requestFocus();
		}
	}

	public void setCallBack(RegionCallBack callBack) {
		mCallBack = callBack;
	}

	/**
	 * OK delivers the built RegionInfo through getRegion, and Cancel calls clickCancel.
	 */
	public interface RegionCallBack {
		public void getRegion(RegionInfo info);

		public void clickCancel();
	}

}
