/*
 * Turns server JSON response text into the app's data objects. Each parser builds a JSONObject
 * from the raw string, reads the errcode under head, and copies fields from body into
 * caller-supplied lists, maps, arrays or RoomInfo objects. Most parsers return an errcode string,
 * while webSocketUrl returns the body url instead. The private getters give 0 or null for missing
 * or JSON-null keys, so absent fields arrive as defaults. Malformed JSON is caught and its stack
 * trace printed, and the method returns whatever it had gathered up to that point.
 */
package com.dortetix.zww.tv.mitv.http;

import android.text.TextUtils;

import com.dortetix.zww.tv.mitv.data.CatchInfo;
import com.dortetix.zww.tv.mitv.data.ChatInfo;
import com.dortetix.zww.tv.mitv.data.PlayerInfo;
import com.dortetix.zww.tv.mitv.pjh.data.RoomInfo;
import com.dortetix.zww.tv.mitv.util.Func;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseJson {

	private static final String ERR_CODE = "errcode";
	private static final String HEAD = "head";
	private static final String BODY = "body";

	/**
	 * Returns 0 when json is null or the key is missing or JSON null; getInt still throws
	 * JSONException when the value cannot be read as an int.
	 */
	private static int getIValue(JSONObject json, String key) throws JSONException {
		int value = 0;
		if (null != json && !json.isNull(key)) {
			value = json.getInt(key);
		}
		return value;
	}

	private static long getLValue(JSONObject json, String key) throws JSONException {
		long value = 0L;
		if (null != json && !json.isNull(key)) {
			value = json.getLong(key);
		}
		return value;
	}

	/**
	 * Null-safe string read: yields null rather than throwing for a null object or a missing key,
	 * which lets callers chain getValue(getObjValue(...)) without checks.
	 */
	private static String getValue(JSONObject json, String key) throws JSONException {
		String value = null;
		if (null != json && !json.isNull(key)) {
			value = json.getString(key);
		}
		return value;
	}

	private static JSONObject getObjValue(JSONObject json, String key) throws JSONException {
		JSONObject value = null;
		if (null != json && !json.isNull(key)) {
			value = json.getJSONObject(key);
		}
		return value;
	}

	private static JSONArray getArrayValue(JSONObject json, String key) throws JSONException {
		JSONArray value = null;
		if (null != json && !json.isNull(key)) {
			value = json.getJSONArray(key);
		}
		return value;
	}

	/**
	 * Returns the body url, or null if the body or url is absent or parsing fails.
	 */
	public static String webSocketUrl(String result) {
		String strReturn = null;
		JSONObject json;
		try {
			json = new JSONObject(result);
			getValue(getObjValue(json, HEAD), ERR_CODE);
			strReturn = getValue(getObjValue(json, BODY), "url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return strReturn;
	}

	//解析直播信息
	public static String liveUrl(String result, String[] string) {
		// The caller's array must hold at least two slots; it receives userId at index 0 and code
		// at index 1, and a missing key writes null there. The array is left unchanged if the text
		// is not valid JSON.
		String strReturn = "";
		JSONObject json;
		try {
			json = new JSONObject(result);
			strReturn = getValue(getObjValue(json, HEAD), ERR_CODE);
			JSONObject jsonExtra = getObjValue(json, BODY);
			string[0] = getValue(jsonExtra, "userId");
			string[1] = getValue(jsonExtra, "code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return strReturn;
	}

	//获取记录列表
	public static String catchRecordList(String result, List<PlayerInfo> recordList) {
		// Clearing first means a failed parse leaves an empty list rather than stale records.
		recordList.clear();
		String strReturn = "";
		JSONObject json;
		try {
			json = new JSONObject(result);
			strReturn = getValue(getObjValue(json, HEAD), ERR_CODE);
			JSONArray userList = getArrayValue(getObjValue(json, BODY), "records");
			for (int i = 0; null != userList && i < userList.length(); i++) {
				PlayerInfo info = new PlayerInfo();
				JSONObject subInfo = userList.getJSONObject(i);
				info.setName(getValue(subInfo, "playerName"));
				info.setHeadUrl(getValue(subInfo, "playerHeadPic"));
				info.setCatchTime(getValue(subInfo, "createTime"));
				recordList.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return strReturn;
	}

	//解析房间信息
	private static void ParseRoomInfo(JSONObject json, RoomInfo info) {
		try {
			info.setPlatRoomId(getValue(json, "platRoomId"));
			info.setPrice(getValue(json, "price"));
			info.setStatus(getValue(json, "status"));
			info.setVideoUrl(getValue(json, "videoUrl"));
			info.getPlaToy().setUrl(getValue(getObjValue(json, "platToy"), "url"));
			info.getPlaToy().setImageDetail(getValue(getObjValue(json, "platToy"), "advUrl"));

			JSONObject curPlayer = getObjValue(json, "curPlayer");
			info.getCurPlayer().setName(getValue(curPlayer, "name"));
			info.getCurPlayer().setPic(getValue(curPlayer, "pic"));
			info.getCurPlayer().setAccount(getValue(curPlayer, "account"));
			info.setPlayerCount(getValue(json, "playerCount"));

			JSONArray userList = getArrayValue(json, "players");
			info.getPlayerList().clear();
			for (int i = 0; null != userList && i < userList.length(); i++) {
				JSONObject subInfo = userList.getJSONObject(i);
				RoomInfo.Player player = new RoomInfo.Player();
				player.setPic(getValue(subInfo, "pic"));
				player.setName(getValue(subInfo, "name"));
				player.setAccount(getValue(subInfo, "account"));
				info.getPlayerList().add(player);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String roomInfo(String result, RoomInfo info) {
		String strReturn = "";
		JSONObject json;
		try {
			json = new JSONObject(result);
			strReturn = getValue(getObjValue(json, HEAD), ERR_CODE);
			// A head code of "0" is replaced by the body errcode, which becomes null when the body
			// has none. The room is parsed whatever the code is.
			if ("0".equals(strReturn)) {
				strReturn = getValue(getObjValue(json, BODY), ERR_CODE);
			}
			JSONObject room = getObjValue(getObjValue(json, BODY), "room");
			ParseRoomInfo(room, info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return strReturn;
	}

	public static String roomList(String result, List<RoomInfo> roomList) {
		String strReturn = "";
		JSONObject json;
		try {
			json = new JSONObject(result);
			strReturn = getValue(getObjValue(json, HEAD), ERR_CODE);

			// Appends new RoomInfo objects and does not clear roomList, unlike catchRecordList.
			JSONArray rooms = getArrayValue(getObjValue(json, BODY), "rooms");
			for (int i = 0; null != rooms && i < rooms.length(); i++) {
				RoomInfo info = new RoomInfo();
				JSONObject subInfo = rooms.getJSONObject(i);
				ParseRoomInfo(subInfo, info);
				roomList.add(info);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return strReturn;
	}


	public static String parseChatInfo(String result, List<ChatInfo> chatList, String curName) {
		String strReturn = "";
		try {
			JSONObject json = new JSONObject(result);
			strReturn = getValue(getObjValue(json, HEAD), ERR_CODE);
			String strBodyErrcode = getValue(getObjValue(json, BODY), ERR_CODE);
			// A non-null body errcode returns at once, before chatList is cleared, so the caller's
			// list keeps its previous messages.
			if (null != strBodyErrcode) {
				return strBodyErrcode;
			}

			chatList.clear();
			JSONArray messages = getArrayValue(getObjValue(json, BODY), "messages");
			if (null == messages) {
				return strReturn;
			}

			// Walks from the last message back toward the first and keeps at most 12 accepted
			// messages. Each one is inserted at index 0, so the list ends in the source order.
			// Example: with 20 clean messages, indices 19 down to 8 are taken, and the list reads
			// 8 to 19.
			for (int i = messages.length() - 1, k = 0; i >= 0 && k < 12; i--) {
				JSONObject subInfo = messages.getJSONObject(i);
				String sender = getValue(subInfo, "sender");
				String content = getValue(subInfo, "content");
				// A message is kept if the current user sent it, unless curName is the fixed guest
				// literal, or if its content passes isContentClear.
				if ((!TextUtils.equals("游客", curName) && TextUtils.equals(curName, sender)) || isContentClear(content)) {
					k++;
					ChatInfo info = new ChatInfo();
					info.setSender(sender);
					info.setContent(content);
					chatList.add(0, info);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return strReturn;
	}

	//是否不含不文明用语
	public static boolean isContentClear(String content) {
		// Empty content is rejected. Otherwise the content passes only if it contains none of the
		// listed substrings and is not exactly "***".
		return !Func.isEmpty(content)
				&& !content.contains("坑")
				&& !content.contains("松")
				&& !content.contains("骗")
				&& !content.contains("日")
				&& !content.contains("垃")
				&& !content.contains("假")
				&& !content.contains("圾")
				&& !content.contains("卸")
				&& !content.contains("不好")
				&& !content.contains("你妈")
				&& !content.contains("不发货")
				&& !content.contains("不给发货")
				&& !content.equals("***");
	}

	public static String parseBroadInfo(String result, List<CatchInfo> catchInfoList) {
		String strReturn = "";
		try {
			JSONObject json = new JSONObject(result);
			strReturn = getValue(getObjValue(json, HEAD), ERR_CODE);
			JSONArray retList = getArrayValue(getObjValue(json, BODY), "list");
			// Appends to catchInfoList without clearing it.
			if (null != retList) {
				for (int i = 0; null != retList && i < retList.length(); i++) {
					CatchInfo info = new CatchInfo();
					JSONObject subInfo = retList.getJSONObject(i);
					info.setCreateTime(getValue(subInfo, "createTime"));
					info.setName(getValue(subInfo, "name"));
					info.setHeadUrl(getValue(subInfo, "headUrl"));
					info.setToyName(getValue(subInfo, "toyName"));
					catchInfoList.add(info);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return strReturn;
	}

	public static String parseRewardInfo(String result, Map<Integer, Integer> rewardList) {
		String strReturn = "";
		try {
			JSONObject json = new JSONObject(result);
			strReturn = getValue(getObjValue(json, HEAD), ERR_CODE);

			JSONArray retList = getArrayValue(getObjValue(json, BODY), "signRewardList");
			if (null != retList) {
				for (int i = 0; null != retList && i < retList.length(); i++) {
					JSONObject subInfo = retList.getJSONObject(i);
					// Maps each id to its goldReward, with missing numbers becoming 0. A repeated
					// id overwrites the earlier entry, and entries already in the map stay.
					rewardList.put(getIValue(subInfo, "id"), getIValue(subInfo, "goldReward"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return strReturn;
	}
}
