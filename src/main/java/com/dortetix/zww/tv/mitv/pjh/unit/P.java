/*
 * Keeps a screen width and height in static fields and derives scale factors from the width
 * relative to 640, 720 and 405 pixels. toPix2 scales a value by width/720, first reading the
 * default display through the ViewUtils context if that factor is still 0.
 */
package com.dortetix.zww.tv.mitv.pjh.unit;

import android.content.Context;
import android.view.WindowManager;

import com.dortetix.zww.tv.mitv.util.ViewUtils;

public class P {

	static float m_fWidth;
	static int m_iWidth;
	static int m_iHeight;

	static float m_fValue=0;
	static float m_fValue2=0;
	static float m_fValue3=0;
	public static void setWidth(int iWidth){
		m_iWidth = iWidth;
		m_fWidth = m_iWidth;
		m_fValue = (float) (m_fWidth / 640.0);
		m_fValue2 = (float) (m_fWidth / 720.0);
		m_fValue3 = (float) (m_fWidth / 405.0);
	}
	
	public static void setHeight(int iHeight){
		m_iHeight = iHeight;
	}
	
	public static int getHeight(){
		return m_iHeight;
	}

	public static int getHeight(Context context){
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getHeight();
	}

	public static int getWidth(){
		return m_iWidth;
	}

	public static int getWidth(Context context){
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}
	public static int toPix2(int dp){
		if(m_fValue2 ==0){
			WindowManager wm = (WindowManager) ViewUtils.getContext().getSystemService(Context.WINDOW_SERVICE);
			if (wm!=null){
				setWidth(wm.getDefaultDisplay().getWidth());
				setHeight(wm.getDefaultDisplay().getHeight());
			}
		}
		// For example, a width of 1920 gives a factor of about 2.667, so toPix2(90) returns 240,
		// and the cast truncates toward zero.
		return (int)(dp * m_fValue2);
	}
}
