/*
 * Keeps incoming device payloads in a per-owner SQLite inbox and derives sleep-stage records from
 * raw "sr" sleep samples. storeAll inserts a raw row and builds its records in one transaction.
 * drainRecords rescans raw rows past a per-owner progress mark for any not yet stamped with the
 * mapping version, then returns up to 100 derived rows, which ackRecords deletes by id. rawBatch
 * offers raw rows past a per-owner upload watermark that ackRaw moves forward. onCreate makes only
 * the inbox table, while onOpen creates progress, uploaded and log if they are missing.
 */
package app.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import app.metrics.Measurements;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import protocol.RingParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each inbox row is a JSON payload tagged with owner and kind. Rows of kind 'raw' hold stored
 * input, and the kinds records, device_info, practice_sample and practice_state are the ones
 * drained and acknowledged.
 */
public final class InboxDatabase
extends SQLiteOpenHelper {
    // Records per inbox row when a list of records is stored as several rows.
    public static final int RECORDS_PER_BATCH = 100;

    /**
     * Schema version 1. onUpgrade does nothing, so raising the version would leave existing tables
     * unchanged.
     */
    public InboxDatabase(Context context, String name) {
        super(context, name, null, 1);
    }

    /**
     * Keys keep the JSONObject's iteration order, and each value passes through unwrapJson, so
     * nesting of any depth becomes plain maps and lists.
     */
    public static LinkedHashMap toMap(JSONObject object) throws JSONException {
        Sequence keys = SequencesKt.asSequence(object.keys());
        LinkedHashMap map = new LinkedHashMap<>();
        for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
            Object key = iterator.next();
            map.put(key, unwrapJson(object.get((String) key)));
        }
        return map;
    }

    /**
     * JSONObject.NULL becomes null, objects become LinkedHashMaps and arrays become ArrayLists of
     * unwrapped elements, while numbers, strings and booleans pass through unchanged. For example,
     * {"a":[1,null,{"b":true}]} gives {a=[1, null, {b=true}]}.
     */
    public static Object unwrapJson(Object value) throws JSONException {
        if (Intrinsics.areEqual(value, JSONObject.NULL)) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // The range is 0 until length, so an empty array yields an empty list.
            IntRange indices = RangesKt.until(0, array.length());
            ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator iterator = indices.iterator();
            while (true) {
                IntIterator indexIterator = (IntIterator) iterator;
                if (!indexIterator.hasNext()) {
                    return list;
                }
                list.add(unwrapJson(array.get(indexIterator.nextInt())));
            }
        }
        return value;
    }

    /**
     * Returns the owner's upload watermark, or 0 when no row exists. Because SQLite assigns rowids
     * from 1, a new owner is offered every raw row.
     */
    public static long latestUploadedRowId(SQLiteDatabase db, String owner) {
        Cursor cursor = db.rawQuery("SELECT raw_rowid FROM uploaded WHERE owner=?", new String[]{owner});
        long l;
        try {
            l = cursor.moveToNext() ? cursor.getLong(0) : 0L;
        } catch (Throwable throwable) {
            // closeFinally closes the cursor and keeps the original exception as the one thrown.
            CloseableKt.closeFinally(cursor, throwable);
            throw throwable;
        }
        cursor.close();
        return l;
    }

    public final void ackRecords(String owner, String id) {
        // The kind filter confines the delete to derived rows, so an id that belongs to a raw row
        // deletes nothing.
        getWritableDatabase().delete("inbox", "owner=? AND id=? AND kind IN ('records','device_info','practice_sample','practice_state')", new String[]{owner, id});
    }

    public final void ackRaw(long rawRowid, String owner) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The watermark only moves forward: acknowledging 5 after 8 leaves it at 8. The read
            // and the write share one transaction, so they commit together.
            if (rawRowid > latestUploadedRowId(db, owner)) {
                db.execSQL("INSERT OR REPLACE INTO uploaded(owner, raw_rowid) VALUES(?,?)", new Object[]{owner, Long.valueOf(rawRowid)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Splits the raw samples into segments ending at an awake marker (sleepType 4) and maps each valid segment to sleep stage records.
    public final ArrayList buildSleepRecords(String userId, Map row) {
        Object payload = row.get("payload");
        Object identifier = row.get("deviceIdentifier");
        String deviceIdentifier = identifier instanceof String ? (String) identifier : null;
        long now = System.currentTimeMillis();
        List records;
        // Without a list payload and a non-blank deviceIdentifier, no records are built. The row
        // is still stamped below, so drainRecords will not check it again.
        if (payload instanceof List && deviceIdentifier != null && !deviceIdentifier.trim().isEmpty()) {
            List entries = (List) payload;
            ArrayList sleepRecords = new ArrayList<>();
            records = sleepRecords;
            int index = 0;
            int segmentStart = 0;
            while (index < entries.size()) {
                Object entry = entries.get(index);
                Object sleepType = entry instanceof Map ? ((Map) entry).get("sleepType") : null;
                index++;
                // A segment closes at a sample whose sleepType is numerically 4, and that marker
                // is included, or at the last entry. For example, types [1,2,4,1,3] give the
                // segments [1,2,4] and [1,3].
                if (index == entries.size() || sleepType instanceof Number && ((Number) sleepType).doubleValue() == 4.0) {
                    List segment = entries.subList(segmentStart, index);
                    validSegment: {
                        // Segments with fewer than 2 or more than 15 samples are skipped whole,
                        // since one sample spans no interval.
                        if (segment.size() >= 2 && segment.size() <= 15) {
                            long previousTime = 0L;
                            int zeroDurationCount = 0;
                            for (Object item : segment) {
                                if (!(item instanceof Map)) {
                                    break validSegment;
                                }
                                Map sample = (Map) item;
                                if (Measurements.isBoundedNumber(255L, sample.get("sleepType"))
                                        && Measurements.isBoundedNumber(4294967295L, sample.get("sleepTime"))) {
                                    long time = ((Number) sample.get("sleepTime")).longValue();
                                    // Each time must be at least 946684800 and at most five
                                    // minutes past now. It must also never go backwards and must
                                    // advance at most 86400 seconds (one day) from the previous
                                    // sample. Any sample failing a check drops the whole segment.
                                    if (time >= 946684800L && time <= now / 1000L + 300L
                                            && (previousTime == 0L || time >= previousTime && time - previousTime <= 86400L)) {
                                        // Equal consecutive times are allowed and counted, but the
                                        // pair loop below produces no record for them.
                                        if (time == previousTime) {
                                            zeroDurationCount++;
                                        }
                                        previousTime = time;
                                        continue;
                                    }
                                }
                                break validSegment;
                            }
                            // Each adjacent pair becomes one record that runs from the current
                            // sample's time to the following sample's time and takes the current
                            // sample's stage. A segment of n samples therefore gives at most n-1
                            // records.
                            int position = 0;
                            while (true) {
                                int next = position + 1;
                                if (next >= segment.size()) {
                                    break;
                                }
                                Map current = (Map) segment.get(position);
                                Map following = (Map) segment.get(next);
                                long startTime = ((Number) current.get("sleepTime")).longValue();
                                long endTime = ((Number) following.get("sleepTime")).longValue();
                                if (startTime != endTime) {
                                    int rawStage = ((Number) current.get("sleepType")).intValue();
                                    String stage;
                                    // Raw stages 1 and 3 map to light, 2 to deep, 4 to awake and 5
                                    // to rem; any other value maps to unknown.
                                    if (rawStage != 1 && rawStage != 3) {
                                        if (rawStage == 2) {
                                            stage = "deep";
                                        } else if (rawStage == 4) {
                                            stage = "awake";
                                        } else if (rawStage == 5) {
                                            stage = "rem";
                                        } else {
                                            stage = "unknown";
                                        }
                                    } else {
                                        stage = "light";
                                    }
                                    // Only light, deep and rem count toward the value; awake and
                                    // unknown records carry 0.0. For example, times 1000 and 1900
                                    // with stage 2 give (1900-1000)/60 = 15.0 minutes.
                                    boolean countsAsSleep = stage.equals("light") || stage.equals("deep") || stage.equals("rem");
                                    // Sample times are Unix seconds, so they are scaled to
                                    // milliseconds before formatting.
                                    String startAt = RingParser.formatTimestamp(startTime * 1000L);
                                    String endAt = RingParser.formatTimestamp(endTime * 1000L);
                                    HashMap metadata = new HashMap<>();
                                    metadata.put("sleep_schema", 1);
                                    metadata.put("start_at", startAt);
                                    metadata.put("end_at", endAt);
                                    metadata.put("stage", stage);
                                    metadata.put("raw_stage", rawStage);
                                    metadata.put("completeness", "fragment");
                                    metadata.put("vendor", "sr");
                                    metadata.put("time_basis", "unix_seconds");
                                    metadata.put("mapping_version", "sr-sleep-v1");
                                    metadata.put("sdk_data_type", 6);
                                    metadata.put("source_record_count", segment.size());
                                    metadata.put("zero_duration_count", zeroDurationCount);
                                    // A segment closed by the end of the list may lack the end
                                    // marker, and one that does not open with stage 1 lacks the
                                    // start marker.
                                    metadata.put("has_start_marker",
                                            ((Number) ((Map) segment.get(0)).get("sleepType")).intValue() == 1);
                                    metadata.put("has_end_marker",
                                            ((Number) ((Map) segment.get(segment.size() - 1)).get("sleepType")).intValue() == 4);
                                    HashMap record = new HashMap<>();
                                    // The digest input joins the upper-cased device identifier,
                                    // both formatted times and the raw stage. The same interval
                                    // from the same device therefore gives the same input
                                    // regardless of the identifier's letter case.
                                    record.put("source_id", "sr-sleep-v1:" + Measurements.digest("sr-sleep-v1|" + deviceIdentifier.toUpperCase(Locale.ROOT) + "|" + startAt + "|" + endAt + "|" + rawStage));
                                    record.put("metric", "sleep_duration");
                                    record.put("unit", "min");
                                    record.put("recorded_at", endAt);
                                    record.put("value", countsAsSleep ? (endTime - startTime) / 60.0 : 0.0);
                                    record.put("metadata", metadata);
                                    sleepRecords.add(record);
                                }
                                position = next;
                            }
                        }
                    }
                    segmentStart = index;
                }
            }
        } else {
            records = Collections.EMPTY_LIST;
        }
        // Records are grouped 100 per inbox row, each row with its own batchId. For example, 250
        // records give three rows holding 100, 100 and 50, and no records give no rows.
        List chunks = CollectionsKt.chunked(records, RECORDS_PER_BATCH);
        ArrayList batches = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(chunks, 10));
        int size = chunks.size();
        int i = 0;
        while (i < size) {
            List chunk = (List) chunks.get(i);
            i++;
            batches.add(insert(userId, "records", MapsKt.mapOf(new Pair[]{new Pair("type", "records"), new Pair("vendor", "sr"), new Pair("deviceIdentifier", row.get("deviceIdentifier")), new Pair("records", chunk)})));
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        Map map;
        // An empty map becomes a one-entry map holding just the stamp.
        if (row.isEmpty()) {
            map = Collections.singletonMap("sleep_mapping_version", "sr-sleep-v1");
        } else {
            LinkedHashMap copy = new LinkedHashMap<>(row);
            copy.put("sleep_mapping_version", "sr-sleep-v1");
            map = copy;
        }
        // Stamping the mapping version on the raw row is what keeps drainRecords from building
        // the same records again.
        values.put("payload", new JSONObject(map).toString());
        // Rows returned by insert carry batchId. A row without it throws here.
        db.update("inbox", values, "owner=? AND id=? AND kind='raw'", new String[]{userId, (String) Objects.requireNonNull(row.get("batchId"))});
        // Returns the payloads of the inserted batch rows, each including its batchId and userId.
        return batches;
    }

    /**
     * Inside one transaction, this reads the owner's sleep_checked mark and scans later raw rows.
     * It builds records for any "sr" sleep row of this user that lacks the stamp, then moves the
     * mark to the last rowid seen, even past rows that were not built. It then returns up to 100
     * derived rows.
     */
    public final ArrayList drainRecords(String userId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                Cursor progress = db.rawQuery("SELECT sleep_checked FROM progress WHERE owner=?", new String[]{userId});
                long checked;
                try {
                    checked = progress.moveToNext() ? progress.getLong(0) : 0L;
                } catch (Throwable throwable) {
                    CloseableKt.closeFinally(progress, throwable);
                    throw throwable;
                }
                progress.close();
                // rawQuery binds every argument as a string, so the mark is cast back to an
                // integer for the comparison.
                Cursor inbox = db.rawQuery("SELECT rowid, payload FROM inbox WHERE owner=? AND kind='raw' AND rowid>CAST(? AS INTEGER) ORDER BY rowid", new String[]{userId, String.valueOf(checked)});
                long lastRowId = checked;
                try {
                    while (inbox.moveToNext()) {
                        lastRowId = inbox.getLong(0);
                        LinkedHashMap row = toMap(new JSONObject(inbox.getString(1)));
                        if (Intrinsics.areEqual(row.get("userId"), userId) && Intrinsics.areEqual(row.get("vendor"), "sr")
                                && Intrinsics.areEqual(row.get("kind"), "sleep") && row.get("sleep_mapping_version") == null) {
                            // The records and the stamp written here commit or roll back with the
                            // mark update.
                            buildSleepRecords(userId, row);
                        }
                    }
                } catch (Throwable throwable) {
                    CloseableKt.closeFinally(inbox, throwable);
                    throw throwable;
                }
                inbox.close();
                // The mark is written only when at least one new raw row was scanned.
                if (lastRowId != checked) {
                    db.execSQL("INSERT OR REPLACE INTO progress(owner, sleep_checked) VALUES(?,?)", new Object[]{userId, Long.valueOf(lastRowId)});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            ArrayList list = new ArrayList<>();
            // Read after the transaction ends. Rows stay in the inbox until ackRecords deletes
            // them, so a repeat call returns the same first 100.
            Cursor cursor = getReadableDatabase().rawQuery("SELECT payload FROM inbox WHERE owner=? AND kind IN ('records','device_info','practice_sample','practice_state') ORDER BY rowid LIMIT 100", new String[]{userId});
            try {
                while (cursor.moveToNext()) {
                    list.add(toMap(new JSONObject(cursor.getString(0))));
                }
            } catch (Throwable throwable) {
                CloseableKt.closeFinally(cursor, throwable);
                throw throwable;
            }
            cursor.close();
            return list;
        } catch (Throwable throwable) {
            // Checked exceptions such as JSONException leave this method unchanged and unwrapped.
            throw rethrow(throwable);
        }
    }

    /**
     * Deleting the progress mark and the upload watermark along with the rows means the owner's
     * next raw rows are scanned and offered from the start.
     */
    public final void purgeUser(String owner) {
        getWritableDatabase().delete("progress", "owner=?", new String[]{owner});
        getWritableDatabase().delete("uploaded", "owner=?", new String[]{owner});
        getWritableDatabase().delete("inbox", "owner=?", new String[]{owner});
    }

    /**
     * A fresh random UUID serves both as the row id and as batchId in the payload. MapsKt.plus
     * gives the added batchId and userId precedence over same-named keys in row. insertOrThrow
     * raises an exception if the insert fails.
     */
    public final Map insert(String userId, String kind, Map row) {
        String string = UUID.randomUUID().toString();
        Map linkedHashMap = MapsKt.plus(row, MapsKt.mapOf(new Pair[]{new Pair("batchId", string), new Pair("userId", userId)}));
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", string);
        values.put("owner", userId);
        values.put("kind", kind);
        values.put("payload", new JSONObject(linkedHashMap).toString());
        db.insertOrThrow("inbox", null, values);
        return linkedHashMap;
    }

    /**
     * The raw insert, the derived records and the stamp share one transaction, so either all of
     * them are kept or none are.
     */
    public final ArrayList storeAll(String userId, Map row) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ArrayList list;
        try {
            list = buildSleepRecords(userId, insert(userId, "raw", row));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return list;
    }

    // limit is a budget on the total payload length of the returned rows.
    public final Map rawBatch(int limit, String owner) {
        SQLiteDatabase db = getWritableDatabase();
        // The log table keeps one generated id per database. It is created on the first call and
        // returned as sourceId on every later call.
        Cursor cursor = db.rawQuery("SELECT id FROM log LIMIT 1", null);
        String cached;
        try {
            cached = cursor.moveToNext() ? cursor.getString(0) : null;
        } catch (Throwable throwable) {
            CloseableKt.closeFinally(cursor, throwable);
            throw throwable;
        }
        cursor.close();
        if (cached == null) {
            cached = UUID.randomUUID().toString();
            db.execSQL("INSERT INTO log(id) VALUES(?)", new Object[]{cached});
        }
        ArrayList rows = new ArrayList<>();
        // Only raw rows after the upload watermark are offered. ackRaw advances that
        // watermark.
        Cursor rawCursor = db.rawQuery("SELECT rowid, payload FROM inbox WHERE owner=? AND kind='raw' AND rowid>CAST(? AS INTEGER) ORDER BY rowid", new String[]{owner, String.valueOf(latestUploadedRowId(db, owner))});
        int n = 0;
        try {
            // The row that crosses the budget is still included. With limit 100 and payloads of
            // length 60, 60 and 60, n goes 0→60→120 and two rows are returned; a limit of 0
            // returns none.
            while (n < limit && rawCursor.moveToNext()) {
                String string = rawCursor.getString(1);
                Long rowId = rawCursor.getLong(0);
                rows.add(MapsKt.mapOf(new Pair[]{new Pair("id", rowId), new Pair("json", string)}));
                n += string.length();
            }
        } catch (Throwable throwable) {
            CloseableKt.closeFinally(rawCursor, throwable);
            throw throwable;
        }
        CloseableKt.closeFinally(rawCursor, null);
        return MapsKt.mapOf(new Pair("sourceId", cached), new Pair("platform", "android"), new Pair("rows", rows));
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        // onCreate runs only for a new database, so the remaining tables are created in onOpen,
        // which runs on every open.
        database.execSQL("CREATE TABLE inbox(id TEXT PRIMARY KEY, owner TEXT NOT NULL, kind TEXT NOT NULL, payload TEXT NOT NULL)");
        database.execSQL("CREATE INDEX inbox_owner ON inbox(owner, kind)");
    }

    @Override
    public final void onOpen(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS progress(owner TEXT PRIMARY KEY, sleep_checked INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS uploaded(owner TEXT PRIMARY KEY, raw_rowid INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS log(id TEXT NOT NULL)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public InboxDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
