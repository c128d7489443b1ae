/*
 * Plain holder for a score total, a money total and an update time, all strings kept exactly as
 * passed.
 */
package com.syvolin.model;

public class Coin {
    public Coin(String totalScore, String totalMoney, String updateTime) {
        this.totalScore = totalScore;
        this.updateTime = updateTime;
        this.totalMoney = totalMoney;
    }
    public String totalScore = null;
    public String totalMoney = null;
    public String updateTime = null;
}
