/*
 * Holds one style item's asset path, which RecyclerViewAdapter opens to show its thumbnail.
 */
package com.syvolin.tensorflow;

/**
 * 风格列表的一项：id 是风格缩略图在 assets 中的路径
 */
public class RecyclerEntity {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
