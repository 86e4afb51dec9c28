/*
 * Keeps a SQLite dictionary index and gloss pack files in the app's "dictionaries" directory,
 * answers lookups against them, and installs, replaces or removes them while publishing progress
 * and errors through one StateFlow of DictionaryStatus. Index installs (download or import) run as
 * the single `job` started by launchInstall, and pack installs run as `packJob`; each entry point
 * returns early while a conflicting job is active. A new index is written to a ".building" file,
 * then replaceIndex closes the current index, moves the file into place and calls adopt, which
 * reopens every pack and swaps the database and lookup pair. scan and lookupSpan read that pair
 * under the read lock, and any close or swap holds the write lock, so a lookup never sees a
 * database that is closing.
 */
package com.drabelor.lookup.dictionary

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Xml
import com.drabelor.lookup.R
import com.drabelor.lookup.hosted
import com.drabelor.lookup.notebook.Timestamps
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantReadWriteLock
import java.util.zip.GZIPInputStream
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Share of the pack progress bar given to the download; the build fills the rest, so
 * half-downloaded shows 0.3 and 50 of 100 entries built shows 0.5 × 0.4 + 0.6 = 0.8.
 */
private const val DOWNLOAD_SHARE = 0.6f

/**
 * Java's formatter prints a negative Byte as its unsigned 8-bit value, so every byte becomes
 * exactly two lowercase digits: a 32-byte SHA-256 gives 64 characters.
 */
internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/** Reads the whole stream, failing as soon as more than [limit] bytes have arrived. */
internal fun InputStream.readAtMost(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val bytes = ByteArray(8192)
    while (true) {
        val read = read(bytes)
        if (read < 0) break
        output.write(bytes, 0, read)
        // The check runs after each chunk is buffered, so up to limit + 8191 bytes may be held
        // before the throw.
        if (output.size() > limit) throw IllegalStateException("More than $limit bytes")
    }
    return output.toByteArray()
}

/**
 * onInstall runs on the calling thread when an install starts; onInstalled runs on the IO
 * coroutine once the install has installed, been cancelled or failed.
 */
class DictionaryManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onInstall: () -> Unit = {},
    private val onInstalled: (InstallResult) -> Unit = {},
) {
    private val directory = File(context.filesDir, "dictionaries")
    private val indexFile = File(directory, "jmdict.sqlite")

    private val _status = MutableStateFlow(DictionaryStatus())
    val status: StateFlow<DictionaryStatus> = _status.asStateFlow()

    // Index install job; cancel() stops only this one, never packJob.
    private var job: Job? = null
    private var packJob: Job? = null
    // Open pack files, replaced only inside openLock.write so no lookup reads a closed pack.
    private var packs: List<GlossPackFile> = emptyList()

    // Swapped atomically with the index so every lookup reads one consistent pair.
    @Volatile
    private var open: Pair<SQLiteDatabase, DictionaryLookup>? = null
    // Lookups hold the read lock; closing or swapping the index and packs holds the write lock.
    private val openLock = ReentrantReadWriteLock()

    // Whatever happens, loading ends as false, and info is null when the index file is missing or
    // fails to open.
    fun load() {
        scope.launch(Dispatchers.IO) {
            val info = if (indexFile.exists()) {
                runCatching { adopt(indexFile) }
                    .onFailure { _status.update { status -> status.copy(error = context.getString(R.string.dictionary_error_open, describe(it))) } }
                    .getOrNull()
            } else {
                null
            }
            _status.update { it.copy(loading = false, info = info) }
        }
    }

    // The database is opened before the lock is taken, so a file that fails to open leaves the
    // current index and packs untouched. Inside the write lock, in-flight lookups finish before
    // the old database and packs are closed.
    private fun adopt(file: File): DictionaryInfo {
        val (database, info) = DictionaryIndexFile.open(file)
        val newPacks = openLock.write {
            closePacks()
            val opened = openPacks()
            packs = opened
            open?.first?.close()
            val store = SqliteDictionaryStore(database, opened)
            open = database to DictionaryLookup(
                store,
                info.tagLabels,
                opened.associate { it.info.language to it.info },
            )
            opened
        }
        // The reported gloss languages join the index's own languages with those of the opened
        // packs; distinct drops a language that is in both.
        val languages = (info.glossLanguages + newPacks.map { it.info.language }).distinct()
        _status.update { it.copy(packs = newPacks.map { file -> file.info }) }
        return info.copy(glossLanguages = languages)
    }

    // Files named gloss-*.pack, sorted by name; a ".pack.building" file doesn't match the suffix,
    // and a pack that fails to open is skipped without error. In adopt, two packs with the same
    // language collapse to the later name in this order.
    private fun openPacks(): List<GlossPackFile> =
        directory.listFiles().orEmpty()
            .filter { it.isFile && it.name.startsWith("gloss-") && it.name.endsWith(".pack") }
            .sortedBy { it.name }
            .mapNotNull { runCatching { GlossPackFile.open(it) }.getOrNull() }

    // Both callers hold openLock's write lock.
    private fun closePacks() {
        packs.forEach { it.close() }
        packs = emptyList()
    }

    // From here until the next adopt, scan and lookupSpan return null.
    private fun closeIndex() {
        openLock.write {
            open?.first?.close()
            open = null
            closePacks()
        }
    }

    /** Null if the index is closed. */
    suspend fun scan(text: String, start: Int, language: String): ScanResult? =
        withContext(Dispatchers.IO) { openLock.read { open?.second?.scan(text, start, language) } }

    /** Null if the index is closed. */
    suspend fun lookupSpan(text: String, start: Int, end: Int, language: String): ScanResult? =
        withContext(Dispatchers.IO) { openLock.read { open?.second?.lookupSpan(text, start, end, language) } }

    // Languages offered as packs install the English-gloss release and take their glosses from the
    // pack; otherwise the index keeps the requested language, and English is kept in every case.
    fun download(language: String) = launchInstall { installJob ->
        val glossLanguage = if (language in PACK_DOWNLOADS) "eng" else language
        val withGloss = glossLanguage == "eng"
        // Best-effort: without the manifest only the upstream source is tried.
        val mirror = runCatching { fetchText(JMDICT_MIRROR_MANIFEST_URL) }
            .getOrNull()
            ?.let { mirroredFile(it, jmdictFileName(withGloss), LocalDate.now(ZoneOffset.UTC)) }
        val archive = File(context.cacheDir, "JMdict.download")
        try {
            // A mirror URL, when the manifest yields one, is listed ahead of the upstream URL, and
            // the pair returned by the block becomes the recorded source URL and checksum.
            val (sourceUrl, sha256) = firstThatWorks(listOfNotNull(mirror?.url, jmdictSourceUrl(withGloss))) { url ->
                _status.update { it.copy(install = InstallProgress(InstallProgress.Phase.DOWNLOADING, null)) }
                // The manifest's checksum and size cover only its own URL —
                // hold the whole file to them there.
                val expected = mirror?.takeIf { it.url == url }
                // For the upstream URL `expected` is null, so no size cap or checksum comparison
                // applies; only the mirror's download is held to the manifest.
                val hash = downloadFile(url, archive, maxBytes = expected?.size) { fraction ->
                    _status.update { it.copy(install = InstallProgress(InstallProgress.Phase.DOWNLOADING, fraction)) }
                }
                if (expected != null &&
                    (archive.length() != expected.size || !hash.equals(expected.sha256, ignoreCase = true))
                ) {
                    throw DictionaryFileException(R.string.dictionary_error_checksum)
                }
                url to hash
            }
            build(archive, sourceUrl, sha256, keepLanguages = setOf("eng", glossLanguage), installJob)
        } finally {
            // The cached archive is removed after success, failure and cancellation alike.
            archive.delete()
        }
    }

    /** A small metadata fetch, capped at 64 KiB. */
    private fun fetchText(url: String): String {
        // Short timeouts and the 64 KiB cap keep a slow or oversized manifest from stalling the
        // install, and a failure here only drops the mirror.
        val connection = (URL(hosted(url)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
        }
        try {
            if (connection.responseCode !in 200..299) {
                error("HTTP ${connection.responseCode}")
            }
            // Bytes past 64 KiB raise IllegalStateException from readAtMost.
            return connection.inputStream.use { it.readAtMost(64 * 1024) }.toString(Charsets.UTF_8)
        } finally {
            connection.disconnect()
        }
    }

    // The copy's SHA-256 is recorded as the source checksum when the file is built as raw JMdict.
    fun import(uri: Uri, language: String) = launchInstall { installJob ->
        val local = File(context.cacheDir, "dictionary.import")
        try {
            _status.update { it.copy(install = InstallProgress(InstallProgress.Phase.COPYING, null)) }
            val sha256 = copyUri(uri, local)
            // Accept either a ready-built index or a raw JMdict release.
            val isIndex = FileInputStream(local).use { input ->
                val header = ByteArray(16)
                // Every SQLite database starts with this 16-byte header; anything else goes to
                // build, which then decides between gzip and plain XML.
                input.read(header)
                String(header, Charsets.ISO_8859_1) == "SQLite format 3\u0000"
            }
            if (isIndex) {
                // Opening and closing the copy first means an unreadable index throws here, before
                // replaceIndex closes the current one.
                DictionaryIndexFile.open(local).first.close()
                replaceIndex(local)
            } else {
                build(
                    local,
                    sourceUrl = "Local file ${displayName(uri)}",
                    sha256 = sha256,
                    keepLanguages = setOf("eng", language),
                    installJob,
                )
            }
        } finally {
            local.delete()
        }
    }

    fun cancel() {
        job?.cancel()
    }

    /** Installs the [language] gloss pack if one is offered and not yet installed. */
    fun ensurePack(language: String) {
        // Languages without a pack download, or whose pack is already installed, need nothing.
        if (language !in PACK_DOWNLOADS || _status.value.packs.any { it.language == language }) return
        installPack(language)
    }

    fun installPack(language: String) {
        val download = PACK_DOWNLOADS[language] ?: return
        // Pack installs wait for a running index install or pack install; neither is queued.
        if (job?.isActive == true) return
        if (packJob?.isActive == true) return
        if (_status.value.packs.any { it.language == language }) return
        _status.update { it.copy(packInstalling = language, packProgress = 0f, error = null) }
        packJob = scope.launch(Dispatchers.IO) {
            val archive = File(context.cacheDir, "pack-$language.gz")
            val error = try {
                // Each source URL is tried in turn; a download must match the
                // pack's size and checksum.
                firstThatWorks(download.urls) { url ->
                    _status.update { it.copy(packProgress = 0f) }
                    // The size cap throws as soon as the download passes the pack's size, and
                    // reports that with the pack checksum message.
                    val sha256 = downloadFile(
                        url,
                        archive,
                        httpError = R.string.dictionary_error_pack_http,
                        maxBytes = download.size,
                        tooLarge = R.string.dictionary_error_pack_checksum,
                    ) { fraction ->
                        _status.update { it.copy(packProgress = fraction?.times(DOWNLOAD_SHARE)) }
                    }
                    if (archive.length() != download.size || !sha256.equals(download.sha256, ignoreCase = true)) {
                        throw DictionaryFileException(R.string.dictionary_error_pack_checksum)
                    }
                }
                // The whole decompressed JSON is read into memory before parsing.
                val json = GZIPInputStream(FileInputStream(archive), 65536).use {
                    JSONObject(it.readBytes().toString(Charsets.UTF_8))
                }
                directory.mkdirs()
                // The ".building" suffix keeps openPacks from picking up a half-built pack; the
                // finished file is copied over the final path and the temporary one deleted.
                val built = File(directory, "gloss-$language.pack.building")
                try {
                    val info = GlossPackBuilder.build(json, built) { done, total ->
                        _status.update { it.copy(packProgress = done * (1f - DOWNLOAD_SHARE) / total + DOWNLOAD_SHARE) }
                    }
                    // A pack whose contents name another language is rejected before it replaces
                    // anything.
                    if (info.language != language) throw DictionaryFileException(R.string.dictionary_error_pack_language)
                    built.copyTo(packFile(directory, language), overwrite = true)
                } finally {
                    built.delete()
                }
                // Reopening the index makes the new pack visible to lookups; with no index
                // installed the pack stays on disk until the next adopt.
                adoptIndex()
                null
            } catch (error: Throwable) {
                describe(error)
            } finally {
                archive.delete()
            }
            // A successful install sets error to null, clearing any earlier message.
            _status.update { it.copy(packInstalling = null, packProgress = null, error = error) }
        }
    }

    fun removePack(language: String) {
        if (job?.isActive == true) return
        if (packJob?.isActive == true) return
        scope.launch(Dispatchers.IO) {
            // The index and packs are closed before the file is deleted, so no open handle points
            // at it; adoptIndex then reopens what remains.
            closeIndex()
            packFile(directory, language).delete()
            _status.update { it.copy(error = null) }
            adoptIndex()
        }
    }

    private fun adoptIndex() {
        if (!indexFile.exists()) return
        runCatching { adopt(indexFile) }
            .onSuccess { info -> _status.update { it.copy(loading = false, info = info) } }
            .onFailure { error -> _status.update { it.copy(error = describe(error)) } }
    }

    // Deletion skips the pack-install guard; every file starting with "gloss-" goes, leftover
    // ".building" files included.
    fun delete() {
        // Refused while an install is running.
        if (job?.isActive == true) return
        scope.launch(Dispatchers.IO) {
            closeIndex()
            indexFile.delete()
            directory.listFiles()
                .orEmpty()
                .filter { it.name.startsWith("gloss-") }
                .forEach { it.delete() }
            _status.update { it.copy(info = null, packs = emptyList(), error = null) }
        }
    }

    // A second call while an install runs is ignored, without a status change or callback.
    private fun launchInstall(block: suspend (Job) -> Unit) {
        if (job?.isActive == true) return
        _status.update { it.copy(install = InstallProgress(InstallProgress.Phase.DOWNLOADING, null), error = null) }
        onInstall()
        job = scope.launch(Dispatchers.IO) {
            val result = try {
                // Inside launch the context always holds a Job, so the assertion can't fail; build
                // polls it for cancellation.
                block(coroutineContext[Job]!!)
                InstallResult.Installed
            } catch (_: CancellationException) {
                InstallResult.Cancelled
            } catch (error: Throwable) {
                InstallResult.Failed(describe(error))
            }
            _status.update {
                it.copy(
                    install = null,
                    error = (result as? InstallResult.Failed)?.message ?: it.error,
                )
            }
            onInstalled(result)
        }
    }

    private suspend fun downloadFile(
        url: String,
        target: File,
        httpError: Int = R.string.dictionary_error_http,
        maxBytes: Long? = null,
        tooLarge: Int = R.string.dictionary_error_checksum,
        onProgress: (Float?) -> Unit = {},
    ): String {
        val connection = (URL(hosted(url)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30_000
            readTimeout = 60_000
        }
        try {
            if (connection.responseCode !in 200..299) {
                error(context.getString(httpError, connection.responseCode))
            }
            // Servers that send no length, or zero, make total null, and progress is then reported
            // as null.
            val total = connection.contentLengthLong.takeIf { it > 0 }
            val digest = MessageDigest.getInstance("SHA-256")
            var written = 0L
            connection.inputStream.use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var lastReport = 0L
                    while (true) {
                        // Checked before each read, so cancel() stops a download within one buffer
                        // and the CancellationException reaches launchInstall.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        written += read
                        // Stop filling the disk once the expected size is
                        // exceeded — the checksum comparison can only fail.
                        if (maxBytes != null && written > maxBytes) {
                            throw DictionaryFileException(tooLarge)
                        }
                        // Progress fires once more than 256 KiB have arrived since the last
                        // report, to avoid a status update per buffer.
                        if (written - lastReport > 256 * 1024) {
                            lastReport = written
                            onProgress(total?.let { written.toFloat() / it })
                        }
                    }
                }
            }
            // The hash covers exactly the bytes written to target, so the caller can compare it
            // with a published checksum.
            return digest.digest().toHex()
        } finally {
            connection.disconnect()
        }
    }

    private fun build(source: File, sourceUrl: String, sha256: String, keepLanguages: Set<String>, installJob: Job) {
        directory.mkdirs()
        val building = File(directory, "jmdict.sqlite.building")
        // Progress is counted bytes over this length, so for a gzip file it tracks compressed
        // input: 30 MB read of a 60 MB archive shows 0.5.
        val total = source.length().toFloat()

        CountingInputStream(source.inputStream().buffered(256 * 1024)).use { counted ->
            // Answer the gzip question by its magic bytes, not the URL: a user's
            // imported file can be either.
            counted.mark(2)
            // Gzip files start with bytes 0x1f 0x8b; read returns 0 to 255, so the comparison with
            // 0x8b works. When the first byte fails, the second isn't read.
            val gzipped = counted.read() == 0x1f && counted.read() == 0x8b
            // Rewinds to the mark so the parser or the gzip stream starts at byte zero.
            counted.reset()

            val stream = if (gzipped) GZIPInputStream(counted, 64 * 1024) else counted
            val reader = stream.reader(Charsets.UTF_8).buffered(256 * 1024)
            var lastReport = 0L
            DictionaryIndexWriter(building).use { writer ->
                val parser = JmdictParser({ Xml.newPullParser() }, keepLanguages)
                val count = parser.parse(reader) { entry ->
                    writer.add(entry)
                    if (counted.count - lastReport > 256 * 1024) {
                        lastReport = counted.count
                        // Checking the job here lets a cancel stop the build mid-parse.
                        if (!installJob.isActive) throw CancellationException()
                        _status.update {
                            it.copy(install = InstallProgress(InstallProgress.Phase.BUILDING, counted.count / total))
                        }
                    }
                }
                // An input that parses without any entries is refused rather than installed as an
                // empty index.
                if (count == 0) throw DictionaryFileException(R.string.dictionary_error_no_entries)
                writer.finish(
                    sourceUrl = sourceUrl,
                    sourceSha256 = sha256,
                    retrievedAt = Timestamps.now(),
                    entryCount = count,
                    tagLabels = parser.tagLabels,
                )
            }
        }
        // Runs only after the writer and streams have closed, so the built file is complete when
        // it is moved.
        replaceIndex(building)
    }

    private fun replaceIndex(built: File) {
        directory.mkdirs()
        // The old database is closed before its file is deleted; lookups return null until adopt
        // below reopens it.
        closeIndex()
        indexFile.delete()
        // Should the rename fail, the copy-and-delete still puts the built file in place.
        if (!built.renameTo(indexFile)) {
            // Fall back to a copy when the rename fails.
            built.copyTo(indexFile, overwrite = true)
            built.delete()
        }
        // adopt also reopens every pack, so packs installed earlier work with the new index.
        val info = adopt(indexFile)
        _status.update { it.copy(info = info, error = null) }
    }

    private fun copyUri(uri: Uri, target: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // A provider that returns no stream is reported with the file-open message.
        val input = context.contentResolver.openInputStream(uri)
            ?: throw DictionaryFileException(R.string.file_error_open)
        input.use { source ->
            target.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                }
            }
        }
        return digest.digest().toHex()
    }

    // DictionaryFileException carries a string resource; other errors fall back to their message,
    // then to the class name.
    private fun describe(error: Throwable): String =
        (error as? DictionaryFileException)?.let { context.getString(it.reason) } ?: error.message ?: error.javaClass.simpleName

    // Falls back to the URI's last path segment, then to "dictionary", when the provider has no
    // display name.
    private fun displayName(uri: Uri): String =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: uri.lastPathSegment ?: "dictionary"
}
