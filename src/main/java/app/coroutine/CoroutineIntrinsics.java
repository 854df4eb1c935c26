/*
 * Static coroutine entry points that forward to CoroutineIntrinsicsJvm or CoroutineIntrinsicsBase.
 * Each method passes its arguments through unchanged and returns whatever the delegate returns,
 * adding no logic of its own.
 */
package app.coroutine;

import app.flow.Unit;
import function.SuspendFunction2;
import continuation.Continuation;

public final class CoroutineIntrinsics extends CoroutineIntrinsicsBase {
    public static <R, T> Continuation<Unit> createCoroutineUnintercepted(SuspendFunction2<? super R, ? super Continuation<? super T>, ?> block, R r, Continuation<? super T> c) {
        return CoroutineIntrinsicsJvm.createCoroutineUnintercepted(block, r, c);
    }


    public static <T> Continuation<T> intercepted(Continuation<? super T> c) {
        return CoroutineIntrinsicsJvm.intercepted(c);
    }

    public static Object getCoroutineSuspended() {
        return CoroutineIntrinsicsBase.getCoroutineSuspended();
    }
}
