package com.syvolin.goods;

/**
 * A good sold by the server: its id, name and price.
 */
public class Goods {
    private int id;
    private String name;
    private float price;

    /**
     * Price is a float, so a whole price above 2^24 loses precision (16777217 is stored as
     * 16777216.0).
     */
    public Goods(int id, String name, float price) {
        this.id = id;
        this.name = name;
        this.price = price;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }
}
