/*
 * An ImageView that first draws its image and then paints its contentDescription text, centred, on
 * top. This lets an icon-only button show a readable label. When the description is null, only the
 * image is drawn.
 */
package com.elrorel.gcss;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * 只靠图标显示的按钮：在占位图上写出它的 contentDescription（如“返回”“相册”），好认出是什么按钮。
 */
public class LabeledImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabeledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        // 11 sp is converted to pixels with the display metrics, so the label follows the user's
        // font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() != null) {
            // The baseline y = (height − ascent − descent) / 2 centres the glyph box, because
            // ascent is negative. For example, height 48, ascent −10 and descent 3 give (48 + 10 −
            // 3) / 2 = 27.5.
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        }
    }
}
