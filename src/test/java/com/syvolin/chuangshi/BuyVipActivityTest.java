/*
 * Covers BuyVipActivity against StubServer and WXPayStandIn. open() reaches the screen through
 * 【我的】 and waits for the goods grid. buyAndPay() logs in, buys the preselected good and builds
 * WXPayEntryActivity from the intent the purchase started. Private state is read and private
 * parsers are called by reflection through field() and call(), so renaming currentOrderId,
 * goodsVipsList, parseString or parseResultToJson breaks these tests. clean() resets the server,
 * the paid flag and both user singletons before each test.
 */
package com.syvolin.chuangshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sotao.mengmanxiangji.R;
import com.sotao.mengmanxiangji.wxapi.WXPayEntryActivity;
import com.syvolin.goods.GoodsVip;
import com.syvolin.https.MyHttpHelper;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.PostUnpayOrderManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.SecurityUtil;
import com.tencent.mm.sdk.openapi.WXPayStandIn;

import net.sourceforge.simcpux.MD5;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Against the stand-in server: 【我的】 -> 购买VIP, goods, order, WeChat pay, cancel. */
@RunWith(RobolectricTestRunner.class)
public class BuyVipActivityTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void clean() {
        StubServer.reset();
        WXPayStandIn.setPaid(false);
        WeixinUser.Instance().clear(RuntimeEnvironment.getApplication());
        SYWUser.Instance().clear(RuntimeEnvironment.getApplication());
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Ten-second limit, half that of AccountTest.waitFor.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void login() {
        SYWUser.Instance().setUserName("test").setPassword(SecurityUtil.encrypt("test123", MD5.getMessageDigest("test".getBytes())));
        assertTrue(LoginUserManager.sywLogin(SYWUser.Instance()));
    }

    /** 【我的】 -> 购买VIP, then waits for the goods. */
    private static BuyVipActivity open() throws Exception {
        AboutMeActivity me = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
        me.findViewById(R.id.about_buy_vip).performClick();
        // Passes on the intent AboutMeActivity started, so BuyVipActivity gets the same extras as
        // in the app.
        final BuyVipActivity buy = Robolectric.buildActivity(BuyVipActivity.class, shadowOf(me).getNextStartedActivity()).setup().get();
        waitFor(() -> ((GridView) buy.findViewById(R.id.vip_goods_gridview)).getAdapter() != null);
        return buy;
    }

