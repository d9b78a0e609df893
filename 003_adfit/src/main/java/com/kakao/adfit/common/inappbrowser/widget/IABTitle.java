/*
 * A ViewAnimator that switches between a loading label and a page title with slide animations.
 * setTitle writes the text and moves to the complete state, showLoading moves back, and
 * setCurrentState picks the animations for that direction and advances one child.
 */
package com.kakao.adfit.common.inappbrowser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.kakao.adfit.ads.R;

public class IABTitle extends ViewAnimator {

    public static final int STATE_LOADING = 0;
    public static final int STATE_COMPLETE = 1;

    /**
     * Set from the displayed child index on attach, so each state constant also stands for a child
     * index.
     */
    private int currentState;

    TextView titleView;
    TextView loadView;

    public IABTitle(Context context) {
        super(context);
        setupViews();
    }

    public IABTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    private void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.adfit_webview_titleview, this, true);
        titleView = findViewById(R.id.text_for_title);
        loadView = findViewById(R.id.text_for_load);
        loadView.setText(getResources().getString(R.string.adfit_iab_label_for_request_web));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        currentState = getDisplayedChild();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setCurrentState(int state) {
        // Repeated requests return here; otherwise showNext would still advance and show the other
        // child.
        if (state == currentState) {
            return;
        }
        currentState = state;

        if (state == STATE_COMPLETE) {
            setInAnimation(getContext(), R.anim.adfit_slide_in_done_text);
            setOutAnimation(getContext(), R.anim.adfit_slide_out_start_text);
        } else if (state == STATE_LOADING) {
            setInAnimation(getContext(), R.anim.adfit_slide_in_start_text);
            setOutAnimation(getContext(), R.anim.adfit_slide_out_done_text);
        }

        // showNext wraps past the last child, so each state change steps once through the
        // children.
        showNext();
    }

    public void setTitle(String title) {
        titleView.setText(title);
        setCurrentState(STATE_COMPLETE);
    }

    public void showLoading() {
        setCurrentState(STATE_LOADING);
    }
}
