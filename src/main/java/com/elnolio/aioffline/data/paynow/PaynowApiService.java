/*
 * Three Retrofit endpoints written as Kotlin suspend functions, which is why each takes a trailing
 * Continuation: two POST JSON bodies and one GET reads by user id, each returning the raw
 * Response.
 */
package com.elnolio.aioffline.data.paynow;

import kotlin.coroutines.Continuation;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PaynowApiService {
    @POST("api/paynow/initiate-ecocash")
    Object initiateEcoCashPayment(@Body InitiatePaymentRequest initiatePaymentRequest, Continuation<? super Response<InitiatePaymentResponse>> continuation);

    @POST("api/paynow/poll-status")
    Object pollPaymentStatus(@Body PollStatusRequest pollStatusRequest, Continuation<? super Response<PollStatusResponse>> continuation);

    /**
     * Retrofit puts userId into the path segment and URL-encodes it, because encoded is left at
     * its default.
     */
    @GET("api/paynow/subscription-status/{userId}")
    Object getSubscriptionStatus(@Path("userId") String userId, Continuation<? super Response<SubscriptionStatusResponse>> continuation);
}
