/*
 * Stores the notebook in SQLite with soft deletes: rows get a deleted_at tombstone instead of
 * being removed, and most reads filter on deleted_at IS NULL. Multi-step mutators do their reads
 * and writes inside inTransaction and then call changed. changed bumps the changes counter and
 * fires onLocalChange unless the write came from a merge or from stamping. Deletes and edits that
 * drop screenshot references pass them to onScreenshotsReleased after commit. notebookRows exports
 * every row, tombstones included, as JSON for NotebookMerge, and applyMerge writes the merged
 * result back, skipping rows equal to the local copy.
 */
package com.drabelor.lookup.notebook

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.drabelor.lookup.R
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

private fun Cursor.optString(index: Int): String? =
    if (isNull(index)) null else getString(index).takeIf { it.isNotEmpty() }

private fun <T> Cursor.map(transform: Cursor.() -> T): List<T> =
    buildList(count.coerceAtLeast(0)) { while (moveToNext()) add(transform()) }

/**
 * Opens notebook.sqlite at SCHEMA_VERSION. onCreate builds the current schema directly, while
 * onUpgrade brings older files forward one step at a time.
 */
class NotebookDatabase(context: Context) : SQLiteOpenHelper(
    context,
    "notebook.sqlite",
    null,
    SCHEMA_VERSION,
) {
    /**
     * Counter incremented by changed after each write that reports a change. As a StateFlow it
     * conflates rapid bumps, so collectors may see only the latest value.
     */
    private val _changes = MutableStateFlow(0)
    val changes: StateFlow<Int> = _changes.asStateFlow()

    /**
     * Fired after mutations that count as local. Changes applied by [mergeIf] and [stampRows] go
     * through [changed] with `local = false` and do not fire it.
     */
    @Volatile
    var onLocalChange: (() -> Unit)? = null

    /**
     * Fired with the screenshots a mutation made unreachable; deleting the files is left to the
     * handler.
     */
    @Volatile
    var onScreenshotsReleased: ((Set<String>) -> Unit)? = null

    /**
     * Enables SQLite foreign keys on each connection, so entries.collection_id must name an
     * existing collections row. That row may be live or tombstoned.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // A null deleted_at marks a live collection. A null kind means the collection has no
        // default source kind.
        db.execSQL(
            "CREATE TABLE collections (id TEXT PRIMARY KEY, name TEXT NOT NULL, " +
                "created_at TEXT NOT NULL, updated_at TEXT NOT NULL, " +
                "deleted_at TEXT, kind TEXT)",
        )
        // Names are unique only among live collections; deleted ones keep their names.
        db.execSQL(CREATE_LIVE_NAME_INDEX)
        // source_json defaults to an object with kind novel, matching DEFAULT_SOURCE_KIND.
        // readEntry merges extra_json back onto each Entry, and unknown_json is only carried
        // through notebookRows and merges.
        db.execSQL(
            "CREATE TABLE entries (id TEXT PRIMARY KEY, collection_id TEXT NOT NULL REFERENCES collections(id), " +
                "text TEXT NOT NULL, key_word TEXT NOT NULL, selection_start INTEGER NOT NULL, " +
                "selection_end INTEGER NOT NULL, explanation TEXT NOT NULL, dictionary_headword TEXT, " +
                "created_at TEXT NOT NULL, updated_at TEXT NOT NULL, extra_json TEXT NOT NULL DEFAULT '{}', " +
                "source_json TEXT NOT NULL DEFAULT '{\"kind\":\"novel\"}', " +
                "deleted_at TEXT, unknown_json TEXT NOT NULL DEFAULT '{}')",
        )
        // Matches the live-entry listings, which filter by collection and sort by created_at DESC,
        // id DESC.
        db.execSQL("CREATE INDEX idx_entries_collection_created ON entries(collection_id, created_at DESC, id DESC)")
        // Maps merged-away collection ids to the collection they now belong to.
        db.execSQL(CREATE_ALIASES)
        // Term tables are created here as well, so a fresh install ends up with the same schema as
        // a file upgraded to version 5.
        createTermTables(db)
        val now = Timestamps.now()
        // Seeds the inbox row. ensureInbox recreates it, or revives it, when it is later missing
        // or tombstoned.
        db.insertOrThrow("collections", null, ContentValues().apply {
            put("id", "inbox")
            put("name", "Inbox")
            put("created_at", now)
            put("updated_at", now)
        })
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Each step is guarded only by the old version. A version 2 file therefore runs all three
        // steps in order, while a version 4 file runs only the term-table step.
        if (oldVersion < 3) {
            // The default is needed because NOT NULL would otherwise reject existing rows; they
            // all receive '{}'.
            db.execSQL("ALTER TABLE entries ADD COLUMN unknown_json TEXT NOT NULL DEFAULT '{}'")
            db.execSQL(CREATE_ALIASES)
        }
        if (oldVersion < 4) {
            // Existing collections start with a null kind, meaning no default kind.
            db.execSQL("ALTER TABLE collections ADD COLUMN kind TEXT")
        }
        if (oldVersion < 5) createTermTables(db)
    }

    /**
     * Shared by onCreate and the version 5 upgrade. terms has no foreign key to collections,
     * unlike entries, and collection_details is keyed by the collection id itself.
     */
    private fun createTermTables(db: SQLiteDatabase) {
        // Terms and the collection title belong to a collection, not to an entry.
        db.execSQL(
            "CREATE TABLE terms (id TEXT PRIMARY KEY, collection_id TEXT NOT NULL, text TEXT NOT NULL, " +
                "written TEXT, translation TEXT, note TEXT, created_at TEXT NOT NULL, " +
                "updated_at TEXT NOT NULL, deleted_at TEXT)",
        )
        // Partial index over live terms only, which are the rows that listTerms and the term cap
        // in saveTerm query.
        db.execSQL("CREATE INDEX idx_terms_collection ON terms(collection_id) WHERE deleted_at IS NULL")
        db.execSQL(
            "CREATE TABLE collection_details (id TEXT PRIMARY KEY, title TEXT NOT NULL, updated_at TEXT NOT NULL, deleted_at TEXT)",
        )
    }

    /**
     * Bumps the counter first and then fires the local hook. Callers invoke this after
     * inTransaction returns, so observers see committed data.
     */
    private fun changed(local: Boolean = true) {
        _changes.value = _changes.value + 1
        if (local) onLocalChange?.invoke()
    }

    /** Screenshot files still reachable from a live entry. */
    fun liveScreenshots(): List<String> {
        // The LIKE is only a cheap prefilter on the raw JSON text. screenshotOf parses each row
        // and keeps the real value, and distinct drops files shared by several entries while
        // keeping newest-first order.
        val rows = readableDatabase.rawQuery(
            "SELECT extra_json FROM entries WHERE deleted_at IS NULL AND extra_json LIKE '%\"screenshot\"%' ORDER BY created_at DESC, id DESC",
            null,
        )
        return rows.use { cursor ->
            buildList(cursor.count.coerceAtLeast(0)) {
                while (cursor.moveToNext()) {
                    // Only names of the expected shape are returned.
                    add(screenshotOf(cursor.getString(0)))
                }
            }.filterNotNull().distinct()
        }
    }

    private fun screenshotOf(extraJson: String?): String? {
        // Null when the key is absent or not a string, or when NotebookBackup.isScreenshotName
        // rejects the name.
        val name = NotebookJson.parseObject(extraJson).opt("screenshot") as? String ?: return null
        return name.takeIf(NotebookBackup::isScreenshotName)
    }

    /**
     * The caller's clause is wrapped in parentheses after the live filter, so an OR inside it
     * cannot reach deleted rows. It must run before the rows are tombstoned, because afterwards
     * the live filter hides them.
     */
    private fun screenshotsWhere(db: SQLiteDatabase, where: String, args: Array<String>): Set<String> =
        db.rawQuery(
            "SELECT extra_json FROM entries WHERE deleted_at IS NULL AND ($where)",
            args,
        ).use { cursor ->
            buildList(cursor.count.coerceAtLeast(0)) {
                while (cursor.moveToNext()) add(screenshotOf(cursor.getString(0)))
            }.filterNotNull().toSet()
        }

    private fun released(screenshots: Set<String>) {
        // Empty sets are skipped. runCatching swallows whatever the handler throws, so a failure
        // in file cleanup does not propagate out of a mutation that has already committed.
        if (screenshots.isNotEmpty()) runCatching { onScreenshotsReleased?.invoke(screenshots) }
    }

    /**
     * Live collections, most recently updated first, with name as the tiebreak. collection and
     * createCollection scan this whole list.
     */
    fun listCollections(): List<Collection> {
        val rows = readableDatabase.rawQuery(
            "SELECT id, name, created_at, updated_at, kind FROM collections WHERE deleted_at IS NULL ORDER BY updated_at DESC, name",
            null,
        )
        return rows.use { cursor ->
            buildList(cursor.count.coerceAtLeast(0)) {
                while (cursor.moveToNext()) {
                    add(
                        Collection(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.stringAt(4),
                        ),
                    )
                }
            }
        }
    }

    /**
     * A linear scan of the live list rather than a query by id. A tombstoned or unknown id returns
     * null.
     */
    fun collection(id: String): Collection? = listCollections().firstOrNull { it.id == id }

    /**
     * Only collections with at least one live entry appear, so a missing key means zero.
     */
    fun entryCounts(): Map<String, Int> = readableDatabase.rawQuery(
        "SELECT collection_id, COUNT(*) FROM entries WHERE deleted_at IS NULL GROUP BY collection_id",
        null,
    ).use { cursor -> buildList(cursor.count.coerceAtLeast(0)) { while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getInt(1)) }.toMap() }

    /**
     * If a live collection already has this name, ignoring case and surrounding spaces, that
     * collection is returned without writing or calling changed. The unique index compares names
     * exactly, so this check is what catches names that differ only in case.
     */
    fun createCollection(name: String): Collection {
        validateCollectionName(name)?.let { throw InvalidCollectionNameException(it) }
        val trimmed = name.trim()
        listCollections().firstOrNull { sameCollectionName(it.name, trimmed) }?.let { return it }
        val now = Timestamps.now()
        val collection = Collection(newId(), trimmed, now, now)
        writableDatabase.insertOrThrow("collections", null, ContentValues().apply {
            put("id", collection.id)
            put("name", collection.name)
            put("created_at", collection.createdAt)
            put("updated_at", collection.updatedAt)
        })
        changed()
        return collection
    }

    /**
     * Refuses the inbox, invalid names and any name held by another live collection. Because the
     * collection being renamed is excluded from the check, changing only the case of its own name
     * is allowed.
     */
    fun renameCollection(id: String, name: String) {
        require(id != "inbox") { "The Inbox cannot be renamed." }
        validateCollectionName(name)?.let { throw InvalidCollectionNameException(it) }
        val trimmed = name.trim()
        listCollections().firstOrNull { it.id != id && sameCollectionName(it.name, trimmed) }
            ?.let { throw InvalidCollectionNameException(R.string.collection_name_taken) }
        // Entries whose source title is the old name follow the rename; other entries keep theirs.
        val previous = collection(id)?.name ?: return
        // Reached only when the collection is live; a missing or deleted id has already returned
        // without writing or calling changed.
        val now = Timestamps.now()
        writableDatabase.inTransaction {
            update(
                "collections",
                ContentValues().apply { put("name", trimmed); put("updated_at", now) },
                "id = ? AND deleted_at IS NULL",
                arrayOf(id),
            )
            // Titles are compared exactly, including case. Example: renaming "Book" to "Novel"
            // rewrites an entry titled "Book" but leaves one titled "book" alone.
            query(
                "entries", arrayOf("id", "source_json"),
                "collection_id = ? AND deleted_at IS NULL", arrayOf(id), null, null, null,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    if (NotebookJson.parseSource(cursor.getString(1)).title == previous) {
                        update(
                            "entries",
                            ContentValues().apply {
                                // Only the title inside source_json is replaced, and the entry
                                // also receives the rename's updated_at.
                                put("source_json", NotebookJson.withSourceTitle(cursor.getString(1), trimmed))
                                put("updated_at", now)
                            },
                            "id = ?", arrayOf(cursor.getString(0)),
                        )
                    }
                }
            }
        }
        changed()
    }

    /**
     * Sets the collection's default [kind] and, when it is not null, propagates it to the live
     * entries the collection owns.
     */
    fun setCollectionKind(id: String, kind: String?) {
        // Null clears the default kind. Any other value must appear in SOURCE_KINDS.
        require(kind == null || kind in SOURCE_KINDS) { "Source kind is invalid." }
        val now = Timestamps.now()
        writableDatabase.inTransaction {
            // Sums the affected rows from the collection update and the entry rewrites. changed
            // fires only when the sum is positive, so setting the same kind again writes nothing
            // and notifies no one.
            var moved = 0
            val old = rawQuery(
                "SELECT kind FROM collections WHERE id = ? AND deleted_at IS NULL", arrayOf(id),
            ).use { cursor ->
                require(cursor.moveToFirst()) { "Collection not found." }
                cursor.stringAt(0)
            }
            if (old != kind) {
                moved += update(
                    "collections",
                    ContentValues().apply {
                        if (kind == null) putNull("kind") else put("kind", kind)
                        put("updated_at", now)
                    },
                    "id = ?", arrayOf(id),
                )
            }
            // Clearing the kind to null leaves the entries' kinds as they are. Only a non-null
            // kind is pushed down to the collection's live entries.
            if (kind != null) moved += applyKind(this, "collection_id = ? AND deleted_at IS NULL", arrayOf(id), kind, now)
            moved
        }.also { if (it > 0) changed() }
    }

    /** Recodes the selected rows, returning how many actually changed. */
    private fun applyKind(
        db: SQLiteDatabase,
        where: String,
        args: Array<String>,
        kind: String,
        now: String,
    ): Int {
        // Entries already at the target kind are skipped, so the count covers only rows actually
        // rewritten. Each rewritten row also receives the given updated_at.
        var moved = 0
        db.query("entries", arrayOf("id", "source_json"), where, args, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                if (NotebookJson.parseSource(cursor.getString(1)).kind == kind) continue
                moved += db.update(
                    "entries",
                    ContentValues().apply {
                        put("source_json", NotebookJson.withSourceKind(cursor.getString(1), kind))
                        put("updated_at", now)
                    },
                    "id = ?", arrayOf(cursor.getString(0)),
                )
            }
        }
        return moved
    }

    /**
     * Null both for a collection without a default kind and for a missing or deleted one. Callers
     * treat either case as "no kind to adopt".
     */
    private fun collectionKind(db: SQLiteDatabase, id: String): String? =
        db.rawQuery("SELECT kind FROM collections WHERE id = ? AND deleted_at IS NULL", arrayOf(id)).use {
            if (it.moveToFirst()) it.stringAt(0) else null
        }

    /**
     * Tombstones the collection with its live entries, terms and title row, all stamped with one
     * deletedAt so that restoreDeletion can later match exactly these rows.
     */
    fun deleteCollection(id: String, releaseScreenshots: Boolean = true): NotebookDeletion {
        require(id != "inbox") { "The Inbox cannot be deleted." }
        val now = Timestamps.now()
        val values = ContentValues().apply { put("deleted_at", now); put("updated_at", now) }
        val deletion = writableDatabase.inTransaction {
            // Ids and screenshots are gathered before the updates, because every query filters on
            // deleted_at IS NULL and would miss the rows afterwards.
            val deletion = NotebookDeletion(
                deletedAt = now,
                collectionIds = listOf(id),
                entryIds = idsWhere(this, "entries", "collection_id = ? AND deleted_at IS NULL", arrayOf(id)),
                termIds = idsWhere(this, "terms", "collection_id = ? AND deleted_at IS NULL", arrayOf(id)),
                detailIds = idsWhere(this, "collection_details", "id = ? AND deleted_at IS NULL", arrayOf(id)),
                screenshots = screenshotsWhere(this, "collection_id = ?", arrayOf(id)),
            )
            update("entries", values, "collection_id = ? AND deleted_at IS NULL", arrayOf(id))
            // Entries are updated first, but if the collection is missing or already deleted this
            // require still rolls the whole transaction back.
            require(update("collections", values, "id = ? AND deleted_at IS NULL", arrayOf(id)) > 0) { "Collection not found." }
            update("terms", values, "collection_id = ? AND deleted_at IS NULL", arrayOf(id))
            update("collection_details", values, "id = ? AND deleted_at IS NULL", arrayOf(id))
            deletion
        }
        changed()
        // With releaseScreenshots false the files are left to the caller. They are still listed in
        // the returned deletion.
        if (releaseScreenshots) released(deletion.screenshots)
        return deletion
    }

    /**
     * Returns the live inbox untouched. Otherwise upsert recreates it or revives a tombstoned row,
     * clearing deleted_at and kind and resetting created_at. The local flag is passed on to
     * changed.
     */
    fun ensureInbox(local: Boolean = true): Collection {
        collection("inbox")?.let { return it }
        val now = Timestamps.now()
        writableDatabase.upsert("collections", "inbox", ContentValues().apply {
            put("id", "inbox"); put("name", "Inbox"); put("created_at", now); put("updated_at", now)
            putNull("deleted_at"); putNull("kind")
        })
        changed(local)
        return requireNotNull(collection("inbox"))
    }

    /**
     * Validation runs before the transaction opens. The transaction makes the insert and the
     * collection timestamp bump one atomic step.
     */
    fun insertEntry(entry: Entry) {
        validateEntry(entry)?.let { throw IllegalArgumentException(it) }
        writableDatabase.inTransaction { insertEntryRow(this, entry) }
        changed()
    }

    /**
     * @param extraJson the extra payload to store; defaults to the one derived from the entry.
     */
    private fun insertEntryRow(db: SQLiteDatabase, entry: Entry, extraJson: String = NotebookJson.extra(entry).toString()) {
        // source_json is built from entry.source. deleted_at and unknown_json are left to their
        // column defaults, null and '{}'.
        val values = ContentValues().apply {
            put("id", entry.id); put("collection_id", entry.collectionId); put("text", entry.text)
            put("key_word", entry.keyWord); put("selection_start", entry.selectionStart)
            put("selection_end", entry.selectionEnd); put("explanation", entry.explanation)
            if (entry.dictionaryHeadword == null) putNull("dictionary_headword") else put("dictionary_headword", entry.dictionaryHeadword)
            put("created_at", entry.createdAt); put("updated_at", entry.updatedAt)
            put("extra_json", extraJson)
            put("source_json", NotebookJson.source(entry.source))
        }
        db.insertOrThrow("entries", null, values)
        // Setting the owner's updated_at to the entry's updated_at moves that collection to the
        // top of listCollections.
        db.update("collections", ContentValues().apply { put("updated_at", entry.updatedAt) }, "id = ?", arrayOf(entry.collectionId))
    }

    /** Atomically duplicates an entry, possibly into another collection. */
    fun copyEntry(id: String, draft: EntryDraft): Entry {
        // The raw extra_json is read along with the entry and passed to duplicateEntry, and the
        // extraJson it returns is what gets stored for the copy.
        val copy = writableDatabase.inTransaction {
            val (entry, extraJson) = rawQuery(
                "SELECT id, collection_id, text, key_word, selection_start, selection_end, " +
                    "explanation, dictionary_headword, created_at, updated_at, extra_json, source_json " +
                    "FROM entries WHERE id = ? AND deleted_at IS NULL",
                arrayOf(id),
            ).use { cursor ->
                require(cursor.moveToFirst()) { "Entry not found." }
                // readEntry consumes columns 0 to 11; column 10 is extra_json.
                cursor.readEntry() to cursor.getString(10)
            }
            val destinationExists = rawQuery(
                "SELECT 1 FROM collections WHERE id = ? AND deleted_at IS NULL",
                arrayOf(draft.collectionId),
            ).use { it.moveToFirst() }
            // The destination must be live; otherwise the call throws and nothing is written.
            require(destinationExists) { "Choose a valid collection." }
            val update = duplicateEntry(entry, extraJson, draft)
            // Validation runs on the result of duplicateEntry, so the draft's edits are checked as
            // well.
            validateEntry(update.entry)?.let { throw IllegalArgumentException(it) }
            // A copy into another collection adopts that collection's source kind, as a move does.
            val destinationKind = collectionKind(this, update.entry.collectionId)
            // The kind is replaced only when the copy changes collection and the destination's
            // kind differs from the original's. Example: copying a manga entry into a collection
            // of kind game stores game, while a copy within the same collection keeps manga.
            val copy =
                if (
                    update.entry.collectionId != entry.collectionId &&
                    destinationKind != null &&
                    destinationKind != entry.source.kind
                ) {
                    update.entry.copy(source = update.entry.source.copy(kind = destinationKind))
                } else {
                    update.entry
                }
            // insertEntryRow also bumps the destination collection's updated_at.
            insertEntryRow(this, copy, update.extraJson)
            copy
        }
        changed()
        return copy
    }

    /**
     * Rewrites one entry. Only a screenshot that the edit replaced is released.
     */
    fun updateEntry(id: String, draft: EntryDraft) {
        // The transaction yields the screenshot to release, so the handler runs only after commit.
        val screenshot = writableDatabase.inTransaction {
            val (entry, extra, sourceJson) = rawQuery(
                "SELECT id, collection_id, text, key_word, selection_start, selection_end, " +
                    "explanation, dictionary_headword, created_at, updated_at, extra_json, source_json " +
                    "FROM entries WHERE id = ? AND deleted_at IS NULL",
                arrayOf(id),
            ).use { cursor ->
                require(cursor.moveToFirst()) { "Entry not found." }
                Triple(cursor.readEntry(), cursor.getString(10), cursor.getString(11))
            }
            val destinationExists = rawQuery(
                "SELECT 1 FROM collections WHERE id = ? AND deleted_at IS NULL",
                arrayOf(draft.collectionId),
            ).use { it.moveToFirst() }
            require(destinationExists) { "Choose a valid collection." }
            // A null from applyDraft returns from updateEntry through the inline transaction.
            // Nothing was written before this point, and neither changed nor any release runs.
            val update = applyDraft(entry, extra, draft) ?: return
            validateEntry(update.entry)?.let { throw IllegalArgumentException(it) }
            // Released only when the old entry had a screenshot and the edit dropped or replaced
            // it. Example: old a.png and new b.png releases a.png, while an unchanged a.png
            // releases nothing.
            val released = entry.screenshot.takeIf { it != null && it != update.entry.screenshot }
            // text and created_at are not written, so an edit never changes the passage or the
            // creation time. source_json is written only when the kind must follow a move.
            update(
                "entries",
                ContentValues().apply {
                    put("collection_id", update.entry.collectionId)
                    put("key_word", update.entry.keyWord)
                    put("selection_start", update.entry.selectionStart)
                    put("selection_end", update.entry.selectionEnd)
                    put("explanation", update.entry.explanation)
                    if (update.entry.dictionaryHeadword == null) putNull("dictionary_headword") else put("dictionary_headword", update.entry.dictionaryHeadword)
                    put("extra_json", update.extraJson)
                    put("updated_at", update.entry.updatedAt)
                    // this@inTransaction is needed because inside apply, this refers to the
                    // ContentValues.
                    val destinationKind = collectionKind(this@inTransaction, update.entry.collectionId)
                    if (update.entry.collectionId != entry.collectionId && destinationKind != null && destinationKind != entry.source.kind) {
                        put("source_json", NotebookJson.withSourceKind(sourceJson, destinationKind))
                    }
                },
                "id = ?",
                arrayOf(id),
            )
            released
        }
        changed()
        // Runs after changed, outside the transaction.
        screenshot?.let { released(setOf(it)) }
    }

    /**
     * Stores a translation in the entry's extra payload. Blank or overlong translations and
     * missing entries are ignored.
     */
    fun setEntryTranslation(id: String, translation: String) {
        // Rejects blank or overlong text before touching the database. A missing or deleted entry
        // returns out of the transaction with no write and no changed.
        if (translation.isBlank() || translation.length > EntryLimits.TRANSLATION) return
        writableDatabase.inTransaction {
            val extra = rawQuery(
                "SELECT extra_json FROM entries WHERE id = ? AND deleted_at IS NULL",
                arrayOf(id),
            ).use { cursor -> if (cursor.moveToFirst()) cursor.stringAt(0) else return }
            update(
                "entries",
                ContentValues().apply {
                    // Only the translation inside extra_json changes, and updated_at is set to the
                    // current time.
                    put("extra_json", NotebookJson.withTranslation(extra, translation))
                    put("updated_at", Timestamps.now())
                },
                "id = ?", arrayOf(id),
            )
        }
        changed()
    }

    fun deleteEntry(id: String, releaseScreenshots: Boolean = true): NotebookDeletion =
        deleteEntries(listOf(id), releaseScreenshots)

    /** A multi-selection is one undoable action rather than many individual undos. */
    fun deleteEntries(ids: Iterable<String>, releaseScreenshots: Boolean = true): NotebookDeletion {
        // One timestamp covers the whole batch, so a single restoreDeletion call can match every
        // row.
        val now = Timestamps.now()
        val values = ContentValues().apply { put("deleted_at", now); put("updated_at", now) }
        val screenshots = mutableSetOf<String>()
        val entryIds = mutableListOf<String>()
        writableDatabase.inTransaction {
            for (id in ids) {
                // Screenshots are collected while the row is still live. A missing or already
                // deleted id adds nothing, and a repeated id is recorded once because its second
                // update matches no live row.
                screenshots += screenshotsWhere(this, "id = ?", arrayOf(id))
                if (update("entries", values, "id = ? AND deleted_at IS NULL", arrayOf(id)) > 0) entryIds += id
            }
        }
        // changed fires only if some row was tombstoned. The returned deletion may still be empty.
        if (entryIds.isNotEmpty()) changed()
        if (releaseScreenshots) released(screenshots)
        return NotebookDeletion(now, entryIds = entryIds, screenshots = screenshots)
    }

    /**
     * Reverses [deleteCollection] or [deleteEntries]. The tombstones are cleared together in one
     * transaction or not at all. The restore is stamped with a fresh timestamp, strictly newer than
     * the deletion it undoes.
     */
    fun restoreDeletion(deletion: NotebookDeletion): Boolean {
        // An empty deletion returns false without opening a transaction.
        if (deletion.isEmpty) return false
        // Falls back to one millisecond after the deletion when the clock is not past it.
        val now = Timestamps.now().let { clock ->
            if (clock > deletion.deletedAt) clock else Timestamps.of(Instant.parse(deletion.deletedAt).plusMillis(1))
        }
        val values = ContentValues().apply { putNull("deleted_at"); put("updated_at", now) }
        val restored = try {
            // All four tables are restored in one transaction. The sum counts only rows whose
            // deleted_at still equals this deletion's timestamp.
            writableDatabase.inTransaction {
                restoreRows(this, "collections", deletion.collectionIds, deletion.deletedAt, values) +
                    restoreRows(this, "entries", deletion.entryIds, deletion.deletedAt, values) +
                    restoreRows(this, "terms", deletion.termIds, deletion.deletedAt, values) +
                    restoreRows(this, "collection_details", deletion.detailIds, deletion.deletedAt, values)
            }
        } catch (_: SQLiteConstraintException) {
            // A live collection took the name since the delete; the undo fails instead of crashing.
            return false
        }
        // False when nothing matched, for example because every row was already restored or was
        // deleted again later.
        if (restored > 0) changed()
        return restored > 0
    }

    /** Clears only rows this delete tombstoned, so a newer lifecycle survives its undo. */
    private fun restoreRows(
        db: SQLiteDatabase,
        table: String,
        ids: List<String>,
        deletedAt: String,
        values: ContentValues,
    ): Int = ids.count {
        // Rows deleted again at another time are left untouched.
        db.update(table, values, "id = ? AND deleted_at = ?", arrayOf(it, deletedAt)) > 0
    }

    /**
     * Returns the ids of rows matching the caller's clause. deleteCollection calls it before
     * tombstoning, so its live filters still match.
     */
    private fun idsWhere(db: SQLiteDatabase, table: String, where: String, args: Array<String>): List<String> =
        db.query(table, arrayOf("id"), where, args, null, null, null).use { cursor ->
            buildList(cursor.count.coerceAtLeast(0)) { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }

    /**
     * Moves live entries into another live collection and returns the number moved.
     */
    fun moveEntries(ids: Iterable<String>, collectionId: String): Int {
        val now = Timestamps.now()
        val values = ContentValues().apply {
            put("collection_id", collectionId)
            put("updated_at", now)
        }
        // A missing destination throws, and nothing moves.
        val moved = writableDatabase.inTransaction {
            val exists = rawQuery(
                "SELECT 1 FROM collections WHERE id = ? AND deleted_at IS NULL",
                arrayOf(collectionId),
            ).use { it.moveToFirst() }
            require(exists) { "Choose a valid collection." }
            // Moved entries adopt the destination's source kind, when it has one.
            val kind = collectionKind(this, collectionId)
            var moved = 0
            // Entries already in the destination, and missing or deleted ones, are excluded by the
            // where clause, so they are neither counted nor recoded. applyKind runs before the
            // collection_id update because afterwards the collection_id != ? filter would no
            // longer match.
            for (id in ids) {
                val args = arrayOf(id, collectionId)
                if (kind != null) applyKind(this, "id = ? AND deleted_at IS NULL AND collection_id != ?", args, kind, now)
                // A repeated id counts once, since after the first move it already sits in the
                // destination.
                moved += update("entries", values, "id = ? AND deleted_at IS NULL AND collection_id != ?", args)
            }
            // The applyKind counts are not added, so the result counts moved entries only.
            moved
        }
        if (moved > 0) changed()
        return moved
    }

    /**
     * The transaction is marked successful only when block returns normally. An exception, or a
     * non-local return out of block, leaves it unmarked, so endTransaction rolls it back.
     */
    private inline fun <T> SQLiteDatabase.inTransaction(block: SQLiteDatabase.() -> T): T {
        beginTransaction()
        try {
            return block().also { setTransactionSuccessful() }
        } finally {
            endTransaction()
        }
    }

    fun listEntries(collectionId: String? = null): List<Entry> {
        // Null means every collection. The argument array is then empty, matching the clause
        // without a placeholder.
        val where = if (collectionId == null) "deleted_at IS NULL" else "deleted_at IS NULL AND collection_id = ?"
        val args = listOfNotNull(collectionId).toTypedArray()
        val rows = readableDatabase.rawQuery(
            "SELECT $ENTRY_COLUMNS FROM entries WHERE $where ORDER BY created_at DESC, id DESC",
            args,
        )
        return rows.use {
            buildList(it.count.coerceAtLeast(0)) { while (it.moveToNext()) add(it.readEntry()) }
        }
    }

    /**
     * Entries for exactly this passage, matched by code-point length and then by text.
     */
    fun entriesForPassage(text: String): List<Entry> {
        // SQLite's length() counts characters for text, so the passage's code-point count is
        // bound, not String.length. Example: "a😀" binds 2, while String.length is 3.
        val rows = readableDatabase.rawQuery(
            "SELECT $ENTRY_COLUMNS FROM entries " +
                "WHERE deleted_at IS NULL AND length(text) = CAST(? AS INTEGER) AND text = ? " +
                "ORDER BY created_at DESC, id DESC",
            arrayOf(text.codePointCount(0, text.length).toString(), text),
        )
        return rows.use { cursor ->
            buildList(cursor.count.coerceAtLeast(0)) { while (cursor.moveToNext()) add(cursor.readEntry()) }
        }
    }

    /**
     * Returns the single live row, or null; a tombstoned id reads as missing.
     */
    fun entry(id: String): Entry? = readableDatabase.rawQuery(
        "SELECT $ENTRY_COLUMNS FROM entries WHERE id = ? AND deleted_at IS NULL",
        arrayOf(id),
    ).use { cursor -> buildList(cursor.count.coerceAtLeast(0)) { while (cursor.moveToNext()) add(cursor.readEntry()) }.firstOrNull() }

    /**
     * Live entry counts for raw tokens, matched against the saved word and the dictionary headword
     * case-insensitively, in a single query.
     */
    fun countEntriesForWords(words: kotlin.collections.Collection<String>): Map<String, Int> {
        // Tokens are trimmed and lowercased like the SQL side, and blank and duplicate tokens are
        // dropped. The result is keyed by these normalised forms, and keys with no matches are
        // absent.
        val keys = words.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct()
        if (keys.isEmpty()) return emptyMap()
        // Each IN list needs its own placeholders, so the bound arguments are the keys followed by
        // the keys again.
        val placeholders = keys.joinToString(",") { "?" }
        val query = "SELECT lower(trim(key_word)), lower(trim(COALESCE(dictionary_headword, ''))) " +
            "FROM entries WHERE deleted_at IS NULL AND (lower(trim(key_word)) IN ($placeholders) " +
            "OR lower(trim(COALESCE(dictionary_headword, ''))) IN ($placeholders))"
        val counts = mutableMapOf<String, Int>()
        // Each row counts once for every requested key it matches.
        readableDatabase.rawQuery(query, (keys + keys).toTypedArray()).use { cursor ->
            while (cursor.moveToNext()) {
                // The set removes the duplicate when the word and the headword normalise alike.
                // Example: key_word "Run" with headword "run" adds 1 to "run", not 2, while a row
                // whose word and headword are different requested keys adds 1 to each.
                for (key in setOf(cursor.getString(0), cursor.getString(1))) {
                    if (key in keys) counts[key] = (counts[key] ?: 0) + 1
                }
            }
        }
        return counts
    }

    /**
     * Expects ENTRY_COLUMNS order. Columns 0 to 9 map directly, 11 is parsed as the source, and 10
     * (extra_json) is applied last.
     */
    private fun Cursor.readEntry() = Entry(
        id = getString(0), collectionId = getString(1), text = getString(2), keyWord = getString(3),
        selectionStart = getInt(4), selectionEnd = getInt(5), explanation = getString(6),
        dictionaryHeadword = stringAt(7), createdAt = getString(8), updatedAt = getString(9),
        source = NotebookJson.parseSource(getString(11)),
    ).let { NotebookJson.applyExtra(it, getString(10)) }

    // MARK: - Terms

    fun listTerms(collectionId: String): List<Term> =
        readableDatabase.rawQuery(
            "SELECT id, collection_id, text, written, translation, note, created_at, updated_at " +
                "FROM terms WHERE collection_id = ? AND deleted_at IS NULL ORDER BY text, id",
            arrayOf(collectionId),
        ).use { cursor ->
            buildList(cursor.count.coerceAtLeast(0)) {
                // Sorted by text, then id. The optional fields read as null when unset.
                while (cursor.moveToNext()) {
                    add(Term(
                        cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.stringAt(3), cursor.stringAt(4), cursor.stringAt(5),
                        cursor.getString(6), cursor.getString(7),
                    ))
                }
            }
        }

    /**
     * Trims and validates the term, then inserts or updates it. A new term is refused once the
     * collection holds 500 live terms.
     */
    fun saveTerm(term: Term): Term {
        val text = term.text.trim()
        // Blank optional fields become null, so a note of only spaces is stored as no note rather
        // than failing validation.
        val written = term.written?.trim()?.takeIf(String::isNotEmpty)
        val translation = term.translation?.trim()?.takeIf(String::isNotEmpty)
        val note = term.note?.trim()?.takeIf(String::isNotEmpty)
        validateTerm(text, written, translation, note)?.let { throw IllegalArgumentException(it) }
        val now = Timestamps.now()
        val stored = writableDatabase.inTransaction {
            val collectionLive = rawQuery(
                "SELECT 1 FROM collections WHERE id = ? AND deleted_at IS NULL", arrayOf(term.collectionId),
            ).use { it.moveToFirst() }
            // Terms can be saved only into a live collection.
            require(collectionLive) { "Collection not found." }
            // A live row with this id makes this an update, and its created_at is kept. A
            // tombstoned or unknown id counts as new, and upsert then revives a tombstoned row in
            // place.
            val createdAt = rawQuery(
                "SELECT created_at FROM terms WHERE id = ? AND deleted_at IS NULL", arrayOf(term.id),
            ).use { if (it.moveToFirst()) it.getString(0) else null }
            if (createdAt == null) {
                val count = rawQuery(
                    "SELECT COUNT(*) FROM terms WHERE collection_id = ? AND deleted_at IS NULL", arrayOf(term.collectionId),
                ).use { it.moveToFirst(); it.getInt(0) }
                // Only new terms check the cap, so editing a term in a full collection still
                // succeeds, while adding one more throws.
                require(count < TermLimits.PER_COLLECTION) { "A collection can have at most 500 terms." }
            }
            val stored = term.copy(
                text = text, written = written, translation = translation, note = note,
                createdAt = createdAt ?: now, updatedAt = now,
            )
            // deleted_at is cleared explicitly, because the update path of upsert would otherwise
            // keep a tombstone.
            upsert("terms", stored.id, ContentValues().apply {
                put("id", stored.id); put("collection_id", stored.collectionId)
                put("text", stored.text); putOrNull("written", stored.written)
                putOrNull("translation", stored.translation); putOrNull("note", stored.note)
                put("created_at", stored.createdAt); put("updated_at", stored.updatedAt)
                putNull("deleted_at")
            })
            stored
        }
        changed()
        return stored
    }

    fun deleteTerm(id: String) {
        val now = Timestamps.now()
        val values = ContentValues().apply { put("deleted_at", now); put("updated_at", now) }
        // A single update with no transaction. changed fires only when a live row was tombstoned,
        // so deleting the same term twice notifies once.
        if (writableDatabase.update("terms", values, "id = ? AND deleted_at IS NULL", arrayOf(id)) > 0) {
            changed()
        }
    }

    /** A missing row reads as the empty title. */
    fun collectionTitle(collectionId: String): String =
        readableDatabase.rawQuery(
            "SELECT title FROM collection_details WHERE id = ? AND deleted_at IS NULL",
            arrayOf(collectionId),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else "" }

    fun setCollectionTitle(collectionId: String, title: String) {
        // The length is checked after trimming, in UTF-16 units. An empty title is allowed.
        val normalized = title.trim()
        require(normalized.length <= TermLimits.TITLE) { "Title must be at most 100 characters." }
        val now = Timestamps.now()
        val titleChanged = writableDatabase.inTransaction {
            val live = rawQuery(
                "SELECT 1 FROM collections WHERE id = ? AND deleted_at IS NULL", arrayOf(collectionId),
            ).use { it.moveToFirst() }
            require(live) { "Collection not found." }
            val previous = rawQuery(
                "SELECT title FROM collection_details WHERE id = ? AND deleted_at IS NULL",
                arrayOf(collectionId),
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else "" }
            // An unchanged title writes nothing and skips changed. This covers clearing a title
            // that was never set, since a missing row reads as "".
            if (previous == normalized) return@inTransaction false
            // Clearing an existing title stores a live row with an empty title. upsert also
            // revives a tombstoned row with the same id.
            upsert("collection_details", collectionId, ContentValues().apply {
                put("id", collectionId); put("title", normalized); put("updated_at", now)
                putNull("deleted_at")
            })
            true
        }
        if (titleChanged) changed()
    }

    // MARK: - Snapshot

    /** Tombstones travel in the same arrays as the live rows. */
    fun notebookRows(): NotebookRows = readableDatabase.let { notebookRows(it) }

    /**
     * Every table is read in id order. Tombstones are built from id, updated_at and deleted_at,
     * and live rows become JSON objects. merge and mergeIf call this inside their write
     * transaction, so the snapshot matches what applyMerge compares against.
     */
    private fun notebookRows(db: SQLiteDatabase): NotebookRows {
        val collections = db.rawQuery(
            "SELECT id, name, created_at, updated_at, deleted_at, kind FROM collections ORDER BY id",
            null,
        ).use { cursor ->
            buildList(cursor.count.coerceAtLeast(0)) {
                while (cursor.moveToNext()) {
                    add(
                        if (!cursor.isNull(4)) {
                            // Tombstones carry no name.
                            NotebookMerge.tombstone(
                                cursor.getString(0), cursor.getString(3), cursor.getString(4),
                            )
                        } else {
                            // `kind` is omitted, not null, when unset.
                            JSONObject()
                                .put("id", cursor.getString(0))
                                .put("name", cursor.getString(1))
                                .put("created_at", cursor.getString(2))
                                .put("updated_at", cursor.getString(3))
                                .also { row ->
                                    if (!cursor.isNull(5)) row.put("kind", cursor.getString(5))
                                }
                        },
                    )
                }
            }
        }
        // Names the first 13 result columns. deleted_at is selected as column 13, outside this
        // list, so it is tested but never copied into a live entry row.
        val columns = "$ENTRY_COLUMNS, unknown_json".split(", ")
        val entries = db.rawQuery("SELECT $ENTRY_COLUMNS, unknown_json, deleted_at FROM entries ORDER BY id", null).use { cursor ->
            buildList(cursor.count.coerceAtLeast(0)) {
                while (cursor.moveToNext()) add(
                    if (!cursor.isNull(13)) {
                        NotebookMerge.tombstone(
                            cursor.getString(0), cursor.getString(9), cursor.getString(13),
                        )
                    } else {
                        NotebookJson.entryRow(columns.indices.associate { index ->
                            columns[index] to if (cursor.isNull(index)) null else when {
                                // selection_start and selection_end are read as Int; every other
                                // non-null column is read as String, and SQL NULL becomes null.
                                columns[index].startsWith("selection_") -> cursor.getInt(index)
                                else -> cursor.getString(index)
                            }
                        })
                    },
                )
            }
        }
        val terms = db.rawQuery(
            "SELECT id, collection_id, text, written, translation, note, created_at, updated_at, deleted_at FROM terms ORDER BY id",
            null,
        ).use { cursor ->
            buildList(cursor.count.coerceAtLeast(0)) {
                while (cursor.moveToNext()) {
                    add(
                        if (!cursor.isNull(8)) {
                            // Term tombstones take updated_at from column 7 and deleted_at from
                            // column 8.
                            NotebookMerge.tombstone(
                                cursor.getString(0), cursor.getString(7), cursor.getString(8),
                            )
                        } else {
                            // `written`, `translation` and `note` are omitted, not null, when unset.
                            JSONObject().apply {
                                put("id", cursor.getString(0))
                                put("collection_id", cursor.getString(1))
                                put("text", cursor.getString(2))
                                cursor.stringAt(3)?.let { put("written", it) }
                                cursor.stringAt(4)?.let { put("translation", it) }
                                cursor.stringAt(5)?.let { put("note", it) }
                                put("created_at", cursor.getString(6))
                                put("updated_at", cursor.getString(7))
                            }
                        },
                    )
                }
            }
        }
        val details = db.rawQuery(
            "SELECT id, title, updated_at, deleted_at FROM collection_details ORDER BY id", null,
        ).use { cursor ->
            buildList(cursor.count.coerceAtLeast(0)) {
                while (cursor.moveToNext()) add(
                    if (!cursor.isNull(3)) {
                        // Detail tombstones take updated_at from column 2 and deleted_at from
                        // column 3.
                        NotebookMerge.tombstone(cursor.getString(0), cursor.getString(2), cursor.getString(3))
                    } else {
                        JSONObject()
                            .put("id", cursor.getString(0))
                            .put("title", cursor.getString(1))
                            .put("updated_at", cursor.getString(2))
                    },
                )
            }
        }
        // The alias map is read in the same snapshot as the rows.
        return NotebookRows(collections, entries, collectionAliases(db), terms, details)
    }

    /**
     * from_id is the primary key, so each id maps to at most one target.
     */
    private fun collectionAliases(db: SQLiteDatabase): Map<String, String> =
        db.rawQuery("SELECT from_id, to_id FROM collection_aliases", null).use { cursor ->
            buildList(cursor.count.coerceAtLeast(0)) {
                while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1))
            }.toMap()
        }

    /**
     * Resolves a stored collection reference through the stored merge aliases, against the live
     * collections.
     */
    fun followCollectionAliases(id: String): String? = readableDatabase.let { db ->
        val live = db.rawQuery("SELECT id FROM collections WHERE deleted_at IS NULL", null).use {
            // The set of live ids is passed with the alias map so the resolution is judged against
            // collections that currently exist.
            buildList(it.count.coerceAtLeast(0)) { while (it.moveToNext()) add(it.getString(0)) }.toSet()
        }
        NotebookMerge.followAliases(collectionAliases(db), live, id)
    }

    /** Computes what [merge] would produce, without writing it. */
    fun previewMerge(incoming: NotebookRows, now: String = Timestamps.now()): MergeSummary =
        NotebookMerge.merge(notebookRows(), incoming, now).summary

    /**
     * Snapshot, merge and write happen in one write transaction, so the local rows given to
     * applyMerge are exactly those the merge was computed from. Unlike mergeIf, it always calls
     * changed with local true.
     */
    fun merge(incoming: NotebookRows, now: String = Timestamps.now()): MergeSummary {
        val summary = writableDatabase.inTransaction {
            val local = notebookRows(this)
            val result = NotebookMerge.merge(local, incoming, now)
            applyMerge(this, local, result.notebook)
            result.summary
        }
        changed()
        // Runs after the transaction. If the merge tombstoned the inbox, it is revived and
        // reported as another local change, and any failure is swallowed.
        runCatching { ensureInbox() }
        return summary
    }

    /**
     * Applies a merge only if [accept] approves the plan. The plan is computed, decided on and
     * applied within one write transaction, so nothing can change the notebook in between.
     */
    fun mergeIf(
        incoming: NotebookRows,
        now: String = Timestamps.now(),
        accept: (MergePlan) -> Boolean,
    ): Pair<MergePlan, Boolean> {
        // accept is consulted only when plan.changed is true, and it runs while this write
        // transaction is still open.
        val outcome = writableDatabase.inTransaction {
            val plan = NotebookMerge.plan(notebookRows(this), incoming, now)
            val accepted = plan.changed && accept(plan)
            if (accepted) applyMerge(this, plan.local, plan.notebook)
            plan to accepted
        }
        // A rejected or unchanged plan writes nothing and notifies nobody. An applied plan
        // notifies without counting as local, and restores the inbox if the merge removed it.
        if (outcome.second) {
            changed(local = false)
            if (collection("inbox") == null) runCatching { ensureInbox(local = false) }
        }
        return outcome
    }

    /**
     * Sets `updated_at` of exactly the given live rows to [timestamp] and changes no other field.
     */
    fun stampRows(
        collections: List<String>,
        entries: List<String>,
        timestamp: String,
        terms: List<String> = emptyList(),
        details: List<String> = emptyList(),
    ) {
        // Returns before opening a transaction when all four lists are empty. Missing or
        // tombstoned ids are skipped by the live filter.
        if (collections.isEmpty() && entries.isEmpty() && terms.isEmpty() && details.isEmpty()) return
        writableDatabase.inTransaction {
            val values = ContentValues().apply { put("updated_at", timestamp) }
            for (id in collections) {
                update("collections", values, "id = ? AND deleted_at IS NULL", arrayOf(id))
            }
            for (id in entries) {
                update("entries", values, "id = ? AND deleted_at IS NULL", arrayOf(id))
            }
            for (id in terms) {
                update("terms", values, "id = ? AND deleted_at IS NULL", arrayOf(id))
            }
            for (id in details) {
                update("collection_details", values, "id = ? AND deleted_at IS NULL", arrayOf(id))
            }
        }
        changed(local = false)
    }

    /**
     * Walks collections, entries, terms and details in that order and skips rows that
     * NotebookMerge.sameRow finds equal to the local copy. A tombstone updates only a known row's
     * timestamps, or inserts a placeholder for an unknown id. A live row is upserted with
     * deleted_at cleared.
     */
    private fun applyMerge(db: SQLiteDatabase, local: NotebookRows, merged: NotebookRows) {
        // The live-name index is dropped while collections are rewritten and recreated afterwards.
        db.execSQL("DROP INDEX IF EXISTS idx_collections_live_name")
        val localCollections = local.collections.associateBy { it.getString("id") }
        for (row in merged.collections) {
            val id = row.getString("id")
            if (localCollections[id] != null && NotebookMerge.sameRow(localCollections.getValue(id), row)) continue
            if (!NotebookMerge.isLive(row)) {
                // A tombstone for a collection this snapshot never knew is stored as a placeholder row.
                if (localCollections[id] != null) {
                    markDeleted(db, "collections", row)
                } else {
                    db.insertOrThrow("collections", null, ContentValues().apply {
                        // The placeholder gets an empty name and uses the tombstone's updated_at
                        // as created_at. Being deleted, it is outside the live-name index.
                        put("id", id); put("name", ""); put("created_at", row.getString("updated_at"))
                        put("updated_at", row.getString("updated_at"))
                        put("deleted_at", row.getString("deleted_at"))
                    })
                }
                continue
            }
            db.upsert("collections", id, ContentValues().apply {
                put("id", id); put("name", row.getString("name"))
                put("created_at", row.getString("created_at")); put("updated_at", row.getString("updated_at"))
                putNull("deleted_at")
                // kind is copied only when the merged row holds it as a string; otherwise the
                // column is cleared.
                row.opt("kind").let { (it as? String).also { value ->
                    if (value == null) putNull("kind") else put("kind", value)
                } }
            })
        }
        // Rows are rewritten one at a time, so two live rows can briefly share a name. Recreating
        // the unique index here still throws if the final live names clash, which aborts the whole
        // merge.
        db.execSQL("CREATE UNIQUE INDEX idx_collections_live_name ON collections(name) WHERE deleted_at IS NULL")
        // Entries are written after collections because the foreign key needs every referenced
        // collection row, live or tombstoned, to exist already.
        val localEntries = local.entries.associateBy { it.getString("id") }
        for (row in merged.entries) {
            val id = row.getString("id")
            if (localEntries[id] != null && NotebookMerge.sameRow(localEntries.getValue(id), row)) continue
            if (!NotebookMerge.isLive(row)) {
                // Like collections, unknown entries are kept as placeholder tombstones.
                if (localEntries[id] != null) {
                    markDeleted(db, "entries", row)
                } else {
                    db.insertOrThrow("entries", null, ContentValues().apply {
                        // Placeholder entries point at the inbox with empty text and a 0..0
                        // selection. The foreign key requires an inbox row to exist at this point.
                        put("id", id); put("collection_id", "inbox"); put("text", "")
                        put("key_word", ""); put("selection_start", 0); put("selection_end", 0)
                        put("explanation", ""); putNull("dictionary_headword")
                        put("created_at", row.getString("updated_at")); put("updated_at", row.getString("updated_at"))
                        put("deleted_at", row.getString("deleted_at"))
                    })
                }
                continue
            }
            val values = ContentValues().apply {
                // An Int value is stored as an integer and null as NULL; any other value must be a
                // String.
                for ((column, value) in NotebookJson.entryColumns(row)) {
                    when (value) {
                        null -> putNull(column)
                        is Int -> put(column, value)
                        else -> put(column, value as String)
                    }
                }
                // Clearing deleted_at lets a live merged row revive a local tombstone with the
                // same id.
                putNull("deleted_at")
            }
            db.upsert("entries", id, values)
        }
        val localTerms = local.terms.associateBy { it.getString("id") }
        for (row in merged.terms) {
            val id = row.getString("id")
            if (localTerms[id] != null && NotebookMerge.sameRow(localTerms.getValue(id), row)) continue
            if (!NotebookMerge.isLive(row)) {
                // Like collections and entries, unknown terms are kept as placeholder tombstones.
                if (localTerms[id] != null) {
                    markDeleted(db, "terms", row)
                } else {
                    db.insertOrThrow("terms", null, tombstonePlaceholder(row).apply {
                        // terms has no foreign key, so an empty collection_id is accepted for the
                        // placeholder.
                        put("collection_id", ""); put("text", ""); put("created_at", row.getString("updated_at"))
                    })
                }
                continue
            }
            db.upsert("terms", id, ContentValues().apply {
                put("id", id); put("collection_id", row.getString("collection_id"))
                put("text", row.getString("text"))
                putOrNull("written", row.opt("written") as? String)
                putOrNull("translation", row.opt("translation") as? String)
                putOrNull("note", row.opt("note") as? String)
                put("created_at", row.getString("created_at")); put("updated_at", row.getString("updated_at"))
                putNull("deleted_at")
            })
        }
        val localDetails = local.details.associateBy { it.getString("id") }
        for (row in merged.details) {
            val id = row.getString("id")
            if (localDetails[id] != null && NotebookMerge.sameRow(localDetails.getValue(id), row)) continue
            if (!NotebookMerge.isLive(row)) {
                if (localDetails[id] != null) {
                    markDeleted(db, "collection_details", row)
                } else {
                    db.insertOrThrow("collection_details", null, tombstonePlaceholder(row).apply {
                        // title is NOT NULL, so the placeholder gets an empty one.
                        put("title", "")
                    })
                }
                continue
            }
            db.upsert("collection_details", id, ContentValues().apply {
                put("id", id); put("title", row.getString("title"))
                put("updated_at", row.getString("updated_at")); putNull("deleted_at")
            })
        }
        // Aliases are replaced wholesale, and only when the merged map differs from the local one.
        // The delete and the reinserts share the caller's transaction.
        if (merged.aliases != local.aliases) {
            // Replace the stored aliases with the merged map.
            db.delete("collection_aliases", null, null)
            for ((from, to) in merged.aliases) db.insertOrThrow(
                "collection_aliases",
                null,
                ContentValues().apply { put("from_id", from); put("to_id", to) },
            )
        }
    }

    /**
     * Sets only updated_at and deleted_at, by id and whatever the row's current state. Every other
     * column keeps its local value.
     */
    private fun markDeleted(db: SQLiteDatabase, table: String, tombstone: JSONObject) {
        db.update(
            table,
            ContentValues().apply {
                put("updated_at", tombstone.getString("updated_at"))
                put("deleted_at", tombstone.getString("deleted_at"))
            },
            "id = ?",
            arrayOf(tombstone.getString("id")),
        )
    }

    /**
     * Base values shared by the term and detail placeholders; each caller adds the NOT NULL
     * columns its table still needs.
     */
    private fun tombstonePlaceholder(tombstone: JSONObject) = ContentValues().apply {
        put("id", tombstone.getString("id"))
        put("updated_at", tombstone.getString("updated_at"))
        put("deleted_at", tombstone.getString("deleted_at"))
    }

    /**
     * Maps SQL NULL to null; an empty string stays empty.
     */
    private fun Cursor.stringAt(index: Int): String? = if (isNull(index)) null else getString(index)

    private fun ContentValues.putOrNull(column: String, value: String?) =
        if (value == null) putNull(column) else put(column, value)

    /**
     * Updates by id first and inserts only when no row matched, so a tombstoned row with the same
     * id is overwritten in place. On the update path, columns absent from values keep their stored
     * contents.
     */
    private fun SQLiteDatabase.upsert(table: String, id: String, values: ContentValues) {
        if (update(table, values, "id = ?", arrayOf(id)) == 0) insertOrThrow(table, null, values)
    }

    companion object {
        /**
         * A new version needs a matching guarded step in onUpgrade and the same end schema in
         * onCreate.
         */
        const val SCHEMA_VERSION = 5

        private const val CREATE_ALIASES =
            "CREATE TABLE collection_aliases (from_id TEXT PRIMARY KEY, to_id TEXT NOT NULL)"
        private const val CREATE_LIVE_NAME_INDEX =
            "CREATE UNIQUE INDEX idx_collections_live_name ON collections(name) WHERE deleted_at IS NULL"

        /**
         * readEntry and notebookRows depend on this exact order, and notebookRows splits the
         * string on ", ".
         */
        private const val ENTRY_COLUMNS =
            "id, collection_id, text, key_word, selection_start, selection_end, explanation, dictionary_headword, created_at, updated_at, extra_json, source_json"
    }
}
