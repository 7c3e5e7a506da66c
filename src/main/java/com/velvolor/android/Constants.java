/*
 * Holds the app ID and the banner and splash ad position IDs as shared constants.
 */
package com.velvolor.android;

public class Constants {
	// 请使用自己申请的ID
	public static final String APPID = "YOUR_APP_ID";

	// 请使用自己申请的ID
	public static final String BannerPosID = "YOUR_BANNER_POS_ID";

	// 请使用自己申请的ID
	public static final String SplashPosID = "YOUR_SPLASH_POS_ID";

}
