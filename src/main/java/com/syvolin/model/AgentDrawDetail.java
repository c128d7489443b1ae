/*
 * Extends a DrawDetail withdrawal record with a status code and a return message. Its getters
 * repeat the parent's, so times still go through DrawDetail's yyyy/M/d HH:mm changeTime, and a
 * negative time gives null.
 */
package com.syvolin.model;

public class AgentDrawDetail extends DrawDetail {
    public AgentDrawDetail(String name, String money, String partner_trade_no,int update_time,int create_time,int status,String returnMessage) {
        // The parent stores the name, money, trade number and both times; only status and message
        // are kept here.
        super(name, money, partner_trade_no, update_time,create_time);
        this.status = status;
        this.returnMessage = returnMessage;
    }

    public int getStatus(){
        return status;
    }

    public String getReturnMessage(){
        return returnMessage;
    }

    public String getName() {
        return name;
    }

    public String getMoney() {
        return money;
    }

    public String getPartnerTradeNo() {
        return partner_trade_no;
    }

    public String getCreateTime() {
        if( create_time < 0)
            return null;
        else
            return changeTime("" + create_time);
    }

    public String getTime() {
        if( update_time < 0)
            return null;
        else
            return changeTime("" + update_time);
    }

    protected int status;
    protected String returnMessage;
}
