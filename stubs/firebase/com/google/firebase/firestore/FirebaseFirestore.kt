/*
 * Stand-in for Cloud Firestore (a cloud database no registry serves): a small working database
 * held in memory for the life of the process. Documents live under "collection/id" paths; reads,
 * writes, merges, updates, deletes, equality queries and snapshot listeners work on that store.
 * Task and snapshot listeners run on the main thread, as the real library's do. With the network
 * disabled, reads that must come from the server fail as they do offline.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

class FirebaseFirestore private constructor() {
    private val documents = HashMap<String, Map<String, Any?>>()
    private val watchers = mutableListOf<Watcher>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Nothing here reads these settings, so the cache settings change nothing. The real library
     * throws if settings are changed after the instance has been used, which this one never does.
     */
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    @Volatile
    private var online = true

    fun disableNetwork(): Task<Void> = Tasks.forResult<Void>(null).also { online = false }

    fun enableNetwork(): Task<Void> = Tasks.forResult<Void>(null).also { online = true }

    /**
     * Only SERVER fails while offline. CACHE and DEFAULT always read the whole store, whereas the
     * real library fails a CACHE read of a document it has not cached.
     */
    internal fun <T> fetch(source: Source, read: () -> T): Task<T> =
        if (source == Source.SERVER && !online) Tasks.forException(FirebaseFirestoreException("UNAVAILABLE: Failed to get document from server."))
        else Tasks.forResult(read())

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun read(path: String): DocumentSnapshot =
        synchronized(this) { DocumentSnapshot(path.substringAfterLast('/'), documents[path]) }

    internal fun query(collectionPath: String, filter: Pair<String, Any?>?): QuerySnapshot = synchronized(this) {
        QuerySnapshot(documents.filter { (path, data) ->
            path.substringBeforeLast('/') == collectionPath && (filter == null || data[filter.first] == stored(filter.second))
        }.map { (path, data) -> DocumentSnapshot(path.substringAfterLast('/'), data) })
    }

    /** Applies [change] to the document at [path] (null data means absent) and tells its watchers. */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) {
        val watching = synchronized(this) {
            val next = change(documents[path])
            if (next == null) documents.remove(path) else documents[path] = next.mapValues { stored(it.value) }
            watchers.filter { it.path == path }
        }
        watching.forEach { notify(it) }
    }

    internal fun watch(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val watcher = Watcher(path, listener)
        synchronized(this) { watchers.add(watcher) }
        notify(watcher)
        return ListenerRegistration {
            synchronized(this) { watchers.remove(watcher) }
        }
    }

    private fun notify(watcher: Watcher) {
        mainHandler.post {
            if (synchronized(this) { watcher in watchers }) watcher.listener.onEvent(read(watcher.path), null)
        }
    }

    private class Watcher(val path: String, val listener: EventListener<DocumentSnapshot>)

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared

        /** Whole numbers are kept as Long and server timestamps take the time of the write. */
        private fun stored(value: Any?): Any? = when (value) {
            is FieldValue -> Timestamp.now()
            is Int -> value.toLong()
            is Short -> value.toLong()
            is Byte -> value.toLong()
            is Float -> value.toDouble()
            else -> value
        }
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filter: Pair<String, Any?>? = null
) {
    /**
     * Each call replaces the single filter the query holds, so chained whereEqualTo calls keep
     * only the last one, unlike Firestore, which applies them all.
     */
    fun whereEqualTo(field: String, value: Any?) = Query(db, path, field to value)

    fun get(): Task<QuerySnapshot> = get(Source.DEFAULT)

    fun get(source: Source): Task<QuerySnapshot> = db.fetch(source) { db.query(path, filter) }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun get(): Task<DocumentSnapshot> = get(Source.DEFAULT)

    fun get(source: Source): Task<DocumentSnapshot> = db.fetch(source) { db.read(path) }

    fun set(data: Map<String, Any?>): Task<Void> = set(data, SetOptions.OVERWRITE)

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> {
        // Merge here is shallow: a nested map in data replaces the stored one whole, whereas
        // Firestore merges nested maps field by field.
        db.write(path) { old -> if (options.merge && old != null) old + data else data }
        return Tasks.forResult(null)
    }

    fun update(field: String, value: Any?): Task<Void> {
        var found = false
        // The field name is used as one literal key, so a dotted path like "a.b" makes a top-level
        // field instead of updating a nested one as Firestore does.
        db.write(path) { old -> found = old != null; old?.plus(field to value) }
        return if (found) Tasks.forResult(null)
        else Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: $path"))
    }

    fun delete(): Task<Void> {
        db.write(path) { null }
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration = db.watch(path, listener)
}

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    fun exists() = data != null
    /**
     * A field of another type gives null here, while the real getters throw when the stored value
     * has the wrong type.
     */
    fun getString(field: String) = data?.get(field) as? String
    fun getBoolean(field: String) = data?.get(field) as? Boolean
    fun getLong(field: String) = (data?.get(field) as? Number)?.toLong()
    fun getTimestamp(field: String) = data?.get(field) as? Timestamp
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        internal val OVERWRITE = SetOptions(false)
        private val MERGE = SetOptions(true)

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}

enum class Source { DEFAULT, SERVER, CACHE }

interface LocalCacheSettings

class MemoryCacheSettings private constructor() : LocalCacheSettings {
    class Builder internal constructor() {
        fun build() = MemoryCacheSettings()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class FirebaseFirestoreSettings private constructor(val cacheSettings: LocalCacheSettings?) {
    class Builder {
        private var cacheSettings: LocalCacheSettings? = null
        fun setLocalCacheSettings(settings: LocalCacheSettings) = apply { cacheSettings = settings }
        fun build() = FirebaseFirestoreSettings(cacheSettings)
    }
}
