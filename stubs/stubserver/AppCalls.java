/*
 * Part of the stand-in server (see StubServer): the company server's calls that the managers in
 * com.syvolin.manager make besides login and VIP: goods classes, stickers and templates, agents,
 * coins, promotion and red packets. Each answer comes from the state that StubServer keeps and from
 * users.json, in the JSON that the managers' parsers read; an unknown user or web token gets
 * return_code -1 (result_code -1 for the promote user info). Coin and agent pay orders stay unpaid.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

class AppCalls {

    static Object answer(String call, Map<String, String> p) throws Exception {
        JSONObject data = StubServer.data;
        switch (call) {
            case "goods/child_classes":
                return classes(StubServer.toInt(p.get("class_tag")));
            case "stick/class_sticks":
                return items("sticks", StubServer.toInt(p.get("class_id")), 0);
            case "stick/common":
                return items("sticks", -1, StubServer.toInt(p.get("count")));
            case "template/class_templates":
                return items("templates", StubServer.toInt(p.get("class_id")), 0);
            case "template/common":
                return items("templates", -1, StubServer.toInt(p.get("count")));
            case "agent/app_info": {
                JSONObject app = data.getJSONObject("apps").optJSONObject(String.valueOf(p.get("apk_name")));
                return app == null ? code(0, "没有该应用") : code(1, app);
            }
        }
        if (!call.matches("(agent|coin|promote|redpacket)/.*")) {
            return null;
        }
        JSONObject u = StubServer.authed(p);
        if (u == null) {
            return call.equals("promote/user_info") ? new JSONObject().put("result_code", -1) : code(-1, "登录已失效,请重新登录");
        }
        JSONObject agent = u.optJSONObject("agent");
        JSONObject coin = coin(u);
        switch (call) {
            case "agent/info":
                return agent != null ? code(1, agent) : code(2, new JSONObject().put("agent_group_id", 0)
                        .put("agent_money", "0.00").put("from_time", -1).put("end_time", -1));
            case "agent/users":
                if (agent == null || !agent.getString("agent_tag").equals(p.get("agent_tag"))) {
                    return code(0, "不是该代理");
                }
                return code(1, users("agent_tag", agent.getString("agent_tag"), true));
            case "agent/income":
                return agent == null ? code(0, "不是代理") : code(1, list(u, "agent_income"));
            case "agent/draws":
                return agent == null ? code(0, "不是代理") : code(1, list(u, "agent_draws"));
            case "agent/generate_app": {
                String tag = p.get("agent_tag");
                if (agent == null || !agent.getString("agent_tag").equals(tag)) {
                    return code(0, "不是该代理");
                }
                JSONObject apps = data.getJSONObject("apps");
                apps.put("syw_" + tag + "_release.apk", new JSONObject(apps.getJSONObject("syw_360_release.apk").toString())
                        .put("UMENG_CHANNEL", tag).put("AGENT_TAG", tag));
                return code(1, "生成成功");
            }
            case "coin/info":
                return new JSONObject(coin.toString()).put("return_code", 1);
            case "coin/pay_customer":
            case "coin/pay_agent_pre": {
                boolean toAgent = call.equals("coin/pay_agent_pre");
                if (toAgent && agent != null) {
                    return code(0, "已是代理");
                }
                BigDecimal money = StubServer.toMoney(p.get("money"));
                if (money == null || money.signum() <= 0) {
                    return code(0, "金额错误");
                }
                JSONObject order = StubServer.newOrder(u, toAgent ? "代理升级" : "充值", money.toPlainString());
                return code(1, new JSONObject(order.getJSONObject("pay").toString()).put("order_id", order.getInt("order_id")));
            }
            case "coin/income":
                return code(1, list(u, "income"));
            case "coin/draws":
                return code(1, list(u, "draws"));
            case "coin/draw_adjust": {
                boolean asAgent = "1".equals(p.get("is_agent")) && agent != null;
                return code(1, new JSONObject().put("balance", asAgent ? agent.getString("agent_money") : coin.getString("total_money"))
                        .put("options", data.getJSONArray("draw_options")));
            }
            case "coin/prepay":
                return draw(u, coin, StubServer.toInt(p.get("id")));
            case "promote/code": {
                JSONObject inviter = StubServer.users.get(u.optString("inviter"));
                return code(1, new JSONObject().put("invite_code", inviteCode(u))
                        .put("comment_code", inviter == null ? "" : inviteCode(inviter)));
            }
            case "promote/update_code": {
                JSONObject owner = byCode(p.get("invite_code"));
                if (u.has("inviter")) {
                    return code(0, "已经绑定过邀请码");
                }
                if (owner == null || owner == u) {
                    return code(0, "邀请码无效");
                }
                u.put("inviter", owner.getString("username"));
                return code(1, "绑定成功");
            }
            case "promote/users": {
                String second = p.get("second_name");
                if (second == null || second.isEmpty()) {
                    return code(1, users("inviter", u.getString("username"), false));
                }
                JSONObject s = StubServer.users.get(second);
                if (s == null || !u.getString("username").equals(s.optString("inviter"))) {
                    return code(0, "不是您推广的用户");
                }
                return code(1, users("inviter", second, false));
            }
            case "promote/orders": {
                JSONArray found = new JSONArray();
                for (JSONObject o : StubServer.orders.values()) {
                    JSONObject buyer = StubServer.users.get(o.getString("username"));
                    if (o.getBoolean("paid") && u.getString("username").equals(buyer.optString("inviter"))) {
                        found.put(StubServer.pick(o, "username", "name", "money", "update_time"));
                    }
                }
                return code(1, found);
            }
            case "promote/user_info": {
                JSONObject owner = byCode(p.get("code"));
                return owner == null ? new JSONObject().put("result_code", 0) : new JSONObject().put("result_code", 1)
                        .put("system_username", owner.getString("username")).put("weixin_nickname", owner.getString("nickname"));
            }
            case "redpacket/pre_order":
                return prePacket(u);
            case "redpacket/open":
                return openPacket(u, coin, StubServer.toInt(p.get("redpacket_id")), StubServer.toInt(p.get("redpacket_class_id")));
            default:
                return null;
        }
    }

    static JSONObject code(int code, Object data) throws JSONException {
        return new JSONObject().put("return_code", code).put("data", data);
    }

    /** Every class below the class numbered tag, with number = how many stickers and templates it holds. */
    static Object classes(int tag) throws JSONException {
        JSONArray all = StubServer.data.getJSONArray("classes"), found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (path(c.getInt("id"), tag) != null) {
                int number = StubServer.select(StubServer.data.getJSONArray("sticks"), "class_id", c.getInt("id")).length()
                        + StubServer.select(StubServer.data.getJSONArray("templates"), "class_id", c.getInt("id")).length();
                found.put(new JSONObject(c.toString()).put("number", number));
            }
        }
        return found.length() == 0 ? code(0, "没有该分类") : code(1, found);
    }

    /** The names from below class root down to class id ("可爱/表情"), or null when id is not below root. */
    static String path(int id, int root) throws JSONException {
        JSONArray found = StubServer.select(StubServer.data.getJSONArray("classes"), "id", id);
        if (found.length() == 0) {
            return null;
        }
        JSONObject c = found.getJSONObject(0);
        String above = c.getInt("parent_id") == root ? "" : path(c.getInt("parent_id"), root);
        return above == null ? null : above + (above.isEmpty() ? "" : "/") + c.getString("name");
    }

    /** The stickers or templates of one class, or (classId -1) the first count of every class. */
    static Object items(String kind, int classId, int count) throws JSONException {
        if (classId >= 0 && path(classId, 0) == null) {
            return code(0, "分类不存在");
        }
        JSONArray all = StubServer.data.getJSONArray(kind), found = new JSONArray();
        Map<Integer, Integer> taken = new HashMap<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            int cls = item.getInt("class_id"), n = taken.containsKey(cls) ? taken.get(cls) : 0;
            if (classId >= 0 ? cls == classId : n < count) {
                taken.put(cls, n + 1);
                JSONObject out = new JSONObject(item.toString()).put("class_path", path(cls, 0));
                if (item.has("real_url")) {
                    out.put("size", (int) new File(StubServer.DIR, "cover/" + item.getString("real_url")).length());
                }
                found.put(out);
            }
        }
        return code(1, found);
    }

    /** Users whose key equals value, as the agent's or the promoter's user list. */
    static JSONArray users(String key, String value, boolean withUpdateTime) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject u : StubServer.users.values()) {
            if (value.equals(u.optString(key))) {
                JSONObject one = StubServer.pick(u, "from_time", "end_time", "username", "nickname", "headimgurl")
                        .put("group_id", StubServer.group(u));
                found.put(withUpdateTime ? one.put("update_time", u.getInt("update_time")) : one);
            }
        }
        return found;
    }

    static JSONArray list(JSONObject u, String key) throws JSONException {
        if (!u.has(key)) {
            u.put(key, new JSONArray());
        }
        return u.getJSONArray(key);
    }

    static JSONObject coin(JSONObject u) throws JSONException {
        if (!u.has("coin")) {
            u.put("coin", new JSONObject().put("total_score", "0").put("total_money", "0.00").put("update_time", "" + StubServer.now()));
        }
        return u.getJSONObject("coin");
    }

    static void credit(JSONObject u, JSONObject coin, String name, String money) throws JSONException {
        coin.put("total_money", StubServer.toMoney(coin.getString("total_money")).add(new BigDecimal(money)).setScale(2).toPlainString())
                .put("update_time", "" + StubServer.now());
        list(u, "income").put(new JSONObject().put("name", name).put("money", money).put("update_time", StubServer.now()));
    }

    /** A withdrawal of draw option id from the coin balance. */
    static Object draw(JSONObject u, JSONObject coin, int id) throws JSONException {
        JSONArray option = StubServer.select(StubServer.data.getJSONArray("draw_options"), "id", id);
        if (option.length() == 0) {
            return code(0, "提现选项错误");
        }
        BigDecimal money = new BigDecimal(option.getJSONObject(0).getString("money"));
        BigDecimal balance = StubServer.toMoney(coin.getString("total_money"));
        if (balance.compareTo(money) < 0) {
            return code(0, "余额不足");
        }
        coin.put("total_money", balance.subtract(money).toPlainString()).put("update_time", "" + StubServer.now());
        JSONObject entry = new JSONObject().put("name", "提现").put("money", money.toPlainString())
                .put("partner_trade_no", "SYW" + StubServer.now() + StubServer.nextId++)
                .put("update_time", StubServer.now()).put("create_time", StubServer.now());
        list(u, "draws").put(entry);
        return code(1, entry);
    }

    static String inviteCode(JSONObject u) throws JSONException {
        return net.sourceforge.simcpux.MD5.getMessageDigest(u.getString("username").getBytes()).substring(0, 6).toUpperCase();
    }

    static JSONObject byCode(String code) throws JSONException {
        for (JSONObject u : StubServer.users.values()) {
            if (inviteCode(u).equalsIgnoreCase(String.valueOf(code))) {
                return u;
            }
        }
        return null;
    }

    /** The user's unopened red packet, else a new one of the first kind the user has not had yet. */
    static Object prePacket(JSONObject u) throws JSONException {
        JSONArray kinds = StubServer.data.getJSONArray("redpackets");
        for (int k = 0; k < kinds.length(); k++) {
            JSONObject kind = kinds.getJSONObject(k), had = null;
            for (JSONObject packet : StubServer.packets) {
                if (packet.getString("username").equals(u.getString("username"))
                        && packet.getInt("redpacket_id") == kind.getInt("redpacket_id")) {
                    had = packet;
                }
            }
            if (had != null && had.getInt("status") == 0) {
                return code(1, had);
            }
            if (had == null) {
                JSONObject packet = new JSONObject(kind.toString()).put("id", StubServer.nextId++)
                        .put("username", u.getString("username")).put("status", 0).put("open_time", -1);
                StubServer.packets.add(packet);
                return code(1, packet);
            }
        }
        return code(0, "红包已领完");
    }

    static Object openPacket(JSONObject u, JSONObject coin, int id, int kind) throws JSONException {
        for (JSONObject packet : StubServer.packets) {
            if (packet.getInt("id") == id && packet.getInt("redpacket_id") == kind && packet.getInt("status") == 0
                    && packet.getString("username").equals(u.getString("username"))) {
                packet.put("status", 1).put("open_time", StubServer.now());
                credit(u, coin, packet.getString("redpacket_name"), packet.getString("price"));
                return code(1, packet);
            }
        }
        return code(0, "红包无效");
    }
}
