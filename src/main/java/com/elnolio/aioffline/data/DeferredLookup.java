/*
 * Wraps one of two lookups as a no-argument function: variant 0 takes the target as a
 * ListenerRegistration, removes it and returns Unit, and any other variant takes it as a
 * KnowledgeChunk and returns its getSubjectLower() value.
 */
package com.elnolio.aioffline.data;

import kotlin.jvm.functions.Function0;

import com.google.firebase.firestore.ListenerRegistration;

public final class DeferredLookup implements Function0 {
    // 0 removes a listener registration, any other value works on a knowledge chunk
    public final int variant;
    public final Object target;

    public DeferredLookup(Object target, int variant) {
        this.variant = variant;
        this.target = target;
    }

    private Object lowerSubject() {
        return ((KnowledgeChunk) this.target).getSubjectLower();
    }

    private Object removeRegistration() {
        ((ListenerRegistration) this.target).remove();
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final Object invoke() {
        Object result;
        // The target's runtime type must match the variant, or the cast in the chosen helper
        // throws ClassCastException when invoke runs rather than when the object is built.
        int i = this.variant;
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
