/*
 * Shows either a page title or a loading label in one animated view, sliding between them when the
 * state changes. setTitle fills the title view and moves to state 1, and showLoadState moves to
 * state 0. The loading label text is set once, when the view is built.
 */
package com.kakao.adfit.common.inappbrowser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.kakao.adfit.ads.R;

public class IABTitle extends ViewAnimator {

    private int currentState;

    TextView titleText;
    TextView loadText;

    public IABTitle(Context context) {
        super(context);
        init();
    }

    public IABTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors run this, so the two child views exist before setTitle is called.
     * Inflating with attachToRoot true makes the layout's views children of this animator.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.adfit_webview_titleview, this, true);
        titleText = (TextView) findViewById(R.id.text_for_title);
        loadText = (TextView) findViewById(R.id.text_for_load);
        loadText.setText(getResources().getString(R.string.adfit_iab_label_for_request_web));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attach takes the state of the displayed child: 0 loading, 1 title.
        currentState = getDisplayedChild();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * A repeated state returns early, so calling setTitle again only changes the text, with no
     * animation. Otherwise showNext advances one child, which switches between the views when the
     * animator holds two.
     */
    public void setCurrentState(int state) {
        if (state == currentState) {
            return;
        }
        currentState = state;
        if (state == 1) {
            setInAnimation(getContext(), R.anim.adfit_slide_in_done_text);
            setOutAnimation(getContext(), R.anim.adfit_slide_out_start_text);
        } else if (state == 0) {
            setInAnimation(getContext(), R.anim.adfit_slide_in_start_text);
            setOutAnimation(getContext(), R.anim.adfit_slide_out_done_text);
        }
        showNext();
    }

    public void setTitle(String title) {
        titleText.setText(title);
        setCurrentState(1);
    }

    public void showLoadState() {
        setCurrentState(0);
    }
}
