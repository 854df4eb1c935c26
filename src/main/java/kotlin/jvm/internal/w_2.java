/*
 * Cast helpers that check an object's type and, on a mismatch, throw ClassCastException with a
 * message of the form X cannot be cast to Y. Every throw goes through g, which first passes the
 * exception to l_2.j with this class's name. d maps an object to a function arity, and e and b use
 * it to check a requested arity.
 */
package kotlin.jvm.internal;

import java.util.List;

public class w_2 {
    private static <T extends Throwable> T f(T throwable) {
        return l_2.j(throwable, w_2.class.getName());
    }

    public static void h(Object argument, String requestedClassName) {
        String argumentClassName;
        // A null argument appears as the word null in the message, rather than failing on
        // getClass.
        if (argument == null) {
            argumentClassName = "null";
        } else {
            argumentClassName = argument.getClass().getName();
        }

        i(argumentClassName + " cannot be cast to " + requestedClassName);
    }

    public static void i(String message) {
        throw g(new ClassCastException(message));
    }

    public static ClassCastException g(ClassCastException e) {
        throw (ClassCastException)f(e);
    }

    public static List a(Object obj) {
        // Instances of y3.a_2 are rejected with a MutableList cast failure; everything else goes
        // to the plain cast in c.
        if (obj instanceof y3.a_2) {
            h(obj, "kotlin.collections.MutableList");
        }

        return c(obj);
    }

    public static List c(Object obj) {
        try {
            return (List)obj;
        } catch (ClassCastException e) {
            throw g(e);
        }
    }

    public static int d(Object obj) {
        // h_2 instances report their own arity. Otherwise the x3 types are tested in order and the
        // first match wins, so x3.p_2 gives 2 and x3.b_2 gives 10; an object matching none gives
        // -1.
        if (obj instanceof h_2) {
            return ((h_2)obj).getArity();
        } else if (obj instanceof x3.a_2) {
            return 0;
        } else if (obj instanceof x3.l_2) {
            return 1;
        } else if (obj instanceof x3.p_2) {
            return 2;
        } else if (obj instanceof x3.q_2) {
            return 3;
        } else if (obj instanceof x3.r_2) {
            return 4;
        } else if (obj instanceof x3.s_2) {
            return 5;
        } else if (obj instanceof x3.t_2) {
            return 6;
        } else if (obj instanceof x3.u_2) {
            return 7;
        } else if (obj instanceof x3.v_2) {
            return 8;
        } else if (obj instanceof x3.w_2) {
            return 9;
        } else if (obj instanceof x3.b_2) {
            return 10;
        } else if (obj instanceof x3.c_2) {
            return 11;
        } else if (obj instanceof x3.d_2) {
            return 12;
        } else if (obj instanceof x3.e_2) {
            return 13;
        } else if (obj instanceof x3.f_2) {
            return 14;
        } else if (obj instanceof x3.g_2) {
            return 15;
        } else if (obj instanceof x3.h_2) {
            return 16;
        } else if (obj instanceof x3.i_2) {
            return 17;
        } else if (obj instanceof x3.j_2) {
            return 18;
        } else if (obj instanceof x3.k_2) {
            return 19;
        } else if (obj instanceof x3.m_2) {
            return 20;
        } else if (obj instanceof x3.n_2) {
            return 21;
        } else {
            return obj instanceof x3.o_2 ? 22 : -1;
        }
    }

    public static boolean e(Object obj, int arity) {
        return obj instanceof n3.c_2 && d(obj) == arity;
    }

    public static Object b(Object obj, int arity) {
        // null passes and is returned. Any other object must be an n3.c_2 whose arity from d
        // matches; for example, an x3.l_2 checked against arity 2 fails with a message naming
        // kotlin.jvm.functions.Function2.
        if (obj != null && !e(obj, arity)) {
            h(obj, "kotlin.jvm.functions.Function" + arity);
        }

        return obj;
    }
}
