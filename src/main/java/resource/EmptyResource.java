package resource;

/**
 * A {@link ResourceTransition} that never handles the resource itself,
 * together with a {@link TransitionFactory} that always hands it out.
 *
 * @param <R> The type of resource.
 */
public class EmptyResource<R> implements ResourceTransition<R> {
    /**
     * One shared instance serves every resource type. The cast is sound because it holds no R
     * value.
     */
    static final EmptyResource<?> EMPTY = new EmptyResource<Object>();
    private static final TransitionFactory<?> FACTORY = new EmptyResourceFactory<Object>();

    /**
     * Get the shared factory that always returns the empty transition.
     */
    @SuppressWarnings("unchecked")
    public static <R> TransitionFactory<R> getFactory() {
        return (TransitionFactory<R>) FACTORY;
    }

    @Override
    public boolean transition(R newResource, ResourceTransition.Adapter adapter) {
        // Always false, so it never reports the resource as handled.
        return false;
    }

    public static class EmptyResourceFactory<R> implements TransitionFactory<R> {
        @SuppressWarnings("unchecked")
        @Override
        public ResourceTransition<R> build(com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
            // Data source and first-resource flag are ignored. Every call returns the same shared
            // instance.
            return (ResourceTransition<R>) EMPTY;
        }
    }
}
