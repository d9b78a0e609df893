/*
 * A two-child ViewAnimator that switches between a loading label and the page title with slide
 * animations. currentState records which state should be shown: setTitle moves to STATE_DONE and
 * showStartState to STATE_START, and each animates only when the state actually changes.
 */
package com.kakao.adfit.common.inappbrowser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.kakao.adfit.ads.R;

public class IABTitle extends ViewAnimator
{
    public static final int STATE_START = 0;
    public static final int STATE_DONE = 1;

    private int currentState;

    TextView titleView;
    TextView loadingView;

    public IABTitle(Context context)
    {
        super(context);
        initViews();
    }

    public IABTitle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    private void initViews()
    {
        LayoutInflater factory = LayoutInflater.from(getContext());
        factory.inflate(R.layout.adfit_webview_titleview, this, true);

        titleView = (TextView) findViewById(R.id.text_for_title);
        loadingView = (TextView) findViewById(R.id.text_for_load);
        // The loading child always shows the same string resource text.
        loadingView.setText(getResources().getString(R.string.label_for_request_web));
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Syncs the state with the child actually displayed at attach time; before that it starts
        // at 0, which is STATE_START.
        currentState = getDisplayedChild();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    /**
     * 현재 상태를 설정한다.
     *
     * @param toState 현재 상태값
     */
    public void setCurrentState(int toState)
    {
        // Repeated calls for the same state do nothing, so a second setTitle changes the text
        // without animating.
        if (toState == currentState)
            return;

        currentState = toState;

        if (toState == STATE_DONE)
        {
            setInAnimation(getContext(), R.anim.adfit_slide_in_done_text);
            setOutAnimation(getContext(), R.anim.adfit_slide_out_start_text);
        }
        else if (toState == STATE_START)
        {
            setInAnimation(getContext(), R.anim.adfit_slide_in_start_text);
            setOutAnimation(getContext(), R.anim.adfit_slide_out_done_text);
        }

        // showNext steps to the next child and wraps at the end; the early return above keeps the
        // two children alternating in step with currentState.
        showNext();
    }

    public void setTitle(String title)
    {
        titleView.setText(title);
        setCurrentState(STATE_DONE);
    }

    public void showStartState()
    {
        setCurrentState(STATE_START);
    }
}
