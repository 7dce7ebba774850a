package com.elnolio.aioffline.data.paynow;

import kotlin.jvm.functions.Function0;

public final class RetrofitServiceSupplier implements Function0 {
    @Override
    public final Object invoke() {
        // Reads RetrofitClient.paynowApiService on every invoke; nothing is cached in this class.
        return RetrofitClient.INSTANCE.getPaynowApiService();
    }
}
