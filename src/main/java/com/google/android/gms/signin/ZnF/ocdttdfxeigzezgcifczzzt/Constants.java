/*
 * Groups eight fixed public int values as compile-time constants in a final class, so code that
 * reads them has the values inlined by the Java compiler.
 */
package com.google.android.gms.signin.ZnF.ocdttdfxeigzezgcifczzzt;

public final class Constants {
    // ===== Obfuscated Constants =====
    public static final int CONSTANT_1 = 1347557564;
    public static final int CONSTANT_2 = 1567600127;
    public static final int CONSTANT_3 = 1137623534;
    public static final int CONSTANT_4 = -1269617751;
    public static final int CONSTANT_5 = 175536455;
    public static final int CONSTANT_6 = 1705985523;
    public static final int CONSTANT_7 = -88396683;
    public static final int CONSTANT_8 = 1991785959;
}
