/*
 * Holds the signed-in account as one shared object from Instance(), created on first use. It
 * stores the login fields, web token, group, membership period, rules, agent tag and mt_id. Fields
 * are set all at once by setSYWUser or through setters that return the shared instance so calls
 * can chain. clear passes null to MyPreferenceUtil.setSYWUserLocal and then drops the instance, so
 * the next Instance() call builds a blank one.
 */
package com.syvolin.model;

import android.content.Context;

import com.syvolin.utils.MyPreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SYWUser {
    protected SYWUser(){}
    protected static SYWUser user = null;

    /**
     * Creates the object only while user is null; clear() resets it to null, so the next call
     * starts fresh.
     */
    public static SYWUser Instance() {
        if( user == null)
            user = new SYWUser();
        return user;
    }

    /**
     * Sets only the five login fields. Group, times, rules, agent tag and mt_id keep their earlier
     * values.
     */
    public void setSYWUser(String username,String password,String email,String mobile,String web_token){
        this.username = username;
        this.password = password;
        this.email = email;
        this.mobile = mobile;
        this.web_token = web_token;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public String getWebToken() {
        return web_token;
    }

    public String getAgentTag(){
        return agent_tag;
    }

    public String getMtId(){
        return mt_id;
    }

    /**
     * Each setter returns the static user rather than this, so chained calls all land on the
     * shared instance.
     */
    public SYWUser setRules(String rules){
        this.rules = rules;
        return user;
    }

    public String getRules(){
        return rules;
    }

    public SYWUser setAgentTag(String tag){
        this.agent_tag = tag;
        return user;
    }

    public SYWUser setMtId(String mt_id){
        this.mt_id = mt_id;
        return user;
    }

    public SYWUser setGroupId(int group_id){
        this.group_id = group_id;
        return user;
    }

    public SYWUser setFromTime(int from_time){
        this.from_time = from_time;
        return user;
    }

    /**
     * A negative time means unset and yields null; otherwise the seconds are shown as yyyy/M/d.
     */
    public String getFromTime(){
        if( from_time < 0)
            return null;
        else
            return changeTime("" + from_time);
    }

    public SYWUser setEndTime(int end_time){
        this.end_time = end_time;
        return user;
    }

    public String getEndTime(){
        if( end_time < 0)
            return null;
        else
            return changeTime("" + end_time);
    }

    /**
     * Multiplies seconds by 1000 to get Date's milliseconds. For example, 0 gives 1970/1/1 in UTC;
     * the default time zone applies.
     */
    private String changeTime(String time){
        Date d = new Date(Long.valueOf(time)*1000);
        SimpleDateFormat sf  = new SimpleDateFormat("yyyy/M/d");
        return sf.format(d);
    }

    public int getGroupId(){
        return group_id;
    }

    public SYWUser setUserName(String userName){
        this.username = userName;
        return user;
    }

    public SYWUser setPassword(String password){
        this.password = password;
        return user;
    }

    public SYWUser setMobile(String mobile){
        this.mobile = mobile;
        return user;
    }

    public SYWUser setWebToken(String web_token){
        this.web_token = web_token;
        return user;
    }

    /**
     * Runs in this order: the local store gets null first, then the shared reference is dropped. A
     * caller still holding the old object keeps its fields, but Instance() will hand out a new
     * blank one.
     */
    public void clear(Context context) {
        MyPreferenceUtil.setSYWUserLocal(context,null);
        user = null;
    }

    /**
     * Builds a brace list with every value quoted, numbers included, for example group_id:"9". A
     * null string field appears as "null". Password, agent_tag and mt_id are left out.
     */
    @Override
    public String toString(){
        return new StringBuilder("{")
                .append("username:").append("\"").append(username).append("\",")
                .append("email:").append("\"").append(email).append("\",")
                .append("mobile:").append("\"").append(mobile).append("\",")
                .append("group_id:").append("\"").append(group_id).append("\",")
                .append("from_time:").append("\"").append(from_time).append("\",")
                .append("end_time:").append("\"").append(end_time).append("\",")
                .append("rules:").append("\"").append(rules).append("\",")
                .append("web_token:").append("\"").append(web_token).append("\"")
                .append("}").toString();
    }

    /**
     * -1 marks an unset time; the getters return null for it.
     */
    protected int from_time = -1;
    protected int end_time = -1;
    protected String username;
    protected String password = null;
    protected String email;
    protected String mobile;
    protected String web_token;
    /**
     * Defaults to 0 until setGroupId runs.
     */
    protected int group_id;
    protected String rules;
    protected String agent_tag;
    protected String mt_id;
}
