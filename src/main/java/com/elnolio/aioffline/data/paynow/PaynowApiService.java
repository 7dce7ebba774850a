package com.elnolio.aioffline.data.paynow;

import C2.I_2;

import E2.a_2;
import E2.f;
import E2.o_2;
import E2.s_2;

import K1.e;

public interface PaynowApiService {
    @o_2("api/paynow/initiate-ecocash")
    Object initiateEcoCashPayment(@a_2 InitiatePaymentRequest initiatePaymentRequest, e<? super I_2<InitiatePaymentResponse>> continuation);

    @o_2("api/paynow/poll-status")
    Object pollPaymentStatus(@a_2 PollStatusRequest pollStatusRequest, e<? super I_2<PollStatusResponse>> continuation);

    /**
     * The userId argument is substituted into the {userId} placeholder of the path.
     */
    @f("api/paynow/subscription-status/{userId}")
    Object getSubscriptionStatus(@s_2("userId") String userId, e<? super I_2<SubscriptionStatusResponse>> continuation);
}
