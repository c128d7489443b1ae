package com.syvolin.goods;

/**
 * A VIP good: buying it moves the user to group_id for the given days.
 */
public class GoodsVip extends Goods {
    private int class_id, detail_id, group_id, days;

    /**
     * The int price widens to the float kept by Goods.
     */
    public GoodsVip(int id, int class_id, int detail_id, String name, int price, int group_id, int days) {
        super(id, name, price);
        this.class_id = class_id;
        this.detail_id = detail_id;
        this.group_id = group_id;
        this.days = days;
    }

    public int getDays() {
        return days;
    }
}
