/*
 * Adapts two one-argument transforms to Function1, chosen by variant: 0 formats a
 * question-and-reply pair as two labelled lines, and any other value returns the first capture
 * group of a regex match.
 */
package com.elnolio.aioffline.viewmodel;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;

public final class ChatFunctionAdapter implements Function1 {
    // 0 formats a history pair, any other value reads a match result
    public final int variant;

    public ChatFunctionAdapter(int variant) {
        this.variant = variant;
    }

    private static Object formatHistoryPair(Pair pair) {
        // The reply is cut to its first 200 characters; a shorter reply is kept whole.
        return "Student: " + pair.getFirst() + "\nZEXA: " + kotlin.text.StringsKt.take((String) pair.getSecond(), 200);
    }

    private static Object firstGroupText(MatchResult match) {
        // Index 1 is the first capture group, so the regex must define at least one group or
        // get(1) throws.
        return match.getGroupValues().get(1);
    }

    @Override
    public final Object invoke(Object obj) {
        Object result;
        int i = this.variant;
        switch (i) {
            case 0:
                result = formatHistoryPair((Pair) obj);
                break;
            default:
                result = firstGroupText((MatchResult) obj);
                break;
        }
        return result;
    }
}
