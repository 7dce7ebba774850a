package com.elnolio.aioffline.data;

import T1.a_2;

import com.google.firebase.firestore.ListenerRegistration;

public final class DeferredLookup implements a_2 {
    // 0 removes a listener registration, any other value works on a knowledge chunk
    public final int variant;
    public final Object target;

    public DeferredLookup(Object target, int variant) {
        this.variant = variant;
        this.target = target;
    }

    private Object lowerSubject() {
        // Throws ClassCastException if target is not a KnowledgeChunk, so the variant and the
        // target type must agree.
        return KnowledgeChunk.lowerSubjectOf((KnowledgeChunk) this.target);
    }

    private Object removeRegistration() {
        return SubscriptionRepository$observeSubscriptionStatus$1.removeRegistration((ListenerRegistration) this.target);
    }

    @Override
    public final Object invoke() {
        Object result;
        int i = this.variant;
        // Only 0 selects registration removal; every other variant, negatives included, falls
        // through to the knowledge chunk path.
        switch (i) {
            case 0:
                result = removeRegistration();
                break;
            default:
                result = lowerSubject();
                break;
        }
        return result;
    }
}
