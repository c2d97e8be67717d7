/*
 * Drives a grid in one of three modes fixed at construction: PACK_TYPE and ORDER_TYPE show ToyInfo
 * items from mtList, and any other type shows RoomInfo items from mrList. Pack cells show an
 * exchange countdown, and one TimeCountDown is started per position and stopped by cancel() or by
 * notifyDataSetChanged in pack mode. Order cells are multi-select: selected positions are kept in
 * mPosList, their image views are registered as they are bound, setChooseStatus toggles them, and
 * getChooseIndex turns the selection back into toys. Room cells are focusable tiles whose last
 * focused position is kept in mPos, and keyEvent with the Handler uses it to put focus back on a
 * registered cell.
 */
package com.dortetix.zww.tv.mitv.pjh.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.pjh.callback.OnFinishCall;
import com.dortetix.zww.tv.mitv.pjh.callback.OnFocusItem;
import com.dortetix.zww.tv.mitv.pjh.callback.OnKeyEventCallBack;
import com.dortetix.zww.tv.mitv.pjh.data.RoomInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ToyInfo;
import com.dortetix.zww.tv.mitv.pjh.unit.P;
import com.dortetix.zww.tv.mitv.pjh.unit.RoundTransform;
import com.dortetix.zww.tv.mitv.pjh.unit.TimeCountDown;
import com.dortetix.zww.tv.mitv.util.D;
import com.dortetix.zww.tv.mitv.util.log;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GvAdapter extends BaseAdapter implements OnKeyEventCallBack{
	public static final int PACK_TYPE = 0;
	public static final int ROOM_TYPE = 1;
	public static final int ORDER_TYPE = 2;
	private LayoutInflater inflater;
	private Context mContext;
	private List<ToyInfo> mtList;
	private List<RoomInfo> mrList;
	/**
	 * Selected positions kept as decimal strings, so every membership test and removal uses pos+""
	 * rather than the int.
	 */
	private List<String> mPosList = new ArrayList<>();
	/**
	 * Image views of order cells, added in the order views are first bound; setChooseStatus and
	 * setRemoveStatus index this list and the next one by adapter position.
	 */
	private List<ImageView> mImgList = new ArrayList<>();
	private List<ImageView> mImgChooseList = new ArrayList<>();
	/**
	 * Containers of room cells, each added once; keyEvent and the Handler search this list for a
	 * cell to focus.
	 */
	private List<RelativeLayout> mRLList = new ArrayList<>();
	private OnFocusItem mFocusClick;
	private OnFinishCall onFinish;
	/**
	 * Last URL loaded into each room image view, keyed by the view, so a rebind with the same URL
	 * skips a new load.
	 */
	private Map<ImageView,String> mImgUrl = new HashMap<>();
	/**
	 * One countdown per position; a position that already has an entry is not given a new timer
	 * until cancel() clears the map.
	 */
	private Map<Integer,TimeCountDown> mTimeTaskList = new HashMap<>();
	private int mType=PACK_TYPE;
	/**
	 * Position of the room cell that last gained focus; it starts at 2, the first cell after the
	 * two placeholders.
	 */
	private int mPos = 2;

	/**
	 * Only mrList is set here, so the type must be ROOM_TYPE; getCount would read the null mtList
	 * otherwise.
	 */
	public GvAdapter(Context mContext, int type, List<RoomInfo> mrList){
		this.mContext = mContext;
		this.mrList = mrList;
			
		mType = type;
		inflater = LayoutInflater.from(mContext);
	}
	
	/**
	 * Only mtList is set, so the type must be PACK_TYPE or ORDER_TYPE; no finish callback is
	 * attached to countdowns.
	 */
	public GvAdapter(Context mContext, List<ToyInfo> mtList, int type){
		this.mContext = mContext;
		this.mtList = mtList;
		mType = type;
		mPosList.clear();
		inflater = LayoutInflater.from(mContext);
	}

	/**
	 * The given callback is attached to each countdown started in pack mode.
	 */
	public GvAdapter(Context mContext, List<ToyInfo> mtList, int type, OnFinishCall onFinish){
		this.mContext = mContext;
		this.mtList = mtList;
		mType = type;
		this.onFinish = onFinish;
		mPosList.clear();
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// Any type other than PACK_TYPE and ORDER_TYPE counts as a room grid.
		return mType==PACK_TYPE||mType==ORDER_TYPE?mtList.size():mrList.size();
	}

	@Override
	public Object getItem(int i) {
		return mType==PACK_TYPE||mType==ORDER_TYPE?mtList.get(i):mrList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int pos, View view, ViewGroup viewgroup) {
		ToyInfo tInfo = null;
		RoomInfo rInfo = null;
		MyTHolder mtHolder = null;
		MyCHolder mcHolder = null;
		if(mType==PACK_TYPE||mType==ORDER_TYPE){
			tInfo = mtList.get(pos);
		}else{
			rInfo = mrList.get(pos);
		}
		// mType never changes after construction, so a recycled view's tag always holds the holder
		// type cast below.
		if(view==null){
			if(mType==PACK_TYPE){
				view = inflater.inflate(R.layout.item_gv_toy_pack, null);
				mtHolder = new MyTHolder(view);
				view.setTag(mtHolder);
			}else if(mType==ORDER_TYPE){
				view = inflater.inflate(R.layout.item_gv_order, null);
				mcHolder = new MyCHolder(view);
				view.setTag(mcHolder);
			}else{
				view = inflater.inflate(R.layout.h_item_room_gv, null);
				// mrHolder is a field, not a local; after any room bind it is non-null, which
				// keyEvent treats as a sign that room cells exist.
				mrHolder = new MyRHolder(view);
				view.setTag(mrHolder);
			}
		}else{
			if(mType==PACK_TYPE){
				mtHolder = (MyTHolder) view.getTag();
			}else if(mType==ORDER_TYPE){
				mcHolder = (MyCHolder) view.getTag();
			}else{
				mrHolder = (MyRHolder) view.getTag();
			}
		}
		
		if(mType==PACK_TYPE){
			// setLayoutParams only pins the image to its parent's left edge; the position is not
			// used.
			setLayoutParams(pos, mtHolder.img);
			setViewData(mtHolder,tInfo,pos);
		}else if(mType==ORDER_TYPE){
			setLayoutParams(pos, mcHolder.img);
			setChooseData(mcHolder, tInfo);
			// A recycled view shows this position's own selection.
			boolean isChoose = mPosList.contains(pos+"");
			mcHolder.img.setBackgroundColor(mContext.getResources().getColor(isChoose?R.color.color_word_red:R.color.color_gray_bg1));
			mcHolder.img_choose.setImageResource(isChoose?R.mipmap.item_gv_choose_on:R.mipmap.item_gv_choose_off);
			// Each view is registered once, so the lists grow only when new order views are
			// inflated, not on rebinding.
			if(!mImgList.contains(mcHolder.img)){
				mImgList.add(mcHolder.img);
			}
			if(!mImgChooseList.contains(mcHolder.img_choose)){
				mImgChooseList.add(mcHolder.img_choose);
			}
        }else{
        	// Cells 0 and 1 are white, non-focusable placeholders. Cells 4 and 5 send up-focus to
        	// R.id.rl_viewpager. A recycled view is reset for any other cell.
        	if(pos==0||pos==1){
        		mrHolder.rl.setFocusable(false);
        		mrHolder.rl.setBackgroundColor(Color.WHITE);
        	}else{
        		mrHolder.rl.setFocusable(true);
        		mrHolder.rl.setBackgroundColor(Color.TRANSPARENT);
        		mrHolder.iv_img.setBackgroundColor(Color.TRANSPARENT);
        		mrHolder.rl.setNextFocusUpId(pos==4||pos==5?R.id.rl_viewpager:View.NO_ID);
        	}
        	
    		setLayoutParams(pos, mrHolder.iv_img);
    		setRoomData(mrHolder, rInfo, pos);
    		// Final copy so the click listener below reports the position this view was bound to
    		// at bind time.
    		final int position = pos;
    		// keyEvent finds the cell of a position by this tag.
    		mrHolder.rl.setTag(position);
    		mrHolder.rl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mFocusClick!=null){
						mFocusClick.onClickFocus(position);
					}
				}
			});
    		// Recycled cells are already in the list, so it holds one entry per inflated room
    		// view.
    		if(!mRLList.contains(mrHolder.rl)){
    			mRLList.add(mrHolder.rl);
    		}
    		
    		// Replaces the focus listener on every bind so a recycled cell reports its new
    		// position.
    		getDownFocus(mrHolder,position);

        }
		
		return view;
	}
	
	/**
	 * On gaining focus the cell stores its position in mPos, which the 3001 message later uses to
	 * decide which cell gets focus back.
	 */
	private void getDownFocus(MyRHolder mrHolder,final int position){
		mrHolder.rl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					log.d("------ position = " + position);
					mPos = position;  
				}
			}
		});
	}
	
	private void setLayoutParams(int pos,ImageView img){
		RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) img.getLayoutParams();
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	}
	
	/**
	 * A countdown object is built on every bind but only stored and started when its position has
	 * none yet, so rebinding does not restart a running timer.
	 */
	private void setViewData(MyTHolder myHolder,ToyInfo tInfo,int position){
		long mill = getMillisInFuture(tInfo.getCreateTimeLong());
		// getMillisInFuture clamps to zero, so an expired toy shows zeros without a timer.
		if(mill==0){
			myHolder.timeCountDown.setText("剩余 0天0时0分");
		}else{
			TimeCountDown mTimeCount =new TimeCountDown(mill, TimeCountDown.PACK_TIME, position);
			if(!mTimeTaskList.keySet().contains(position)){
				mTimeTaskList.put(position, mTimeCount);
				if(onFinish!=null){
	    			mTimeCount.setOnFinishCall(onFinish);
	    		}
	    		mTimeCount.start();
			}
		}

		Picasso.with(mContext).load(tInfo.getPic()).resize(P.toPix2(120), P.toPix2(120))
				.transform(new RoundTransform(D.getDp(6))).error(R.mipmap.default_wawa).into(myHolder.img);
		myHolder.name.setText(tInfo.getName());
		myHolder.time.setText(tInfo.getCreateTime());
		// getStatus() must not be null here; status "1" shows the ordered label, anything else
		// hides it.
		if(tInfo.getStatus().equals("1")){
			myHolder.status.setText("(已下单)");
			myHolder.status.setVisibility(View.VISIBLE);
		}else{
			myHolder.status.setVisibility(View.GONE);
		}
	}

	/**
	 * Example: created at 1,000, limit 86,400,000 and server time 50,000,000 give 1,000 +
	 * 86,400,000 − 50,000,000 = 36,401,000 left; a negative result is clamped to 0.
	 */
	private long getMillisInFuture(long createTime){
		long serviceTime = BaseActivity.mConfigInfo.getServiceTime();
		long toyExchangeTime = BaseActivity.mConfigInfo.getToyExchangeLimitTime();
		// 还可兑换时间=娃娃生成时间 + 可兑换时间 - 当前服务器时间；
		long leftTime = (createTime + toyExchangeTime - serviceTime);
		if(leftTime<=0){
			leftTime = 0;
		}
		return leftTime ;
	}
	
	/**
	 * Each of the three labels is set both ways on every bind so a recycled cell does not keep a
	 * label from another toy.
	 */
	private void setChooseData(MyCHolder mcHolder,ToyInfo tInfo){
		Picasso.with(mContext).load(tInfo.getPic()).resize(P.toPix2(300), P.toPix2(300))
				.error(R.mipmap.default_wawa).into(mcHolder.img);
		mcHolder.name.setText(tInfo.getName());
		mcHolder.time.setText(tInfo.getCreateTime());

		if(!TextUtils.isEmpty(tInfo.getFreeMail())&&
				TextUtils.equals(tInfo.getFreeMail(),"1")){ // 是否包邮
			mcHolder.freePostage.setVisibility(View.VISIBLE);
		}else{
			mcHolder.freePostage.setVisibility(View.GONE);
		}

		if(tInfo.getMailType()==1){ // 是否单独邮寄
			mcHolder.singlePost.setVisibility(View.VISIBLE);
		}else{
			mcHolder.singlePost.setVisibility(View.GONE);
		}

		if(TextUtils.equals(tInfo.getItemType(),"1")){ // 是否实物奖励
			mcHolder.prize.setVisibility(View.VISIBLE);
		}else{
			mcHolder.prize.setVisibility(View.GONE);
		}

	}
	
	@SuppressLint("SetTextI18n")
	private void setRoomData(MyRHolder mrHolder,RoomInfo rInfo,int position){

		// A null item leaves the cell as it was bound before.
		if(rInfo==null){
			return;
		}
		
		RoomInfo.PlatToy mPlatToy = rInfo.getPlaToy();
		// Positions 0 and 1 are placeholders and are painted white whether or not the room has a
		// toy.
		if(mPlatToy == null){
			if(position<=1){
				// 占位置
				mrHolder.iv_img.setBackgroundColor(Color.WHITE);
			}
			return;
		}

		if(position<=1){
			// 占位置
			mrHolder.iv_img.setBackgroundColor(Color.WHITE);
			return;
		}

		mrHolder.tv_roomName.setText(mPlatToy.getName());
		mrHolder.tv_price.setText(rInfo.getPrice()+"币/次");

		mrHolder.tv_status_play.setText(rInfo.getStatus());
		// The status text is compared with fixed strings; any value other than the two matched
		// shows the red tab.
		if("空闲中".equals(rInfo.getStatus())){
			mrHolder.rl_name.setBackgroundDrawable(mContext.getResources().getDrawable(R.mipmap.ui_tab_green));
		}else if("游戏中".equals(rInfo.getStatus())){
			mrHolder.rl_name.setBackgroundDrawable(mContext.getResources().getDrawable(R.mipmap.ui_tab_blue));
		}else{
			mrHolder.rl_name.setBackgroundDrawable(mContext.getResources().getDrawable(R.mipmap.ui_tab_red));
		}

		// The load is skipped when the URL equals the one last loaded into this image view, so
		// rebinding does not restart it.
		if(!TextUtils.equals(mPlatToy.getUrl(),mImgUrl.get(mrHolder.iv_img))){
			Picasso.with(mContext).load(mPlatToy.getUrl()).transform(new RoundTransform(18))
					.config(Bitmap.Config.RGB_565).resize(P.toPix2(160), P.toPix2(160))
					.centerCrop().error(R.mipmap.default_wawa).into(mrHolder.iv_img);
		}
		// The URL is recorded even when the load was skipped, keeping the map in step with what
		// the view shows.
		mImgUrl.put(mrHolder.iv_img, mPlatToy.getUrl());
		
	}

	/**
	 * Toggles one order cell: a selected position has its string removed and goes gray with the
	 * off icon, otherwise it is added and goes red with the on icon. Example: position 3
	 * unselected adds "3"; a second call removes it. When both lists are shorter than the
	 * position, notifyDataSetChanged clears all selections instead.
	 */
	public void setChooseStatus(int position){

		if(mImgList.size()<=position && mImgChooseList.size()<=position){
			 notifyDataSetChanged();
		}else{
			ImageView img = mImgList.get(position);
	        ImageView img_choose = mImgChooseList.get(position);
	        if(mPosList.size()>0&&mPosList.contains(position+"")){
	            img.setBackgroundColor(mContext.getResources().getColor(R.color.color_gray_bg1));
	            img_choose.setImageResource(R.mipmap.item_gv_choose_off);
	            mPosList.remove(position+"");
	        }else{
	            img.setBackgroundColor(mContext.getResources().getColor(R.color.color_word_red));
	            img_choose.setImageResource(R.mipmap.item_gv_choose_on);
	            mPosList.add(position+"");
	        } 
        }
	}

	/**
	 * Only deselects: returns true when the position was selected and has been cleared, false when
	 * it was not selected.
	 */
	public boolean setRemoveStatus(int position){
		boolean flag = false;
		ImageView img = mImgList.get(position);
		ImageView img_choose = mImgChooseList.get(position);
		if(mPosList.size()>0&&mPosList.contains(position+"")){
			img.setBackgroundColor(mContext.getResources().getColor(R.color.color_gray_bg1));
			img_choose.setImageResource(R.mipmap.item_gv_choose_off);
			mPosList.remove(position+"");
			flag = true;
		}
		return flag;
	}

	/**
	 * Acts only in room mode after a room cell has been bound, and only when none of the
	 * registered cells holds focus. Key code 3001 posts a message so the Handler restores focus to
	 * the cell at mPos; any other code focuses the last registered cell.
	 */
	@Override
	public void keyEvent(int keyCode) {

		log.d("---------- mPos = " + mPos);
		
		if(mType!=ROOM_TYPE || mrHolder == null ){
			return;
		}

		boolean isFocused = false;

		for(RelativeLayout rl:mRLList){
			if(rl.isFocused()){
				isFocused = true;
            }
		}

		if(mRLList.size()>0&&!isFocused){
			if(3001 == keyCode){
				log.d("---------- pos = " + mPos);
				mHander.sendEmptyMessage(3001);
			}else{
				mRLList.get(mRLList.size()-1).requestFocus();
			}
		}
		
	}
	
	MyRHolder mrHolder = null;
	@SuppressLint("HandlerLeak")
	private Handler mHander = new Handler(){
        public void handleMessage(android.os.Message msg) {
        	switch (msg.what) {
        	case 3001:
        		// The registered cell now bound to mPos takes focus. If no cell is, focus falls back
        		// to the last cell.
        		RelativeLayout focusRL = mRLList.get(mRLList.size()-1);
        		for(RelativeLayout rl:mRLList){
        			// getView tags each room container with its Integer position; if several
        			// registered cells carry mPos, the last one in the list wins.
        			if(Integer.valueOf(mPos).equals(rl.getTag())){
        				focusRL = rl;
        			}
        		}
        		focusRL.requestFocus();
				break;
        	default:
                break;
            }
        };
    };
	
	/**
	 * Stops every countdown and empties the map, so the next pack bind starts a new timer for each
	 * position with freshly computed time.
	 */
	public void cancel(){
		for(TimeCountDown task : mTimeTaskList.values()){
			if(task!=null){
				task.cancel();
			}
		}
		mTimeTaskList.clear();
	}

	/**
	 * Returns the selected toys in the order they were selected, parsing each stored string back
	 * to a position in mtList.
	 */
	public List<ToyInfo> getChooseIndex(){
		List<ToyInfo> list = new ArrayList<>();
		for(String index:mPosList){
			list.add(mtList.get(Integer.valueOf(index)));
		}
		return list;
	}
	
	/**
	 * In pack mode rebinding starts new countdowns once the old ones are cancelled. Every other
	 * mode clears the selection and resets all registered order images to the gray background and
	 * the off icon.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		 if(mType==PACK_TYPE){
			 cancel();
		 }else{
			  mPosList.clear();
	             for(ImageView img:mImgList){
	            	 img.setBackgroundColor(mContext.getResources().getColor(R.color.color_gray_bg));
	             }
	             for(ImageView view:mImgChooseList){
	            	 view.setImageResource(R.mipmap.item_gv_choose_off);
	             } 
		 }
	}

	/**
	 * Updates only a visible pack cell: the child index is the position minus the first visible
	 * position. Example: mill 90,061,000 gives day 1, hour 25 − 24 = 1, minute 1,501 − 1,440 − 60
	 * = 1, shown as 1天1时1分; seconds are dropped.
	 */
	public void updateView(GridView mListView, long mill, int index){
		int visibleFirstPosi = mListView.getFirstVisiblePosition();
		int visibleLastPosi = mListView.getLastVisiblePosition();
		if(index >= visibleFirstPosi && index <= visibleLastPosi){
			// 得到要更新的item的view
			View view = mListView.getChildAt(index-visibleFirstPosi);
			// 从view中取得holder
			MyTHolder holder = (MyTHolder)view.getTag();
			long day = mill / (60 * 60 * 1000 * 24);
			long hour = mill / (60 * 60 * 1000) - day * 24;
			long min = ((mill / (60 * 1000)) - day * 24 * 60 - hour * 60);
			holder.timeCountDown.setText("剩余 "+day+"天"+hour+"时"+min+"分");
		}
	}
	
	public void setFocusClickBack(OnFocusItem call){
		this.mFocusClick = call;
	}
	
	private class MyTHolder{
		public TextView name;
		public TextView time;
		public ImageView img;
		public TextView status;
		public TextView timeCountDown;
		public RelativeLayout rl;
		public RelativeLayout rlFocus;
		/**
		 * Child views are made non-focusable and the cell is fixed at 146 by 188 with a 120 square
		 * image, scaled through P.toPix2.
		 */
		public MyTHolder(View view){
			name = (TextView) view.findViewById(R.id.tv_name_toy);
			time = (TextView) view.findViewById(R.id.tv_time_toy);
			img = (ImageView) view.findViewById(R.id.iv_pic_toy);
			status = (TextView) view.findViewById(R.id.tv_status_toy);
			rl = (RelativeLayout) view.findViewById(R.id.rl_gv_item_pack);
			timeCountDown = (TextView) view.findViewById(R.id.tv_time_count_toy);
			rlFocus = (RelativeLayout) view.findViewById(R.id.rl_focus_pack);
			name.setFocusable(false);
			time.setFocusable(false);
			img.setFocusable(false);
			status.setFocusable(false);
			rl.setFocusable(false);
			RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) rl.getLayoutParams();
			rlParams.height = P.toPix2(188);
			rlParams.width = P.toPix2(146);
			RelativeLayout.LayoutParams rlParams1 = (RelativeLayout.LayoutParams) img.getLayoutParams();
			rlParams1.height = P.toPix2(120);
			rlParams1.width = P.toPix2(120);
		}
	}
	
	private class MyCHolder{
		public TextView name;
		public TextView time;
		public ImageView img;
		ImageView img_choose;
		RelativeLayout rl;
		TextView singlePost;// 单独邮寄
		TextView freePostage;// 是否包邮
		TextView prize;
		/**
		 * Sizes the order cell at 300 by 400 with a 300 square image, scaled through P.toPix2.
		 */
		MyCHolder(View view){
			img = (ImageView) view.findViewById(R.id.iv_pic_choose);
			img_choose = (ImageView) view.findViewById(R.id.iv_item_choose);
			name = (TextView) view.findViewById(R.id.tv_name_choose);
			time = (TextView) view.findViewById(R.id.tv_time_choose);
			rl = (RelativeLayout) view.findViewById(R.id.rl_gv_item_choose);
			singlePost = (TextView) view.findViewById(R.id.tv_single_post);
			freePostage = (TextView) view.findViewById(R.id.tv_free_postage);
			prize = (TextView) view.findViewById(R.id.tv_prize_choose);
			RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) rl.getLayoutParams();
			rlParams.height = P.toPix2(400);
			rlParams.width = P.toPix2(300);
			RelativeLayout.LayoutParams rlParams1 = (RelativeLayout.LayoutParams) img.getLayoutParams();
			rlParams1.width = P.toPix2(300);
			rlParams1.height = P.toPix2(300);
		}
	}
	
	private class MyRHolder {
		View tv_doc;
		TextView tv_roomName;
		TextView tv_price;
		TextView tv_status_play;
		ImageView iv_img;
		RelativeLayout rl;
		RelativeLayout rl_name;

		/**
		 * Sizes the room container and its image as the same 160 square, scaled through P.toPix2.
		 */
		public MyRHolder(View view) {
			tv_roomName = (TextView) view.findViewById(R.id.tv_room_name_gv);
			tv_price = (TextView) view.findViewById(R.id.tv_price_gv);
			tv_doc = view.findViewById(R.id.view_doc_status);
			tv_status_play = (TextView) view.findViewById(R.id.tv_status_play_gv);
			iv_img = (ImageView) view.findViewById(R.id.iv_img_gv);
			rl = (RelativeLayout) view.findViewById(R.id.rl_item_gv_room);
			rl_name = (RelativeLayout) view.findViewById(R.id.rl_name_layout);
			RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) rl.getLayoutParams();
			rlParams.height = P.toPix2(160);
			rlParams.width = P.toPix2(160);
			RelativeLayout.LayoutParams rlParams1 = (RelativeLayout.LayoutParams) iv_img.getLayoutParams();
			rlParams1.width = P.toPix2(160);
			rlParams1.height = P.toPix2(160);
		}
	}

}
