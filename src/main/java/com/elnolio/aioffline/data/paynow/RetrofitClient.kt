package com.elnolio.aioffline.data.paynow

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val BASE_URL = "https://your-deployed-backend.com/"

    /**
     * Built once on first use and shared; Kotlin's lazy is synchronized, so concurrent first calls
     * get one instance.
     */
    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            //This will let the API parse JSON into our Kotlin Data Classes
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val paynowApiService : PaynowApiService by lazy {
        retrofit.create(PaynowApiService::class.java)
    }

}
