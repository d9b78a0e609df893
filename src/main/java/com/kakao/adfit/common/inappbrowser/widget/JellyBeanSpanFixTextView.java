/*
 * Keeps a TextView from crashing on spanned text by catching exceptions in onMeasure, setText and
 * onKeyDown. A failed measure goes to remeasureSafely. It inserts spaces around spans until a
 * measure passes, then removes those spaces one by one, putting each back if measuring without it
 * throws. If that path throws too, the text is cleared and measured empty. Each retry sets the
 * text on this view, so the shown text can differ from what the caller set.
 */
package com.kakao.adfit.common.inappbrowser.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 젤리빈에서 발생하는 span 버그 픽스.
 */
public class JellyBeanSpanFixTextView extends TextView {

    /**
     * constructors
     */
    public JellyBeanSpanFixTextView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    public JellyBeanSpanFixTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public JellyBeanSpanFixTextView(final Context context) {
        super(context);
    }

    /**
     * Retries measuring with spaces around spans, falling back to plain or empty text.
     */
    @SuppressLint("WrongCall")
    private void remeasureSafely(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Any exception from the span path lands here and gives up the text entirely. A second
        // failure is dropped.
        try {
            final CharSequence currentText = this.getText();
            if (currentText instanceof Spanned) {
                // The spaces are inserted into this copy of the text.
                final SpannableStringBuilder buffer = new SpannableStringBuilder(currentText);
                measureSpannable(buffer, widthMeasureSpec, heightMeasureSpec);
            } else {
                measurePlainText(widthMeasureSpec, heightMeasureSpec);
            }
        } catch (final Exception e) {
            try {
                this.setText("");
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } catch (final Exception e2) {
            }
        }
    }

    private void measureSpannable(final SpannableStringBuilder buffer, final int widthMeasureSpec,
            final int heightMeasureSpec) {
        final SpanFixResult spanFixResult = insertSpaceAroundSpans(buffer, widthMeasureSpec,
                heightMeasureSpec);
        if (spanFixResult.applied) {
            removeExtraSpaces(widthMeasureSpec, heightMeasureSpec, buffer, spanFixResult);
        } else {
            measurePlainText(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private SpanFixResult insertSpaceAroundSpans(final SpannableStringBuilder buffer,
            final int widthMeasureSpec, final int heightMeasureSpec) {
        // The loop stops at the first span whose added spaces let the measure pass, so later spans
        // stay unchanged. If every measure fails, the view's text already holds the spaced buffer,
        // and that text is what the caller then measures as a plain string.
        final Object[] spans = buffer.getSpans(0, buffer.length(), Object.class);
        final List<Object> startSpans = new ArrayList<Object>(spans.length);
        final List<Object> endSpans = new ArrayList<Object>(spans.length);
        for (final Object span : spans) {
            final int start = buffer.getSpanStart(span);
            // start - 1 is the character before the span. A span at offset 0 gives -1, which
            // counts as needing a space.
            if (needsSpaceAt(buffer, start - 1)) {
                buffer.insert(start, " ");
                startSpans.add(span);
            }
            // The end is read after the first insert, so it reflects any shift that insert caused.
            final int end = buffer.getSpanEnd(span);
            if (needsSpaceAt(buffer, end)) {
                buffer.insert(end, " ");
                endSpans.add(span);
            }
            try {
                measureText(buffer, widthMeasureSpec, heightMeasureSpec);
                return SpanFixResult.of(startSpans, endSpans);
            } catch (final IndexOutOfBoundsException e) {
            }
        }
        return SpanFixResult.empty();
    }

    /**
     * Out-of-range offsets count as needing a space, so text edges always get one. Only an
     * existing ' ' prevents an insert. For example, "a b" at offset 1 returns false.
     */
    private boolean needsSpaceAt(final CharSequence cs, final int offset) {
        if ((offset < 0) || (offset >= cs.length())) {
            return true;
        }
        return (cs.charAt(offset) != ' ');
    }

    @SuppressLint("WrongCall")
    private void measureText(final CharSequence buffer, final int widthMeasureSpec,
            final int heightMeasureSpec) {
        this.setText(buffer);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @SuppressLint("WrongCall")
    private void removeExtraSpaces(final int widthMeasureSpec, final int heightMeasureSpec,
            final SpannableStringBuilder buffer, final SpanFixResult spannableResult) {
        // End spaces are removed first, each found at its span's end. A removal that makes the
        // measure throw is undone, which leaves one extra space.
        for (final Object span : spannableResult.endSpans) {
            final int start = buffer.getSpanEnd(span);
            buffer.delete(start, start + 1);
            try {
                measureText(buffer, widthMeasureSpec, heightMeasureSpec);
            } catch (final IndexOutOfBoundsException e) {
                // 대안 없어서.. --;;; 그래도 공백 하나더 추가된 것 뿐.
                buffer.insert(start, " ");
            }
        }
        // This stays true when there are no start spans or the last removal was undone, so the
        // buffer gets one final measure. A success after an earlier undo skips it, because that
        // success already measured the buffer.
        boolean needMeasure = true;
        for (final Object span : spannableResult.startSpans) {
            final int start = buffer.getSpanStart(span);
            // The space inserted for a start span sits at start - 1.
            buffer.delete(start - 1, start);
            try {
                measureText(buffer, widthMeasureSpec, heightMeasureSpec);
                needMeasure = false;
            } catch (final IndexOutOfBoundsException e) {
                // 대안 없어서.. --;;; 그래도 공백 하나더 추가된 것 뿐.
                needMeasure = true;
                buffer.insert(start - 1, " ");
            }
        }
        if (needMeasure) {
            this.setText(buffer);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void measurePlainText(final int widthMeasureSpec, final int heightMeasureSpec) {
        measureText(getText().toString(), widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * If the framework throws on the given text, the text is set again as a plain string, which
     * drops its spans. A null value becomes an empty string.
     */
    @Override
    @SuppressLint("NewApi")
    public void setText(final CharSequence text, final BufferType type) {
        try {
            super.setText(text, type);
        } catch (final Exception e) {
            super.setText(text != null ? text.toString() : "", type);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (final Exception e) {
            remeasureSafely(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A key handler that throws reports the key as not handled instead of passing the
        // exception on.
        try {
            return super.onKeyDown(keyCode, event);
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Span fix result.
     */
    private static class SpanFixResult {

        /**
         * When applied is false, both lists are null. measureSpannable reads the lists only after
         * checking applied.
         */
        public final boolean applied;
        public final List<Object> startSpans;
        public final List<Object> endSpans;

        public static SpanFixResult of(final List<Object> startSpans, final List<Object> endSpans) {
            return new SpanFixResult(true, startSpans, endSpans);
        }

        public static SpanFixResult empty() {
            return new SpanFixResult(false, null, null);
        }

        private SpanFixResult(final boolean applied, final List<Object> startSpans,
                final List<Object> endSpans) {
            this.applied = applied;
            this.startSpans = startSpans;
            this.endSpans = endSpans;
        }
    }
}
