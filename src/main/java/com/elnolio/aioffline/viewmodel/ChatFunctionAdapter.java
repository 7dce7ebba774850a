package com.elnolio.aioffline.viewmodel;

import T1.l_2;

import b2.d;

public final class ChatFunctionAdapter implements l_2 {
    // 0 formats a history pair, any other value reads a match result
    public final int variant;

    public ChatFunctionAdapter(int variant) {
        this.variant = variant;
    }

    private static Object formatHistoryPair(F1.l_2 pair) {
        return ChatViewModel$startAIGeneration$1.formatHistoryPair$_0$lambda$6(pair);
    }

    private static Object firstGroupText(d match) {
        return ChatViewModel.firstGroupText$lambda$2(match);
    }

    @Override
    public final Object invoke(Object obj) {
        Object result;
        int i = this.variant;
        // Only 0 selects history formatting; any other variant casts the argument as a match and
        // throws ClassCastException on a mismatch.
        switch (i) {
            case 0:
                result = formatHistoryPair((F1.l_2) obj);
                break;
            default:
                result = firstGroupText((d) obj);
                break;
        }
        return result;
    }
}
