/*
 * A PromoteUser with one extra update time in Unix seconds, which getUpdateTime formats through
 * the inherited yyyy/M/d changeTime.
 */
package com.syvolin.model;

public class AgentUser extends PromoteUser {

    public AgentUser(int from_time, int end_time, String username, String nickname, String headimgurl, int group_id, int update_time) {
        super(from_time, end_time, username, nickname, headimgurl, group_id);
        this.update_time = update_time;
    }

    public String getUpdateTime() {
        if (update_time < 0)
            return null;
        else
            return changeTime("" + update_time);
    }

    /**
     * A negative value passed to the constructor makes getUpdateTime return null.
     */
    private int update_time = -1;

}
