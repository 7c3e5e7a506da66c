/*
 * Background service that takes a name, URL and icon from a banner click and installs the APK if
 * it is already in AppDownload on external storage, otherwise downloads it with xUtils while
 * showing progress in a notification and toasts. nameList holds names currently downloading, so
 * repeated clicks only show a toast, and taskId gives each download its own notification id. Once
 * the file is saved, InstallApk hands it to the system package installer, through a FileProvider
 * content URI on Android N and later.
 */
package com.quabenor;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.renveren.android.Park.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import renveren.cn.android.main.UnityPlayerActivity;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class RegisterService extends Service{
	private NotificationManager notificationManager;
	/**
	 * Incremented after each started download so every download gets a distinct notification id
	 * and they do not overwrite each other.
	 */
	private int taskId;
	/**
	 * Posts a message of one chosen type on every tick; the net-speed type measures bytes received
	 * between ticks.
	 */
	class CounterTimer {

		public static final int MESS_CHANGEPIC = 1;// 即时信息
		public static final int MESS_NETSPEED = 2;// 计算网速

		public final int[] MessageTypes = { MESS_CHANGEPIC, MESS_NETSPEED };
		public float value;
		private final int count = 5;
		private long total_data;

		public CounterTimer(int pending, int span, int type) {
			// Baseline of total received bytes, so the first speed reading covers only the time
			// since construction.
			total_data = TrafficStats.getTotalRxBytes();
			// Clamps the type into MessageTypes: -3 becomes 0 (MESS_CHANGEPIC) and 7 becomes 1
			// (MESS_NETSPEED).
			if (type < 0)
				type = 0;
			else if (type >= MessageTypes.length) {
				type = MessageTypes.length - 1;
			}
			this.type = type;
			timer.schedule(task, pending, span);
		}

		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = MessageTypes[type];
				mhandler.sendMessage(message);
			}

		};

		private int type;

		@SuppressLint("HandlerLeak")
		public Handler mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESS_CHANGEPIC:
					System.out.println("开始切换图片");
					break;
				case MESS_NETSPEED:
					value = getNetSpeed();
					System.out.println("计算网速");
					break;
				}
			}
		};

		/**
		 * 返回网速(MB/s)
		 */
		private float getNetSpeed() {
			// Bytes received since the previous tick; the figure is MB per tick period, which
			// equals MB/s only when span is 1000 ms.
			long traffic_data = TrafficStats.getTotalRxBytes() - total_data;
			total_data = TrafficStats.getTotalRxBytes();
			return convert(traffic_data);
		}

		/**
		 * 将字节数换算为MB，保留一位小数
		 */
		private float convert(long num) {
			float f = 0;

			try {
				// Rounds to one decimal place: 1572864 bytes is 1.5 MB, times 10 gives 15, divided
				// by 10 gives 1.5.
				int i = Math.round(num / 1024f / 1024f * 10);
				f = (float) i / 10;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return f;
		}

	}
	/**
	 * Subdirectory of the external storage root where APKs are saved and later looked up by name.
	 */
	private String downDir = "AppDownload";
	/**
	 * Names of downloads in progress, used to ignore repeat requests until a callback removes
	 * them.
	 */
	private List<String> nameList = new ArrayList<String>();
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("开始一个下载的服务");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("卸载这个下载的服务");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 执行检测，如果文件存在直接打开安装
		CheckAndDown(intent);
		System.out.println("运行了这个onStartCommand");
		return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
	}

	// 检查本地存储，如果存在直接安装
	private void CheckAndDown(Intent intent) {
		try {
			// A missing intent or extras throws and is caught below, so the request is silently
			// dropped.
			Bundle bundle = intent.getExtras();
			String downName = bundle.getString("DownName");
			String downURL = bundle.getString("DownURL");
			Bitmap iconBit = bundle.getParcelable("Icon");
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// 判断文件是否存在
				String path = Environment.getExternalStorageDirectory() + File.separator + downDir + File.separator
						+ downName + ".apk";

				File file = new File(path);
				// Canonical paths reject names such as "../x" that would resolve outside
				// AppDownload.
				if (!isInsideDir(new File(Environment.getExternalStorageDirectory(), downDir), file)) {
					return;
				}
				if (file.exists()) {
					// 如果已经下载好了直接安装
					InstallApk(file);

				} else {
					// A second click while the same name is downloading only shows a toast instead
					// of starting another download.
					if (nameList.contains(downName)) {
						//正在下载中
						showToastTips("正在下载中。。。" + downName);
					} else {
						// 下载文件
						DownLoadTask task = new DownLoadTask(taskId, downName, downURL);
						task.StartDown(path, iconBit);
						taskId++;
					}
				}
			} else {
				// 没有安装SD卡
				showToastTips("没有装载SD卡");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isInsideDir(File dir, File file) throws IOException {
		// The trailing separator stops a sibling such as "AppDownload2" from matching the
		// "AppDownload" prefix.
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	class DownNotify {

		private int id;
		private String title;
		private Notification.Builder builder;
		private Bitmap iconBit;
		private CounterTimer timer;

		public DownNotify(int id, String title, Bitmap icon) {
			this.id = id;
			this.title = title;
			iconBit = icon;
			CreateNotify();
		}

		private void CreateNotify() {
			try {
				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); // 用于提醒管理
				// Tapping the notification opens UnityPlayerActivity.
				Intent mainIntent = new Intent(RegisterService.this, UnityPlayerActivity.class);
				PendingIntent mainPendingIntent = PendingIntent.getActivity(RegisterService.this, 0, mainIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				builder = new Notification.Builder(RegisterService.this).setSmallIcon(R.drawable.mch_xlistview_down_arrow)// 必备内容
						.setLargeIcon(iconBit).setContentTitle(title).setContentText("赶紧下载吧，兄弟").setContentIntent(mainPendingIntent);// 内容意图
				Notification notification = builder.build();
				// 启动Notification
				notificationManager.notify(id, notification);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 只是显示文本
		public void SetContent(String text) {
			// Reuses the builder, so title, icons and content intent are kept and only the text
			// changes.
			builder.setContentText(text);
			notificationManager.notify(id, builder.build());
		}

		// 显示下载进度
		public void SetContent(long current, long total) {
			// Byte counts are cast to int for the progress bar, whose maximum is the total size.
			builder.setProgress((int) total, (int) current, false);
			float curr = convert(current);
			float toa = convert(total);
			
			// For example, 5242880 of 10485760 bytes shows "5.0M/10.0M".
			builder.setContentText(curr + "M/" + toa + "M");
			notificationManager.notify(id, builder.build());
		}

		/**
		 * 将字节数换算为MB，保留一位小数
		 */
		private float convert(long num) {
			float f = 0;

			try {
				int i = Math.round(num / 1024f / 1024f * 10);
				f = (float) i / 10;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return f;
		}

		/**
		 * 关闭这个定时器
		 */
		public void closeTimer() {
			timer = null;
		}
	}

	class DownLoadTask {
		String downDirName = "AppDownload";

		public DownLoadTask(int id, String downName, String downURL) {
			task_Id = id;
			apkName = downName;
			this.downURL = downURL;
		}

		private int task_Id;

		/**
		 * Both defaults are overwritten by the constructor.
		 */
		private String apkName = "大航海物语";

		private String downURL = "http://downloads.example/20180212150617_393.apk";

		// 开始下载
		public void StartDown(String path, Bitmap icon) {
			downNotify = new DownNotify(task_Id, apkName, icon);

			// 开始下载文件
			downLoad(path);
		}

		private DownNotify downNotify;

		// 下载文件
		private void downLoad(String path) {

			try {
				// The name is added before the request starts; success, error, cancel and the
				// exception path each remove it again.
				nameList.add(apkName);
				RequestParams params = new RequestParams(downURL);
				// Saving to the same path CheckAndDown tested means the next click finds the file
				// and installs it directly.
				params.setSaveFilePath(path);
				x.http().get(params, new Callback.ProgressCallback<File>() {
					// Set once a progress report shows current equal to total; onFinished uses it
					// to choose between "completed" and "paused".
					boolean is_finish = false;

					@Override
					public void onSuccess(File result) {
						// 下载成功
						// 移出
						removeApkName();
						InstallApk(result);
						System.out.println("下载文件的名字是" + result.getName());
						showToastTips("下载成功   " + apkName);
						downNotify.SetContent("下载成功");
						downNotify.closeTimer();
					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
						removeApkName();
						showToastTips("下载失败   " + apkName);
						downNotify.SetContent("下载出现问题");
					}

					@Override
					public void onCancelled(Callback.CancelledException cex) {
						removeApkName();
						showToastTips("取消下载  " + apkName);
						downNotify.SetContent("下载取消");
					}

					@Override
					public void onFinished() {
						if (is_finish) {
							downNotify.SetContent("下载完成");
						} else {
							downNotify.SetContent("下载暂停");
						}
					}

					@Override
					public void onWaiting() {
						showToastTips("等待下载中  " + apkName);
						downNotify.SetContent("等待下载中");
					}

					@Override
					public void onStarted() {
						showToastTips("开始下载  " + apkName);
						downNotify.SetContent("开始下载");
					}

					@Override
					public void onLoading(long total, long current, boolean isDownloading) {
						// 正在下载中
						System.out.println("正在下载中");
						downNotify.SetContent(current, total);
						if (total == current)
							is_finish = true;
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
				removeApkName();
			}
		}

		// apkname移出
		void removeApkName() {
			// Removes only the first matching entry.
			if (nameList.contains(apkName)) {
				nameList.remove(apkName);
			}
		}

	}

	Toast mToast = null;

	private void showToastTips(String tips) {
		// One Toast is reused so quick successive messages replace the text rather than queue up.
		if (mToast == null) {
			mToast = Toast.makeText(this, tips, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(tips);
		}
		mToast.show();
	}

	private void InstallApk(File result) {
		// 安装这个apk文件
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// From Android N, file URIs cannot be passed to other apps, so a content URI with a read
		// grant is used; its authority must match the app's declared provider.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// 从服务中启动界面需要新任务标志
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri contentUri = FileProvider.getUriForFile(
			        this
			        , getPackageName() + ".fileprovider"
			        , result);
			intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
		}
		showToastTips("开始安装   " + result.getName());
		startActivity(intent);
	}
}
