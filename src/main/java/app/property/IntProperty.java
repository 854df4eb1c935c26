package app.property;

/**
 * Integer counterpart of FloatProperty: set passes intValue of the boxed value to setInt, so a
 * null value throws NullPointerException.
 */
public abstract class IntProperty<T> extends Property<T, Integer> {

    public IntProperty(final String name) {

        super(Integer.class, name);
    }

    public abstract void setInt(final T object, final int value);

    @Override
    public final void set(final T object, final Integer value) {

        setInt(object, value.intValue());
    }
}
