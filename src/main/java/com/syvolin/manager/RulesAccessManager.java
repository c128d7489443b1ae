package com.syvolin.manager;

public class RulesAccessManager {
	public final static int USER_PUTONG = 7;  //android 打开普通合成
	public final static int USER_VIP = 9;  //android 打开特殊合成，显示相应的vip标识
	
	private final static int WORD_WATERMARK_SETTING = 43;  //android 开启文字水印设置
	private final static int NO_ADS = 40;  //android 广告显示与否
	private final static int MUTIPLE_WATERMARK_VIDEO = 41;  //android 批量加水印界面显示与否
	private final static int DOWNLOAD_PUTONGVIP_FON = 42;   //android 开放下载普通字体与vip字体
	 private final static int VIP_VIDEO_WATERMARK = 56; //android 开放视频会员水印
	/**
	 * 判断rules中是否包含VIP_VIDEO_WATERMARK（56）会员视频权限
	 */
	public static boolean hasVipVideoWatermark(String rules) {
		// A plain substring test on the raw rules text; a null rules string throws
		// NullPointerException.
		if (rules.contains("56"))
			return true;
		return false;
	}
}
