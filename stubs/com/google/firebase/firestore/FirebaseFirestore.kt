// Stand-in for Cloud Firestore (a server-backed database, not served here): a small working document store
// kept in memory, with the members the app calls. Listeners are told on the main thread, as Firestore does.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

enum class Source { DEFAULT, SERVER, CACHE }

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND, INVALID_ARGUMENT }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FieldValue private constructor() {
    companion object {
        private val DELETE = FieldValue()

        @JvmStatic
        fun delete(): FieldValue = DELETE
    }
}

class FirebaseFirestoreSettings private constructor(val isPersistenceEnabled: Boolean) {
    class Builder {
        private var persistence = true
        fun setPersistenceEnabled(enabled: Boolean): Builder = apply { persistence = enabled }
        fun build() = FirebaseFirestoreSettings(persistence)
    }
}

class DocumentSnapshot internal constructor(val id: String, private val fields: Map<String, Any?>?) {
    /**
     * Fields stored as null are left out here; Firestore's getData keeps them with null values.
     */
    val data: Map<String, Any>?
        get() = fields?.filterValues { it != null }?.mapValues { it.value!! }

    fun exists(): Boolean = fields != null
    fun get(field: String): Any? = fields?.get(field)
    fun getString(field: String): String? = get(field) as? String
    fun getLong(field: String): Long? = (get(field) as? Number)?.toLong()
    fun getBoolean(field: String): Boolean? = get(field) as? Boolean
}

class CollectionReference internal constructor(private val store: FirebaseFirestore, val path: String) {
    fun document(id: String) = DocumentReference(store, "$path/$id", id)
}

class DocumentReference internal constructor(private val store: FirebaseFirestore, val path: String, val id: String) {
    fun get(): Task<DocumentSnapshot> = get(Source.DEFAULT)

    /**
     * The source is ignored and every read comes from memory. Firestore would go to the server for
     * SERVER and fail for CACHE when the document is not cached.
     */
    fun get(source: Source): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Map<String, Any?>): Task<Void> {
        // A FieldValue.delete() entry is silently dropped here, while Firestore's set without
        // merge rejects it with IllegalArgumentException.
        store.write(path, LinkedHashMap(data).filterValues { it !is FieldValue })
        return Tasks.forResult(null)
    }

    fun update(data: Map<String, Any?>): Task<Void> {
        val current = store.documents[path]
            ?: return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND))
        val next = LinkedHashMap(current)
        for ((key, value) in data) {
            if (value is FieldValue) next.remove(key) else next[key] = value
        }
        store.write(path, next)
        return Tasks.forResult(null)
    }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> {
        val map = linkedMapOf(field to value)
        for (i in moreFieldsAndValues.indices step 2) map[moreFieldsAndValues[i] as String] = moreFieldsAndValues.getOrNull(i + 1)
        return update(map)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val watcher = { store.mainThread.post { listener.onEvent(snapshot(), null) }; Unit }
        store.watchers.getOrPut(path) { mutableListOf() }.add(watcher)
        watcher()
        return ListenerRegistration { store.watchers[path]?.remove(watcher) }
    }

    private fun snapshot() = DocumentSnapshot(id, store.documents[path]?.let { LinkedHashMap(it) })
}

class FirebaseFirestore private constructor() {
    internal val documents = HashMap<String, Map<String, Any?>>()
    internal val watchers = HashMap<String, MutableList<() -> Unit>>()
    internal val mainThread get() = Handler(Looper.getMainLooper())

    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    fun collection(path: String) = CollectionReference(this, path)

    internal fun write(path: String, fields: Map<String, Any?>) {
        synchronized(this) { documents[path] = fields }
        watchers[path]?.toList()?.forEach { it() }
    }

    companion object {
        private var instance: FirebaseFirestore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseFirestore = instance ?: FirebaseFirestore().also { instance = it }
    }
}
