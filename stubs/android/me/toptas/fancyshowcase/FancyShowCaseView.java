// Stand-in for FancyShowCaseView (me.toptas.fancyshowcase), which is not served by Maven Central.
// Written from the calls in HistorytabsActivity only. show() puts a plain overlay (a dimmed
// FrameLayout with the title and a ring around the focused view) over the activity's content,
// once per showOnce id (remembered in SharedPreferences), and a tap removes it.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** The overlay itself. Made by {@link Builder#build()} and put on screen by {@link #show()}. */
public class FancyShowCaseView extends FrameLayout {

    /** SharedPreferences file holding one boolean per showOnce id that has been shown. */
    private static final String PREFS_NAME = "FancyShowCaseViewPrefs";

    private final Activity activity;
    private final View focusView;
    private final String showOnceId;
    private final int delayMillis;
    private final double focusCircleRadiusFactor;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        activity = builder.activity;
        focusView = builder.focusView;
        showOnceId = builder.showOnceId;
        delayMillis = builder.delayMillis;
        focusCircleRadiusFactor = builder.focusCircleRadiusFactor;

        float density = activity.getResources().getDisplayMetrics().density;
        setBackgroundColor(0xB3000000);
        setWillNotDraw(false);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(2f * density);

        TextView titleView = new TextView(activity);
        titleView.setText(builder.title);
        titleView.setTextColor(Color.WHITE);
        if (builder.titleStyle != 0) {
            titleView.setTextAppearance(activity, builder.titleStyle);
        }
        int padding = (int) (16f * density);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setGravity(builder.titleGravity);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                builder.titleGravity));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(FancyShowCaseView.this);
                }
            }
        });
    }

    /**
     * Shows the overlay after the builder's delay, unless its showOnce id was shown before.
     * The id is recorded as shown when the overlay goes on screen.
     */
    public void show() {
        if (wasShown()) {
            return;
        }
        Runnable attach = new Runnable() {
            @Override
            public void run() {
                attach();
            }
        };
        if (delayMillis > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(attach, delayMillis);
        } else {
            attach.run();
        }
    }

    private void attach() {
        if (activity.isFinishing() || getParent() != null || wasShown()) {
            return;
        }
        View root = activity.findViewById(android.R.id.content);
        if (!(root instanceof ViewGroup)) {
            root = activity.getWindow().getDecorView();
        }
        ((ViewGroup) root).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        if (showOnceId != null) {
            prefs().edit().putBoolean(showOnceId, true).apply();
        }
    }

    private boolean wasShown() {
        return showOnceId != null && prefs().getBoolean(showOnceId, false);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Draws a ring around the focused view, its radius scaled by focusCircleRadiusFactor. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (focusView == null || focusView.getWidth() == 0) {
            return;
        }
        int[] focusLocation = new int[2];
        int[] ownLocation = new int[2];
        focusView.getLocationInWindow(focusLocation);
        getLocationInWindow(ownLocation);
        float cx = focusLocation[0] - ownLocation[0] + focusView.getWidth() / 2f;
        float cy = focusLocation[1] - ownLocation[1] + focusView.getHeight() / 2f;
        float radius = (float) (Math.hypot(focusView.getWidth(), focusView.getHeight()) / 2
                * focusCircleRadiusFactor);
        canvas.drawCircle(cx, cy, radius, ringPaint);
    }

    /** Collects the showcase's settings. */
    public static class Builder {

        private final Activity activity;
        private String title;
        private View focusView;
        private String showOnceId;
        private int delayMillis;
        private double focusCircleRadiusFactor = 1.0;
        private int titleStyle;
        private int titleGravity = Gravity.CENTER;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /** The view the ring is drawn around. */
        public Builder focusOn(View view) {
            this.focusView = view;
            return this;
        }

        /** Shows the overlay only if no overlay with this id was shown before on this device. */
        public Builder showOnce(String id) {
            this.showOnceId = id;
            return this;
        }

        /** @param delayMillis wait before showing, in milliseconds */
        public Builder delay(int delayMillis) {
            this.delayMillis = delayMillis;
            return this;
        }

        public Builder focusCircleRadiusFactor(double factor) {
            this.focusCircleRadiusFactor = factor;
            return this;
        }

        /**
         * @param style a text appearance style resource for the title, or 0 for the default
         * @param titleGravity where the title sits in the overlay (Gravity flags)
         */
        public Builder titleStyle(int style, int titleGravity) {
            this.titleStyle = style;
            this.titleGravity = titleGravity;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
