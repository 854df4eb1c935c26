/*
 * Static facade in which every method forwards its arguments unchanged to the same-named static
 * method on q_2, p_2, o_2, i_2, h_2 or s_2, and returns that result. It adds no checks or
 * conversions of its own, so callers can reach the whole set through one class. Trailing int and
 * Object parameters are passed through as given, so any meaning they carry is decided by the
 * target method.
 */
package c4;

import java.io.IOException;
import java.util.List;

public final class g_2 extends s_2 {

	/**
	 * Any IOException from h_2.a propagates to the caller unchanged.
	 */
	public static final <T> void a(Appendable appendable, T element,
			x3.l_2<? super T, ? extends CharSequence> transform)
			throws IOException {
		h_2.a(appendable, element, transform);
	}

	public static final String b0(String str, CharSequence chars) {
		return q_2.b0(str, chars);
	}

	public static final String c0(String str, CharSequence chars) {
		return q_2.c0(str, chars);
	}

	public static final String e(String str, String str2, int i, Object obj) {
		return i_2.e(str, str2, i, obj);
	}

	/**
	 * The boxed Integer and Long return types let the callee return null, and that value is passed
	 * straight through.
	 */
	public static final Integer f(String str) {
		return o_2.f(str);
	}

	public static final List g0(CharSequence charSequence, char[] cArr, boolean z, int i, int i2, Object obj) {
		return q_2.g0(charSequence, cArr, z, i, i2, obj);
	}

	public static final Long h(String str) {
		return o_2.h(str);
	}

	public static final boolean k(String str, String str2, boolean z, int i, Object obj) {
		return p_2.k(str, str2, z, i, obj);
	}

	public static final boolean l(String str, String str2, boolean z) {
		return p_2.l(str, str2, z);
	}

	public static final String n0(String str, char c, String str2, int i, Object obj) {
		return q_2.n0(str, c, str2, i, obj);
	}

	public static final boolean o(String str, int i, String str2, int i2, int i3, boolean z, int i4, Object obj) {
		return p_2.o(str, i, str2, i2, i3, z, i4, obj);
	}

	public static final CharSequence o0(CharSequence charSequence) {
		return q_2.o0(charSequence);
	}

	public static final String p(CharSequence repeat, int n) {
		return p_2.p(repeat, n);
	}

	/**
	 * g_2 extends s_2 and redeclares p0 with the same signature, which hides the inherited method.
	 * The explicit s_2 qualifier sends the call to the superclass method instead of back into this
	 * one.
	 */
	public static final String p0(String str, int i) {
		return s_2.p0(str, i);
	}

	public static final String s(String str, char c, char c2, boolean z, int i, Object obj) {
		return p_2.s(str, c, c2, z, i, obj);
	}

	public static final String t(String str, String str2, String str3, boolean z, int i, Object obj) {
		return p_2.t(str, str2, str3, z, i, obj);
	}

	public static final boolean u(String str, String str2, int i, boolean z) {
		return p_2.u(str, str2, i, z);
	}

	public static final boolean v(String str, String str2, boolean z) {
		return p_2.v(str, str2, z);
	}

	public static final boolean w(String str, String str2, int i, boolean z, int i2, Object obj) {
		return p_2.w(str, str2, i, z, i2, obj);
	}

	public static final boolean x(String str, String str2, boolean z, int i, Object obj) {
		return p_2.x(str, str2, z, i, obj);
	}

	/**
	 * The methods from here on take CharSequence receivers, and all of them forward to q_2.
	 */
	public static final boolean A(CharSequence str, CharSequence suffix,
			boolean ignoreCase) {
		return q_2.A(str, suffix, ignoreCase);
	}

	public static final boolean B(CharSequence str, char suffix, boolean ignoreCase, int n,
			Object obj) {
		return q_2.B(str, suffix, ignoreCase, n, obj);
	}

	public static final boolean C(CharSequence str, CharSequence suffix,
			boolean ignoreCase, int n, Object obj) {
		return q_2.C(str, suffix, ignoreCase, n, obj);
	}

	public static final int M(CharSequence charSequence, char c, int i, boolean z, int i2, Object obj) {
		return q_2.M(charSequence, c, i, z, i2, obj);
	}

	public static final int N(CharSequence charSequence, String str, int i, boolean z, int i2, Object obj) {
		return q_2.N(charSequence, str, i, z, i2, obj);
	}

	public static final int R(CharSequence charSequence, char c, int i, boolean z, int i2, Object obj) {
		return q_2.R(charSequence, c, i, z, i2, obj);
	}

	public static final int S(CharSequence charSequence, String str, int i, boolean z, int i2, Object obj) {
		return q_2.S(charSequence, str, i, z, i2, obj);
	}

}
