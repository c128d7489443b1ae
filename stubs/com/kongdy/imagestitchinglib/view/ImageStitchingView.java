// Stand-in for the image-stitching library's view (not served): lays pictures one after another,
// vertically (6) at the widest picture's width or horizontally (7) at the tallest one's height,
// shows the strip scaled to the view's width or height, and renders it at full size in
// generateBitmap.
package com.kongdy.imagestitchinglib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ImageStitchingView extends View {
    private static final int VERTICAL = 6; // 7: horizontal

    public interface OnGenerateBitmapListener {
        void onResourceReady(Bitmap bitmap, int isDownload);

        void onError(Throwable error, int isSub);
    }

    private final List<Bitmap> images = new ArrayList<>();
    private final List<Rect> rects = new ArrayList<>();
    private int orientation = VERTICAL;
    private int stitchWidth;
    private int stitchHeight;
    private OnGenerateBitmapListener listener;

    public ImageStitchingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnGenerateBitmapListener(OnGenerateBitmapListener listener) {
        this.listener = listener;
    }

    public void setCurrentOrientation(int orientation) {
        this.orientation = orientation;
        relayout();
    }

    public void addImage(Bitmap bitmap) {
        images.add(bitmap);
        relayout();
    }

    public void clearImage() {
        images.clear();
        relayout();
    }

    /** Places every picture in full-size stitch coordinates. */
    private void relayout() {
        rects.clear();
        int common = 0;
        for (Bitmap b : images) {
            common = Math.max(common, orientation == VERTICAL ? b.getWidth() : b.getHeight());
        }
        int pos = 0;
        for (Bitmap b : images) {
            if (orientation == VERTICAL) {
                int h = Math.round(b.getHeight() * (float) common / b.getWidth());
                rects.add(new Rect(0, pos, common, pos + h));
                pos += h;
            } else {
                int w = Math.round(b.getWidth() * (float) common / b.getHeight());
                rects.add(new Rect(pos, 0, pos + w, common));
                pos += w;
            }
        }
        stitchWidth = orientation == VERTICAL ? common : pos;
        stitchHeight = orientation == VERTICAL ? pos : common;
        requestLayout();
        invalidate();
    }

    private float viewScale(int viewWidth, int viewHeight) {
        if (stitchWidth == 0 || stitchHeight == 0) {
            return 0;
        }
        return orientation == VERTICAL ? (float) viewWidth / stitchWidth : (float) viewHeight / stitchHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        float scale = viewScale(w, h);
        if (orientation == VERTICAL) {
            setMeasuredDimension(w, Math.round(stitchHeight * scale));
        } else {
            setMeasuredDimension(Math.round(stitchWidth * scale), h);
        }
    }

    private void drawStitch(Canvas canvas) {
        for (int i = 0; i < images.size(); i++) {
            canvas.drawBitmap(images.get(i), null, rects.get(i), null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float scale = viewScale(getWidth(), getHeight());
        canvas.save();
        canvas.scale(scale, scale);
        drawStitch(canvas);
        canvas.restore();
    }

    public void generateBitmap() {
        if (images.isEmpty()) {
            listener.onError(new IllegalStateException("没有可拼接的图片"), 0);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(stitchWidth, stitchHeight, Bitmap.Config.ARGB_8888);
        drawStitch(new Canvas(bitmap));
        listener.onResourceReady(bitmap, 0);
    }
}
