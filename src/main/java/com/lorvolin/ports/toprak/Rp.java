/*
 * Every method in this class is native. The static initializer calls c$0 when the class is
 * initialised, so c$0 runs before any other member can be used. The private n-prefixed methods are
 * callable only from native code or from inside this class, and the public methods are the ones
 * other classes can call. Some public methods have the same parameter and return types as a
 * private one, for example I1l1 and n27.
 */
package com.lorvolin.ports.toprak;

import android.view.Surface;

public final class Rp {
    /**
     * Final and initialised to null, so Java code cannot reassign it; it reads as null unless
     * native code sets it.
     */
    public static final Rp INSTANCE = null;

    static {
        // Runs once per class loader. If c$0 throws here, initialising the class fails with
        // ExceptionInInitializerError, and later uses of the class get NoClassDefFoundError.
        c$0();
    }

    /**
     * Private and static, so inside this class only the static initializer can reach it without an
     * instance.
     */
    private static native void c$0();

    private final native String n0(String value);

    private final native String n1(String first, String second);

    private final native String n10(String first, String second);

    private final native String n11(String first, String second, String third);

    private final native String n12(String first, String second);

    private final native int n13();

    private final native String n14(String first, String second);

    private final native long n15();

    private final native int n16();

    private final native void n17(boolean first, boolean second);

    private final native void n18(int slot, boolean enabled, int value);

    private final native void n19(boolean enabled);

    private final native void n2(Surface surface);

    private final native void n20(boolean enabled);

    private final native int n21(int index);

    private final native String n22(int index);

    private final native String n23(String value);

    private final native void n24(float[] values);

    private final native void n25(float[] values);

    private final native void n26(boolean flag, float[] values);

    /**
     * Arrays cross the native boundary by reference, so native code can write into the arrays
     * passed here and the caller sees the changes.
     */
    private final native long n27(int[] ids, float[] coords, int count, long time, float[] out);

    private final native int n28(float x, float y);

    private final native void n29(float x, float y, float[] out);

    private final native boolean n3(int slot, boolean fallback);

    private final native void n30(float[] first, float[] second);

    private final native void n31();

    private final native String n32(String value);

    private final native void n4(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4);

    private final native void n5(long time, boolean first, float x1, float y1, boolean second, float x2, float y2);

    private final native void n6(int code, float x, float y, boolean flag);

    private final native void n7(boolean enabled);

    private final native void n8();

    private final native boolean n9();

    public final native void I111();

    public final native String I11I(String value);

    public final native String I11l(String value);

    public final native int I1I1(float x, float y);

    public final native void I1II(float[] first, float[] second);

    public final native void I1Il(float[] values);

    public final native long I1l1(int[] ids, float[] coords, int count, long time, float[] out);

    public final native void I1lI();

    public final native void I1ll(float[] values);

    public final native boolean II11(int slot, boolean fallback);

    public final native long II1I();

    public final native boolean II1l();

    public final native void III1(boolean first, boolean second);

    public final native void IIII(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4);

    public final native String IIIl(String first, String second);

    public final native int IIl1(int index);

    public final native void IIlI();

    public final native void IIll(int slot, boolean enabled, int value);

    public final native void Il11(float x, float y, float[] out);

    public final native String Il1I(String value);

    public final native void Il1l(float[] values);

    public final native String IlI1(String first, String second);

    public final native void IlII(boolean enabled);

    public final native String IlIl();

    public final native String Ill1(String value);

    public final native int IllI();

    public final native String Illl(String value);

    public final native void lII1(boolean enabled);

    public final native void lIII(String value);

    public final native void lIIl(Surface surface);

    public final native int lIlI();
}
