package app.property;

/**
 * Property for float values: the final set unboxes the Float into setFloat, so a null value throws
 * NullPointerException.
 */
public abstract class FloatProperty<T> extends Property<T, Float> {

    public FloatProperty(final String name) {

        super(Float.class, name);
    }

    public abstract void setFloat(final T object, final float value);

    @Override
    public final void set(final T object, final Float value) {

        setFloat(object, value);
        return;
    }
}
