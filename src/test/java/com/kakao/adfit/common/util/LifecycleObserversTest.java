/*
 * Tests the destroy and foreground lifecycle observers against a small Lifecycle. That Lifecycle
 * keeps observers in a list and calls their public methods annotated for the event being sent.
 * Events are delivered only to attached observers, so the tests check what happens before attach,
 * after a one-shot destroy, with repeated events, and after detach.
 */
package com.kakao.adfit.common.util;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import static org.junit.Assert.assertEquals;

public class LifecycleObserversTest {

    /** Dispatches each event to the observers' annotated methods, as the runtime's registry does. */
    static class TestLifecycle extends Lifecycle {
        /**
         * A plain list: adding twice keeps two entries, and remove drops one.
         */
        final List<LifecycleObserver> observers = new ArrayList<>();

        @Override
        public void addObserver(LifecycleObserver observer) {
            observers.add(observer);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            // Always RESUMED, whatever events have been sent.
            return State.RESUMED;
        }

        void send(Event event) throws Exception {
            // Iterates over a copy, so an observer that removes itself during dispatch does not
            // change the list being looped over.
            for (LifecycleObserver observer : new ArrayList<>(observers)) {
                // getMethods() returns only public methods, inherited ones included, so annotated
                // handlers must be public to be called.
                for (Method method : observer.getClass().getMethods()) {
                    OnLifecycleEvent on = method.getAnnotation(OnLifecycleEvent.class);
                    if (on != null && on.value() == event) {
                        method.invoke(observer);
                    }
                }
            }
        }
    }

    @Test
    public void destroyCallsBackOnceAndDetaches() throws Exception {
        TestLifecycle lifecycle = new TestLifecycle();
        List<String> calls = new ArrayList<>();
        DestroyEventObserver observer = new DestroyEventObserver(lifecycle, o -> {
            calls.add("destroy");
            return Unit.INSTANCE;
        });
        // Before attach() the observer is not in the list, so this destroy is not seen.
        lifecycle.send(Lifecycle.Event.ON_DESTROY);
        observer.attach();
        lifecycle.send(Lifecycle.Event.ON_DESTROY);
        lifecycle.send(Lifecycle.Event.ON_DESTROY);
        observer.attach();
        lifecycle.send(Lifecycle.Event.ON_DESTROY);

        // Trace: the first attach and destroy give one call and detach. Later destroys reach no
        // one, and the second attach adds no call, and the list is still empty at the end.
        assertEquals(1, calls.size());
        assertEquals(0, lifecycle.observers.size());
    }

    @Test
    public void foregroundAndBackgroundAlternateUntilDetached() throws Exception {
        TestLifecycle lifecycle = new TestLifecycle();
        List<String> calls = new ArrayList<>();
        ForegroundEventObserver observer = new ForegroundEventObserver(lifecycle,
                o -> { calls.add("fg"); return Unit.INSTANCE; },
                o -> { calls.add("bg"); return Unit.INSTANCE; });
        observer.attach();
        // Trace: the first pause gives nothing, resume gives fg, the repeated resume gives
        // nothing, pause gives bg, and resume gives fg. After detach the pause is not seen.
        lifecycle.send(Lifecycle.Event.ON_PAUSE);
        lifecycle.send(Lifecycle.Event.ON_RESUME);
        lifecycle.send(Lifecycle.Event.ON_RESUME);
        lifecycle.send(Lifecycle.Event.ON_PAUSE);
        lifecycle.send(Lifecycle.Event.ON_RESUME);
        observer.detach();
        lifecycle.send(Lifecycle.Event.ON_PAUSE);

        assertEquals("[fg, bg, fg]", calls.toString());
    }
}
