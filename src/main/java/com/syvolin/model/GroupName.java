/*
 * Maps group id strings (7 and 9 through 13) to display names. The male and female maps use the
 * same ids and differ only in the crown word used for the four top tiers.
 */
package com.syvolin.model;

import java.util.HashMap;

public class GroupName {
    public static HashMap<String,String> maleGroupMap = new HashMap<String,String>(){{
        put("7","普通用户");
        put("9","Vip");
        put("10","纯铜王冠");
        put("11","纯银王冠");
        put("12","纯金王冠");
        put("13","砖石王冠");
    }};
    public static HashMap<String,String> femaleGroupMap = new HashMap<String,String>(){{
        put("7","普通用户");
        put("9","Vip");
        put("10","纯铜皇冠");
        put("11","纯银皇冠");
        put("12","纯金皇冠");
        put("13","砖石皇冠");
    }};
}
