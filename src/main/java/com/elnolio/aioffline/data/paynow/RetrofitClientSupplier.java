package com.elnolio.aioffline.data.paynow;

import T1.a_2;

public final class RetrofitClientSupplier implements a_2 {
    @Override
    public final Object invoke() {
        // Calls provideRetrofit$lambda$3 anew on every invoke; nothing is cached in this class.
        return RetrofitClient.provideRetrofit$lambda$3();
    }
}
