/*
 * Keeps the base hosts and all server endpoints as static final strings, fixed when the class
 * first loads. Every endpoint is HTTP_HOST plus a path under /sywapp, grouped by area (user,
 * weixin, goods, order, stick, template, agent, coin, promote, redpacket). MyWeixinHtppUtil joins
 * WEIXIN_HOST with WeChat's /sns paths.
 */
package com.syvolin.utils;

import com.syvolin.finishshare.data.AllConstanceData;

/**
 * Server addresses and fixed values. The hosts are settings (system properties), so a run can
 * point them at another server; the defaults are the company's and WeChat's hosts.
 */
public class MyConstance {
	/**
	 * The property is read only once, when MyConstance initializes. It must be set before that
	 * first access, and later changes are ignored by this field and by every endpoint built from
	 * it. These values are not compile-time constants, so they are not copied into callers.
	 */
	public static final String HTTP_HOST = System.getProperty("mengman.http.host", "https://company-site.example");

	public static final String WEIXIN_HOST = System.getProperty("mengman.weixin.host", "https://api.weixin.qq.com");

	/**
	 * The value ends in a slash, so a file name can be appended directly.
	 */
	public static final String COVER_URL_HOST = System.getProperty("mengman.cover.url", "http://www.image-host.example/app/");

	/**
	 * The value is AllConstanceData.RootPath with "/temp" appended, taken when this class loads.
	 */
	public static final String ImageTempPath = AllConstanceData.RootPath + "/temp";

	public static final String MT_ID = "1";

	public static final String PAY_METHOD = "APP";

	/**
	 * The two payment tags have distinct values, so code can compare against these constants to
	 * tell the payment channels apart.
	 */
	public static final int PAY_TAG_WEIXIN = 1;

	public static final int PAY_TAG_ALIPAY = 2;

	// the company server's calls (paths as the stand-in server in stubs/stubserver answers them)
	public static final String SYSTEMUSER_REGISTER_URL = HTTP_HOST + "/sywapp/user/register";
	/**
	 * Each endpoint string is built once, at class load, from the HTTP_HOST of that moment.
	 */
	public static final String SYSTEMUSER_LOGIN_URL = HTTP_HOST + "/sywapp/user/login";
	public static final String SYSTEMUSER_CHECK_TOKEN_URL = HTTP_HOST + "/sywapp/user/check_token";
	public static final String SYSTEMUSER_UPDATE_INFO_URL = HTTP_HOST + "/sywapp/user/update_info";
	public static final String SYSTEMUSER_LOGOUT_URL = HTTP_HOST + "/sywapp/user/logout";
	public static final String GET_BEFORE_100_VIP = HTTP_HOST + "/sywapp/user/before_100_vip";
	/**
	 * The value ends in "?", so callers append the query pairs directly, for example "a=1&b=2".
	 */
	public static final String WEB_ACCESS_URL = HTTP_HOST + "/sywapp/weixin/access?";
	public static final String UPDATE_WEIXIN_USER_TO_SERVER_URL = HTTP_HOST + "/sywapp/weixin/update_user";
	public static final String GET_CLASS_DETAIL_GOODS = HTTP_HOST + "/sywapp/goods/class_goods";
	public static final String GET_CLASS_ALL_CHILD_CLASS = HTTP_HOST + "/sywapp/goods/child_classes";
	public static final String POST_PRE_ORDER_TO_SERVER = HTTP_HOST + "/sywapp/order/pre_order";
	public static final String CANCEL_PAY_ORDER = HTTP_HOST + "/sywapp/order/cancel";
	public static final String GET_STICKS_FROM_CLASS_ID = HTTP_HOST + "/sywapp/stick/class_sticks";
	public static final String GET_STICKS_BEFORE = HTTP_HOST + "/sywapp/stick/common";
	public static final String GET_STATIC_TEMPLATE_FROM_CLASS_ID = HTTP_HOST + "/sywapp/template/class_templates";
	public static final String GET_STATIC_TEMPLATE_BEFORE = HTTP_HOST + "/sywapp/template/common";
	public static final String GET_AGENT_INFO = HTTP_HOST + "/sywapp/agent/info";
	public static final String GET_AGENT_USERS_LIST = HTTP_HOST + "/sywapp/agent/users";
	public static final String GET_USER_MAKE_MONEY_ORDERS_AGENT = HTTP_HOST + "/sywapp/agent/income";
	public static final String GET_DRAW_ORDERS_AGENT = HTTP_HOST + "/sywapp/agent/draws";
	public static final String GET_AGENT_APP_INFO = HTTP_HOST + "/sywapp/agent/app_info";
	public static final String GENERATE_AGENT_APP = HTTP_HOST + "/sywapp/agent/generate_app";
	/**
	 * The value ends in "/", so callers append a path segment rather than a query.
	 */
	public static final String GET_AGENT_PROMOTE_URL = HTTP_HOST + "/sywapp/promote/apk/";
	public static final String GET_USER_COIN = HTTP_HOST + "/sywapp/coin/info";
	public static final String PAY_CUSTOMER_ORDER = HTTP_HOST + "/sywapp/coin/pay_customer";
	public static final String PAY_AGENT_ORDER_PRE = HTTP_HOST + "/sywapp/coin/pay_agent_pre";
	public static final String GET_USER_MAKE_MONEY_ORDERS = HTTP_HOST + "/sywapp/coin/income";
	public static final String GET_USER_DRAW_MONEY_ORDERS = HTTP_HOST + "/sywapp/coin/draws";
	public static final String GET_COIN_DRAW_PRE_ADJUST = HTTP_HOST + "/sywapp/coin/draw_adjust";
	public static final String GET_PREPAY_FUNCTION = HTTP_HOST + "/sywapp/coin/prepay";
	public static final String GET_PROMOTE_CODE = HTTP_HOST + "/sywapp/promote/code";
	public static final String UPDATE_CODE_TO_SERVER = HTTP_HOST + "/sywapp/promote/update_code";
	public static final String GET_USER_PROMOTE_LIST = HTTP_HOST + "/sywapp/promote/users";
	public static final String GET_USER_PROMOTE_ORDER_LIST = HTTP_HOST + "/sywapp/promote/orders";
	public static final String GET_PROMOTE_USER = HTTP_HOST + "/sywapp/promote/user_info";
	public static final String GET_PRE_REDPACKET_ORDER = HTTP_HOST + "/sywapp/redpacket/pre_order";
	public static final String OPEN_PRE_REDPACKET = HTTP_HOST + "/sywapp/redpacket/open";
}
