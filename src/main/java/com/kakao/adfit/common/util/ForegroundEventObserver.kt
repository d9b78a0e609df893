/*
 * Tracks whether the lifecycle sits between resume and pause, firing the foreground callback on
 * entering and the background callback on leaving; events are ignored before attach and after
 * destroy.
 */
package com.kakao.adfit.common.util

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.OnLifecycleEvent

/**
 * Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_PAUSE 이벤트가 발생했을때 콜백을 호출한다.
 */
internal class ForegroundEventObserver(
    lifecycle: Lifecycle,
    private val onForegroundCallback: (LifecycleEventObserver) -> Unit,
    private val onBackgroundCallback: (LifecycleEventObserver) -> Unit
) : LifecycleEventObserver(lifecycle) {

    var foreground = false
        private set

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    @Suppress("unused")
    fun onResume() {
        // The flag check keeps a repeated resume from firing the foreground callback twice.
        if (isDetachedOrDestroyed() || foreground) {
            return
        }

        foreground = true
        onForegroundCallback(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    @Suppress("unused")
    fun onPause() {
        // Likewise, a pause without a prior resume fires nothing.
        if (isDetachedOrDestroyed() || !foreground) {
            return
        }

        foreground = false
        onBackgroundCallback(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    @Suppress("unused")
    fun onDestroy() {
        // Detaching only stops further callbacks; foreground keeps its last value.
        detach()
    }
}
