/*
 * Two static methods that take a finally depth; both bodies are empty.
 */
package kotlin.jvm.internal;

public class k_2 {

    public static void a(int finallyDepth) {
    }

    public static void b(int finallyDepth) {
    }
}
