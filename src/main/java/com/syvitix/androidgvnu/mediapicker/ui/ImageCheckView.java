package com.syvitix.androidgvnu.mediapicker.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.syvitix.androidgvnu.mediapicker.providers.ActivityClassProvider;

/**
 * A grid cell's check mark, drawn inside the view's padding: a white ring, or a blue disc with a
 * white tick when checked.
 */
public class ImageCheckView extends View {
    private boolean checked;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path tick = new Path();

    public ImageCheckView(Context context) {
        super(context);
        paint.setStrokeWidth(ActivityClassProvider.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public boolean getIsChecked() {
        return checked;
    }

    public void setIsChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float radius = size / 2 - paint.getStrokeWidth();
        float cx = getPaddingLeft() + size / 2;
        float cy = getPaddingTop() + size / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(checked ? 0xff33b5e5 : 0x44000000);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffffffff);
        if (checked) {
            tick.reset();
            tick.moveTo(cx - radius / 2, cy);
            tick.lineTo(cx - radius / 8, cy + radius / 3);
            tick.lineTo(cx + radius / 2, cy - radius / 3);
            canvas.drawPath(tick, paint);
        } else {
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }
}
