/*
 * Singleton with two native string getters; the static block loads llama_wrapper before either can
 * run.
 */
package com.elnolio.aioffline.util;

public final class NativeKeys {
    public static final NativeKeys INSTANCE = new NativeKeys();

    private NativeKeys() {
    }

    static {
        System.loadLibrary("llama_wrapper");
    }

    public final native String getPaynowId();

    public final native String getPaynowKey();
}
