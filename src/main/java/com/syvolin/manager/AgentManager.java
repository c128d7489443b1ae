/*
 * Client for the server's agent endpoints. Each request method builds a form body from the user
 * name and web token, and sometimes an agent tag, posts it with MyHttpHelper.sendPost, and passes
 * the response text to a matching parser. The parsers expect a JSON envelope whose return_code is
 * 1 (agent info also accepts 2) and whose data field holds an object or array, and they turn its
 * entries into model objects. Agent tags map to APK names of the form syw_<tag>_release.apk, with
 * null or empty tags replaced by a fixed default. The last fetched agent info is kept in the
 * static agent field.
 */
package com.syvolin.manager;

import com.syvolin.https.MyHttpHelper;
import com.syvolin.model.Agent;
import com.syvolin.model.AgentAppInfo;
import com.syvolin.model.AgentDrawDetail;
import com.syvolin.model.AgentUser;
import com.syvolin.model.MoneyDetail;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代理相关：代理信息（代理tag、代理余额、代理有效日期），下属用户，收益和提现记录，代理app
 */

public class AgentManager {

    /**
     * Ends in a slash so that the name from getApkName can be appended directly.
     */
    public static String APK_BASE_DOWNLOAD_URL = MyConstance.HTTP_HOST + "/sywapp/application/apks/";
    /**
     * getAgentUserInfo overwrites this on each non-null response, and stores null when parsing
     * that response fails.
     */
    public static Agent agent;
    /**
     * Built by getAndroidLevelHashMap. Keys are API level numbers as strings and values the
     * matching Android release names, covering levels 16 to 24 only.
     */
    private static HashMap<String, String> AndroidLevelHashMap;

    public static HashMap<String, String> getAndroidLevelHashMap(){
        // Filled on the first call, and later calls return the same map instance. For example,
        // get("23") gives "6.0", while get("25") gives null.
        if (AndroidLevelHashMap == null){
            AndroidLevelHashMap = new HashMap<>();
            AndroidLevelHashMap.put("24", "7.0");
            AndroidLevelHashMap.put("23", "6.0");
            AndroidLevelHashMap.put("22", "5.1");
            AndroidLevelHashMap.put("21", "5.0");
            AndroidLevelHashMap.put("20", "4.4W");
            AndroidLevelHashMap.put("19", "4.4");
            AndroidLevelHashMap.put("18", "4.3");
            AndroidLevelHashMap.put("17", "4.2");
            AndroidLevelHashMap.put("16", "4.1");

        }
        return AndroidLevelHashMap;
    }

    public static String getAgentDownloadUrl(String agentTag){
        // Null or empty tags are defaulted inside getApkName, so tag "abc" gives the base URL
        // followed by syw_abc_release.apk.
        return APK_BASE_DOWNLOAD_URL + getApkName(agentTag);
    }

    public static String getAgentPromoteUrl(String agentTag){
        // This fallback is the same as the one in getApkName, so the result would not change
        // without it.
        if (agentTag == null || agentTag.isEmpty()){
            agentTag = "360";
        }
        return MyConstance.GET_AGENT_PROMOTE_URL + getApkName(agentTag);
    }

    public static String getApkName(String agentTag){
        if (agentTag == null || agentTag.isEmpty()) {
            agentTag = "360";
        }
        return "syw_" + agentTag + "_release.apk";
    }

    // 获取该agent_tag的AgentAppInfo
    public static AgentAppInfo getAgentAppInfo(String agentTag){
        // The app info is looked up by APK name rather than by the raw tag, so a null or empty tag
        // asks for the default APK.
        String mParam = "apk_name=" + getApkName(agentTag);
        String result = MyHttpHelper.sendPost(MyConstance.GET_AGENT_APP_INFO, mParam);
        return parserAgentAppInfo(result);
    }

