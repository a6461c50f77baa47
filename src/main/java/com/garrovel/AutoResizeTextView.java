package com.garrovel;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView whose text size can be shrunk until its text fits a given box.
 */
public class AutoResizeTextView extends TextView {
    static final float MIN_TEXT_SIZE_SP = 8;

    public AutoResizeTextView(Context context) {
        super(context);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Lowers the text size one pixel at a time until the wrapped text is no taller than height, or
     * the smallest size is reached. A box with no size leaves the text as it is.
     */
    public void resizeText(int width, int height) {
        CharSequence text = getText();
        width -= getCompoundPaddingLeft() + getCompoundPaddingRight();
        height -= getCompoundPaddingTop() + getCompoundPaddingBottom();
        if (text == null || text.length() == 0 || width <= 0 || height <= 0) {
            return;
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        float size = getTextSize();
        while (true) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), true);
            if (layout.getHeight() <= height || size - 1 < minSize) {
                break;
            }
            size -= 1;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
