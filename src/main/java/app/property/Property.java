/*
 * Named accessor for a V on objects of type T; get must be implemented, and set throws
 * UnsupportedOperationException unless overridden.
 */
package app.property;

public abstract class Property<T, V> {

    private final String name;

    public Property(final Class<V> type, final String name) {

        this.name = name;
    }

    public abstract V get(final T object);

    public void set(final T object, final V value) {

        throw new UnsupportedOperationException("Property " + getName() + " is read-only");
    }

    public String getName() {

        return name;
    }
}
