/*
 * Adapts a list of VIP goods to a grid, filling each cell of an item_vip_good layout with the
 * good's name, days and price through formatted string resources. The caller marks one cell by
 * position with setSeclection, and getView paints that cell in one color and every other cell in
 * another.
 */
package com.syvolin.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvolin.R;
import com.syvolin.goods.GoodsVip;

import java.util.ArrayList;

/**
 * Grid of VIP goods: each shows its name, days and price; the selected one is highlighted.
 */
public class VipGoodGridViewAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<GoodsVip> goodsList;
    /**
     * -1 marks no cell, since positions start at 0.
     */
    private int selection = -1;

    public VipGoodGridViewAdapter(Context context, ArrayList<GoodsVip> goodsList) {
        this.mContext = context;
        this.goodsList = goodsList;
    }

    /**
     * Only stores the position; the grid is repainted once the caller calls notifyDataSetChanged.
     */
    public void setSeclection(int position) {
        selection = position;
    }

    @Override
    public int getCount() {
        return goodsList.size();
    }

    @Override
    public Object getItem(int position) {
        return goodsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_vip_good, parent, false);
        }
        // The price is cast to int, so its fraction is dropped: 29.9 shows as 29.
        GoodsVip good = goodsList.get(position);
        ((TextView) convertView.findViewById(R.id.vip_good_name)).setText(good.getName());
        ((TextView) convertView.findViewById(R.id.vip_good_days))
                .setText(mContext.getString(R.string.vip_good_days, good.getDays()));
        ((TextView) convertView.findViewById(R.id.vip_good_price))
                .setText(mContext.getString(R.string.vip_good_price, (int) good.getPrice()));
        // Both colors are set on every call because a recycled view keeps the color of the cell it
        // showed before.
        convertView.setBackgroundColor(position == selection ? Color.parseColor("#FFC107") : Color.parseColor("#EEEEEE"));
        return convertView;
    }
}
