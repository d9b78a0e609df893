/*
 * Base for observers that register on attach and unregister on detach, after which the instance
 * can never be attached again.
 */
package com.kakao.adfit.common.util

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver

internal abstract class LifecycleEventObserver(private val lifecycle: Lifecycle) :
    LifecycleObserver {

    var attached = false
        private set

    var destroyed = false
        private set

    protected fun isDetachedOrDestroyed(): Boolean {
        return !attached || destroyed
    }

    fun attach() {
        if (attached || destroyed) {
            return
        }

        // Set before addObserver, so events dispatched while the observer is being added already
        // pass the subclasses' guard.
        attached = true
        lifecycle.addObserver(this)
    }

    fun detach() {
        if (destroyed) {
            return
        }

        destroyed = true
        if (attached) {
            lifecycle.removeObserver(this)
        }
    }
}
