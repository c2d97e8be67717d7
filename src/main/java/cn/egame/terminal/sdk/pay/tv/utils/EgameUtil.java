/*
 * Static helpers for the TV payment SDK resolve the channel id, build and fetch config URLs over
 * HTTP, detect optional payment classes on the device and load the signed fee table from the app's
 * assets into the EntranceConfig singleton. Two process-wide flags, set by enableZhejiangMode and
 * enableAnhuiMode, steer rewriteUrl, and requestText applies it to every URL before sending.
 * loadFeeInfo fills EntranceConfig.packageNames, which checkPackageName then reads, so the fee
 * table must be loaded before any package check can match.
 */
package cn.egame.terminal.sdk.pay.tv.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.egame.terminal.sdk.log.EgameAgent;
import cn.egame.terminal.sdk.pay.tv.entrance.FeeInfoCipher;
import cn.egame.terminal.sdk.pay.tv.entrance.EntranceConfig;
import cn.egame.terminal.sdk.pay.tv.model.FeeInfo;
import cn.egame.terminal.sdk.pay.tv.model.FeePoint;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class EgameUtil {

	/**
	 * 浙江移动渠道标识
	 */
	private static boolean zhejiangMode = false;

	/**
	 * 安徽移动渠道标识
	 */
	private static boolean anhuiMode = false;

	public static String sharedText = "";

	/**
	 * Reads four bytes from the given byte array and merges them into an
	 * integer.
	 * 
	 * @param b
	 *            the byte array to read from
	 * @return the integer corresponding to the four bytes
	 */
	public static int readIntFromBytes(byte[] b) {
		// Reads the first four bytes big-endian, so {0,0,1,2} gives 258; bytes past the fourth are
		// ignored.
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		DataInputStream dis = new DataInputStream(bais);
		int i = 0;
		try {
			i = dis.readInt();
		} catch (IOException e) {
			// With fewer than four bytes the stream ends early; the error is logged and 0 is
			// returned.
			Logger.erro(e);
		}
		return i;
	}

	/**
	 * 获取游戏渠道id
	 * 
	 * @param context
	 * @return
	 */
	public static String getChannelId(Context context) {

		String channelId = "";
		
		try {

			// First source is a static getChannel(Context) found by reflection; any failure, such
			// as the class or method being absent or the result not being a String, falls through
			// to the manifest lookup.
			Class<?> mEgameFeeWrapper = Class.forName("com.egame.tv.iptvpay.EgameFeeWrapper");
			Method getchannel = mEgameFeeWrapper.getDeclaredMethod("getChannel",Context.class);
			getchannel.setAccessible(true);
			// A null result is kept as the return value; only an exception leads to the fallback.
			channelId = (String) getchannel.invoke(null,context);
			
			Logger.lazy("#channelId yy= "+channelId);
			
		} catch (Exception e) {
			
			Logger.lazy("get channelid from meta");
			
			ApplicationInfo appInfo;
			
			try {
				
				appInfo = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				
				if (appInfo != null && appInfo.metaData != null) {
				
					// Second source is the egame_channel_id meta-data entry; a number stored there
					// becomes its decimal text through String.valueOf.
					Object object = appInfo.metaData.get("egame_channel_id");
				
					if (object != null) {
				
						channelId = String.valueOf(object);
				
						if (channelId.startsWith("cid_")) {
							Logger.lazy("replace");
							// replace removes every occurrence, so "cid_1001" becomes "1001".
							channelId = channelId.replace("cid_", "");
						}
				
					}
				} else {
					channelId = "";
				}
			
			} catch (Exception e1) {
				// If the package lookup fails, the empty string set at the start is returned.
				Logger.erro(e1);
			} 
		}
		
		Logger.lazy("#channelId = " + channelId);

		return channelId;
	}

	/**
	 * 解析并替换url
	 * 
	 * @param c
	 * @param url
	 * @return
	 */
	public static String rewriteUrl(Context c, String url) {
		String urlBak = "";
		// Null or empty input yields "", not null.
		if (!TextUtils.isEmpty(url)) {
			urlBak = url;
			// Zhejiang is checked first, so it wins when both modes are enabled; with neither
			// mode, or a URL matching no prefix, the URL comes back unchanged.
			if (zhejiangMode) {
				Logger.lazy("#zhejiang handle url");
				if (url.startsWith("http://open.service.example")) {
					// All three Zhejiang branches read the same preference key, so one stored
					// prefix replaces the host for every scheme; only the defaults differ by
					// scheme and port.
					String prefix = PreferenceManager.getDefaultSharedPreferences(c).getString("anhui_proxy_ip", "http://203.0.113.10:1880");
					urlBak = url.replace("http://open.service.example", prefix);
				} else if (url.startsWith("http://cdn.service.example")) {
					String prefix = PreferenceManager.getDefaultSharedPreferences(c).getString("anhui_proxy_ip", "http://203.0.113.10:1700");
					urlBak = url.replace("http://cdn.service.example", prefix);
				} else if (url.startsWith("https://open.service.example")) {
					String prefix = PreferenceManager.getDefaultSharedPreferences(c).getString("anhui_proxy_ip", "https://203.0.113.10:1843");
					urlBak = url.replace("https://open.service.example", prefix);
				}
			} else if (anhuiMode) {
				Logger.lazy("#anhui handle url");
				if (url.startsWith("http://open.service.example")) {
					// Anhui uses fixed prefixes with no preference lookup.
					urlBak = url.replace("http://open.service.example", "http://203.0.113.20:80");
				} else if (url.startsWith("http://cdn.service.example")) {
					urlBak = url.replace("http://cdn.service.example", "http://203.0.113.20:80");
				} else if (url.startsWith("https://open.service.example")) {
					urlBak = url.replace("https://open.service.example", "https://203.0.113.20:80");
				}
			}
		}
		return urlBak;
	}

	/**
	 * Sends a HTTP GET request for the given URL and returns the result as a
	 * String
	 * 
	 * @param context
	 * @param urlPlain
	 *            the URL to send the HTTP request to
	 * @param headers
	 *            not used
	 * @param retryNum
	 *            not used
	 * @return the body of what the server responded, or null if the status is
	 *         not 200
	 * @throws IOException
	 *             when the connection fails
	 */
	public static String requestText(Context context, String urlPlain, List<Header> headers, int retryNum)
			throws IOException {

		HttpClient client = new DefaultHttpClient();
		// Both timeouts are 15 seconds, given in milliseconds.
		client.getParams().setIntParameter("http.connection.timeout", 15000);
		client.getParams().setIntParameter("http.socket.timeout", 15000);

		// Rewriting happens here, so callers pass the public URL and the mode flags decide the
		// real host.
		urlPlain = rewriteUrl(context, urlPlain);

		// 重构URL
		HttpGet get = new HttpGet(urlPlain);
		try {
			HttpResponse response = client.execute(get);
			// Any status other than 200 yields null rather than an exception; only transport
			// failures throw IOException.
			if (200 != response.getStatusLine().getStatusCode()) {
				return null;
			}

			return EntityUtils.toString(response.getEntity());
		} finally {
			// Releases this call's connection whatever the outcome.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * 获取SDK配置信息url
	 * 
	 * @param sdkConfigUrl
	 *            服务器地址
	 * @param sdkVersionCode
	 *            用于控制版本的版本号
	 * @return
	 */
	public static String buildSdkConfigUrl(String sdkConfigUrl, int sdkVersionCode) {
		// The base should not end in a slash: base B with version 7 gives B +
		// "/api/v2/tv/sdk/check_version.json?sdk_version=7".
		String URL = sdkConfigUrl + "/api/v2/tv/sdk/check_version.json?sdk_version=" + sdkVersionCode;
		Logger.d("EntranceUtil", "getSdkConfigUrl:" + URL);
		return URL;
	}

	/**
	 * 获取客户端配置信息url
	 * 
	 * @param configUrl
	 * @param sdkVersionCode
	 * @param feeInfoVersionCode
	 * @return
	 */
	public static String buildClientConfigUrl(String configUrl, int sdkVersionCode, int feeInfoVersionCode) {
		// Versions 3 and 5 give base +
		// "/api/v2/tv/sdk/down.json?local_version=3&feeInfo_version=5".
		String URL = configUrl + "/api/v2/tv/sdk/down.json?local_version=" + sdkVersionCode
				+ "&feeInfo_version=" + feeInfoVersionCode;
		Logger.d("EntranceUtil", "getClientConfigUrl:" + URL);
		return URL;
	}

	/**
	 * 上报日志
	 * 
	 * @param context
	 * @param eventId
	 * @param from
	 *            入口来源
	 */
	public static void reportEvent(Context context, String eventId, String from) {
		HashMap<String, String> values = new HashMap<String, String>();
		// String.valueOf turns a null source into the text "null" rather than failing.
		values.put("event_from", String.valueOf(from));
		EgameAgent.onEvent(context, eventId, values);
	}

	/**
	 * 判断是否可使用 ItvPay 支付
	 * 
	 * @return
	 */
	public static boolean isFfcsPayAvailable() {
		boolean ffcsPayAvailable = false;
		try {
			// Both classes must load; if either is missing the exception is swallowed and false is
			// returned.
			Class.forName("android.app.DevInfoManager");
			Class.forName("cn.ffcs.itvpay.ItvPayTask");
			ffcsPayAvailable = true;
		} catch (Exception e) {

		}
		return ffcsPayAvailable;

	}

	/**
	 * 是否包名适用，包名或其主包名在列表中即适用
	 * 
	 * @param packageName
	 * @param flag
	 *            未使用
	 * @return
	 */
	public static boolean checkPackageName(String packageName, boolean flag) {
		boolean result = false;
		// Returns false while the list is empty, as it is until loadFeeInfo has added names.
		for (String p : EntranceConfig.getInstance().packageNames) {
			Logger.lazy("checkPackageName p=" + p + ",packageName=" + packageName + ",isExpand=true");
			if (p.equals(packageName)) {
				result = true;
				break;
			} else {
				// Drops the last dot-separated segment, so a.b.game.sub matches an entry a.b.game;
				// a name with no dot makes substring throw StringIndexOutOfBoundsException.
				String comparedPKN = packageName.substring(0, packageName.lastIndexOf("."));
				if (comparedPKN.equals(p)) {// 主包名相同
					result = true;
					break;
				} else {
					result = false;
				}
			}

		}
		return result;
	}

	/**
	 * 得到软件版本号
	 * 
	 * @param context
	 * @return
	 */
	public static int getAppVersionCode(Context context) {
		int appVersion = 0;
		try {
			// Reads the version of one fixed package, not of the calling app; 0 means that package
			// is not installed.
			PackageInfo pi = context.getPackageManager().getPackageInfo("com.egame.tv", 0);
			if (null != pi) {
				appVersion = pi.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.erro(e);
		}
		return appVersion;
	}

	/**
	 * 判断是否是ToltechStore 支付
	 * 
	 * @return
	 */
	public static boolean isToltechStoreInstalled() {
		boolean isInstalled = false;
		try {
			// Loading this service class counts as the store being present; no instance is
			// created.
			Class.forName("com.toltech.appstore.service.ConsumeService");
			isInstalled = true;
		} catch (Exception e) {
		}
		return isInstalled;
	}

	/**
	 * 浙江移动渠道发布模式
	 */
	public static void enableZhejiangMode() {
		// The flag is static and no shown code clears it, so it lasts for the rest of the process.
		zhejiangMode = true;
	}

	/**
	 * 读取本地计费信息
	 */
	public static byte[] loadFeeInfo(Context context) {

		DataInputStream dis = null;
		FeeInfo feeInfo = null;
		List<FeePoint> feepoint = null;
		byte[] decodeBuff = null;

		try {
			// The asset holds an int length, that many encoded bytes, then a signature string
			// written in modified UTF-8.
			dis = new DataInputStream(context.getAssets().open("feeInfo.dat"));
			int length = dis.readInt();
			byte[] buffer = new byte[length];
			dis.read(buffer);
			String signature = dis.readUTF();
			dis.close();
			dis = null;
			// Decoding runs before the signature check, but the decoded bytes are only parsed and
			// returned when verify passes.
			decodeBuff = FeeInfoCipher.decode(buffer, FeeInfoCipher.KEY);

			// Verification covers the encoded bytes, not the decoded ones.
			boolean verifyStatus = FeeInfoCipher
					.verify(buffer, FeeInfoCipher.KEY, signature);
			Logger.lazy("status=" + verifyStatus);
			if (verifyStatus) {
				dis = new DataInputStream(new ByteArrayInputStream(decodeBuff));
				
				Logger.lazy("start analyse feeInfo : ");
				
				// Fields must be read in exactly this order: id, name, app key, security key,
				// policy, then the fee point count.
				int feeInfoId = dis.readInt();
				String feeInfoName = dis.readUTF();
				String appKey = dis.readUTF();
				String appSecurityKey = dis.readUTF();
				int conditionPolicy = dis.readInt();
				int feePointListLength = dis.readInt();
				Logger.lazy("feeInfo= " + feeInfoId + " " + feeInfoName + " " + appKey + " " + conditionPolicy + " " + feePointListLength);
				EntranceConfig.getInstance().feeInfoId = String.valueOf(feeInfoId);
				EntranceConfig.getInstance().feeInfoName = feeInfoName;
				EntranceConfig.getInstance().appKey = appKey;
				feepoint = new ArrayList<FeePoint>();
				for (int i = 0; i < feePointListLength; i++) {
					long id = dis.readLong();
					int price = dis.readInt();
					String name = dis.readUTF();
					String paycode = dis.readUTF();
					String es0pcode = dis.readUTF();
					// Each fee point ends with an int that is read only to skip it.
					dis.readInt();
					// Integer division turns a stored price of 250 into 2; paycode must parse as a
					// long or the whole load fails.
					feepoint.add(new FeePoint(id, price / 100,
							Long.parseLong(paycode), name, es0pcode));
				}

				int packNameLength = dis.readInt();
				List<String> pkns = new ArrayList<String>();
				for (int i = 0; i < packNameLength; i++) {
					String packName = dis.readUTF();
					pkns.add(packName);
					Logger.lazy("--------------------");
					Logger.lazy("packName = " + packName);
					// Names are appended to the shared list, so a second load adds them again.
					EntranceConfig.getInstance().packageNames.add(packName);
				}

				int isOut = dis.readInt();
				int version = dis.readInt();
				Logger.lazy("isOut = " + isOut);
				Logger.lazy("version = " + version);

				int channelIdSize = dis.readInt();
				Logger.lazy("channelIdSize = " + channelIdSize);
				long[] channelIds = new long[channelIdSize];
				for (int i = 0; i < channelIdSize; i++) {
					String _channelId = dis.readUTF();
					long channelId = 0;
					try {
						// A channel id that is not numeric is logged and stored as 0 instead of
						// stopping the load.
						channelId = Long.parseLong(_channelId);
					} catch (Exception e) {
						Logger.erro(e);
					}
					channelIds[i] = channelId;
					Logger.lazy(" channel = " + channelId);
				}

				EntranceConfig.getInstance().sdkType = isOut;
				EntranceConfig.getInstance().minVersion = version;

				// The first package name becomes the primary one; an empty package list makes
				// get(0) throw, and the method returns null after the EntranceConfig fields above
				// have already been set.
				feeInfo = new FeeInfo(appKey, pkns.get(0), feeInfoId,
						feeInfoName, appSecurityKey, conditionPolicy,
						feepoint, channelIds, pkns);
				feeInfo.sdkType = isOut;
				feeInfo.minVersion = version;
				EntranceConfig.getInstance().feeInfo = feeInfo;
			}else {
				// 签名未通过
				decodeBuff = null;
				// A failed signature returns null before any EntranceConfig field is set.
				return decodeBuff;
			}
		} catch (Exception e) {
			// Any read, parse or cipher failure ends here and the method returns null.
			Logger.e("EntranceUtil", e.getMessage());
			decodeBuff = null;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					Logger.erro(e);
				}

			}
		}
		// On success the whole decoded block is returned, not only the parsed FeeInfo.
		return decodeBuff;
	}

	/**
	 * 安徽移动渠道发布模式
	 */
	public static void enableAnhuiMode() {
		// Like the Zhejiang flag, this stays set for the rest of the process.
		anhuiMode = true;
	}
}
