package com.elnolio.aioffline.data.paynow;

import T1.a_2;

public final class RetrofitServiceSupplier implements a_2 {
    @Override
    public final Object invoke() {
        // Calls providePaynowApiService$lambda$1 anew on every invoke; nothing is cached in this
        // class.
        return RetrofitClient.providePaynowApiService$lambda$1();
    }
}
