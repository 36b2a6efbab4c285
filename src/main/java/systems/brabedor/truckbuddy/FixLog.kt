package systems.brabedor.truckbuddy

import android.content.Context
import android.location.Location
import android.os.Build
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Disk-backed fix log. The foreground service appends every fix
 * here; readers fetch batches with [after] and confirm them with
 * [ack], which prunes everything up to the acknowledged seq.
 *
 * Line format: {"seq": Long, "t": ms, "lat","lon","acc","spd","mock"}.
 */
object FixLog {
    private const val NAME = "fixes.jsonl"
    private const val MAX_LINES = 40_000 // oldest dropped

    private val lock = Any()
    @Volatile
    private var nextSeq = -1L // lazily initialized on first append/ack

    private fun file(ctx: Context) = File(ctx.filesDir, NAME)

    private fun lastSeq(ctx: Context): Long {
        // Once seeded, nextSeq is authoritative, so the file is scanned at most once per process.
        if (nextSeq >= 0) return nextSeq - 1
        var last = 0L
        file(ctx).takeIf { it.exists() }?.forEachLine {
            // Unparseable lines, such as a torn final write, are skipped instead of aborting the
            // scan.
            runCatching { last = maxOf(last, JSONObject(it).getLong("seq")) }
        }
        // After pruning, the file may be empty while the acked
        // watermark shows higher seqs were already shipped. Seed from
        // it so new seqs never fall behind the watermark.
        val prefs = ctx.getSharedPreferences("fixlog", Context.MODE_PRIVATE)
        last = maxOf(last, prefs.getLong("acked", 0))
        // With an empty file and no watermark, last is 0, so the first seq is 1 and after(ctx, 0)
        // returns every fix.
        nextSeq = last + 1
        return last
    }

    fun append(ctx: Context, loc: Location) = synchronized(lock) {
        lastSeq(ctx)
        val mock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) loc.isMock
                   else @Suppress("DEPRECATION") loc.isFromMockProvider
        val o = JSONObject()
            .put("seq", nextSeq++)
            .put("t", loc.time)
            .put("lat", loc.latitude)
            .put("lon", loc.longitude)
            .put("acc", if (loc.hasAccuracy()) loc.accuracy.toDouble() else 999.0)
            .put("spd", if (loc.hasSpeed()) loc.speed.toDouble() else JSONObject.NULL)
            .put("mock", mock)
        file(ctx).appendText(o.toString() + "\n")
    }

    /** All logged fixes with a seq greater than [seq], oldest-first. */
    fun after(ctx: Context, seq: Long): String = synchronized(lock) {
        val out = JSONArray()
        file(ctx).takeIf { it.exists() }?.forEachLine {
            runCatching {
                val o = JSONObject(it)
                if (o.getLong("seq") > seq) out.put(o)
            }
        }
        out.toString()
    }

    /** Mark everything <= seq durably shipped; prune. */
    fun ack(ctx: Context, seq: Long) {
        synchronized(lock) {
            lastSeq(ctx) // force seed before persisting the watermark
            ctx.getSharedPreferences("fixlog", Context.MODE_PRIVATE)
                .edit().putLong("acked", seq).apply()
            val f = file(ctx)
            // This returns from ack itself; the watermark is already stored even when there is
            // nothing to prune.
            if (!f.exists()) return
            val keep = f.readLines().filter {
                // Lines that fail to parse are dropped here for good.
                runCatching { JSONObject(it).getLong("seq") > seq }.getOrDefault(false)
            }.takeLast(MAX_LINES)
            val tmp = File(ctx.filesDir, "$NAME.tmp")
            // The trailing newline keeps the next append on its own line; an empty keep writes
            // nothing, so count returns 0.
            tmp.writeText(if (keep.isEmpty()) "" else keep.joinToString("\n", postfix = "\n"))
            tmp.renameTo(f) // same FS → atomic replace
        }
    }

    fun count(ctx: Context): Int = synchronized(lock) {
        // Counts raw lines, unparseable ones included.
        file(ctx).takeIf { it.exists() }?.useLines { it.count() } ?: 0
    }
}
