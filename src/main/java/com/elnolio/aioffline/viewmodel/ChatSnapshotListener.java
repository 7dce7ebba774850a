package com.elnolio.aioffline.viewmodel;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;

public final class ChatSnapshotListener implements EventListener<DocumentSnapshot> {
    public final String chatId;
    public final ChatViewModel viewModel;

    public ChatSnapshotListener(ChatViewModel viewModel, String chatId) {
        this.chatId = chatId;
        this.viewModel = viewModel;
    }

    @Override
    public final void onEvent(DocumentSnapshot obj, FirebaseFirestoreException firebaseFirestoreException) {
        // The snapshot and the exception are passed on as they are; either may be
        // null when the other is set.
        this.viewModel.onSessionSnapshot(this.chatId, obj, firebaseFirestoreException);
    }
}
