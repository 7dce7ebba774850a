package com.elnolio.aioffline.viewmodel;

import kotlin.jvm.functions.Function0;

public final class ChatViewModelSupplier implements Function0 {
    @Override
    public final Object invoke() {
        // A no-op that answers Unit on every call; this class holds no state of its own.
        return kotlin.Unit.INSTANCE;
    }
}
