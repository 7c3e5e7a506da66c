/*
 * Loads a per-game JSON list of promotional banners on a background thread, turns each entry into
 * a clickable ImageView, and shows one at a time in a 50dp strip at the bottom of the activity,
 * either once or rotated by a timer. Init must run first: it stores the activity, builds the frame
 * layout through the UI thread, and fills imgs_All and the fallback image that StartShow, Show and
 * ChoseImage later read. A click sends a report request on a new thread, then starts
 * RegisterService for "apk" entries or opens the URL in a browser. CloseBanner empties the strip
 * and stops the timer.
 */
package com.quabenor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renveren.android.Park.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import renveren.cn.android.main.UnityPlayerActivity;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.xutils.x;

/**
 * 主要功能是进行推广的内推图片的管理
 */
public class ImageManage {
	private Activity context;
	private FrameLayout frameLayout;
	private final String ImgType = "apk";
	/**
	 * Synchronized because Init's worker thread appends to it while the timer handler reads it on
	 * the handler's thread.
	 */
	private List<ImageView> imgs_All = Collections.synchronizedList(new ArrayList<ImageView>());
	/**
	 * Volatile because it is written on Init's worker thread and read on the UI thread when
	 * ChoseImage falls back to it.
	 */
	private volatile ImageView img_Defalut;
	/**
	 * Index of the image to show next; ChoseImage clamps it into range and the timer handler wraps
	 * it to 0 and advances it after each show.
	 */
	private int current_index;
	private String gameId;
	private String channelID;
	/**
	 * A system property can override the base address; Init appends the game id and ".json" to it.
	 */
	private String url_Dir = System.getProperty("url_Dir", "https://assets.example/txt/");
	/**
	 * ConnectPHP appends the encoded query parameters directly after the trailing "?".
	 */
	private String PHP_Url = System.getProperty("PHP_Url", "http://203.0.113.10:81/gm/android/aloneCommon/BannerClick.php?");

	/**
	 * Stays 0 until the JSON is parsed, then is copied into UnityPlayerActivity.Show_Type.
	 */
	public int show_Type;

