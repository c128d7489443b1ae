// Stand-in for the puzzle library's view (not served): holds photos and draws them centre-cropped
// in an even grid that fills the view. It has no touch handling to clear.
package com.xiaopo.flying.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PuzzleView extends View {
    private final List<Bitmap> pieces = new ArrayList<>();

    public PuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addPiece(Bitmap bitmap) {
        pieces.add(bitmap);
        invalidate();
    }

    public void clearPieces() {
        pieces.clear();
        invalidate();
    }

    public void clearHandling() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = pieces.size();
        if (n == 0) {
            return;
        }
        int cols = (int) Math.ceil(Math.sqrt(n));
        int rows = (n + cols - 1) / cols;
        for (int i = 0; i < n; i++) {
            int r = i / cols;
            // the last row's cells share its whole width
            int inRow = r == rows - 1 ? n - r * cols : cols;
            int c = i % cols;
            Rect dst = new Rect(getWidth() * c / inRow, getHeight() * r / rows,
                    getWidth() * (c + 1) / inRow, getHeight() * (r + 1) / rows);
            Bitmap b = pieces.get(i);
            // centre crop: the largest part of the photo with the cell's shape
            float s = Math.min((float) b.getWidth() / dst.width(), (float) b.getHeight() / dst.height());
            int sw = Math.round(dst.width() * s), sh = Math.round(dst.height() * s);
            int sx = (b.getWidth() - sw) / 2, sy = (b.getHeight() - sh) / 2;
            canvas.drawBitmap(b, new Rect(sx, sy, sx + sw, sy + sh), dst, null);
        }
    }
}
