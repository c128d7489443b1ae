package com.syvolin.model;

public class Coin {
    /**
     * The third argument is stored as updateTime despite being named msg.
     */
    public Coin(String totalScore, String totalMoney, String msg) {
        this.totalScore = totalScore;
        this.updateTime = msg;
        this.totalMoney = totalMoney;
    }
    public String totalScore = null;
    public String totalMoney = null;
    public String updateTime = null;
}