	/**
	 * 初始化框架
	 * 
	 * @param context
	 *            上下文activity
	 * @param gameID
	 *            当前游戏的id
	 * @param ChannelID
	 *            当前游戏的渠道id
	 */
	public void Init(Activity context, final String gameID, final String ChannelID) {

		this.context = context;
		this.gameId = gameID;
		this.channelID = ChannelID;
		// Network and parsing run off the UI thread; any exception ends the loop early, leaving
		// imgs_All with only the entries added before the failure.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 创建框架
					CreateFlameLayout();
					ImageInfo imgInfo_Default = new ImageInfo();
					imgInfo_Default.SetDefault();
					// The fallback is prepared before any network call, so it exists even when the
					// JSON cannot be loaded or parsed.
					img_Defalut = imgInfo_Default.img;
					// 根据游戏id从外部地址获取所有的信息
					String jsonText = loadJson(url_Dir + gameID + ".json");
					// 解析json
					JSONObject jsonob = JSONObject.fromObject(jsonText);
					// A missing "show_Type" key throws here and skips the whole image list.
					show_Type = jsonob.getInt("show_Type");
					UnityPlayerActivity.Show_Type = show_Type;
					JSONArray jsonarr = jsonob.getJSONArray("Img_Info");
					for (int i = 0; i < jsonarr.size(); i++) {
						ImageInfo imgInfo = new ImageInfo();
						JSONObject jsonimg = jsonarr.getJSONObject(i);
						imgInfo.type = jsonimg.getString("Img_Type");
						imgInfo.downName = jsonimg.getString("name");
						// Returns at once; xUtils fills the view asynchronously, so the picture
						// may appear after the view is already shown.
						imgInfo.img = downLoadImg(jsonimg.getString("Img_Url"));
						// 创建图标
						imgInfo.icon = downLoadImg(jsonimg.getString("Icon_Url"));
						imgInfo.downUrl = jsonimg.getString("Apk_Web");
						// When the name, URL or image is null, CreateImg returns the shared
						// fallback view, which is then added in place of this entry.
						imgs_All.add(imgInfo.CreateImg());
					}
					System.out.println("初始化完成");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * Concatenates the response lines without line breaks; on any I/O error it returns what was
	 * read so far, possibly an empty string, which then fails to parse in Init.
	 */
	public static String loadJson(String url) {
		StringBuilder json = new StringBuilder();
		BufferedReader in = null;

		try {
			URL urlObject = new URL(url);

			URLConnection uc = urlObject.openConnection();

			in = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));

			String inputLine = null;

			while ((inputLine = in.readLine()) != null) {
				json.append(inputLine);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return json.toString();

	}

	/**
	 * The ImageView is created on the calling thread, which is Init's worker thread during
	 * loading.
	 */
	public  ImageView downLoadImg(String imgUrl) {
		ImageView img = new ImageView(context);
		x.image().bind(img, imgUrl);
		return img;

	}

	public void CreateFlameLayout() {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				frameLayout = new FrameLayout(context);
				// The strip spans the full width and is 50dp tall, pinned to the bottom centre.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						dip2px(context, 50));
				params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				context.addContentView(frameLayout, params);
			}
		});
	}

	/**
	 * For example, 50dp on a screen with density 3.0 gives 150 px; the cast truncates any
	 * fraction.
	 */
	private int dip2px(Context context, float dipValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
				context.getResources().getDisplayMetrics());
	}

	private CounterTimer timer;

	/**
	 * 关闭Banner
	 * 
	 * @param is_oir
	 *            是否一次性显示
	 */
	public void CloseBanner(boolean is_oir) {
		// With is_oir true only the views are removed; the timer is kept, matching StartShow's
		// one-shot path that never creates one.
		if (frameLayout != null)
			frameLayout.removeAllViews();
		if (timer != null && !is_oir) {
			timer.CloseTimer();
			timer = null;
		}
	}

	private boolean is_lanSpance;

	/**
	 * 显示Banner
	 * 
	 * @param StartTime
	 *            首次显示的时间
	 * @param spaceTime
	 *            图表切换的间隔时间
	 * @param is_landSpace
	 *            是否是大尺寸适配横屏游戏
	 * @param is_oir
	 *            是否一次性显示
	 */
	public void StartShow(int StartTime, int spaceTime, boolean is_landSpace, boolean is_oir) {
		// Show reads this each time to choose between WRAP_CONTENT and MATCH_PARENT width.
		is_lanSpance = is_landSpace;
		if (is_oir) {
			Show();
		} else {
			// 创建一个定时器
			timer = new CounterTimer(StartTime, spaceTime);
		}
	}

	/**
	 * 获取当前应该显示的图片，显示前，必须先调用Init，保证信息已配置完毕
	 * 
	 * @return 当前的图片
	 */
	public ImageView ChoseImage() {
		ImageView img = new ImageView(context);
		try {
			// Clamps out-of-range indexes: with 3 images and index 5 it becomes 2; with an empty
			// list it becomes -1 then 0, get throws, and the fallback is used.
			if (current_index >= imgs_All.size())
				current_index = imgs_All.size() - 1;
			if (current_index < 0)
				current_index = 0;
			img = imgs_All.get(current_index);
		} catch (Exception e) {
			e.printStackTrace();
			img = img_Defalut;
		}
		// 设置长宽
		img.setAdjustViewBounds(true);
		// FIT_XY stretches the picture to fill the 50dp strip regardless of its aspect ratio.
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		return img;
	}

	/**
	 * 定时切换显示的图片
	 */
	class CounterTimer {
		public static final int REFRESH = 1;
		Timer timer_ = new Timer();
		private FrameLayout layout;
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the Timer's own thread, so it only posts a message and
				// lets the handler do the view changes.
				Message message = new Message();
				message.what = REFRESH;
				mhandler.sendMessage(message);
			}
		};
		@SuppressLint("HandlerLeak")
		public Handler mhandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REFRESH:
					try {
						// Wraps before showing: with 3 images it shows 0, 1, 2, and the fourth
						// tick resets index 3 to 0.
						if (current_index >= imgs_All.size())
							current_index = 0;
						System.out.println("开始转换图片");
						Show();
						current_index++;

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		};
		private int index;

		public CounterTimer(int StartTime, int spaceTime) {
			timer_.schedule(task, StartTime, spaceTime);
		}

		/**
		 * 关闭这个定时器
		 */
		public void CloseTimer() {
			// The null check makes repeated calls harmless after the first cancel.
			if (timer_ == null)
				return;
			timer_.cancel();
			timer_ = null;
		}
	}

	/**
	 * Layout params are reapplied on every show so a changed landscape flag takes effect;
	 * removeAllViews detaches the previous image first, since the same ImageView instances are
	 * re-added each cycle and a view cannot be added while it still has a parent.
	 */
	private void Show() {
		if(frameLayout!=null){
			   if(is_lanSpance){
			    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
			      dip2px(context, 50));
			    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			    frameLayout.setLayoutParams(params);
			   }else{
			    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
			      dip2px(context, 50));
			    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			    frameLayout.setLayoutParams(params);
			   }
			   frameLayout.removeAllViews();
			   frameLayout.addView(ChoseImage());
	 }
	}

	// 表示图片内容
	class ImageInfo {
		/**
		 *  图片类型
		 *  apk表示图片为下载
		 */
		private String type;
		/**
		 *  下载的名字
		 */
		private String downName;
		/**
		 *  下载的地址
		 */
		private String downUrl;
		/**
		 * 图片的内容
		 */
		private ImageView img;
		/**
		 * 图标的内容
		 */
		private Bitmap iconBit;
		/**
		 * 图标的图片，异步加载，点击时才读取
		 */
		private ImageView icon;

		/**
		 * 设置默认的广告内容
		 */
		public void SetDefault() {
			System.out.println("设置默认的图片");
			type = ImgType;
			img = new ImageView(context);
			// The fallback banner and icon come from bundled resources rather than the network.
			img.setImageResource(R.drawable.mch_alert_exit_bg_focused);
			// 创建图标
			ImageView icon = new ImageView(context);
			icon.setImageResource(R.drawable.mch_xlistview_down_arrow);
			CreateIconBit(icon);
			downName = "大航海物语";
			downUrl = "http://downloads.example/20180212150617_393.apk";
			System.out.println("设置默认的图片111111111111");
			// All three fields are set by now, so CreateImg returns this same image with its click
			// listener attached.
			img = CreateImg();
		}

		/**
		 * 创建图标
		 * 
		 * @param icon 图标内容
		 */
		public void CreateIconBit(ImageView icon) {
			try {
				Drawable drawable = icon.getDrawable();
				// A null drawable or one that is not a BitmapDrawable throws here and leaves
				// iconBit null.
				iconBit = ((BitmapDrawable) drawable).getBitmap();
			} catch (Exception e) {
				e.printStackTrace();
				iconBit = null;
			}
		}

		/**
		 * 创建图片
		 * 
		 * @return 设置了点击事件的图片，信息不全时返回默认图片
		 */
		public ImageView CreateImg() {

			try {
				// Incomplete entries get no click listener and are replaced by the shared fallback
				// view.
				if (img == null || downName == null || downUrl == null) {
					return img_Defalut;
				} else {
					// One Intent is built per image and reused on every click; putExtras
					// overwrites the same keys each time.
					final Intent intent = new Intent(context, RegisterService.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					img.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							System.out.println("点击了图片====================");
							ConnectPHP();
							try {
								System.out.println(type);
								System.out.println(ImgType);
								// Only the "apk" type goes to the download service; any other type
								// opens downUrl with ACTION_VIEW.
								if (type.equals(ImgType)) {
									Bundle downInfo = new Bundle();
									System.out.println(downName);
									downInfo.putString("DownName", downName);
									downInfo.putString("DownURL", downUrl);
									// The network icon loads asynchronously, so its bitmap is read
									// at click time; if it has not arrived yet, iconBit becomes
									// null.
									if (icon != null)
										CreateIconBit(icon);
									downInfo.putParcelable("Icon", iconBit);
									intent.putExtras(downInfo);
									// 直接开启服务
									context.startService(intent);
								} else {
									System.out.println("打开网站");
									context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downUrl)));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					return img;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return img_Defalut;
		}

		// 连接php服务器
		private void ConnectPHP() {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					HttpURLConnection urlConnection = null;
					try {
						// Produces, for example,
						// "...BannerClick.php?gameid=12&channelid=3&type=apk&name=..." with every
						// value URL-encoded.
						URL url = new URL(PHP_Url + "gameid=" + encodeParam(gameId) + "&channelid="
								+ encodeParam(channelID) + "&type=" + encodeParam(type) + "&name="
								+ encodeParam(downName));
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("GET");
						urlConnection.setConnectTimeout(3000);
						// Reading the response code forces the GET to be sent; the body is ignored
						// and connecting gives up after 3 seconds.
						urlConnection.getResponseCode();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						urlConnection.disconnect();
					}
				}
			});
			thread.start();
		}

		// 对查询参数进行URL编码
		private String encodeParam(String value) {
			try {
				// String.valueOf turns a null value into the text "null" before encoding.
				return URLEncoder.encode(String.valueOf(value), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return String.valueOf(value);
			}
		}
	}

}
