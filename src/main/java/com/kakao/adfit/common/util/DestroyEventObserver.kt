/*
 * Invokes the given callback once when the lifecycle is destroyed, but only if attach was called
 * beforehand.
 */
package com.kakao.adfit.common.util

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.OnLifecycleEvent

/**
 * Lifecycle.Event.ON_DESTROY 이벤트가 발생했을때 콜백을 1회 호출한다.
 */
internal class DestroyEventObserver(
    lifecycle: Lifecycle,
    private val onDestroyCallback: (LifecycleEventObserver) -> Unit
) : LifecycleEventObserver(lifecycle) {

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    @Suppress("unused")
    fun onDestroy() {
        if (isDetachedOrDestroyed()) {
            return
        }

        onDestroyCallback(this)

        // Marks this observer destroyed and unregisters it, so any later call returns early at the
        // guard.
        detach()
    }
}
