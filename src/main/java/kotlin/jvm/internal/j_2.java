/*
 * Subclass of i_2 whose constructors all reach i_2's six-argument constructor; the first two
 * supply c_2.NO_RECEIVER as the receiver.
 */
package kotlin.jvm.internal;

public class j_2 extends i_2 {
    public j_2(int arity, a4.d_2 owner, String name, String signature) {
        // Flags are 1 when owner is not an a4.c_2 and 0 when it is.
        this(arity, c_2.NO_RECEIVER, ((d_2)owner).a(), name, signature, !(owner instanceof a4.c_2) ? 1 : 0);
    }

    public j_2(int arity, Class owner, String name, String signature, int flags) {
        super(arity, c_2.NO_RECEIVER, owner, name, signature, flags);
    }

    public j_2(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }
}
