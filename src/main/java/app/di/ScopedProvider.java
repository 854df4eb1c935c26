package app.di;

import m3.a_2;

/** Does the caching on an instance of a scoped binding. */
public final class ScopedProvider<T> implements a_2<T> {

    /**
     * Uninitialized value sentinel which implies that this provider has not
     * been yet fetched.
     */
    @SuppressWarnings("unchecked")
    private static final Object UNINITIALIZED = (Object) new Object();

    /** Stores the value of the delegate if it has been fetched yet. */
    private volatile Object instance = UNINITIALIZED;

    /**
     * The provider which this object will call into if it has not been fetched
     * yet.
     */
    private volatile a_2<T> provider;

    /**
     * Instances come only from of(). A null delegate fails immediately with AssertionError.
     */
    private ScopedProvider(a_2<T> provider) {
        if (provider == null) {
            throw new AssertionError();
        }
        this.provider = provider;
    }

    @SuppressWarnings("unchecked")
    @Override public T get() {
        // Double-checked locking. The volatile field lets reads after the first fetch skip the
        // lock and still see a fully published value.
        Object result = instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    // If the delegate throws, instance stays UNINITIALIZED and the delegate is
                    // kept, so the next get() retries.
                    result = provider.get();

                    /*
                     * This should hold by the nature of this class if
                     * the object graph is a DAG and this method is called from
                     * an external consumer. However, not throwing an error below
                     * does not prevent an infinite loop from occurring if the
                     * object graph contains a cycle since there will be a
                     * stack overflow before |get()| can return.
                     */
                    instance = checkRecursiveResult(instance, result);

                    // The delegate is released once the value is cached. It is only read while
                    // instance is UNINITIALIZED.
                    provider = null;
                }
            }
        }
        return (T) result;
    }

    /**
     * If the instance was already set when the delegate returned, get() was
     * called recursively. Throws if that value differs from the newly fetched
     * one; otherwise returns the newly fetched one.
     */
    public static Object checkRecursiveResult(Object currentResult,
                                              Object possibleNewResult) {

        // A recursive call that produced the very same object is accepted.
        boolean initializedDuringFetch = currentResult != UNINITIALIZED;
        boolean differentResultDuringFetch = currentResult != possibleNewResult;
        if (initializedDuringFetch && differentResultDuringFetch) {
            throw new IllegalStateException("Scoped provider was invoked"
                    + " recursively returning different results" + ":"
                    + " " + currentResult + " & " + possibleNewResult + "."
                    + " This is likely due" + " to a circular dependency.");
        }

        return possibleNewResult;
    }

    /**
     * Returns {@code provider} if it already caches its value, otherwise a
     * provider that caches the value of {@code provider}.
     */
    public static <P extends a_2<T>, T> a_2<T> of(P provider) {
        Preconditions.checkNotNull(provider);
        // Returns an existing ScopedProvider as is, so values are never wrapped and cached twice.
        if (provider instanceof ScopedProvider) {
            return provider;
        }
        return new ScopedProvider<T>(provider);
    }
}
