/*
 * Turns the server's JSON reply strings into the app's model objects. Each public method parses
 * the whole reply, takes its "body" object (and sometimes "head"), and copies fields into a
 * returned object or into a list the caller passes in. The private get*Value helpers return null,
 * 0, false or an empty array for a missing key, a JSON null, a wrong type or an absent parent
 * object. A partial or malformed reply therefore produces default-valued fields instead of an
 * exception. Some methods also write shared static state: regionList, roomMap,
 * MainActivity.isResetList, and the BaseActivity user and config objects.
 */
package com.dortetix.zww.tv.mitv.pjh.http;

import android.content.Context;
import android.text.TextUtils;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.MainActivity;
import com.dortetix.zww.tv.mitv.pjh.data.BalanceConfigInfo;
import com.dortetix.zww.tv.mitv.pjh.data.BalanceInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ChatDataInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ConfigService;
import com.dortetix.zww.tv.mitv.pjh.data.OrderInfo;
import com.dortetix.zww.tv.mitv.pjh.data.PagerInfo;
import com.dortetix.zww.tv.mitv.pjh.data.PayInfo;
import com.dortetix.zww.tv.mitv.pjh.data.QuestionInfo;
import com.dortetix.zww.tv.mitv.pjh.data.RecordsInfo;
import com.dortetix.zww.tv.mitv.pjh.data.RegionInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ReqData;
import com.dortetix.zww.tv.mitv.pjh.data.RoomInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ToyInfo;
import com.dortetix.zww.tv.mitv.pjh.data.UserInfo;
import com.dortetix.zww.tv.mitv.pjh.db.DataHelper;
import com.dortetix.zww.tv.mitv.pjh.unit.CacheConfig;
import com.dortetix.zww.tv.mitv.pjh.unit.MyToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParse {
	/**
	 * Holds the most recent region list parsed by getRegions. It is replaced in place on each
	 * call, so any holder of this reference sees the list cleared and refilled.
	 */
	public static List<RegionInfo> regionList;
	/**
	 * The head errcode must be "0" for the body errcode to be used; any other value forces the
	 * code to "-1". The type is the last character of the body code, so "ab3" gives type "3" and
	 * msg "ab3"; a missing or empty code leaves both null.
	 */
	public static ReqData getLoginType(String jsonStr) {
		ReqData reqData = new ReqData();
		// With a null parent, getOValue parses the string itself. Text that is not a JSON object
		// yields null, and every lookup chained on it then falls back to its default.
		JSONObject joHead = getOValue(null, jsonStr);
		JSONObject johead = getOValue(joHead, "head");
		JSONObject jobody = getOValue(joHead, "body");

		String errCodeHead = getSValue(johead, "errcode");
		if ("0".equals(errCodeHead)) {
			reqData.setCode(getSValue(jobody, "errcode"));
		} else {
			reqData.setCode("-1");
		}

		String code = getSValue(jobody, "code");
		if (!TextUtils.isEmpty(code)) {
			reqData.setType(code.charAt(code.length() - 1) + "");
			reqData.setMsg(code);
		}

		return reqData;
	}

	/**
	 * Fills the caller's UserInfo in place from body.player; with a null argument the values go
	 * into a new object that is not returned. Except for session, each field is overwritten
	 * unconditionally. If the reply has no player object, ids and names become null and counters
	 * become 0.
	 */
	public static void getLoginAndCreatePlayer(String jsonStr, UserInfo infoTmp) {
		UserInfo infoObj = infoTmp;
		if (infoObj == null) {
			infoObj = new UserInfo();
		}
		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");
		infoObj.setCode(getSValue(job, "errcode"));

		// The session is written only when the reply carries one, so a reply without "session"
		// keeps the one already stored.
		if (getSValue(job, "session") != null)
			infoObj.setSession(getSValue(job, "session"));

		JSONObject jop = getOValue(job, "player");

		infoObj.setId(getSValue(jop, "id"));
		infoObj.setKey(getSValue(jop, "key"));
		infoObj.setAccount(getSValue(jop, "account"));
		infoObj.setName(getSValue(jop, "name"));
		infoObj.setPhone(getSValue(jop, "phone"));
		infoObj.setAddress(getSValue(jop, "address"));
		infoObj.setPlatPlayerAccount(getSValue(jop, "platPlayerAccount"));
		infoObj.setPlatPlayerId(getSValue(jop, "platPlayerId"));
		infoObj.setPic(getSValue(jop, "pic"));
		infoObj.setSex(getSValue(jop, "sex"));
		infoObj.setStatus(getSValue(jop, "status"));
		infoObj.setPlayTimes(getLValue(jop, "playTimes"));
		infoObj.setBanTime(getLValue(jop, "banTime"));
		infoObj.setLastLoginTime(getLValue(jop, "lastLoginTime"));
		infoObj.setLastOfflineTime(getLValue(jop, "lastOfflineTime"));
		infoObj.setSuccTimes(getLValue(jop, "succTimes"));
		infoObj.setGold(getIValue(jop, "gold"));
		infoObj.setGoldGiving(getIValue(jop, "goldGiving"));
		infoObj.setTotalGold(getIValue(jop, "totalGold"));
		infoObj.setTotalOnlineTime(getLValue(jop, "totalOnlineTime"));
		// The server's sign-in keys map to differently named setters: lastSignTime to the check-in
		// time, signCycle to the check-in day, promoCode to the share code.
		infoObj.setLastCheckInTime(getLValue(jop, "lastSignTime"));
		infoObj.setCheckInDay(getIValue(jop, "signCycle"));
		infoObj.setShareCode(getSValue(jop, "promoCode"));
	}

	/**
	 * Appends parsed rooms to infos without clearing it first, then reorders the whole list with
	 * resetList. Entries already present take part in that reordering together with the new ones.
	 * The returned ReqData carries only body.errcode.
	 */
	public static ReqData getRoomList(String jsonStr, List<RoomInfo> infos) {
		ReqData reqData = new ReqData();
		List<RoomInfo> listTmp = infos;
		if (listTmp == null) {
			listTmp = new ArrayList<RoomInfo>();
		}
		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");
		reqData.setCode(getSValue(job, "errcode"));

		// getAValue never returns null, so a missing or empty "rooms" key simply skips the loop.
		JSONArray jas = getAValue(job, "rooms");

		for (int i = 0; i < jas.length(); i++) {
			RoomInfo tmpInfo = new RoomInfo();

			JSONObject jaso = getOValue(jas, i);

			tmpInfo.setId(getSValue(jaso, "id"));
			tmpInfo.setKey(getSValue(jaso, "key"));
			tmpInfo.setName(getSValue(jaso, "name"));
			tmpInfo.setVideoUrl(getSValue(jaso, "videoUrl"));
			tmpInfo.setPlatRoomId(getSValue(jaso, "platRoomId"));
			tmpInfo.setPrice(getSValue(jaso, "price"));
			tmpInfo.setStatus(getSValue(jaso, "status"));
			tmpInfo.setToyId(getSValue(jaso, "toyId"));
			tmpInfo.setListOrder(getIValue(jaso, "listOrder"));
			tmpInfo.setPlayerCount(getSValue(jaso, "playerCount"));

			RoomInfo.PlatToy platToy = tmpInfo.getPlaToy();

			JSONObject json1 = getOValue(jaso, "platToy");
			platToy.setCreateTime(getSValue(json1, "createTime"));
			platToy.setId(getSValue(json1, "id"));
			platToy.setKey(getSValue(json1, "key"));
			platToy.setLastModifyTime(getSValue(json1, "lastModifyTime"));
			platToy.setMemo(getSValue(json1, "memo"));
			platToy.setName(getSValue(json1, "name"));
			platToy.setPlatToyId(getSValue(json1, "platToyId"));
			platToy.setPrice(getSValue(json1, "price"));
			// Both toy image URLs get the shared picture-version suffix, read from
			// BaseActivity.mConfigInfo at the moment of parsing.
			platToy.setUrl(setPicVersion(getSValue(json1, "url")));
			platToy.setImageDetail(setPicVersion(getSValue(json1, "advUrl")));

			listTmp.add(tmpInfo);
		}
		// Called even when no rooms were parsed, so the list is still rebuilt and still gains its
		// two leading blank entries.
		resetList(listTmp);
		return reqData;
	}

	/**
	 * Maps room id to that room's index within the shuffled zero-order section. It lets later
	 * refreshes keep the same shuffled order until MainActivity.isResetList is set again.
	 */
	private static Map<String, Integer> roomMap = new HashMap<>();

	/**
	 * Rebuilds the list in place as: two blank entries, the pinned rooms (listOrder not 0) in
	 * ascending listOrder, then the zero-order rooms. The zero-order rooms are either freshly
	 * shuffled or restored to the last shuffle. The list is cleared before rebuilding, so an
	 * exception part-way leaves it holding only what was added so far.
	 */
	private static void resetList(List<RoomInfo> listTmp) {

		try {
			List<RoomInfo> listTmp0 = new ArrayList<>();
			List<RoomInfo> listTmp1 = new ArrayList<>();
			for (RoomInfo info : listTmp) {
				// Rooms whose listOrder is 0 form the section that is shuffled. Any other value,
				// including a negative one, counts as pinned.
				if (info.getListOrder() == 0) {
					listTmp0.add(info);
				} else {
					listTmp1.add(info);
				}
			}
			listTmp.clear();

			// A fresh shuffle runs only when the flag is set. The flag is cleared at once, so
			// later refreshes restore this order. roomMap is rebuilt from scratch, and a duplicate
			// id keeps the later index.
			if (MainActivity.isResetList) {
				Collections.shuffle(listTmp0);
				MainActivity.isResetList = false;
				roomMap.clear();
				for (int i = 0; i < listTmp0.size(); i++) {
					roomMap.put(listTmp0.get(i).getId(), i);
				}
				listTmp.addAll(listTmp0);
			} else {
				// The id sort gives a stable starting order, and the swaps then move each room to
				// its recorded index. Example: the last shuffle gave C,A,B, so roomMap is {C:0,
				// A:1, B:2}. Sorted gives A,B,C. Swapping A to 1 gives B,A,C, swapping B to 2
				// gives C,A,B, and C is already at 0. Each zero-order room needs a non-null id for
				// this sort.
				Collections.sort(listTmp0, new idOrder());
				listTmp.addAll(listTmp0);
				for (RoomInfo info : listTmp0) {
					Integer pos = roomMap.get(info.getId());
					// Indices in roomMap are relative to the zero-order section only. The pinned
					// rooms are added ahead of it afterwards. A room with no recorded index, or
					// with an index past the current size, is not moved itself. A swap leaves the
					// rooms already put back in place, where remove and insert shifted them.
					if (pos != null && listTmp.size() > pos) {
						Collections.swap(listTmp, listTmp.indexOf(info), pos);
					}
				}
			}
			// Pinned rooms go in front of the zero-order section, lowest listOrder first.
			Collections.sort(listTmp1, new listOrder());
			listTmp.addAll(0, listTmp1);

			listTmp1.clear();
			listTmp0.clear();

			// One empty RoomInfo is inserted twice at the head, so indexes 0 and 1 refer to the
			// same object and the real rooms start at index 2.
			RoomInfo r = new RoomInfo();
			listTmp.add(0, r);
			listTmp.add(0, r);
		} catch (IndexOutOfBoundsException e) {
			MyToast.showToast("数据解析异常");
		}
	}

	/**
	 * Ascending by listOrder, computed as a difference of the two values.
	 */
	public static class listOrder implements Comparator<RoomInfo> {

		@Override
		public int compare(RoomInfo o1, RoomInfo o2) {
			return o1.getListOrder() - o2.getListOrder();
		}
	}

	/**
	 * Ascending by the natural string order of the room ids.
	 */
	public static class idOrder implements Comparator<RoomInfo> {

		@Override
		public int compare(RoomInfo o1, RoomInfo o2) {
			return o1.getId().compareTo(o2.getId());
		}
	}



	/**
	 * Clears and refills infos with the toys in body.toys, sorted newest first. As a side effect
	 * it stores body.nowTime as the shared service time, or 0 when that key is missing.
	 */
	public static ReqData getToyList(String jsonStr, List<ToyInfo> infos) {
		ReqData reqData = new ReqData();
		List<ToyInfo> listTmp = infos;
		if (listTmp == null) {
			listTmp = new ArrayList<ToyInfo>();
		} else {
			listTmp.clear();
		}

		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");
		reqData.setCode(getSValue(job, "errcode"));
		// This overwrites the shared service time on every call, even when the reply is an error
		// without nowTime.
		BaseActivity.mConfigInfo.setServiceTime(getLValue(job, "nowTime"));
		JSONArray jas = getAValue(job, "toys");

		for (int i = 0; i < jas.length(); i++) {
			ToyInfo tmpInfo = new ToyInfo();

			JSONObject jaso = getOValue(jas, i);

			tmpInfo.setCreateTime(getLValue(jaso, "createTime"));
			tmpInfo.setId(getSValue(jaso, "id"));
			tmpInfo.setKey(getSValue(jaso, "key"));
			tmpInfo.setPlayerId(getSValue(jaso, "playerId"));
			tmpInfo.setName(getSValue(jaso, "name"));
			tmpInfo.setToyId(getSValue(jaso, "toyId"));
			tmpInfo.setMemo(getSValue(jaso, "memo"));
			tmpInfo.setItemType(getSValue(jaso, "itemType"));
			tmpInfo.setPrice(getSValue(jaso, "price"));
			tmpInfo.setPic(setPicVersion(getSValue(jaso, "url")));
			tmpInfo.setStatus(getSValue(jaso, "status"));
			tmpInfo.setFreeMail(getSValue(jaso, "freeMail"));
			tmpInfo.setMailType(getIValue(jaso, "mailType"));

			listTmp.add(tmpInfo);
		}
		// Sorting runs on the caller's list after the loop, so the caller sees only the sorted
		// order.
		Collections.sort(listTmp, new timeOrder());
		return reqData;
	}

	/**
	 * Descending by creation time: o2 is compared with o1, so larger times come first.
	 */
	public static class timeOrder implements Comparator<ToyInfo> {

		@Override
		public int compare(ToyInfo o1, ToyInfo o2) {
			return o2.getCreateTime().compareTo(o1.getCreateTime());
		}
	}



	/**
	 * Clears and refills infos with body.records in the server's order; no sorting is applied. The
	 * "data" field is read as a boolean and "extra" as a long.
	 */
	public static ReqData getPlayHistory(String jsonStr, List<RecordsInfo> infos) {
		ReqData reqData = new ReqData();
		List<RecordsInfo> listTmp = infos;
		if (listTmp == null) {
			listTmp = new ArrayList<RecordsInfo>();
		} else {
			listTmp.clear();
		}

		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");
		reqData.setCode(getSValue(job, "errcode"));
		JSONArray jas = getAValue(job, "records");
		for (int i = 0; i < jas.length(); i++) {
			RecordsInfo tmpInfo = new RecordsInfo();

			JSONObject jaso = getOValue(jas, i);

			tmpInfo.setCreateTime(getLValue(jaso, "createTime"));
			tmpInfo.setId(getSValue(jaso, "id"));
			tmpInfo.setKey(getSValue(jaso, "key"));
			tmpInfo.setPlayerId(getSValue(jaso, "playerId"));
			tmpInfo.setBillno(getSValue(jaso, "billno"));
			tmpInfo.setData(getBValue(jaso, "data"));
			tmpInfo.setExtra(getLValue(jaso, "extra"));
			tmpInfo.setMsgType(getSValue(jaso, "msgType"));
			tmpInfo.setRoomId(getSValue(jaso, "roomId"));
			tmpInfo.setToyId(getSValue(jaso, "toyId"));
			tmpInfo.setUrl(setPicVersion(getSValue(jaso, "url")));
			tmpInfo.setName(getSValue(jaso, "name"));

			listTmp.add(tmpInfo);
		}
		return reqData;
	}

	/**
	 * Clears and refills infos with balance records and labels each one using infoList, the
	 * balance config list filled by getConfigJson. infoList must not be null, because it is
	 * iterated directly.
	 */
	public static ReqData getPlayBalance(String jsonStr, List<BalanceInfo> infos, List<BalanceConfigInfo> infoList) {
		ReqData reqData = new ReqData();
		List<BalanceInfo> listTmp = infos;
		if (listTmp == null) {
			listTmp = new ArrayList<BalanceInfo>();
		} else {
			listTmp.clear();
		}

		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");
		reqData.setCode(getSValue(job, "errcode"));
		JSONArray jas = getAValue(job, "records");
		for (int i = 0; i < jas.length(); i++) {
			BalanceInfo tmpInfo = new BalanceInfo();

			JSONObject jaso = getOValue(jas, i);

			tmpInfo.setCreateTime(getLValue(jaso, "createTime"));
			tmpInfo.setId(getSValue(jaso, "id"));
			tmpInfo.setKey(getSValue(jaso, "key"));
			tmpInfo.setPlayerId(getSValue(jaso, "playerId"));
			String id = getSValue(jaso, "type");
			// The record's "type" value is matched against config ids. Example: type "7" and a
			// config entry with id "7" set expense to that entry's type and type to its
			// balanceDesc. With no match, type stays the raw "7". With an empty infoList, type is
			// never set.
			for (BalanceConfigInfo info : infoList) {
				if (TextUtils.equals(id, info.getId())) {
					tmpInfo.setExpense(info.getType());
					tmpInfo.setType(info.getBalanceDesc());
					break;
				} else {
					tmpInfo.setType(id);
				}
			}
			tmpInfo.setCoinType(getSValue(jaso, "coinType"));
			tmpInfo.setAmount(getSValue(jaso, "amount"));
			// Records whose amount is missing, empty or exactly "0" are dropped. The test is a
			// string comparison, so a value such as "0.0" is kept.
			if (!TextUtils.isEmpty(tmpInfo.getAmount())
					&& !TextUtils.equals(tmpInfo.getAmount(), "0")) {
				listTmp.add(tmpInfo);
			}
		}
		return reqData;
	}

	/**
	 * Clears and refills infos with the purchasable items from body.items, keeping only those
	 * whose platId is "3", sorted by ascending listOrder.
	 */
	public static ReqData getPayInfo(String jsonStr, List<PayInfo> infos) {
		ReqData reqData = new ReqData();
		List<PayInfo> listTmp = infos;
		if (listTmp == null) {
			listTmp = new ArrayList<PayInfo>();
		} else {
			listTmp.clear();
		}
		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");
		reqData.setCode(getSValue(job, "errcode"));
		JSONArray jas = getAValue(job, "items");
		for (int i = 0; i < jas.length(); i++) {
			PayInfo tmpInfo = new PayInfo();

			JSONObject jaso = getOValue(jas, i);

			tmpInfo.setId(getSValue(jaso, "id"));
			tmpInfo.setKey(getSValue(jaso, "key"));
			tmpInfo.setGold(getIValue(jaso, "gold"));
			tmpInfo.setCurrency(getDValue(jaso, "currency"));
			tmpInfo.setMemo(getSValue(jaso, "memo"));
			tmpInfo.setName(getSValue(jaso, "name"));
			tmpInfo.setPlatId(getSValue(jaso, "platId"));
			tmpInfo.setRate(getSValue(jaso, "rate"));
			tmpInfo.setUrl(setPicVersion(getSValue(jaso, "url")));
			tmpInfo.setListOrder(getIValue(jaso, "listOrder"));
			tmpInfo.setLimitTimes(getIValue(jaso, "limitTimes"));
			tmpInfo.setBonusGold(getIValue(jaso, "bonusGold"));

			// Every item is fully parsed before this filter; items with any other platId, or none,
			// are discarded.
			if ("3".equals(tmpInfo.getPlatId())) {
				listTmp.add(tmpInfo);
			}
		}
		Collections.sort(listTmp, new listOrderPay());
		return reqData;
	}

	/**
	 * Ascending by listOrder, computed as a difference of the two values.
	 */
	public static class listOrderPay implements Comparator<PayInfo> {

		@Override
		public int compare(PayInfo payInfo, PayInfo t1) {
			return payInfo.getListOrder() - t1.getListOrder();
		}
	}

	/**
	 * Reads "orderID" from the top level of the reply, not from body. A parse failure or a missing
	 * key returns null.
	 */
	public static String getOrder(String jsonStr) {
		String orderId = null;
		try {
			JSONObject jsonParser = new JSONObject(jsonStr);
			orderId = jsonParser.getString("orderID");
		} catch (JSONException e) {
			e.fillInStackTrace();
		}
		return orderId;
	}


	/**
	 * Returns body.times, or 0 when the reply or the key is missing.
	 */
	public static int getBuyTimes(String jsonStr) {
		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");
		return getIValue(job, "times");
	}

	/**
	 * Clears and refills infos with body.items as pager entries, sorted by descending listOrder.
	 * This is the opposite direction from the room and pay lists.
	 */
	public static ReqData getBillBoard(String jsonStr, List<PagerInfo> infos) {
		ReqData reqData = new ReqData();
		List<PagerInfo> listTmp = infos;
		if (listTmp == null) {
			listTmp = new ArrayList<PagerInfo>();
		} else {
			listTmp.clear();
		}

		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");

		reqData.setCode(getSValue(job, "errcode"));
		JSONArray jas = getAValue(job, "items");
		for (int i = 0; i < jas.length(); i++) {
			PagerInfo tmpInfo = new PagerInfo();
			JSONObject jaso = getOValue(jas, i);
			tmpInfo.setId(getSValue(jaso, "id"));
			tmpInfo.setKey(getSValue(jaso, "key"));
			tmpInfo.setType(getSValue(jaso, "type"));
			tmpInfo.setPicUrl(setPicVersion(getSValue(jaso, "picUrl")));
			tmpInfo.setData(getSValue(jaso, "data"));
			tmpInfo.setStartTime(getLValue(jaso, "startTime"));
			tmpInfo.setEndTime(getLValue(jaso, "endTime"));
			tmpInfo.setListOrder(getIValue(jaso, "listOrder"));
			tmpInfo.setTitle(getSValue(jaso, "title"));
			tmpInfo.setShowType(getSValue(jaso, "showType"));
			listTmp.add(tmpInfo);
		}
		// After sorting, the entry with the largest listOrder is at index 0.
		Collections.sort(listTmp, new listOrderPager());
		return reqData;
	}

	/**
	 * Descending by listOrder: o2 minus o1.
	 */
	public static class listOrderPager implements Comparator<PagerInfo> {

		@Override
		public int compare(PagerInfo o1, PagerInfo o2) {
			return o2.getListOrder() - o1.getListOrder();
		}
	}

	/**
	 * Fills the shared static regionList rather than a caller's list. The version is stored before
	 * parsing, even when the reply has no regions.
	 */
	public static void getRegions(Context context, String jsonStr) {
		ReqData reqData = new ReqData();
		if (regionList == null) {
			regionList = new ArrayList<RegionInfo>();
		} else {
			regionList.clear();
		}
		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");

		reqData.setCode(getSValue(job, "errcode"));
		String version = getSValue(job, "version");
		CacheConfig.setRegionVersion(version);
		JSONArray jas = getAValue(job, "regions");
		for (int i = 0; i < jas.length(); i++) {
			RegionInfo tmpInfo = new RegionInfo();
			JSONObject jaso = getOValue(jas, i);

			tmpInfo.setId(getSValue(jaso, "id"));
			tmpInfo.setKey(getSValue(jaso, "key"));
			tmpInfo.setCityName(getSValue(jaso, "name"));
			tmpInfo.setParentId(getSValue(jaso, "parentId"));
			tmpInfo.setPrice(getSValue(jaso, "price"));
			regionList.add(tmpInfo);
		}

		// The local region table is cleared and rewritten only when at least one region was
		// parsed. A reply with no regions keeps the stored rows.
		if (regionList.size() > 0) {
			DataHelper.getInstance(context).clearRegion();
			DataHelper.getInstance(context).insertRegion();
		}

	}


	/**
	 * Fills the caller's RegionInfo in place from body.address; with a null argument the values go
	 * into a new object that is not returned. City, district and province hold the server's ids,
	 * not names, and "mobile" is stored as the phone.
	 */
	public static void getAddAddress(String jsonStr, RegionInfo info) {
		RegionInfo regionInfo = info;
		if (regionInfo == null) {
			regionInfo = new RegionInfo();
		}

		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");
		regionInfo.setErrCode(getSValue(job, "errcode"));
		JSONObject jaso = getOValue(job, "address");
		regionInfo.setId(getSValue(jaso, "id"));
		regionInfo.setAddress(getSValue(jaso, "address"));
		regionInfo.setCityId(getSValue(jaso, "city"));
		regionInfo.setCountry(getSValue(jaso, "country"));
		regionInfo.setDistrictId(getSValue(jaso, "district"));
		regionInfo.setIsDefault(getSValue(jaso, "isDefault"));
		regionInfo.setKey(getSValue(jaso, "key"));
		regionInfo.setPhone(getSValue(jaso, "mobile"));
		regionInfo.setUserName(getSValue(jaso, "name"));
		regionInfo.setPlayerId(getSValue(jaso, "playerId"));
		regionInfo.setProvinceId(getSValue(jaso, "province"));
		regionInfo.setPostCode(getSValue(jaso, "zipcode"));

	}

	/**
	 * Returns one RegionInfo built from body.addresses together with body.errcode.
	 */
	public static RegionInfo getAddress(String jsonStr) {
		RegionInfo regionInfo = new RegionInfo();
		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");
		regionInfo.setErrCode(getSValue(job, "errcode"));
		JSONArray jas = getAValue(job, "addresses");
		// Each element overwrites the same object, so the result holds only the last address in
		// the array. With no addresses, only the error code is set.
		for (int i = 0; i < jas.length(); i++) {
			JSONObject jaso = getOValue(jas, i);
			regionInfo.setAddress(getSValue(jaso, "address"));
			regionInfo.setId(getSValue(jaso, "id"));
			regionInfo.setCityId(getSValue(jaso, "city"));
			regionInfo.setCountry(getSValue(jaso, "country"));
			regionInfo.setDistrictId(getSValue(jaso, "district"));
			regionInfo.setIsDefault(getSValue(jaso, "isDefault"));
			regionInfo.setKey(getSValue(jaso, "key"));
			regionInfo.setPhone(getSValue(jaso, "mobile"));
			regionInfo.setUserName(getSValue(jaso, "name"));
			regionInfo.setPlayerId(getSValue(jaso, "playerId"));
			regionInfo.setProvinceId(getSValue(jaso, "province"));
			regionInfo.setPostCode(getSValue(jaso, "zipcode"));
		}
		return regionInfo;

	}

	/**
	 * Returns the created order from body.order with its item list taken from the nested "pts"
	 * array. A missing order leaves every field null or 0 and the item list unchanged.
	 */
	public static OrderInfo getCreateOrder(String jsonStr) {
		OrderInfo orderInfo = new OrderInfo();
		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");
		orderInfo.setErrCode(getSValue(job, "errcode"));

		JSONObject jaso = getOValue(job, "order");

		orderInfo.setAddress(getSValue(jaso, "address"));
		orderInfo.setBillno(getSValue(jaso, "billno"));
		orderInfo.setCity(getSValue(jaso, "city"));
		orderInfo.setCountry(getSValue(jaso, "country"));
		orderInfo.setCreateTime(getLValue(jaso, "createTime"));
		orderInfo.setDistrict(getSValue(jaso, "district"));
		orderInfo.setId(getSValue(jaso, "id"));
		orderInfo.setKey(getSValue(jaso, "key"));
		orderInfo.setName(getSValue(jaso, "name"));
		orderInfo.setMobile(getSValue(jaso, "mobile"));
		orderInfo.setPayTime(getSValue(jaso, "payTime"));
		orderInfo.setPlayerId(getSValue(jaso, "playerId"));
		orderInfo.setPrice(getSValue(jaso, "price"));
		orderInfo.setProvince(getSValue(jaso, "province"));
		orderInfo.setReceiveTime(getSValue(jaso, "receiveTime"));
		orderInfo.setStatus(getSValue(jaso, "status"));
		orderInfo.setPostCode(getSValue(jaso, "zipcode"));

		// Items are appended to the public ToyList of the new OrderInfo, in the array's order.
		JSONArray jas = getAValue(jaso, "pts");
		for (int i = 0; i < jas.length(); i++) {
			JSONObject jasocao = getOValue(jas, i);
			ToyInfo toyInfo = new ToyInfo();
			toyInfo.setCreateTime(getLValue(jasocao, "createTime"));
			toyInfo.setId(getSValue(jasocao, "id"));
			toyInfo.setKey(getSValue(jasocao, "key"));
			toyInfo.setPlayerId(getSValue(jasocao, "playerId"));
			toyInfo.setStatus(getSValue(jasocao, "status"));
			toyInfo.setToyId(getSValue(jasocao, "toyId"));
			orderInfo.ToyList.add(toyInfo);
		}
		return orderInfo;

	}

	public static String getQQ(String jsonStr) {
		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");
		return getSValue(job, "qq");
	}
	/**
	 * Clears and refills infos with body.orders, each with its items from the nested "details"
	 * array. It also updates the shared service time from body.nowTime.
	 */
	public static void getOrderManage(String jsonStr, List<OrderInfo> infos) {
		ReqData reqData = new ReqData();
		List<OrderInfo> listTmp = infos;
		if (listTmp == null) {
			listTmp = new ArrayList<OrderInfo>();
		} else {
			listTmp.clear();
		}
		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");

		reqData.setCode(getSValue(job, "errcode"));
		BaseActivity.mConfigInfo.setServiceTime(getLValue(job, "nowTime"));
		JSONArray jas = getAValue(job, "orders");
		for (int j = 0; j < jas.length(); j++) {
			JSONObject jason = getOValue(jas, j);
			OrderInfo tmpInfo = new OrderInfo();
			tmpInfo.setAddress(getSValue(jason, "address"));
			tmpInfo.setBillno(getSValue(jason, "billno"));
			tmpInfo.setCity(getSValue(jason, "city"));
			tmpInfo.setCountry(getSValue(jason, "country"));
			tmpInfo.setCreateTime(getLValue(jason, "createTime"));
			tmpInfo.setDistrict(getSValue(jason, "district"));
			tmpInfo.setId(getSValue(jason, "id"));
			tmpInfo.setKey(getSValue(jason, "key"));
			tmpInfo.setName(getSValue(jason, "name"));
			tmpInfo.setMobile(getSValue(jason, "mobile"));
			tmpInfo.setPayTime(getSValue(jason, "payTime"));
			tmpInfo.setPlayerId(getSValue(jason, "playerId"));
			tmpInfo.setPrice(getSValue(jason, "price"));
			tmpInfo.setProvince(getSValue(jason, "province"));
			tmpInfo.setReceiveTime(getSValue(jason, "receiveTime"));
			tmpInfo.setStatus(getSValue(jason, "status"));
			tmpInfo.setGmMsg(getSValue(jason, "gmMsg"));
			tmpInfo.setPostCode(getSValue(jason, "zipcode"));

			JSONArray jas1 = getAValue(jason, "details");
			for (int i = 0; i < jas1.length(); i++) {
				JSONObject jasocao = getOValue(jas1, i);
				ToyInfo toyInfo = new ToyInfo();
				toyInfo.setCreateTime(getLValue(jasocao, "createTime"));
				toyInfo.setId(getSValue(jasocao, "id"));
				toyInfo.setKey(getSValue(jasocao, "key"));
				toyInfo.setPlayerId(getSValue(jasocao, "playerId"));
				toyInfo.setStatus(getSValue(jasocao, "status"));
				toyInfo.setToyId(getSValue(jasocao, "toyId"));
				tmpInfo.ToyList.add(toyInfo);
			}
			// Inserting at index 0 reverses the server's order: orders o1,o2,o3 end up as
			// o3,o2,o1.
			listTmp.add(0, tmpInfo);
		}
	}

	/**
	 * Returns the paid order from body.order and copies body.player into the shared
	 * BaseActivity.mUserInfo. BaseActivity.mUserInfo must already exist.
	 */
	public static OrderInfo getPayOrder(String jsonStr) {
		OrderInfo orderInfo = new OrderInfo();
		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");
		JSONObject order = getOValue(job, "order");
		orderInfo.setErrCode(getSValue(job, "errcode"));
		orderInfo.setAddress(getSValue(order, "address"));
		orderInfo.setBillno(getSValue(order, "billno"));
		orderInfo.setCity(getSValue(order, "city"));
		orderInfo.setCountry(getSValue(order, "country"));
		orderInfo.setCreateTime(getLValue(order, "createTime"));
		orderInfo.setDistrict(getSValue(order, "district"));
		orderInfo.setId(getSValue(order, "id"));
		orderInfo.setKey(getSValue(order, "key"));
		orderInfo.setName(getSValue(order, "name"));
		orderInfo.setMobile(getSValue(order, "mobile"));
		orderInfo.setPayTime(getSValue(order, "payTime"));
		orderInfo.setPlayerId(getSValue(order, "playerId"));
		orderInfo.setPrice(getSValue(order, "price"));
		orderInfo.setProvince(getSValue(order, "province"));
		orderInfo.setReceiveTime(getSValue(order, "receiveTime"));
		orderInfo.setStatus(getSValue(order, "status"));
		orderInfo.setPostCode(getSValue(order, "zipcode"));

		// Each listed field is overwritten unconditionally, so a reply without "player" sets these
		// fields to null or 0. The sign-in and share fields that getLoginAndCreatePlayer writes
		// are not touched here.
		JSONObject player = getOValue(job, "player");
		{

			BaseActivity.mUserInfo.setId(getSValue(player, "id"));
			BaseActivity.mUserInfo.setKey(getSValue(player, "key"));
			BaseActivity.mUserInfo.setAccount(getSValue(player, "account"));
			BaseActivity.mUserInfo.setName(getSValue(player, "name"));
			BaseActivity.mUserInfo.setPhone(getSValue(player, "phone"));
			BaseActivity.mUserInfo.setAddress(getSValue(player, "address"));
			BaseActivity.mUserInfo.setPlatPlayerAccount(getSValue(player, "platPlayerAccount"));
			BaseActivity.mUserInfo.setPlatPlayerId(getSValue(player, "platPlayerId"));
			BaseActivity.mUserInfo.setPic(getSValue(player, "pic"));
			BaseActivity.mUserInfo.setSex(getSValue(player, "sex"));
			BaseActivity.mUserInfo.setStatus(getSValue(player, "status"));
			BaseActivity.mUserInfo.setPlayTimes(getLValue(player, "playTimes"));
			BaseActivity.mUserInfo.setBanTime(getLValue(player, "banTime"));
			BaseActivity.mUserInfo.setLastLoginTime(getLValue(player, "lastLoginTime"));
			BaseActivity.mUserInfo.setLastOfflineTime(getLValue(player, "lastOfflineTime"));
			BaseActivity.mUserInfo.setSuccTimes(getLValue(player, "succTimes"));
			BaseActivity.mUserInfo.setGold(getIValue(player, "gold"));
			BaseActivity.mUserInfo.setGoldGiving(getIValue(player, "goldGiving"));
			BaseActivity.mUserInfo.setTotalGold(getIValue(player, "totalGold"));
			BaseActivity.mUserInfo.setTotalOnlineTime(getLValue(player, "totalOnlineTime"));
		}
		return orderInfo;
	}

	/**
	 * Clears and refills infos with body.questions in the server's order; each entry keeps the
	 * question text and an answer URL.
	 */
	public static ReqData getQA(String jsonStr, List<QuestionInfo> infos) {
		List<QuestionInfo> listTmp = infos;
		if (listTmp == null) {
			listTmp = new ArrayList<QuestionInfo>();
		} else {
			listTmp.clear();
		}
		ReqData reqData = new ReqData();
		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");

		reqData.setCode(getSValue(job, "errcode"));
		JSONArray jas = getAValue(job, "questions");
		for (int j = 0; j < jas.length(); j++) {
			JSONObject jason = getOValue(jas, j);
			QuestionInfo tmpInfo = new QuestionInfo();
			tmpInfo.setId(getSValue(jason, "id"));
			tmpInfo.setKey(getSValue(jason, "key"));
			tmpInfo.setQuestion(getSValue(jason, "question"));
			tmpInfo.setAnswerUrl(getSValue(jason, "answerUrl"));
			listTmp.add(tmpInfo);
		}
		return reqData;
	}

	/**
	 * Clears and refills infos with body.messages in the server's order. The sender's playerId is
	 * stored as the entry id and "type" as the message type.
	 */
	public static ReqData getChatDataJson(String jsonStr, List<ChatDataInfo> infos) {
		List<ChatDataInfo> listTmp = infos;
		if (listTmp == null) {
			listTmp = new ArrayList<ChatDataInfo>();
		} else {
			listTmp.clear();
		}
		ReqData reqData = new ReqData();
		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");

		reqData.setCode(getSValue(job, "errcode"));
		JSONArray jas = getAValue(job, "messages");
		for (int j = 0; j < jas.length(); j++) {
			JSONObject jason = getOValue(jas, j);
			ChatDataInfo tmpInfo = new ChatDataInfo();
			tmpInfo.setId(getSValue(jason, "playerId"));
			tmpInfo.setMsgType(getSValue(jason, "type"));
			tmpInfo.setMsg(getSValue(jason, "message"));
			tmpInfo.setTime(getLValue(jason, "createTime"));
			listTmp.add(tmpInfo);
		}
		return reqData;
	}

	/**
	 * Returns a new ConfigService built from body, and clears and refills infos with
	 * body.balances. getPlayBalance later uses that list to label balance records.
	 */
	public static ConfigService getConfigJson(String jsonStr, List<BalanceConfigInfo> infos) {
		List<BalanceConfigInfo> listTmp = infos;
		if (listTmp == null) {
			listTmp = new ArrayList<BalanceConfigInfo>();
		} else {
			listTmp.clear();
		}
		ConfigService config = new ConfigService();
		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");

		// This loop only fills the balance list; the config fields follow after it.
		JSONArray jas = getAValue(job, "balances");
		for (int j = 0; j < jas.length(); j++) {
			JSONObject jason = getOValue(jas, j);
			BalanceConfigInfo tmpInfo = new BalanceConfigInfo();
			tmpInfo.setBalanceDesc(getSValue(jason, "balanceDesc"));
			tmpInfo.setId(getSValue(jason, "id"));
			tmpInfo.setKey(getSValue(jason, "key"));
			tmpInfo.setType(getSValue(jason, "type"));
			listTmp.add(tmpInfo);
		}

		// The suffix comes from BaseActivity.mConfigInfo as it is now. The picVersion parsed a few
		// lines below goes only into the returned object.
		config.setCustomerUrl(setPicVersion(getSValue(job, "customerUrl")));
		config.setForceUpdate(getSValue(job, "forceUpdate"));
		config.setH5Enable(getSValue(job, "h5Enable"));
		config.setPicVersion(getSValue(job, "picVersion"));
		config.setVersion(getSValue(job, "version"));
		// Several server keys map to differently named setters: promoBonusValue to share gold,
		// promoLimitTimes to share count, catchBonusValue to catch share reward.
		config.setShareGold(getIValue(job, "promoBonusValue"));
		config.setShareCount(getIValue(job, "promoLimitTimes"));
		config.setToyExchangeLimitTime(getLValue(job, "toyExchangeLimitTime"));
		config.setOrderCancelLimitTime(getLValue(job, "orderCancelLimitTime"));
		config.setCatchShareReward(getIValue(job, "catchBonusValue"));
		config.setOrderLimitNum(getIValue(job, "orderLimitNum"));
		config.setMinToyForOrderFree(getIValue(job, "minToyForOrderFree"));
		JSONArray jasp = getAValue(job, "sharePictures");

		// Clears the list first, so the result holds exactly the current sharePictures. An element
		// that getString rejects is skipped and the rest are kept.
		config.sharePicList.clear();
		for (int i = 0; i < jasp.length(); i++) {
			try {
				config.sharePicList.add(jasp.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return config;
	}

	/**
	 * Returns body.code with the picture-version suffix, or null when it is missing.
	 */
	public static String getQRCode(String jsonStr) {
		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");
		return setPicVersion(getSValue(job, "code"));
	}

	/**
	 * Type 1 reads "sign"; any other value reads "haiXinSign".
	 */
	public static String getSign(String jsonStr, int type) {
		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");
		return 1 == type ? getSValue(job, "sign") : getSValue(job, "haiXinSign");
	}

	/**
	 * Returns the send result from body: status as a boolean, plus message and createTime. The
	 * error code is parsed but not part of the result.
	 */
	public static ChatDataInfo sendChatDataJson(String jsonStr) {
		ChatDataInfo chatDataInfo = new ChatDataInfo();
		ReqData reqData = new ReqData();
		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");
		reqData.setCode(getSValue(job, "errcode"));
		chatDataInfo.setStatus(getBValue(job, "status"));
		chatDataInfo.setMsg(getSValue(job, "message"));
		chatDataInfo.setTime(getLValue(job, "createTime"));
		return chatDataInfo;
	}

	/**
	 * jsonStr must not be null. The test is a plain substring check, so any occurrence of the text
	 * "head", even inside a value, leads to parsing. Without it the code is "0". With it but no
	 * head object, the code and message are null.
	 */
	public static ReqData getHeadErr(String jsonStr) {
		ReqData reqData = new ReqData();
		if (jsonStr.contains("head")) {
			JSONObject joHead = getOValue(null, jsonStr);
			JSONObject johead = getOValue(joHead, "head");

			String errCodeHead = getSValue(johead, "errcode");
			String params = getSValue(johead, "params");
			reqData.setCode(errCodeHead);
			reqData.setMsg(params);
		} else {
			reqData.setCode("0");
		}

		return reqData;
	}

	
	/**
	 * Returns body.errcode as the code and body.count as the message text.
	 */
	public static ReqData getNewChatJson(String jsonStr) {
		ReqData reqData = new ReqData();
		JSONObject joRoot = getOValue(null, jsonStr);
		JSONObject job = getOValue(joRoot, "body");
		reqData.setCode(getSValue(job, "errcode"));
		reqData.setMsg(getSValue(job, "count"));
		return reqData;
	}
	/**
	 * Appends the shared picture version as a query string, e.g. "a.png" with version "5" gives
	 * "a.png?5". With no version set, or no URL, the URL is returned unchanged.
	 */
	private static String setPicVersion(String picUrl) {
		return  TextUtils.isEmpty(BaseActivity.mConfigInfo.getPicVersion()) || picUrl == null ? picUrl : picUrl + "?" + BaseActivity.mConfigInfo.getPicVersion();
	}


	/**
	 * Returns null for a null object, a missing key or a JSON null. Otherwise it returns the value
	 * as text, so a number such as 12 comes back as "12".
	 */
	private static String getSValue(JSONObject jsonData, String keyStr) {
		String ret = null;

		if (jsonData == null) {
			return ret;
		}

		try {
			if (!jsonData.isNull(keyStr)) {
				ret = jsonData.getString(keyStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns 0 for a null object, a missing key, a JSON null, or a value getInt cannot turn into
	 * an int; the error is printed.
	 */
	private static int getIValue(JSONObject jsonData, String keyStr) {
		int ret = 0;

		if (jsonData == null) {
			return ret;
		}

		try {
			if (!jsonData.isNull(keyStr)) {
				ret = jsonData.getInt(keyStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Same defaults as getIValue, but reads a long. It is used for times and counters that can
	 * exceed the int range.
	 */
	private static long getLValue(JSONObject jsonData, String keyStr) {
		long ret = 0;

		if (jsonData == null) {
			return ret;
		}

		try {
			if (!jsonData.isNull(keyStr)) {
				ret = jsonData.getLong(keyStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Same defaults as getIValue, but reads a double; the only use in this class is the pay item's
	 * currency.
	 */
	private static double getDValue(JSONObject jsonData, String keyStr) {
		double ret = 0;

		if (jsonData == null) {
			return ret;
		}

		try {
			if (!jsonData.isNull(keyStr)) {
				ret = jsonData.getDouble(keyStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns false for a null object, a missing key, a JSON null or a value getBoolean rejects.
	 */
	private static boolean getBValue(JSONObject jsonData, String keyStr) {
		boolean ret = false;

		if (jsonData == null) {
			return ret;
		}

		try {
			if (!jsonData.isNull(keyStr)) {
				ret = jsonData.getBoolean(keyStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Has two roles: with a null parent it parses keyStr as JSON text, otherwise it reads the
	 * object stored under keyStr. An empty keyStr returns null in both cases.
	 */
	private static JSONObject getOValue(JSONObject jsonData, String keyStr) {
		JSONObject ret = null;

		if (TextUtils.isEmpty(keyStr)) {
			return ret;
		}

		try {
			// A chained lookup on a null parent, such as reading "player" when body is absent,
			// tries to parse the key name itself as JSON. That fails, prints the error and returns
			// null, so the defaults still apply.
			if (jsonData == null) {
				ret = new JSONObject(keyStr);
			} else {
				if (!jsonData.isNull(keyStr)) {
					ret = jsonData.getJSONObject(keyStr);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns null for a null array, an index out of range or an element that is not an object.
	 * The loops then store default values for that entry.
	 */
	private static JSONObject getOValue(JSONArray jsonData, int keyPos) {
		JSONObject jsonObject = null;

		if (jsonData == null) {
			return jsonObject;
		}

		try {
			jsonObject = jsonData.getJSONObject(keyPos);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Never returns null: every failure case gives a new empty array, so callers loop over its
	 * length without a null check.
	 */
	private static JSONArray getAValue(JSONObject jsonData, String keyStr) {
		JSONArray ret = new JSONArray();

		if (jsonData == null) {
			return ret;
		}

		try {
			// A value whose text is exactly "[]" is treated as empty without converting it. A
			// non-array value makes getJSONArray throw, and the empty array is returned.
			if (!jsonData.isNull(keyStr)
					&& !"[]".equals(jsonData.getString(keyStr))) {
				ret = jsonData.getJSONArray(keyStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}
}
