/*
 * Records one withdrawal: a name, an amount, a trade number, and create and update times in Unix
 * seconds. A time below zero reads back as null; any other time goes through changeTime.
 */
package com.syvolin.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DrawDetail {
    public DrawDetail(String name, String money, String partner_trade_no,int update_time,int create_time) {
        this.name = name;
        this.money = money;
        this.partner_trade_no = partner_trade_no;
        this.update_time = update_time;
        this.create_time = create_time;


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

    /**
     * Multiplies seconds by 1000 to get Date's milliseconds, and the pattern adds 24-hour time.
     * For example, 3600 shows as 1970/1/1 01:00 in UTC. It is protected so that subclasses such as
     * AgentDrawDetail reuse it.
     */
    protected String changeTime(String time){
        Date d = new Date(Long.valueOf(time)*1000);
        SimpleDateFormat sf  = new SimpleDateFormat("yyyy/M/d HH:mm");
        return ""+sf.format(d);
    }

    /**
     * -1 marks an unset time.
     */
    protected int update_time = -1;
    protected int create_time = -1;
    protected String name;
    protected String money;
    protected  String partner_trade_no;
}
