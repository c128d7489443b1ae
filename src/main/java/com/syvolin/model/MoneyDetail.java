/*
 * Holds one money entry: a name, an amount string and a time in Unix seconds, read back as a
 * yyyy/M/d date.
 */
package com.syvolin.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MoneyDetail {
    public MoneyDetail(String name,String money,int time) {
        this.name = name;
        this.money = money;
        this.update_time = time;
    }

    public String getName(){
        return name;
    }
    public String getMoney(){
        return money;
    }

    public String getTime(){
        if( update_time < 0)
            return null;
        else
            return changeTime("" + update_time);
    }

    /**
     * Seconds times 1000 give Date's milliseconds. A negative time never reaches here, because
     * getTime returns null first.
     */
    private String changeTime(String time){
        Date d = new Date(Long.valueOf(time)*1000);
        SimpleDateFormat sf  = new SimpleDateFormat("yyyy/M/d");
        return ""+sf.format(d);
    }

    private int update_time = -1;
    private String name;
    private String money;
}
