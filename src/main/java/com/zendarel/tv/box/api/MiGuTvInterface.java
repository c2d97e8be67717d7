/*
 * Static entry points for app setup, billing and game exit, each passing its arguments unchanged
 * to the matching MiGuTvBillingMain method. Billing results come back through IPayCallback as an
 * int code, one of the BillingResult constants, plus a data string. Exit results come back through
 * GameExitCallback as a confirm or a cancel call.
 */
package com.zendarel.tv.box.api;

import android.app.Activity;
import android.content.Context;

import com.zendarel.tv.box.util.MiGuTvBillingMain;

public final class MiGuTvInterface {


	/**
	 * 初始化应用
	 */
	public static void initializeApp(final Activity main) {
		MiGuTvBillingMain.initializeApp(main);
	}

	/**
	 * 免登录方法
	 */
	public static void initializeApp(final Activity main, final String loginNo) {
		MiGuTvBillingMain.initializeApp(main, loginNo);
	}

	/**
	 * 开始收费操作
	 * 
	 * @param cpparam
	 *            cp透传参数
	 */
	public static void doBilling(final Context c, final String index,
			final String cpparam, final IPayCallback payCallback) {
		MiGuTvBillingMain.doBilling(c, index, cpparam, payCallback);
	}

	/**
	 * 游戏退出方法
	 * 
	 * @param showExitView
	 *            是否使用计费点退出界面
	 * @param callback
	 *            游戏退出回调方法
	 */
	public static void exit(final Context context, boolean showExitView,
			GameExitCallback callback) {
		MiGuTvBillingMain.exitGame(context, showExitView, callback);
	}

	/**
	 * 计费结果接口
	 */
	public interface IPayCallback {
		/**
		 * 计费结果接口
		 * 
		 * @param result
		 *            计费结果
		 * @see com.zendarel.tv.box.api.BillingResult
		 */
		public abstract void onResult(final int result, final String data);
	}

	/**
	 * 游戏退出回调
	 */
	public interface GameExitCallback {
		/** 用户确定退出 */
		void onConfirmExit();
		/** 用户取消退出 */
		void onCancelExit();
	}
}
