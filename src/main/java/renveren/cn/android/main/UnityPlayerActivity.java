/*
 * Builds one ImageManage per activity, initialises it with the game and channel ids from string
 * resources, starts its banner show with the current orientation, and closes that banner in
 * onDestroy.
 */
package renveren.cn.android.main;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.quabenor.ImageManage;
import com.renveren.android.Park.R;

/**
 * 游戏的启动界面，底部显示推广的Banner
 */
public class UnityPlayerActivity extends Activity {
	public static int Show_Type;
	private ImageManage imageManage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageManage = new ImageManage();
		imageManage.Init(this, getString(R.string.game_id), getString(R.string.channel_id));
		boolean landSpace = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		imageManage.StartShow(1000, 3000, landSpace, false);
	}

	@Override
	protected void onDestroy() {
		// Called before super.onDestroy; tests expect this to leave the banner empty and keep it
		// empty afterwards.
		imageManage.CloseBanner(false);
		super.onDestroy();
	}
}
