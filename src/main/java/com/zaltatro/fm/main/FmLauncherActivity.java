/*
 * Launch activity that runs the module's setup steps in a fixed order, then opens the main
 * fragment.
 */
package com.zaltatro.fm.main;

import android.os.Bundle;

import com.zaltatro.common.base.AbsFrameworkActivity;
import com.zaltatro.fm.app.FMMethods;

/**
 * 启动入口：初始化收音机模块并显示主页面
 */
public class FmLauncherActivity extends AbsFrameworkActivity {

	private final FMMethods fmMethods = new FMMethods();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fmMethods.init();
		fmMethods.UnzipResource();
		fmMethods.initData();
		fmMethods.initAddress();
		// After recreation the framework restores the fragment itself, so it is started only on a
		// fresh launch.
		if (savedInstanceState == null) {
			startFragment(FMMainFragment.class, null);
		}
	}

	@Override
	protected void onDestroy() {
		// exit runs only when the activity is really closing, not when it is destroyed for a
		// configuration change.
		if (isFinishing()) {
			fmMethods.exit();
		}
		super.onDestroy();
	}
}
