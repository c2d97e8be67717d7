package cn.egame.terminal.sdk.pay.tv.utils;

import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import java.io.File;

/**
 * Static logging facade: every call goes to android.util.Log and, while a Handler is registered,
 * is also posted to it as one coloured line.
 */
public class Logger {

	public static boolean IS_DEBUG_MODE = true; // 是否开启调试模式

	public static boolean IS_ERRO_MODE = true; // 是否开启程序异常模式

	/**
	 * Evaluated once, when the class loads.
	 */
	public static final String ROOT_DIR = Environment
		.getExternalStorageDirectory()
		+ File.separator
		+ "egame";

	private static Handler handler = null;

	private static int messageWhat = -1;

	/**
	 * 拦截可以到的日志信息然后选然后给上面UI界面发送消息，在页面中显现当前输出的日志信息
	 * 
	 * @param level
	 * @param tag
	 * @param msg
	 */
	@SuppressWarnings("incomplete-switch")
	private static void dispatchToHandler(int level, String tag, String msg) {
		// Nothing is built unless a handler is registered. Levels outside the switch get an empty
		// level letter, and VERBOSE keeps the default white 0xFFFFFFFF.
		// Read once: unRegister on another thread may clear the field meanwhile.
		Handler handler = Logger.handler;
		if (handler != null) {
			String levelString = "";
			int color = 0xFFFFFFFF;
			switch (level) {
			case Log.DEBUG:
				levelString = "D";
				color = 0xFF0000FF;
				break;
			case Log.INFO:
				levelString = "I";
				color = 0xFF007F00;
				break;
			case Log.ERROR:
				levelString = "E";
				color = 0xFFFF0000;
				break;
			case Log.VERBOSE:
				levelString = "V";
				break;
			case Log.WARN:
				levelString = "W";
				color = 0xFFFF7F00;
				break;
			}
			StringBuilder sb = new StringBuilder();
			// For example, DEBUG with tag "Pay" and msg "ok" gives "D:Pay->ok\n", with the whole
			// line in one colour.
			sb.append(levelString).append(":").append(tag).append("->")
					.append(msg).append("\n");
			SpannableString ss = new SpannableString(sb.toString());
			ss.setSpan(new ForegroundColorSpan(color), 0, sb.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The message uses the "what" value passed to register, and the SpannableString
			// becomes Message.obj.
			handler.sendMessage(handler.obtainMessage(messageWhat, ss));
		}
	}

	/**
	 * 日志工具改造
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void d(String tag, String msg) {
		if (tag != null) {
			if (msg != null) {
				// IS_DEBUG_MODE only controls logcat output, and the handler still gets the line.
				// A null tag or msg drops the call entirely, including the handler.
				if (IS_DEBUG_MODE) {
					Log.d(tag, msg);
				}
				dispatchToHandler(Log.DEBUG, tag, msg);
			}
		}
	}

	/**
	 * 日志工具改造
	 * 
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static void d(String tag, String msg, Throwable tr) {
		if (tag != null) {
			if (msg != null) {
				if (IS_DEBUG_MODE) {
					Log.d(tag, msg, tr);
				}
				dispatchToHandler(Log.DEBUG, tag, msg);
			}
		}
	}

	/**
	 * 日志工具改造
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void e(String tag, String msg) {
		if (tag != null) {
			if (msg != null) {
				// Error logs reach logcat whatever IS_DEBUG_MODE is.
				Log.e(tag, msg);
				dispatchToHandler(Log.ERROR, tag, msg);
			}
		}
	}

	/**
	 * 日志工具改造
	 * 
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static void e(String tag, String msg, Throwable tr) {
		if (tag != null) {
			if (msg != null) {
				Log.e(tag, msg, tr);
				dispatchToHandler(Log.ERROR, tag, msg);
			}
		}
	}

	/**
	 * 注册日志信息拦截器
	 * 
	 * @param handler
	 * @param what
	 */
	public static void register(Handler handler, int what) {
		// Only one handler is kept, and a later register replaces the earlier one.
		Logger.handler = handler;
		Logger.messageWhat = what;
	}

	/**
	 * 取消注册日志信息拦截器
	 * 
	 * @param handler
	 */
	public static void unRegister(Handler handler) {
		// Only the handler currently registered can clear the registration; calls with any other
		// handler are ignored.
		if (handler == Logger.handler) {
			Logger.handler = null;
			Logger.messageWhat = -1;
		}
	}

	/**
	 * 日志工具改造
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void v(String tag, String msg) {
		if (tag != null) {
			if (msg != null) {
				if (IS_DEBUG_MODE) {
					Log.v(tag, msg);
				}
				dispatchToHandler(Log.VERBOSE, tag, msg);
			}
		}
	}

	/**
	 * 日志工具改造
	 * 
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static void v(String tag, String msg, Throwable tr) {
		if (tag != null) {
			if (msg != null) {
				if (IS_DEBUG_MODE) {
					Log.v(tag, msg, tr);
				}
				dispatchToHandler(Log.VERBOSE, tag, msg);
			}
		}
	}

	/**
	 * 日志工具改造
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void w(String tag, String msg) {
		if (tag != null) {
			if (msg != null) {
				if (IS_DEBUG_MODE) {
					Log.w(tag, msg);
				}
				dispatchToHandler(Log.WARN, tag, msg);
			}
		}
	}

	/**
	 * 日志工具改造
	 * 
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static void w(String tag, String msg, Throwable tr) {
		if (tag != null) {
			if (msg != null) {
				if (IS_DEBUG_MODE) {
					Log.w(tag, msg, tr);
				}
				dispatchToHandler(Log.WARN, tag, msg);
			}
		}
	}

	/**
	 * 日志工具改造
	 * 
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static void i(String tag, String msg, Throwable tr) {
		if (tag != null) {
			if (msg != null) {
				if (IS_DEBUG_MODE) {
					Log.i(tag, msg, tr);
				}
				dispatchToHandler(Log.INFO, tag, msg);
			}
		}
	}

	/**
	 * 日志工具改造
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void i(String tag, String msg) {
		if (tag != null) {
			if (msg != null) {
				if (IS_DEBUG_MODE) {
					Log.i(tag, msg);
				}
				dispatchToHandler(Log.INFO, tag, msg);
			}
		}
	}

	/**
	 * 统一异常处理
	 * 
	 * @param e
	 *            e 异常
	 */
	public static void erro(Exception e) {
		// Gated by IS_ERRO_MODE, not IS_DEBUG_MODE. A null exception and a null message both log
		// the fixed text "message is null" under tag "ERRO".
		if (IS_ERRO_MODE) {
			if (e == null) {
				e("ERRO", "message is null");
			} else if (e.getMessage() == null) {
				e("ERRO", "message is null");
			} else {
				String message = e.getMessage();
				e("ERRO", message);
			}
		}
	}

	/**
	 * 懒惰日志打印工具
	 * 
	 * @param msg
	 *            日志
	 */
	public static void lazy(String msg) {
		// Logs at INFO under the fixed tag "LAZY".
		i("LAZY", msg);
	}
	/**
	 * 懒惰异常打印
	 * 
	 * @param e
	 *            e 异常
	 */
	public static void lazy(Exception e) {
		// The stack trace goes to stderr, not through Log or the handler. A null e throws
		// NullPointerException while IS_ERRO_MODE is true.
		if (IS_ERRO_MODE) {
			e.printStackTrace();
		}
	}
}
