/*
 * Shows the VIP memberships offered by the server, lets a logged-in user pick one, asks the server
 * for a pre-order and passes the returned order to the WeChat or Alipay SDK, then refreshes the
 * user's membership data and closes with a result. Network calls run on plain worker threads,
 * which post codes to mHandler; on the main thread, mHandler drives the wait dialog, fills the
 * grid and starts payment. goodsVipsList is filled on a worker thread before END_GET_GOODS is
 * posted, and grid positions index into it through SELECTED_INDEX. parseString records
 * currentOrderId, which cancelPayOrder later uses if payment is cancelled or fails. WeChat results
 * come back through sendCode because onCreate registers the activity with WXPayEntryActivity,
 * while Alipay results come back through mPayHandler.
 */
package com.syvolin.chuangshi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.syvolin.R;
import com.syvolin.adapter.VipGoodGridViewAdapter;
import com.syvolin.alipay.PayResult;
import com.syvolin.goods.Goods;
import com.syvolin.goods.GoodsVip;
import com.syvolin.https.MyHttpHelper;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.manager.PostUnpayOrderManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.utils.LL;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;
import com.syvolin.finishshare.view.AppQuitDialog;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.sotao.mengmanxiangji.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Map;

import com.syvolin.utils.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PayFinishInterface so that WXPayEntryActivity can hand the WeChat payment result code
 * to sendCode.
 */
