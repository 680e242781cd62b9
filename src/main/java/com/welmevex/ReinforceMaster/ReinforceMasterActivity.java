/*
 * Startup sequence: ad library setup, opt-in prompt, hello, then the application's alarm
 * registration.
 */
package com.welmevex.ReinforceMaster;

import android.app.Activity;
import android.os.Bundle;

import com.velbevan.ezadsystem.EzAdSystem;

// 시작 화면: 광고 시스템을 만들고 시작한다.
public class ReinforceMasterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// create goes first; before it, hello and similar calls only log that the system is not
		// created.
		EzAdSystem.create(this);
		EzAdSystem.showOptin(this);
		EzAdSystem.hello(this);
		((ReinforceMasterApp) getApplication()).registAlarm();
	}

}
