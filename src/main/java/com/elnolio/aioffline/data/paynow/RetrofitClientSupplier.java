package com.elnolio.aioffline.data.paynow;

import kotlin.jvm.functions.Function0;

public final class RetrofitClientSupplier implements Function0 {
    @Override
    public final Object invoke() {
        // Calls provideRetrofit$lambda$3 anew on every invoke; nothing is cached in this class.
        return RetrofitClient.INSTANCE.getRetrofit();
    }
}
