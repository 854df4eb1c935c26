/*
 * Static facade whose methods each forward to one shared u_2 instance, chosen once when the class
 * loads.
 */
package kotlin.jvm.internal;

public class t_2 {
    private static final u_2 a;
    private static final a4.c_2[] b;

    public static a4.d_2 c(Class javaClass) {
        return a.c(javaClass, "");
    }

    public static a4.c_2 b(Class javaClass) {
        return a.b(javaClass);
    }

    public static String f(m_2 lambda) {
        return a.f(lambda);
    }

    public static String e(h_2 lambda) {
        return a.e(lambda);
    }

    public static a4.e_2 a(i_2 function) {
        return a.a(function);
    }

    public static a4.f_2 d(o_2 property) {
        return a.d(property);
    }

    static {
        // Loads kotlin.reflect.jvm.internal.ReflectionFactoryImpl by name if it is present. If
        // that class is absent, is not a u_2 or cannot be instantiated, a plain u_2 is used
        // instead, so a is never null.
        u_2 impl = null;

        try {
            Class implClass = Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl");
            impl = (u_2)implClass.newInstance();
        } catch (ClassNotFoundException | ClassCastException | InstantiationException | IllegalAccessException ignored) {
        }

        a = (u_2)(impl != null ? impl : new u_2());
        b = new a4.c_2[0];
    }
}
