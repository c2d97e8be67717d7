/*
 * Activity that runs only the base onCreate, adding no behaviour.
 */
package com.zendarel.tv.box.api;

import android.app.Activity;
import android.os.Bundle;

public class GameOpenActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
