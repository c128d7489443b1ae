package com.syvolin.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RedpacketOrder {
    public int id;
    public String username;
    public int redpacket_id;
    public String redpacket_name;
    public String intr_detail;
    public String price;
    public int status;
    public int open_time;

    /**
     * Negative open_time means unset and yields null.
     */
    public String getOpenTime() {
        if (open_time < 0)
            return null;
        else
            return changeTime("" + open_time);
    }

    public String changeTime(String time) {
        Date d = new Date(Long.valueOf(time)*1000);
        // "HH" is the 24-hour clock, so 1 am and 1 pm differ; the result ends with a trailing space.
        SimpleDateFormat sf  = new SimpleDateFormat("yyyy/M/d HH:mm:ss ");
        return ""+sf.format(d);
    }
}
