package com.elnolio.aioffline.viewmodel;

import T1.a_2;

public final class ChatViewModelSupplier implements a_2 {
    @Override
    public final Object invoke() {
        // Delegates to noOpResult$lambda$0 on every call; this class holds no state of its own.
        return ChatViewModel.noOpResult$lambda$0();
    }
}
