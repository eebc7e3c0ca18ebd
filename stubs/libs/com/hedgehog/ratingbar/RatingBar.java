// Stand-in for the hedgehog RatingBar widget (no registry serves it): a row of five "★" that shows the rating the
// code sets; tapping a star rates that many and tells the OnRatingChangeListener.
package com.hedgehog.ratingbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RatingBar extends LinearLayout {
    public interface OnRatingChangeListener {
        void onRatingChange(float rating);
    }

    private static final int STARS = 5;
    private static final int FILLED = Color.rgb(0xFF, 0xB3, 0x00);
    private static final int EMPTY = Color.rgb(0xBD, 0xBD, 0xBD);

    private float star;
    private OnRatingChangeListener listener;

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < STARS; i++) {
            final int count = i + 1;
            TextView view = new TextView(context);
            view.setText("★");
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setStar(count);
                    if (listener != null) listener.onRatingChange(count);
                }
            });
            addView(view);
        }
        setStar(0);
    }

    /** Shows the rating; a star is filled when the rating reaches at least half of it. */
    public void setStar(float star) {
        this.star = star;
        for (int i = 0; i < STARS; i++) {
            ((TextView) getChildAt(i)).setTextColor(star >= i + 0.5f ? FILLED : EMPTY);
        }
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }
}
