/*
 * Client for the server's virtual-coin endpoints: balance lookup, top-up and agent-upgrade orders,
 * and histories of credited earnings and withdrawals. Each method posts a form body of the user
 * name and web token, plus order fields where needed, through MyHttpHelper.sendPost. Order and
 * withdrawal-preparation calls return the raw response text for the caller to read, while the
 * balance and history calls parse it here. parserMoneyDetail is public and also handles
 * AgentManager's agent earnings list.
 */
package com.syvolin.manager;

import android.net.Uri;

import com.syvolin.https.MyHttpHelper;
import com.syvolin.model.Coin;
import com.syvolin.model.DrawDetail;
import com.syvolin.model.MoneyDetail;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 虚拟币相关：余额查询，充值，入账和提现记录
 */

public class CoinManager {

    public static Coin getCoinInfo(String userName, String webToken){
        Coin coin = null;

        String mParam = "user_name=" + userName +"&web_token=" + webToken;
        String result = MyHttpHelper.sendPost(MyConstance.GET_USER_COIN, mParam);
        // parserResult reads total_score, total_money and update_time from the top level of the
        // response, not from a data field. A code other than 1 or a JSON error gives null.
        coin = parserResult(result);
        return coin;
    }

    //用户充值的订单，返回服务器的结果
    public static String payCustomerOder(String userName, String webToken, String mtId, String userOpenid, String payMethod, String money, String realName){
        // Every value goes through Uri.encode, so characters such as & or = stay inside their own
        // field. For example, a real name "A&B" is sent as A%26B.
        String mParam = "user_name=" + Uri.encode(userName) + "&web_token=" + Uri.encode(webToken) + "&user_openid=" + Uri.encode(userOpenid) + "&mt_id=" + Uri.encode(mtId) + "&pay_method=" + Uri.encode(payMethod) + "&money=" + Uri.encode(money) + "&real_name=" + Uri.encode(realName);
        String result = MyHttpHelper.sendPost(MyConstance.PAY_CUSTOMER_ORDER, mParam);

        return result;
    }

    //代理升级需要的预订单
    public static String payAgentOderPre(String userName, String webToken, String mtId, String userOpenid, String payMethod, String money, String realName, String agentTag){
        // Same fields as payCustomerOder plus agent_tag. The raw response is logged and returned
        // without parsing.
        String mParam = "user_name=" + Uri.encode(userName) + "&web_token=" + Uri.encode(webToken) + "&user_openid=" + Uri.encode(userOpenid) + "&mt_id=" + Uri.encode(mtId) + "&pay_method=" + Uri.encode(payMethod) + "&money=" + Uri.encode(money) + "&real_name=" + Uri.encode(realName) + "&agent_tag=" + Uri.encode(agentTag);
        String result = MyHttpHelper.sendPost(MyConstance.PAY_AGENT_ORDER_PRE, mParam);
        L.l("====pay result:" + result);

        return result;
    }

    //返回用户入账信息
    public static ArrayList<MoneyDetail> getUserMakeMoneyList(String userName, String webToken){
        String mParam = "user_name=" + userName +"&web_token=" + webToken;
        String result = MyHttpHelper.sendPost(MyConstance.GET_USER_MAKE_MONEY_ORDERS, mParam);
        return parserMoneyDetail(result);
    }

    //用户提现的订单
    public static ArrayList<DrawDetail> getUserDrawMoneyList(String userName, String webToken){
        String mParam = "user_name=" + userName +"&web_token=" + webToken;

        String result = MyHttpHelper.sendPost(MyConstance.GET_USER_DRAW_MONEY_ORDERS, mParam);
        L.l("====draw detail:" + result);

        return parserDrawDetail(result);
    }

