/*
 * convert runs for each bound row: it decodes the item's asset image and colours the row red when
 * its position equals selection. setSelection stores the position and rebinds all rows.
 */
package com.syvolin.tensorflow;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.syvolin.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 风格列表：每项显示 assets 中的风格缩略图，选中的一项加框
 */
public class RecyclerViewAdapter extends BaseQuickAdapter<RecyclerEntity, BaseViewHolder> {
    private Context mContext;
    /**
     * -1 matches no row position, so no row is highlighted until setSelection is called.
     */
    private int selection = -1;

    public RecyclerViewAdapter(int layoutResId, List<RecyclerEntity> data, Context context) {
        super(layoutResId, data);
        mContext = context;
    }

    public void setSelection(int position) {
        selection = position;
        // Every row is rebound, so the previously selected row also loses its red.
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, RecyclerEntity item) {
        ImageView img = helper.getView(R.id.img);
        try (InputStream in = mContext.getAssets().open(item.getId())) {
            img.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The colour is set on every bind because rows are recycled: a reused row that was red
        // must be reset to transparent.
        helper.itemView.setBackgroundColor(helper.getLayoutPosition() == selection ? Color.RED : Color.TRANSPARENT);
    }
}
