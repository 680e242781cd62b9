/*
 * TextView that draws its text twice on each frame. The first pass draws a stroke of strokeWidth
 * pixels in strokeColor. The second pass draws the fill in the view's own colors on top of it,
 * which gives outlined text.
 */
package com.velbevan.ezadsystem;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

/**
 * 테투리가 들어간 텍스트 뷰.
 */
class OutlinedTextView extends TextView {
    final StoreDialog owner;

    int strokeWidth = 2;
    int strokeColor = Color.BLACK;

    public OutlinedTextView(StoreDialog owner, Context context, int strokeWidth, int strokeColor) {
        super(context);

        this.owner = owner;

        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The colors are saved first because setTextColor replaces them. Restoring them before the
        // second pass keeps the fill in the original color.
        ColorStateList states = getTextColors();
        getPaint().setStyle(Paint.Style.STROKE);
        getPaint().setStrokeWidth(strokeWidth);
        setTextColor(strokeColor);
        super.onDraw(canvas);

        getPaint().setStyle(Paint.Style.FILL);
        setTextColor(states);
        super.onDraw(canvas);
    }
}
