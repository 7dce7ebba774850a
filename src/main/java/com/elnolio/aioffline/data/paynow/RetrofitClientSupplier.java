package com.elnolio.aioffline.data.paynow;

import kotlin.jvm.functions.Function0;

public final class RetrofitClientSupplier implements Function0 {
    @Override
    public final Object invoke() {
        // Reads RetrofitClient.retrofit on every invoke; nothing is cached in this class.
        return RetrofitClient.INSTANCE.getRetrofit();
    }
}
