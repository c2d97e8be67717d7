/*
 * Asks the pay server for a goods price list with an HTTP GET on a background thread and reports
 * the outcome through the caller's TaskCallBack. Snake-case keys in the incoming query string are
 * renamed to camelCase first. A null or unsuccessful HTTP result becomes a locally built failure
 * Result. Otherwise Gson reads the body as a plain Result to check ret_code. "0" leads to a second
 * parse into InfoResult, and any other code goes to onFailure.
 */
package com.selnolix.tvpay.data.task;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.selnolix.tvpay.data.InfoResult;
import com.selnolix.tvpay.data.Result;
import com.selnolix.tvpay.data.TaskModel;
import com.selnolix.tvpay.uuc.UserCenterAccount;
import com.selnolix.tvpay.utils.HttpUtil;
import com.selnolix.tvpay.utils.Logger;
import com.selnolix.tvpay.utils.TaskExecutor;

import java.io.IOException;
import java.util.List;

public class InfoTask implements TaskModel.InfoModel, TaskModel {

	private TaskExecutor taskExecutor = new TaskExecutor();

	/**
	 * Static and shared by all instances, so each query call overwrites it; the static handler
	 * uses the last one set.
	 */
	private static TaskCallBack mCallBack;

	private int success;
	private int failure;

	@Override
	public void query(final String request, TaskCallBack callBack, UserCenterAccount account) {
		mCallBack = callBack;
		taskExecutor.executeTask(new TaskExecutor.BackgroundTask<HttpUtil.HttpResult>() {
			@Override
			protected HttpUtil.HttpResult doInBackground() {
				HttpUtil.HttpResult result = null;
				// Plain substring replacement anywhere in the string, values included. For
				// example, "cp_id=5&app_id=7&randomnum=3" becomes "cpId=5&appId=7&randomNum=3".
				String body = request.replace("randomnum", "randomNum").replace("cp_id", "cpId").replace
						("app_id", "appId").replace("goods_id", "goodsId");
				String url = "https://pay.example/payserver/GoodsPrice/queryGoodsList.do?" + body;

				Logger.logInfo(url);
				try {
					result = HttpUtil.httpGet(url);
				} catch (IOException e) {
					// A failed request leaves result null, which onPostExecute turns into the
					// generic server-failure Result.
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(HttpUtil.HttpResult result) {
				if(result == null || result.getSuccess() == 0){
					Result ret = new Result();
					ret.ret = ret.new Ret();
					ret.ret.ret_code = "160001";
					ret.ret.ret_msg = "服务器异常，请稍后再试";
					callBack.onFailure(ret);
					return ;
				}
				String json = result.getBody();
				Logger.logDebug(json);

				Gson gson = new Gson();
				Result ret = gson.fromJson(json, Result.class);

				// Only ret_code "0" is a success, and only then is the body parsed a second time
				// into InfoResult.
				if (ret.ret.ret_code.equals("0")) {
					InfoResult retData = gson.fromJson(json, InfoResult.class);
					List<InfoResult.Data> data = retData.data;
					success = 0;
					failure = 0;

					for (int i = 0; i < data.size(); i++) {
						InfoResult.Data d = data.get(i);
					}
				} else {
					callBack.onFailure(ret);
				}
			}
		});
	}

	/**
	 * Dispatches to the shared callback: what == 1 means an InfoResult for onSuccess, and any
	 * other value means a Result for onFailure.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public final void handleMessage( final Message msg ) {
			if (msg.what == 1) {
				Logger.logDebug("call onComplete");
				mCallBack.onSuccess((InfoResult) msg.obj);
			} else {
				Logger.logDebug("call onError");
				mCallBack.onFailure((Result) msg.obj);
			}
		}
	};

	@Override
	public void clean() {
		// Cancels through this instance's own executor, leaving other InfoTask instances
		// untouched.
		taskExecutor.cancelAll();
	}
}
