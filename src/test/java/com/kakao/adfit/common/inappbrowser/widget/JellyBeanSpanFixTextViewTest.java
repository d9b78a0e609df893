package com.kakao.adfit.common.inappbrowser.widget;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JellyBeanSpanFixTextViewTest {

    /** A span that breaks text measuring, as the platform bug did. */
    static class BrokenSpan extends MetricAffectingSpan {
        @Override
        public void updateMeasureState(TextPaint paint) {
            throw new IndexOutOfBoundsException("broken span");
        }

        @Override
        public void updateDrawState(TextPaint paint) {
        }
    }

    @Test
    public void measuresAndKeepsTextWhenSpansMakeMeasuringThrow() {
        JellyBeanSpanFixTextView view = new JellyBeanSpanFixTextView(RuntimeEnvironment.getApplication());
        SpannableString text = new SpannableString("Page title");
        text.setSpan(new BrokenSpan(), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);

        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);

        assertEquals("Page title", view.getText().toString());
        assertTrue(view.getMeasuredWidth() > 0);
    }
}