    /**
     *
     * @param isAgent 是否为代理
     * @return 用来提现时获取一些可调整的信息
     */
    public static String getPrepayAdjust(String userName, String webToken, int isAgent){
        // isAgent is sent as a plain integer, and any int value is passed through unchecked.
        String mParam = "user_name=" + userName + "&web_token=" + webToken + "&is_agent=" + isAgent;
        String result = MyHttpHelper.sendPost(MyConstance.GET_COIN_DRAW_PRE_ADJUST, mParam);
        return result;
    }

    /**
     * 提现预处理请求
     * @param useId  用户提现的针对类型id
     * @return
     */
    public static String getPrepayCoin(String userName, String webToken, int useId){
        // useId is sent under the field name id.
        String mParam = "user_name=" + userName + "&web_token=" + webToken + "&id=" + useId;
        String result = MyHttpHelper.sendPost(MyConstance.GET_PREPAY_FUNCTION, mParam);
        return result;
    }

    private static Coin parserResult(String jsonStr){
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            int returnCode = jsonObject.getInt("return_code");
            if (returnCode == 1){
                String total_score = jsonObject.getString("total_score");
                String total_money = jsonObject.getString("total_money");
                String update_time = jsonObject.getString("update_time");

                return new Coin(total_score, total_money, update_time);
            }
        } catch (JSONException e) {
            L.l(e.toString());
        }
        return null;
    }

    /**
     * Returns an empty list, never null, for a code other than 1. On a JSON error partway through,
     * it returns the entries parsed before the failing one. Each entry needs name, money and an
     * integer update_time.
     */
    public static ArrayList<MoneyDetail> parserMoneyDetail(String jsonStr){
        ArrayList<MoneyDetail> moneyDetailArrayList = new ArrayList<>();
        String name;
        String money;
        int update_time;

        MoneyDetail moneyDetail;

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            if (jsonObject.getInt("return_code") != 1){
                return moneyDetailArrayList;
            }

            String jsonStrData = jsonObject.getString("data");
            if (jsonStrData == null){
                return moneyDetailArrayList;
            }

            JSONArray jsonArray = new JSONArray(jsonStrData);
            for (int i = 0; i < jsonArray.length(); i++){
                JSONObject agentUserObject = jsonArray.getJSONObject(i);
                name = agentUserObject.getString("name");
                money = agentUserObject.getString("money");
                update_time = agentUserObject.getInt("update_time");

                moneyDetail = new MoneyDetail(name, money, update_time);
                moneyDetailArrayList.add(moneyDetail);
            }

            return  moneyDetailArrayList;

        } catch (JSONException e) {
            L.l(e.toString());
        }
        return moneyDetailArrayList;
    }

    /**
     * Handles the envelope and partial results the same way as parserMoneyDetail, and each entry
     * also needs partner_trade_no and create_time. Unlike AgentManager.parserDrawDetail, it reads
     * no status or return_message.
     */
    public static ArrayList<DrawDetail> parserDrawDetail(String jsonStr){
        ArrayList<DrawDetail> drawDetailList = new ArrayList<>();
        String name;
        String money;
        String partner_trade_no;
        int update_time;
        int create_time;

        DrawDetail drawDetail;

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            if (jsonObject.getInt("return_code") != 1){
                return drawDetailList;
            }

            String jsonStrData = jsonObject.getString("data");
            if (jsonStrData == null){
                return drawDetailList;
            }

            JSONArray jsonArray = new JSONArray(jsonStrData);
            for (int i = 0; i < jsonArray.length(); i++){
                JSONObject agentUserObject = jsonArray.getJSONObject(i);
                name = agentUserObject.getString("name");
                money = agentUserObject.getString("money");
                partner_trade_no = agentUserObject.getString("partner_trade_no");
                update_time = agentUserObject.getInt("update_time");
                create_time = agentUserObject.getInt("create_time");

                drawDetail = new DrawDetail(name, money, partner_trade_no, update_time, create_time);
                drawDetailList.add(drawDetail);
            }
            return  drawDetailList;

        } catch (JSONException e) {
            L.l(e.toString());
        }
        return drawDetailList;
    }
}