    private static Object field(BuyVipActivity a, String name) throws Exception {
        // getDeclaredField only searches BuyVipActivity itself, so a field moved to a superclass
        // gives NoSuchFieldException.
        Field f = BuyVipActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a);
    }

    private static void call(BuyVipActivity a, String name, String arg) throws Exception {
        Method m = BuyVipActivity.class.getDeclaredMethod(name, String.class);
        m.setAccessible(true);
        // An exception thrown by the private method arrives wrapped in InvocationTargetException.
        m.invoke(a, arg);
    }

    /** Buys the preselected good: returns the WeChat answer's screen, already run. */
    private static BuyVipActivity buyAndPay() throws Exception {
        login();
        final BuyVipActivity buy = open();
        buy.findViewById(R.id.buy_vip_about).performClick();
        final Intent[] pay = new Intent[1];
        // The popped intent is kept in the one-element array because getNextStartedActivity
        // removes it from the queue.
        waitFor(() -> (pay[0] = shadowOf(buy).getNextStartedActivity()) != null);
        assertEquals(WXPayEntryActivity.class.getName(), pay[0].getComponent().getClassName());
        // An order id above zero means the server returned an order before pay started; -1 is the
        // unset value, as buyWhileLoggedOutAsksToLogIn shows.
        assertTrue((int) field(buy, "currentOrderId") > 0);
        // Building the pay screen makes it answer with WXPayStandIn's paid flag: false from
        // clean(), or true in paidAnswerMakesTheUserVip.
        Robolectric.buildActivity(WXPayEntryActivity.class, pay[0]).setup();
        return buy;
    }

    private static int background(ListAdapter adapter, GridView grid, int position) {
        // Uses a freshly inflated item view; its background must be a ColorDrawable or the cast
        // fails.
        return ((ColorDrawable) adapter.getView(position, null, grid).getBackground()).getColor();
    }

    @Test
    public void showsGoodsLessTheSecondWithTheThirdHighlighted() throws Exception {
        BuyVipActivity buy = open();
        GridView grid = (GridView) buy.findViewById(R.id.vip_goods_gridview);
        ListAdapter adapter = grid.getAdapter();
        // Fetches the same list straight from the server. The grid drops entry 1, so position i
        // shows server entry i for i = 0 and entry i + 1 after that; for example, position 2 shows
        // entry 3.
        JSONArray goods = new JSONArray(MyHttpHelper.sendGet(MyConstance.GET_CLASS_DETAIL_GOODS, "class_id=1"));
        assertEquals(goods.length() - 1, adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView name = (TextView) adapter.getView(i, null, grid).findViewById(R.id.vip_good_name);
            assertEquals(goods.getJSONObject(i < 1 ? i : i + 1).getString("name"), name.getText().toString());
        }
        // Position 2 is highlighted at first, and clicking position 0 moves the highlight from 2
        // to 0.
        int on = Color.parseColor("#FFC107");
        assertEquals(on, background(adapter, grid, 2));
        assertFalse(on == background(adapter, grid, 0));
        grid.performItemClick(null, 0, 0);
        assertEquals(on, background(adapter, grid, 0));
        assertFalse(on == background(adapter, grid, 2));
    }

    @Test
    public void buyWhileLoggedOutAsksToLogIn() throws Exception {
        BuyVipActivity buy = open();
        // Without a login the buy button only toasts: no pay screen starts and currentOrderId
        // stays -1.
        buy.findViewById(R.id.buy_vip_about).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("先登录再购买。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(buy).getNextStartedActivity());
        assertEquals(-1, (int) field(buy, "currentOrderId"));
    }

    @Test
    public void unpaidAnswerCancelsTheOrder() throws Exception {
        BuyVipActivity buy = buyAndPay();
        assertEquals("订单被取消。", ShadowToast.getTextOfLatestToast());
        // After the cancel toast, the order is cancelled on a worker thread; completion is seen
        // through the --Nil- log tag.
        waitFor(() -> ShadowLog.getLogsForTag("--Nil-").stream().anyMatch(l -> l.msg.contains("cancel pay order:")));
        String token = SYWUser.Instance().getWebToken();
        // A second cancel for the same order is refused, which shows the first one reached the
        // server. The refreshed group stays 7, and the user is not a VIP.
        assertFalse(PostUnpayOrderManager.cancelPayOrder((int) field(buy, "currentOrderId"), token));
        LoginUserManager.updateInfoNow(SYWUser.Instance(), LoginUserManager.updateUserInfo("test", token));
        assertEquals(7, SYWUser.Instance().getGroupId());
        assertFalse(LoginUserManager.isVIP());
        assertFalse(buy.isFinishing());
    }

    @Test
    public void paidAnswerMakesTheUserVip() throws Exception {
        WXPayStandIn.setPaid(true);
        final BuyVipActivity buy = buyAndPay();
        // showedToast searches every toast shown so far, because the later upgrade toast replaces
        // the latest one.
        assertTrue(ShadowToast.showedToast("恭喜!支付成功!我们正在帮您更新数据..."));
        waitFor(buy::isFinishing);
        assertEquals("升级VIP成功!可以重新登录下更新会员数据。", ShadowToast.getTextOfLatestToast());
        assertEquals(9, SYWUser.Instance().getGroupId());
        assertTrue(LoginUserManager.isVIP());
        // The finished screen returns RESULT_OK with from=buy_vip.
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
        assertEquals("buy_vip", shadowOf(buy).getResultIntent().getStringExtra("from"));
    }

    @Test
    public void parseStringStartsNoPayOnBadAnswers() throws Exception {
        BuyVipActivity buy = open();
        // The tail of a reply: a data object with the pay fields and the closing braces, appended
        // after status, order_id and pay_tag.
        String wx = ",\"data\":{\"appid\":\"a\",\"partnerid\":\"p\",\"prepayid\":\"x\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"package\":\"k\",\"sign\":\"s\"}}";
        // Invalid JSON, status -2, and pay_tag 3 each start no pay screen and show no toast. Only
        // the status 1 reply stores order_id 5.
        call(buy, "parseString", "not json");
        call(buy, "parseString", "{\"status\":-2,\"order_id\":\"5\",\"pay_tag\":\"1\"" + wx);
        assertEquals(-1, (int) field(buy, "currentOrderId"));
        call(buy, "parseString", "{\"status\":1,\"order_id\":\"5\",\"pay_tag\":\"3\"" + wx);
        assertEquals(5, (int) field(buy, "currentOrderId"));
        assertNull(shadowOf(buy).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void parseResultToJsonDropsTheSecondAndStopsAtABadEntry() throws Exception {
        // Built without setup(), so onCreate has not run and no goods are loaded before the parser
        // is called directly.
        BuyVipActivity buy = Robolectric.buildActivity(BuyVipActivity.class).get();
        String good = "{\"id\":%d,\"class_id\":1,\"detail_id\":1,\"name\":\"g%d\",\"price\":1,\"group_id\":9,\"days\":30}";
        // Five entries: ids 1, 2, 3, a bare {"id":4}, and 5. Entry 2 is dropped and parsing stops
        // at the bare entry, leaving g1 and g3, so g5 is never reached.
        call(buy, "parseResultToJson", "[" + String.format(good, 1, 1) + "," + String.format(good, 2, 2) + ","
                + String.format(good, 3, 3) + ",{\"id\":4}," + String.format(good, 5, 5) + "]");
        ArrayList<GoodsVip> list = (ArrayList<GoodsVip>) field(buy, "goodsVipsList");
        assertEquals(2, list.size());
        assertEquals("g1", list.get(0).getName());
        assertEquals("g3", list.get(1).getName());
    }
}
