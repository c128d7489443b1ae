/*
 * Pairs an invited code with a comment code, both kept as given.
 */
package com.syvolin.model;

public class PromoteCode {

    public PromoteCode(String invited_code, String comment_code) {
        this.invited_code = invited_code;
        this.comment_code = comment_code;
    }

    public String invited_code = null;
    public String comment_code = null;
}
