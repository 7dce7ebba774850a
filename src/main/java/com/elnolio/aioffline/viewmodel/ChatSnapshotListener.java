package com.elnolio.aioffline.viewmodel;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;

public final class ChatSnapshotListener implements EventListener {
    public final String chatId;
    public final ChatViewModel viewModel;

    public ChatSnapshotListener(ChatViewModel viewModel, String chatId) {
        this.chatId = chatId;
        this.viewModel = viewModel;
    }

    @Override
    public final void onEvent(Object obj, FirebaseFirestoreException firebaseFirestoreException) {
        // The snapshot is cast without a check and the exception is passed on as is; either may be
        // null when the other is set.
        ChatViewModel.onSessionSnapshot(this.chatId, this.viewModel, (DocumentSnapshot) obj, firebaseFirestoreException);
    }
}