    // 生成代理app
    public static boolean generateAgentApp(String userName, String webToken, String agentTag){
        String mParam = "user_name=" + userName + "&web_token=" + webToken + "&agent_tag=" + agentTag;
        String result = MyHttpHelper.sendPost(MyConstance.GENERATE_AGENT_APP, mParam);

        if (result != null){
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Only return_code 1 counts as success. A missing key or an unparsable body is
                // caught and reported as false, the same as a null response.
                if (jsonObject.getInt("return_code") == 1){
                    return true;
                }
            } catch (Exception e) {
                return  false;
            }
        }
        return false;
    }

    // 代理获取收益
    public static ArrayList<MoneyDetail> getUserMakeMoneyAgentList(String userName, String webToken){
        String mParam = "user_name=" + userName + "&web_token=" + webToken;
        String result = MyHttpHelper.sendPost(MyConstance.GET_USER_MAKE_MONEY_ORDERS_AGENT, mParam);
        L.l("====MoneyDetailAgent detail:" + result);
        // Agent earnings have the same entry shape as user earnings, so CoinManager's parser is
        // reused.
        return CoinManager.parserMoneyDetail(result);
    }

    // 提供给代理查看代理信息
    public static Agent getAgentUserInfo(String userName, String webToken){
        String mParam = "user_name=" + userName + "&web_token=" + webToken;
        String result = MyHttpHelper.sendPost(MyConstance.GET_AGENT_INFO, mParam);

        // A null response skips parsing and leaves the cached agent unchanged.
        if (result != null){
            agent = parserAgentInfo(result);
            return agent;
        }
        return null;
    }

    // 获取某代理下属的用户列表
    public static ArrayList<AgentUser> getAgentUsersList(String userName, String webToken, String agentTag){
        String mParam = "user_name=" + userName + "&web_token=" + webToken + "&agent_tag=" + agentTag;
        String result = MyHttpHelper.sendPost(MyConstance.GET_AGENT_USERS_LIST, mParam);
        L.l("=======AgentUserList:" + result);
        if (result != null){
            return parserAgentUserResult(result);
        }
        return  null;
    }

    /**
     * Returns an empty list, never null, for a code other than 1. On a JSON error partway through,
     * it returns the entries parsed before the failing one.
     */
    private static ArrayList<AgentUser> parserAgentUserResult(String jsonStr){
        ArrayList<AgentUser> agentUserArrayList = new ArrayList<>();
        int fromTime;
        int endTime;
        int updateTime;
        String userName;
        String nickName;
        String headImgUrl;
        int groupId;
        AgentUser agentUser;

        if (jsonStr != null){
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);

                if (jsonObject.getInt("return_code") != 1){
                    return agentUserArrayList;
                }

                String jsonStrData = jsonObject.getString("data");
                if (jsonStrData == null){
                    return agentUserArrayList;
                }

                JSONArray jsonArray = new JSONArray(jsonStrData);
                for (int i = 0; i < jsonArray.length(); i++){
                    JSONObject agentUserObject = jsonArray.getJSONObject(i);
                    // The timestamps are reset for each entry so that a missing one falls back to
                    // -1 instead of keeping the previous entry's value. All three reads share one
                    // try, so if from_time is missing, end_time and update_time also stay -1 even
                    // when present.
                    fromTime = -1;
                    endTime = -1;
                    updateTime = -1;
                    try {
                        fromTime = agentUserObject.getInt("from_time");
                        endTime = agentUserObject.getInt("end_time");
                        updateTime = agentUserObject.getInt("update_time");
                    } catch (Exception e) {
                        // 缺失的时间字段保持为 -1
                    }

                    // These fields have no fallback: a missing one throws and ends the whole parse
                    // at this entry.
                    userName = agentUserObject.getString("username");
                    nickName = agentUserObject.getString("nickname");
                    headImgUrl = agentUserObject.getString("headimgurl");
                    groupId = agentUserObject.getInt("group_id");

                    agentUser = new AgentUser(fromTime, endTime, userName, nickName, headImgUrl, groupId, updateTime);
                    agentUserArrayList.add(agentUser);
                }
            } catch (JSONException e) {
                L.l("=========json exception:" + e.toString());
                return  agentUserArrayList;
            }
        }
        return agentUserArrayList;
    }

    public static ArrayList<AgentDrawDetail> getAgentDrawMoneyList(String userName, String webToken){
        String mParam = "user_name=" + userName + "&web_token=" + webToken;
        String result = MyHttpHelper.sendPost(MyConstance.GET_DRAW_ORDERS_AGENT, mParam);
        L.l("====draw agent detail:" + result);
        return parserDrawDetail(result);
    }
    /**
     * Handles the envelope the same way as parserAgentUserResult and also reads status and
     * return_message for each entry. Any JSON error stops the loop and returns the entries parsed
     * so far.
     */
    public static ArrayList<AgentDrawDetail> parserDrawDetail(String jsonStr){
        ArrayList<AgentDrawDetail> agentDrawDetailList = new ArrayList<>();
        String name;
        String money;
        String partner_trade_no;
        int update_time;
        int create_time;
        int status;
        String return_message;
        AgentDrawDetail drawDetail;

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            if (jsonObject.getInt("return_code") != 1){
                return agentDrawDetailList;
            }

            String jsonStrData = jsonObject.getString("data");
            if (jsonStrData == null){
                return agentDrawDetailList;
            }

            JSONArray jsonArray = new JSONArray(jsonStrData);
            for (int i = 0; i < jsonArray.length(); i++){
                JSONObject agentUserObject = jsonArray.getJSONObject(i);
                name = agentUserObject.getString("name");
                money = agentUserObject.getString("money");
                partner_trade_no = agentUserObject.getString("partner_trade_no");
                update_time = agentUserObject.getInt("update_time");
                create_time = agentUserObject.getInt("create_time");
                status = agentUserObject.getInt("status");
                return_message = agentUserObject.getString("return_message");

                drawDetail = new AgentDrawDetail(name, money, partner_trade_no, update_time, create_time, status, return_message);
                agentDrawDetailList.add(drawDetail);
            }

            return  agentDrawDetailList;

        } catch (JSONException e) {
            L.l(e.toString());
        }
        return agentDrawDetailList;
    }
    private static Agent parserAgentInfo(String jsonStr){
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            int return_code = jsonObject.getInt("return_code");
            if (return_code == 1 || return_code == 2){ //返回码 1 和 2 都进行解析，只有 1 时带 agent_tag
                String jsonStrData = jsonObject.getString("data");
                if (jsonStrData != null){
                    JSONObject jsonObject1 = new JSONObject(jsonStrData);
                    String agentTag;
                    int agentGroupId = jsonObject1.getInt("agent_group_id");
                    // When the code is 2, an empty tag is stored rather than one read from data.
                    if (return_code == 1){
                        agentTag = jsonObject1.getString("agent_tag");
                    } else {
                        agentTag = "";
                    }
                    String agentMoney = jsonObject1.getString("agent_money");
                    int fromTime = jsonObject1.getInt("from_time");
                    int endTime = jsonObject1.getInt("end_time");

                    Agent agent = Agent.Instance()
                            .setAgentGroupId(agentGroupId)
                            .setAgentTag(agentTag)
                            .setFromTime(fromTime)
                            .setEndTime(endTime)
                            .setAgentMoney(agentMoney);
                    return agent;
                }
            }
        } catch (JSONException e) {
            L.l(e.toString());
        }
        // Null for any other code or any parse failure, and getAgentUserInfo then stores that null
        // in agent.
        return null;
    }

    private static AgentAppInfo parserAgentAppInfo(String jsonStr){
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.getInt("return_code") != 1){
                return null;
            }
            String dataStr = jsonObject.getString("data");
            if (dataStr == null){
                return null;
            }
            JSONObject dataObject = new JSONObject(dataStr);
            // The value is discarded, but the call still makes a missing app-key field fail the
            // parse and return null.
            dataObject.getString("UMENG_APPKEY");
            String umengChannel = dataObject.getString("UMENG_CHANNEL");
            String agentTag = dataObject.getString("AGENT_TAG");
            String label = dataObject.getString("label");
            String sysName = dataObject.getString("sys_name");
            String version = dataObject.getString("version");
            String versionCode = dataObject.getString("version_code");
            String sdkVersion = dataObject.getString("sdk_version");
            // file_size must be an integer, while version, version_code and sdk_version are kept
            // as strings.
            int fileSize = dataObject.getInt("file_size");

            return new AgentAppInfo(umengChannel, agentTag, label, sysName, version, versionCode, sdkVersion, fileSize);
        } catch (JSONException e) {
            L.l(e.toString());
        }
        return null;
    }

    /**
     * An overload with no parameters that sends no request and returns true.
     */
    public static boolean generateAgentApp(){
        return true;
    }
}
