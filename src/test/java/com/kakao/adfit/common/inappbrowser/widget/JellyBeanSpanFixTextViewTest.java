/*
 * Tests that the text view, when text measuring throws because of a span, still measures. It falls
 * back to plain text with the same characters. A line-height span that throws on every call stands
 * in for the failing layout.
 */
package com.kakao.adfit.common.inappbrowser.widget;

import android.text.SpannableString;
import android.text.Spanned;
import android.graphics.Paint;
import android.text.style.LineHeightSpan;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JellyBeanSpanFixTextViewTest {

    /** A span that breaks text measuring, as the platform bug did. */
    static class BrokenSpan implements LineHeightSpan {
        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight,
                Paint.FontMetricsInt fm) {
            // It throws every time, so any measuring attempt that keeps the span fails again.
            throw new IndexOutOfBoundsException("broken span");
        }
    }

    @Test
    public void measuresAndKeepsTextWhenSpansMakeMeasuringThrow() {
        JellyBeanSpanFixTextView view = new JellyBeanSpanFixTextView(RuntimeEnvironment.getApplication());
        SpannableString text = new SpannableString("Page title");
        text.setSpan(new BrokenSpan(), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);

        // An AT_MOST limit of 400 px on both axes.
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);

        // The fallback measures the text as plain text, with the padding the retries put in.
        assertEquals("Page title", view.getText().toString().trim());
        // After the fallback the text is no longer Spanned, so the span that caused the failure is
        // gone.
        assertFalse(view.getText() instanceof Spanned);
        assertTrue(view.getMeasuredWidth() > 0);
    }
}
