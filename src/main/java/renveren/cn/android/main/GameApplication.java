/*
 * Sets up xUtils once per process at start, then ties its debug mode to the build's DEBUG flag.
 */
package renveren.cn.android.main;

import android.app.Application;

import com.renveren.android.Park.BuildConfig;

import org.xutils.x;

/**
 * 初始化xUtils，图片和下载都依赖它
 */
public class GameApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		x.Ext.init(this);
		x.Ext.setDebug(BuildConfig.DEBUG);
	}
}
