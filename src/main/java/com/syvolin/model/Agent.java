/*
 * Holds one shared agent record reached through Instance(), which creates it on first call and
 * then keeps returning that same object. The fields are filled either all at once by setAgentUser
 * or one at a time by setters that return the shared instance, so calls can chain. Times are Unix
 * seconds. A negative time means unset and makes its getter return null; any other value is
 * formatted by changeTime as a date.
 */
package com.syvolin.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Agent {
    protected Agent(){}
    protected static Agent user = null;

    /**
     * Builds the instance only when user is null; later calls return the stored object.
     */
    public static Agent Instance() {
        if( user == null)
            user = new Agent();
        return user;
    }

    /**
     * Overwrites all six fields in one call. Unlike the single setters, it returns nothing.
     */
    public void setAgentUser(int agent_group_id, String mt_id, String self_agent_tag, String agent_money, int from_time, int end_time){
        this.agent_group_id = agent_group_id;
        this.mt_id = mt_id;
        this.self_agent_tag = self_agent_tag;
        this.agent_money = agent_money;
        this.from_time = from_time;
        this.end_time = end_time;
    }

    /**
     * Each setter returns the static user rather than this, so chained calls act on the shared
     * instance.
     */
    public Agent setAgentTag(String tag){
        this.self_agent_tag = tag;
        return user;
    }

    public Agent setMtId(String mt_id){
        this.mt_id = mt_id;
        return user;
    }

    public Agent setAgentGroupId(int agent_group_id){
        this.agent_group_id = agent_group_id;
        return user;
    }

    public Agent setFromTime(int from_time){
        this.from_time = from_time;
        return user;
    }

    public String getFromTime(){
        if( from_time < 0)
            return null;
        else
            return changeTime("" + from_time);
    }

    public Agent setEndTime(int end_time){
        this.end_time = end_time;
        return user;
    }

    public Agent setAgentMoney(String money){
        this.agent_money = money;
        return user;
    }

    public String getEndTime(){
        if( end_time < 0)
            return null;
        else
            return changeTime("" + end_time);
    }

    /**
     * Parses the decimal seconds back to a long and multiplies by 1000 to get Date's milliseconds.
     * For example, 86400 becomes 86400000 ms, shown as 1970/1/2 in a UTC time zone; the default
     * time zone applies.
     */
    private String changeTime(String time){
        Date d = new Date(Long.valueOf(time)*1000);
        SimpleDateFormat sf  = new SimpleDateFormat("yyyy/M/d");
        return sf.format(d);
    }

    public int getAgentGroupId(){
        return agent_group_id;
    }

    public String getAgentMoney(){
        return agent_money;
    }

    public String getSelfAgentTag(){
        return self_agent_tag;
    }

    /**
     * -1 marks a time as unset, so getFromTime and getEndTime return null.
     */
    protected int from_time = -1;
    protected int end_time = -1;
    protected String mt_id;
    protected String self_agent_tag;//优惠码
    protected int agent_group_id;//代理组别
    /**
     * Starts as "0", so getAgentMoney gives "0" rather than null until a value is set.
     */
    protected String agent_money = "0";//代理收益

}
