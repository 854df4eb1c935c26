/*
 * Offers a null test, a null check that throws NullPointerException with the caller's message and
 * otherwise returns the reference, and a builder that appends name=value pairs after the object's
 * simple class name and adds the closing brace only in toString.
 */
package utils;

/**
 * Null checks and a toString builder of the form {@code Name{key=value, key=value}}.
 */
public class Preconditions {

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    public static ToStringHelper toStringHelper(Object self) {
        return new ToStringHelper(self.getClass().getSimpleName());
    }

    public static final class ToStringHelper {
        private final StringBuilder text;
        /**
         * Empty before the first pair and ", " after it, so add("a", 1).add("b", null) on class P
         * gives P{a=1, b=null}; toString leaves the builder unchanged, so it can be called again
         * or followed by more adds.
         */
        private String separator = "";

        private ToStringHelper(String className) {
            text = new StringBuilder(className).append('{');
        }

        public ToStringHelper add(String name, Object value) {
            text.append(separator).append(name).append('=').append(value);
            separator = ", ";
            return this;
        }

        @Override
        public String toString() {
            return text + "}";
        }
    }
}
