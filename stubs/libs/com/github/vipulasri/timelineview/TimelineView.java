// Stand-in for the vipulasri TimelineView widget (no registry serves it): a row's piece of a vertical timeline,
// its marker drawn in the middle with the line above it (not on the first row) and below it (not on the last).
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {
    public static final int MIDDLE = 0;
    public static final int START = 1;
    public static final int END = 2;
    public static final int ONLYONE = 3;

    private final Paint line = new Paint();
    private final int markerSize;
    private Drawable marker;
    private boolean lineAbove = true;
    private boolean lineBelow = true;

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        markerSize = Math.round(20 * density);
        line.setColor(Color.GRAY);
        line.setStrokeWidth(2 * density);
    }

    /** The kind of row at position in a list of totalSize rows. */
    public static int getTimeLineViewType(int position, int totalSize) {
        if (totalSize == 1) return ONLYONE;
        if (position == 0) return START;
        if (position == totalSize - 1) return END;
        return MIDDLE;
    }

    public void initLine(int viewType) {
        lineAbove = viewType == MIDDLE || viewType == END;
        lineBelow = viewType == MIDDLE || viewType == START;
        invalidate();
    }

    public Drawable getMarker() {
        return marker;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = Math.min(markerSize, Math.min(getWidth(), getHeight()));
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        int top = cy - size / 2;
        if (lineAbove) canvas.drawLine(cx, 0, cx, top, line);
        if (lineBelow) canvas.drawLine(cx, top + size, cx, getHeight(), line);
        if (marker != null) {
            marker.setBounds(cx - size / 2, top, cx - size / 2 + size, top + size);
            marker.draw(canvas);
        }
    }
}