public class BuyVipActivity extends AppCompatActivity implements WXPayEntryActivity.PayFinishInterface {
    private GridView vipGoodGridView;
    private Button buyVipButton, returnBuyButton;
    private VipGoodGridViewAdapter vipGoodGridViewAdapter;
    /**
     * Holds the goods in the order they are shown, so a grid position or SELECTED_INDEX is used
     * directly as an index into this list.
     */
    private ArrayList<GoodsVip> goodsVipsList = new ArrayList<GoodsVip>();
    private Context mContext;
    /**
     * Message codes for mHandler. Each BEGIN code is posted before a blocking call and each END
     * code after it, so the wait dialog covers the network call.
     */
    private final int BEGIN_GET_GOODS = 1, END_GET_GOODS = 2, BEGIN_GET_ORDERS = 3, END_GET_ORDERS = 4,
            UPDATE_INFO_FAIL = 5, UPDATE_INFO_SUCCESS = 6;
    private IWXAPI api;
    /**
     * currentOrderId stays -1 until the server returns an order, and cancelPayOrder does nothing
     * while it is not positive. SELECTED_INDEX starts at 2, so the third listed item is
     * preselected until the user taps the grid.
     */
    private int currentOrderId = -1, current_pay_tag = 0, SELECTED_INDEX = 2;
    private Dialog pay_method_dialog = null;
    /**
     * Used only by mPayHandler, which is a separate handler, so it does not clash with
     * BEGIN_GET_GOODS even though both equal 1.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    /**
     * Returns RESULT_OK with a "from" extra so the calling screen can tell why this one closed.
     * mHandler passes "buy_vip" after a successful upgrade.
     */
    private void finishBuyVipActivity(String from){
        Intent intent = new Intent();
        intent.putExtra("from", from);
        setResult(RESULT_OK, intent);
        finish();
    }
    private DialogPlus mdialog;
    /**
     * Builds a new wait dialog each time it is called. Only BEGIN_GET_GOODS calls it, so the order
     * messages later reuse that same instance.
     */
    private void createDialog() {
        mdialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(com.syvolin.finishshare.R.layout.logout_wait_layout))
                .setGravity(Gravity.CENTER)
                .create();
    }
    @Override
    public void sendCode(int code) {
        if(code == 0){
            Toast.makeText(this, "恭喜!支付成功!我们正在帮您更新数据...", Toast.LENGTH_SHORT).show();
            updateUserInfo();
        }else if(code == -2){
            Toast.makeText(this, "订单被取消。", Toast.LENGTH_SHORT).show();
            cancelPayOrder();
        }else{
            Toast.makeText(this, "签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等.", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Runs on a worker thread. The WeChat account is used when it has a web token, otherwise the
     * SYW account. The user's data is fetched with that account's token, applied to its singleton
     * through updateInfoNow, and then the singleton is saved to preferences. The save happens
     * whatever updateInfoNow decided.
     */
    private void updateUserInfo(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(WeixinUser.Instance().getWebToken() != null){
                    String message = LoginUserManager.updateUserInfo(WeixinUser.Instance().getUsername(),
                            WeixinUser.Instance().getWebToken());
                    // WeixinUser is passed where an SYWUser is expected, so it shares that type
                    // and the same setters apply to it.
                    updateInfoNow(WeixinUser.Instance(), message);
                    MyPreferenceUtil.setWeixinUserLocal(BuyVipActivity.this, WeixinUser.Instance().toString());
                }else if(SYWUser.Instance() != null){
                    String message = LoginUserManager.updateUserInfo(SYWUser.Instance().getUsername(),
                            SYWUser.Instance().getWebToken());
                    updateInfoNow(SYWUser.Instance(), message);
                    MyPreferenceUtil.setSYWUserLocal(BuyVipActivity.this, SYWUser.Instance().toString());
                }
            }
        }).start();
    }

    /**
     * Expects a reply like {"status":1,"group_id":3,"from_time":..,"end_time":..,"rules":".."}.
     * That reply sets group 3, the rules and the time range on the user, then posts
     * UPDATE_INFO_SUCCESS. A null reply or a JSON error posts UPDATE_INFO_FAIL. A status other
     * than 1, or a group_id of 0 or less, posts no message at all.
     */
    private void updateInfoNow(SYWUser user, String message){
        if(message != null){
            try {
                JSONObject result = new JSONObject(message);
                int status = result.getInt("status");
                if(status == 1){
                    int group_id = result.getInt("group_id"), from_time = result.getInt("from_time"),
                            end_time = result.getInt("end_time");
                    String rules = result.getString("rules");

                    if(group_id > 0 && rules != null){
                        user.setGroupId(group_id);
                        user.setRules(rules);
                        user.setFromTime(from_time);
                        user.setEndTime(end_time);
                        mHandler.sendEmptyMessage(UPDATE_INFO_SUCCESS);
                    }
                }
            } catch (JSONException e) {
                mHandler.sendEmptyMessage(UPDATE_INFO_FAIL);
            }
        }else{
            LL.l("=====数据错误==!");
            mHandler.sendEmptyMessage(UPDATE_INFO_FAIL);
        }
    }
    /**
     * Tells the server to drop the order that parseString recorded. It picks the token the same
     * way as updateUserInfo and runs off the main thread because the call goes to the network.
     */
    private void cancelPayOrder(){
        if(currentOrderId > 0){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(WeixinUser.Instance().getWebToken() != null){
                        PostUnpayOrderManager.cancelPayOrder(currentOrderId, WeixinUser.Instance().getWebToken());
                    }else if(SYWUser.Instance() != null){
                        PostUnpayOrderManager.cancelPayOrder(currentOrderId, SYWUser.Instance().getWebToken());
                    }
                }
            }).start();
        }
    }
    /**
     * Runs on the main thread after loading ends. A new adapter is set only when goods arrived,
     * and it highlights SELECTED_INDEX so the grid matches the default purchase choice.
     */
    private void showVipGoods(){
        if(goodsVipsList.size() > 0){
            vipGoodGridViewAdapter = new VipGoodGridViewAdapter(this, goodsVipsList);
            vipGoodGridView.setAdapter(vipGoodGridViewAdapter);
            vipGoodGridViewAdapter.setSeclection(SELECTED_INDEX);
            vipGoodGridViewAdapter.notifyDataSetChanged();
        }
        addVipHelp();
    }
    private void addVipHelp(){
        TextView addText = new TextView(this);
        addText.setText(com.sotao.mengmanxiangji.R.string.vip_help_info);
        addText.setBackgroundColor(Color.parseColor("#22ffffff"));
        addText.setTextColor(Color.GRAY);
        addText.setPadding(0, 5, 0, 0);
    }
    /**
     * Opens the payment-method dialog only for a logged-in user. Otherwise it shows a toast asking
     * the user to log in from the home page first.
     */
    class MyOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(LoginUserManager.isLogin()){
                showBuyMethodDialog(v);
            }else {
                Toast.makeText(BuyVipActivity.this, "请到首页【我的】进行登录再来购买VIP哟~！", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Dismisses any dialog that is still open before building a new one, so only one payment
     * dialog exists at a time. The clicked view's id is used as the index into goodsVipsList, so
     * it must match a goods position.
     */
    protected void showBuyMethodDialog(final View v) {
        if(pay_method_dialog != null){
            if(pay_method_dialog.isShowing()){
                pay_method_dialog.dismiss();
            }
            pay_method_dialog = null;
        }
        AppQuitDialog.Builder builder = new AppQuitDialog.Builder(this);
        builder.setBackButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(pay_method_dialog != null && pay_method_dialog.isShowing()){
                    pay_method_dialog.dismiss();
                    pay_method_dialog = null;
                }
                // minimum WeChat SDK level that supports payment
                boolean flag = api.getWXAppSupportAPI() >= 570425345;
                if(flag){
                    // A missing WeChat access token means the user logged in with an SYW account,
                    // so the order is placed through that account instead.
                    if(WeixinUser.Instance().getAccess_token() == null){
                        startPostPreOrdersBySYW(goodsVipsList.get(v.getId()), SYWUser.Instance(),
                                MyConstance.PAY_METHOD, MyConstance.PAY_TAG_WEIXIN);
                    }else{
                        startPostPreOrderByWeixin(goodsVipsList.get(v.getId()), WeixinUser.Instance(),
                                MyConstance.PAY_METHOD, MyConstance.PAY_TAG_WEIXIN);
                    }
                }else{
                    Toast.makeText(BuyVipActivity.this, "微信版本太低,不支持支付。", Toast.LENGTH_SHORT).show();
                }
            }
        });

        pay_method_dialog = builder.create_buy_method();
        pay_method_dialog.show();
    }

    /**
     * Posts BEGIN_GET_ORDERS before the blocking request so the dialog appears first. The raw
     * server reply, which may be null, is then handed to parseString on the main thread through
     * END_GET_ORDERS.
     */
    private void startPostPreOrdersBySYW(final Goods goods, final SYWUser user, final String paymethod, final int pay_tag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = BEGIN_GET_ORDERS;
                mHandler.sendMessage(message);
                // Logs only whether a token exists, not the token itself.
                LL.l("=====user web_token present:"+(user.getWebToken() != null));
                String result = PostUnpayOrderManager.PostGoodsBySYW(goods, user, paymethod, pay_tag);
                Message result_message = new Message();
                result_message.what = END_GET_ORDERS;
                result_message.obj = result;
                mHandler.sendMessage(result_message);
            }
        }).start();
    }
    /**
     * Same flow as startPostPreOrdersBySYW, but the order is placed with the WeChat user's
     * credentials.
     */
    private void startPostPreOrderByWeixin(final Goods goods, final WeixinUser user, final String paymethod, final int pay_tag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = BEGIN_GET_ORDERS;
                mHandler.sendMessage(message);
                String result = PostUnpayOrderManager.PostGoodsByWeixin(goods, user, paymethod, pay_tag);
                Message result_message = new Message();
                result_message.what = END_GET_ORDERS;
                result_message.obj = result;
                mHandler.sendMessage(result_message);
            }
        }).start();
    }
    /**
     * Runs on the loading worker thread and appends to goodsVipsList without clearing it. If a
     * JSONException occurs partway through, the goods parsed before it are kept. Example: with
     * four server items, indexes 0, 2 and 3 are kept as list positions 0, 1 and 2, so the default
     * SELECTED_INDEX of 2 picks the server's fourth item.
     */
    private void parseResultToJson(String result){
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(result);
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int goods_id_, class_id_, detail_id_, price_, group_id_, days_;
                String name_;
                goods_id_ = jsonObject.getInt("id");
                class_id_ = jsonObject.getInt("class_id");
                detail_id_ = jsonObject.getInt("detail_id");
                price_ = jsonObject.getInt("price");
                name_ = jsonObject.getString("name");
                group_id_ = jsonObject.getInt("group_id");
                days_ = jsonObject.getInt("days");
                GoodsVip goodsVip = new GoodsVip(goods_id_, class_id_, detail_id_, name_, price_, group_id_, days_);
                // the second entry is not shown
                if (i != 1) {
                    goodsVipsList.add(goodsVip);
                }
            }
        } catch (JSONException e) {
            LL.l("====e:"+e);
        }
    }
    /**
     * Receives the Alipay result map on the main thread. Status "9000" leads to a membership
     * refresh, and any other status cancels the server order.
     */
    @SuppressLint("HandlerLeak")
    private Handler mPayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == SDK_PAY_FLAG){
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                String resultInfo = payResult.getResult();
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(BuyVipActivity.this, "支付成功,正在更新VIP数据.",
                            Toast.LENGTH_SHORT).show();
                    updateUserInfo();
                } else {
                    Toast.makeText(BuyVipActivity.this, "支付失败，取消订单.",
                            Toast.LENGTH_SHORT).show();
                    cancelPayOrder();
                }
            }
        };
    };
    /**
     * Main-thread dispatcher for the worker threads' messages. Each code either updates the text
     * of the shared wait dialog or moves the purchase flow to its next step.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BEGIN_GET_GOODS) {
                createDialog();
                TextView tv = (TextView) mdialog.findViewById(R.id.info);
                tv.setText("正在获取商品...");
                mdialog.show();
            }else if(msg.what == END_GET_GOODS){
                // Dismisses the loading dialog before the grid is filled. The goods list is
                // already complete because parseResultToJson ran before this message was posted.
                mdialog.dismiss();
                showVipGoods();
            }else if(msg.what == BEGIN_GET_ORDERS){
                TextView tv = (TextView) mdialog.findViewById(R.id.info);
                tv.setText("感谢购买,开始向服务器请求生成订单...");
                mdialog.show();
            }else if(msg.what == END_GET_ORDERS){
                // Guarded because this step only sets text. The payment itself starts in
                // parseString either way.
                if(mdialog != null){
                    TextView tv = (TextView) mdialog.findViewById(R.id.info);
                    tv.setText("服务器返回订单成功,正在请求支付...");
                }
                parseString((String) msg.obj);
            }else if(msg.what == UPDATE_INFO_SUCCESS){
                if(mdialog != null){
                    mdialog.dismiss();
                }
                Toast.makeText(BuyVipActivity.this, "升级VIP成功!可以重新登录下更新会员数据。",
                        Toast.LENGTH_LONG).show();
                // A successful upgrade closes the screen with RESULT_OK, so the caller can refresh
                // its view.
                finishBuyVipActivity("buy_vip");
            }else if(msg.what == UPDATE_INFO_FAIL){
                if(mdialog != null){
                    mdialog.dismiss();
                }
                Toast.makeText(BuyVipActivity.this, "升级VIP失败!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Makes the status bar translucent so the layout can draw behind it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(com.sotao.mengmanxiangji.R.layout.activity_buy_main_vip);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        returnBuyButton = (Button) findViewById(com.sotao.mengmanxiangji.R.id.return_buy);
        buyVipButton = (Button) findViewById(com.sotao.mengmanxiangji.R.id.buy_vip_about);
        vipGoodGridView = (GridView) findViewById(com.sotao.mengmanxiangji.R.id.vip_goods_gridview);
        // Records the tapped position so the buy button purchases the highlighted item.
        vipGoodGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position,
                                    long arg3) {
                SELECTED_INDEX = position;
                vipGoodGridViewAdapter.setSeclection(position);
                vipGoodGridViewAdapter.notifyDataSetChanged();
            }
        });
        returnBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Checks login and the WeChat support level, then places the order through the account
        // type that is logged in. This button always requests WeChat payment.
        buyVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LL.l("=====select position:" + SELECTED_INDEX);
                if(LoginUserManager.isLogin()){
                    // minimum WeChat SDK level that supports payment
                    boolean flag = api.getWXAppSupportAPI() >= 570425345;
                    if(flag){
                        if(WeixinUser.Instance().getAccess_token() == null){
                            startPostPreOrdersBySYW(goodsVipsList.get(SELECTED_INDEX), SYWUser.Instance(),
                                    MyConstance.PAY_METHOD, MyConstance.PAY_TAG_WEIXIN);
                        }else{
                            startPostPreOrderByWeixin(goodsVipsList.get(SELECTED_INDEX),
                                    WeixinUser.Instance(), MyConstance.PAY_METHOD, MyConstance.PAY_TAG_WEIXIN);
                        }
                    }else{
                        Toast.makeText(BuyVipActivity.this, "微信版本太低,不支持支付。", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(BuyVipActivity.this, "先登录再购买。", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Starts loading goods once the views exist, because the handler's END_GET_GOODS step
        // writes into vipGoodGridView.
        startGetClassGoods();

        // Registers through a static setter, so WXPayEntryActivity sends the WeChat result to the
        // activity that registered most recently.
        WXPayEntryActivity.setPayFinishInterface(this);
    }

    /**
     * Posts BEGIN_GET_GOODS so the wait dialog is created and shown, then fetches the goods of
     * class 1. It parses them on this same thread before posting END_GET_GOODS, so the list is
     * full when the grid is built.
     */
    public void startGetClassGoods(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = BEGIN_GET_GOODS;
                mHandler.sendMessage(message);
                // 这里要发送请求
                String result = MyHttpHelper.sendGet(MyConstance.GET_CLASS_DETAIL_GOODS, "class_id=1");
                parseResultToJson(result);
                Message message2 = new Message();
                message2.obj = result;
                message2.what = END_GET_GOODS;
                mHandler.sendMessage(message2);

            }
        }).start();
    }

    /**
     * Expects {"status":1,"order_id":"..","pay_tag":"..","data":..}, where order_id and pay_tag
     * arrive as strings and are parsed to int. The order id is stored so a later cancel can refer
     * to it. pay_tag decides which SDK gets "data". Any other status is only logged, and any
     * exception while parsing is caught and logged.
     */
    private void parseString(String x){
        try {
            JSONObject jsonObject1 = new JSONObject(x);
            if (jsonObject1 != null) {
                int pay_status = jsonObject1.getInt("status");
                if (pay_status == 1) {
                    currentOrderId = Integer.parseInt(jsonObject1.getString("order_id"));
                    current_pay_tag = Integer.parseInt(jsonObject1.getString("pay_tag"));
                    if(mdialog != null){
                        if(mdialog.isShowing()){
                            mdialog.dismiss();
                        }
                    }
                    if(current_pay_tag == MyConstance.PAY_TAG_ALIPAY){
                        // For Alipay, "data" is the signed order string that payV2 takes as it is.
                        final String order_content = jsonObject1.getString("data");
                        if (x != "" && x != null) {
                            // PayTask.payV2 blocks until the user finishes, so it runs on its own
                            // thread and sends its result map back through mPayHandler.
                            Runnable payRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    // 构造PayTask 对象
                                    PayTask alipay = new PayTask(BuyVipActivity.this);
                                    // 调用支付接口，获取支付结果
                                    Map<String, String> result = alipay.payV2(order_content,
                                            true);
                                    Log.i("msp", result.toString());

                                    Message msg = new Message();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = result;
                                    mPayHandler.sendMessage(msg);
                                }
                            };

                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        }
                    }else if(current_pay_tag == MyConstance.PAY_TAG_WEIXIN){
                        // For WeChat, "data" is an object whose fields are copied one by one into
                        // the PayReq.
                        JSONObject tmp = jsonObject1.getJSONObject("data");
                        PayReq req = new PayReq();
                        req.appId = tmp.getString("appid");
                        req.partnerId = tmp.getString("partnerid");
                        req.prepayId = tmp.getString("prepayid");
                        req.nonceStr = tmp.getString("noncestr");
                        req.timeStamp = tmp.getString("timestamp");
                        req.packageValue = tmp.getString("package");
                        req.sign = tmp.getString("sign");
                        // Attaches the order id as JSON. For example, order_id "57" becomes
                        // {"order_id":57}.
                        req.extData = "{\"order_id\":"+jsonObject1.getString("order_id")+"}";
                        // sendReq only reports whether WeChat accepted the request. The payment
                        // outcome arrives later in sendCode.
                        if(api.sendReq(req)){
                            Toast.makeText(this, "成功发起支付请求,等待您的支付!", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(this, "微信支付请求失败。", Toast.LENGTH_SHORT).show();
                        }
                    }

                }else{
                    L.l("========return " + pay_status);
                }
            }else{
                L.l("========return error!");
            }
        } catch (Exception e) {
            L.l("==========PAY_GET异常：" + e.getMessage());
        }
    }
}
