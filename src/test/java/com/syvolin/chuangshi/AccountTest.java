/*
 * Drives the account screens against StubServer and checks toasts, view texts, stored preferences
 * and the two user singletons. Real activities are built with Robolectric and clicked. Network
 * work runs on the app's worker threads, so waitFor() idles the main looper until a condition that
 * only the finished work can make true. start() pops the intent an activity launched and builds
 * the expected screen from it. The last three tests call LoginUserManager directly to check its
 * answer parsing and token refresh without any screen.
 */
package com.syvolin.chuangshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sotao.mengmanxiangji.R;
import com.sotao.mengmanxiangji.wxapi.WXEntryActivity;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.moutianshuiyinwang.AllUserActivity;
import com.syvolin.moutianshuiyinwang.MainMenuActivity;
import com.syvolin.moutianshuiyinwang.PutongVipActivity;
import com.syvolin.moutianshuiyinwang.UserInfoActivity;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;
import com.syvolin.utils.PermissionUtils;
import com.syvolin.utils.SecurityUtil;

import net.sourceforge.simcpux.MD5;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Against the stand-in server: logins, user info, logout, the account menu and 【我的】. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A loopback address used by loginParsersRejectBadAnswers; every call made with it is asserted
     * to return false.
     */
    private static final String DOWN = "http://127.0.0.1:1/x";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The server is started once for the class; clean() only resets its state between tests.
     */
    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void clean() {
        // The user singletons and WXEntryActivity's static interface outlive a single test.
        // Resetting them here keeps one test's login from leaking into the next.
        StubServer.reset();
        WeixinUser.Instance().clear(app);
        SYWUser.Instance().clear(app);
        WXEntryActivity.setWeixinInterface(null);
    }

    /** Idles the main looper until the app's worker threads have reported back. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Twenty-second wall-clock limit. Each pass runs the queued main-looper work and then
        // sleeps 10 ms so worker threads can progress, and the condition is checked again before
        // the next pass.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The screen that `from` started last must be `cls`; it is started with that intent. */
    static <T extends Activity> ActivityController<T> start(Activity from, Class<T> cls) {
        // Pops the oldest unconsumed started intent, so a second start() for the same click finds
        // nothing. The activity must have started something, or intent is null here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only the most recent toast is returned, so each check must run before another toast replaces
     * it.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Reaches 【我的】 the way a user does, through MenuActivity's about_layout click, so that click
     * handler is covered too.
     */
    private AboutMeActivity openAboutMe() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.about_layout).performClick();
        return start(menu, AboutMeActivity.class).get();
    }

    private ActivityController<LoginUserActivity> openLogin(AboutMeActivity me) {
        me.findViewById(R.id.about_login).performClick();
        return start(me, LoginUserActivity.class);
    }

    /** The system login as LoginUserActivity sends it, stored as the app stores it. */
    private void loginSystemUser() {
        // Encrypts "test123" with the lower-case hex MD5 of the name "test"; StubServer's account
        // must accept exactly this pair for sywLogin to return true.
        SYWUser.Instance().setUserName("test").setPassword(SecurityUtil.encrypt("test123", MD5.getMessageDigest("test".getBytes())));
        assertTrue(LoginUserManager.sywLogin(SYWUser.Instance()));
        MyPreferenceUtil.setSYWUserLocal(app, SYWUser.Instance().toString());
    }

    private boolean loginWeixin() {
        // The code wxcode_o_wx_test is one that StubServer accepts. A different code such as
        // "wrong" makes firstGetUserInfo return false, as loginParsersRejectBadAnswers shows.
        return LoginUserManager.firstGetUserInfo(MyConstance.WEB_ACCESS_URL + "code=wxcode_o_wx_test&mt_id=" + MyConstance.MT_ID);
    }

    @Test
    public void systemLoginFromAboutMe() throws Exception {
        AboutMeActivity me = openAboutMe();
        assertEquals("尚未登录", text(me, R.id.about_user));
        me.findViewById(R.id.about_login).performClick();
        // Peeked, not popped, so start() below can still consume it. The request is kept so the
        // result can be delivered back later.
        Intent request = shadowOf(me).peekNextStartedActivityForResult().intent;
        LoginUserActivity login = start(me, LoginUserActivity.class).get();
        ((EditText) login.findViewById(R.id.username)).setText("test");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        // The agreement box starts unticked, so this first click is refused with the agreement
        // toast.
        login.findViewById(R.id.login).performClick();
        assertEquals("先勾选阅读同意下面的协议！", toast());
        // With the box ticked, the next click sends the wrong password and the server's refusal
        // arrives as a toast.
        login.findViewById(R.id.selected_image_button).performClick();
        login.findViewById(R.id.login).performClick();
        waitFor(() -> "系统用户登录失败!".equals(toast()));
        ((EditText) login.findViewById(R.id.password)).setText("test123");
        login.findViewById(R.id.login).performClick();
        // Both conditions are polled because the screen finishing and the user being stored only
        // happen after the worker thread reports back.
        waitFor(() -> login.isFinishing() && MyPreferenceUtil.getSYWUserLocal(app) != null);
        assertEquals("test 系统用户成功登录中!", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The login result is handed to AboutMeActivity by hand with the captured request; after
        // that, the user line shows the name and group.
        shadowOf(me).receiveResult(request, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertEquals("test\n用户组: 普通用户", text(me, R.id.about_user));
        me.findViewById(R.id.about_user).performClick();
        // After a system login, the user line opens UserInfoActivity with extra from=syw_login.
        assertEquals("syw_login", start(me, UserInfoActivity.class).get().getIntent().getStringExtra("from"));
        me.findViewById(R.id.about_buy_vip).performClick();
        // Only the class of the next started intent is checked; BuyVipActivity itself is not
        // built.
        assertEquals(BuyVipActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        me.findViewById(R.id.about_back).performClick();
        assertTrue(me.isFinishing());
    }

    @Test
    public void weixinLoginFirstBindsThenLogsIn() throws Exception {
        AboutMeActivity me = openAboutMe();
        LoginUserActivity login = openLogin(me).get();
        login.findViewById(R.id.selected_image_button).performClick();
        login.findViewById(R.id.weixinlogin).performClick();
        // Building WXEntryActivity completes the WeChat step; after that, the login screen is
        // expected to finish and store the WeChat user.
        start(login, WXEntryActivity.class);
        waitFor(() -> login.isFinishing() && MyPreferenceUtil.getWeixinUserLocal(app) != null);
        assertEquals("萌漫微信授权成功登录!", toast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // both wait dialogs are closed
        // The info view must be gone from the login window once the extra second has run.
        assertNull(login.getWindow().getDecorView().findViewById(com.syvolin.R.id.info));
        me.findViewById(R.id.about_user).performClick();
        UserInfoActivity info = start(me, UserInfoActivity.class).get();
        // After this first WeChat login, bottom_layout is visible and sywuserinfo lists the
        // generated user name and password.
        assertEquals(View.VISIBLE, info.findViewById(R.id.bottom_layout).getVisibility());
        String username = WeixinUser.Instance().getUsername();
        assertEquals("萌漫微信", text(info, R.id.name));
        assertEquals("女", text(info, R.id.sex));
        assertEquals("深圳", text(info, R.id.city));
        assertTrue(text(info, R.id.sywuserinfo).contains("用户名:" + username + "\n密码:" + WeixinUser.Instance().getPassword()));

        // again, with the code handed over through the stored flag (no screen registered)
        WeixinUser.Instance().clear(app);
        // openLogin pops from the same AboutMeActivity, so every intent it started earlier must
        // already have been consumed.
        ActivityController<LoginUserActivity> again = openLogin(me);
        again.get().findViewById(R.id.weixinlogin).performClick();
        // Cleared after the click but before WXEntryActivity is built. As a result, the code can
        // only reach LoginUserActivity through the flag checked next.
        WXEntryActivity.setWeixinInterface(null);
        start(again.get(), WXEntryActivity.class);
        assertEquals(1, MyPreferenceUtil.getWeixinSuccess(app));
        // Pausing and resuming runs LoginUserActivity's resume path, which is expected to read the
        // flag and finish the login.
        again.pause().resume();
        waitFor(() -> again.get().isFinishing() && MyPreferenceUtil.getWeixinUserLocal(app) != null);
        assertEquals(username, WeixinUser.Instance().getUsername());
        // The second login keeps the same user name but leaves no password on the singleton, and
        // UserInfoActivity then hides bottom_layout.
        assertNull(WeixinUser.Instance().getPassword());
        me.findViewById(R.id.about_user).performClick();
        assertEquals(View.GONE, start(me, UserInfoActivity.class).get().findViewById(R.id.bottom_layout).getVisibility());
    }

    @Test
    public void userInfoAndLogout() throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.userinfo).performClick();
        // With nobody logged in, user info shows only the unlogin text and the VIP entry answers
        // with a toast, not a screen.
        assertEquals("尚未登录,没有用户信息", text(start(menu, UserInfoActivity.class).get(), R.id.unlogin));
        menu.findViewById(R.id.putong_vip).performClick();
        assertEquals("请先登录,目前您不是vip!", toast());

        loginSystemUser();
        menu.findViewById(R.id.userinfo).performClick();
        UserInfoActivity info = start(menu, UserInfoActivity.class).get();
        assertEquals("test", text(info, R.id.name));
        assertEquals("普通用户", text(info, R.id.user_group));
        // A wrong web token makes the logout request fail while the screen stays open. Restoring
        // the saved token lets the second attempt succeed.
        String token = SYWUser.Instance().getWebToken();
        SYWUser.Instance().setWebToken("stale");
        info.findViewById(R.id.loginout).performClick();
        waitFor(() -> "退出登录失败!".equals(toast()));
        SYWUser.Instance().setWebToken(token);
        info.findViewById(R.id.loginout).performClick();
        waitFor(() -> "退出登录成功!".equals(toast()));
        // A successful logout finishes the screen, drops the token, removes the stored user and
        // makes the server reject the old token.
        assertTrue(info.isFinishing());
        assertNull(SYWUser.Instance().getWebToken());
        assertNull(MyPreferenceUtil.getSYWUserLocal(app));
        assertFalse(LoginUserManager.checkWebTokenValid(app, "test", token));
    }

    @Test
    public void accountMenuRestoresSystemUser() throws Exception {
        loginSystemUser();
        // The stored copy is forced to group 0 before the singleton is cleared, so group 7 can
        // only come from the server during MainMenuActivity's refresh.
        String stored = SYWUser.Instance().setGroupId(0).toString();
        SYWUser.Instance().clear(app);
        MyPreferenceUtil.setSYWUserLocal(app, stored);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // the rules refresh takes the system user's branch and stores the server's group
        waitFor(() -> MyPreferenceUtil.getSYWUserLocal(app).contains("group_id:\"7\""));
        assertNull(MyPreferenceUtil.getWeixinUserLocal(app));
        assertEquals(7, SYWUser.Instance().getGroupId());
        menu.findViewById(R.id.userinfo).performClick();
        assertEquals("syw_login", start(menu, UserInfoActivity.class).get().getIntent().getStringExtra("from"));
        menu.findViewById(R.id.no_register).performClick();
        start(menu, AllUserActivity.class);
        menu.findViewById(R.id.putong_vip).performClick();
        // In group 7 the VIP entry starts nothing. After group 9 is set on the singleton, the same
        // click opens PutongVipActivity, so the menu reads the in-memory group at click time.
        assertNull(shadowOf(menu).getNextStartedActivity());
        SYWUser.Instance().setGroupId(9);
        menu.findViewById(R.id.putong_vip).performClick();
        start(menu, PutongVipActivity.class);
    }

    @Test
    public void accountMenuRestoresWeixinUserAfterTokenCheck() throws Exception {
        // The WeChat user is serialised, cleared and restored only through preferences. Nickname,
        // city and token can therefore only come back through MainMenuActivity's token check.
        assertTrue(loginWeixin());
        String stored = WeixinUser.Instance().toString();
        WeixinUser.Instance().clear(app);
        MyPreferenceUtil.setWeixinUserLocal(app, stored);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        waitFor(() -> "萌漫微信".equals(WeixinUser.Instance().getNickname()));
        assertEquals("深圳", WeixinUser.Instance().getCity());
        assertNotNull(WeixinUser.Instance().getWebToken());
        menu.findViewById(R.id.userinfo).performClick();
        assertEquals("wx_login", start(menu, UserInfoActivity.class).get().getIntent().getStringExtra("from"));
    }

    @Test
    public void aboutMePermissionButtonsAskAndRecordRefusal() {
        AboutMeActivity me = openAboutMe();
        // Each button uses its own request code: 101 with WRITE_EXTERNAL_STORAGE first, and 100
        // with CAMERA first.
        me.findViewById(R.id.about_write).performClick();
        ShadowActivity.PermissionsRequest write = shadowOf(me).getLastRequestedPermission();
        assertEquals(101, write.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, write.requestedPermissions[0]);
        me.onRequestPermissionsResult(101, write.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, PermissionUtils.getWritePermissionFailCount(me));
        me = openAboutMe(); // one request at a time per screen
        me.findViewById(R.id.about_camera).performClick();
        ShadowActivity.PermissionsRequest camera = shadowOf(me).getLastRequestedPermission();
        assertEquals(100, camera.requestCode);
        assertEquals(Manifest.permission.CAMERA, camera.requestedPermissions[0]);
        // Here only the first entry is denied and one refusal is still counted, so a single denied
        // entry is enough.
        me.onRequestPermissionsResult(100, camera.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, PermissionUtils.getCameraPermissionFailCount(me));
    }

    @Test
    public void loginParsersRejectBadAnswers() {
        // Each call must fail for an address that gives no usable answer, for a rejected user, and
        // for an endpoint with an unrelated body. None of the failed logins may leave a web token
        // behind.
        assertFalse(LoginUserManager.loginWebApi(DOWN, "test", "x"));
        assertFalse(LoginUserManager.loginWebApi(MyConstance.SYSTEMUSER_LOGIN_URL, "nobody", "x"));
        assertFalse(LoginUserManager.loginWebApi(MyConstance.WEIXIN_HOST + "/sns/auth", "test", "x"));
        assertNull(SYWUser.Instance().getWebToken());
        assertFalse(LoginUserManager.loginOutApi(DOWN, "t", "test"));
        assertFalse(LoginUserManager.loginOutApi(MyConstance.WEIXIN_HOST + "/sns/auth", "t", "test"));
        assertFalse(LoginUserManager.firstGetUserInfo(DOWN));
        assertFalse(LoginUserManager.firstGetUserInfo(MyConstance.WEB_ACCESS_URL + "code=wrong&mt_id=1"));
        assertNull(WeixinUser.Instance().getWebToken());
    }

    @Test
    public void weixinTokenCheckRefreshesOrFails() {
        // A null user is invalid. For a WeChat user, a stale access token is replaced by way of
        // the refresh token and the check passes; once both tokens are stale, the check fails.
        assertFalse(LoginUserManager.isUserValid(null));
        assertTrue(loginWeixin());
        WeixinUser user = WeixinUser.Instance();
        assertTrue(LoginUserManager.isUserValid(user));
        user.setAccess_token("stale");
        assertTrue(LoginUserManager.isUserValid(user));
        // The stale value was replaced, and the following call accepts the new token as is.
        assertNotEquals("stale", user.getAccess_token());
        assertTrue(LoginUserManager.isUserValid(user));
        user.setAccess_token("stale");
        user.setRefresh_token("stale");
        assertFalse(LoginUserManager.isUserValid(user));
    }
}
