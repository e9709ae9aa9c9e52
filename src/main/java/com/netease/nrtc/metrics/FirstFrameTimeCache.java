/*
 * Process-wide store of per-id state, shared by all callers of the single instance: six once-only
 * flag tables, two additive counters and a timestamp table. Each mark method picks one of its own
 * two flag tables by type and tells whether the id is being marked for the first time. The add
 * methods sum values per id, and reset clears flags and counters between uses.
 */
package com.netease.nrtc.metrics;

import android.util.LongSparseArray;
import android.util.SparseArray;

public class FirstFrameTimeCache {
    /**
     * Flag tables only ever store true; the presence of a key is what marks an id.
     */
    private LongSparseArray<Boolean> pendingFlagsA = new LongSparseArray<>();
    private LongSparseArray<Boolean> pendingFlagsB = new LongSparseArray<>();
    private LongSparseArray<Boolean> pendingFlagsC = new LongSparseArray<>();
    private LongSparseArray<Boolean> pendingFlagsD = new LongSparseArray<>();
    private LongSparseArray<Boolean> pendingFlagsE = new LongSparseArray<>();
    private LongSparseArray<Boolean> pendingFlagsF = new LongSparseArray<>();
    private SparseArray<Integer> intCounters = new SparseArray<>();
    private LongSparseArray<Integer> longCounters = new LongSparseArray<>();
    private LongSparseArray<Long> timestamps = new LongSparseArray<>();

    private FirstFrameTimeCache() {
    }

    /**
     * The holder class defers creation to the first call, and class initialization builds exactly
     * one instance.
     */
    public static FirstFrameTimeCache getInstance() {
        return InstanceHolder.instance;
    }

    // Returns true only the first time an id is marked for type 0 or 1.
    public boolean markFirstFlag(long id, int type) {
        if (pendingFlagsA == null) {
            pendingFlagsA = new LongSparseArray<>();
        }
        if (pendingFlagsB == null) {
            pendingFlagsB = new LongSparseArray<>();
        }
        // A type other than 0 or 1 records nothing and returns false.
        boolean success = false;
        switch (type) {
            case 0:
                if (pendingFlagsA.get(id) == null) {
                    pendingFlagsA.put(id, true);
                    success = true;
                }
                break;
            case 1:
                if (pendingFlagsB.get(id) == null) {
                    pendingFlagsB.put(id, true);
                    success = true;
                }
                break;
        }
        return success;
    }

    /**
     * Uses its own pair of tables, so marks are independent across methods: markFirstFlag(7, 0)
     * followed by markSecondFlag(7, 0) both return true.
     */
    public boolean markSecondFlag(long id, int type) {
        if (pendingFlagsC == null) {
            pendingFlagsC = new LongSparseArray<>();
        }
        if (pendingFlagsD == null) {
            pendingFlagsD = new LongSparseArray<>();
        }
        boolean success = false;
        switch (type) {
            case 0:
                if (pendingFlagsC.get(id) == null) {
                    pendingFlagsC.put(id, true);
                    success = true;
                }
                break;
            case 1:
                if (pendingFlagsD.get(id) == null) {
                    pendingFlagsD.put(id, true);
                    success = true;
                }
                break;
        }
        return success;
    }

    /**
     * A third independent pair of tables, under the same first-time rule.
     */
    public boolean markThirdFlag(long id, int type) {
        if (pendingFlagsE == null) {
            pendingFlagsE = new LongSparseArray<>();
        }
        if (pendingFlagsF == null) {
            pendingFlagsF = new LongSparseArray<>();
        }
        boolean success = false;
        switch (type) {
            case 0:
                if (pendingFlagsE.get(id) == null) {
                    pendingFlagsE.put(id, true);
                    success = true;
                }
                break;
            case 1:
                if (pendingFlagsF.get(id) == null) {
                    pendingFlagsF.put(id, true);
                    success = true;
                }
                break;
        }
        return success;
    }

    /**
     * The first value is stored as is and later ones are added: 3 then 4 for id 5 leaves 7. Sums
     * are int and wrap on overflow.
     */
    public void addIntCounter(int id, int value) {
        if (intCounters == null) {
            intCounters = new SparseArray<>();
        }
        if (intCounters.get(id) == null) {
            intCounters.put(id, value);
        } else {
            int cacheValue = intCounters.get(id) + value;
            intCounters.put(id, cacheValue);
        }
    }

    /**
     * Same accumulation, keyed by a long id; the values stay int.
     */
    public void addLongCounter(long id, int value) {
        if (longCounters == null) {
            longCounters = new LongSparseArray<>();
        }
        if (longCounters.get(id) == null) {
            longCounters.put(id, value);
        } else {
            int cacheValue = longCounters.get(id) + value;
            longCounters.put(id, cacheValue);
        }
    }

    /**
     * Overwrites any earlier timestamp for the id.
     */
    public void putTimestamp(long id, long ts) {
        if (timestamps != null) {
            timestamps.put(id, ts);
        }
    }

    /**
     * An id with no timestamp leaves the table unchanged.
     */
    public void removeTimestamp(long streamId) {
        if (timestamps != null) {
            for (int i = 0; i < timestamps.size(); i++) {
                if (streamId == timestamps.keyAt(i)) {
                    timestamps.remove(streamId);
                }
            }
        }
    }

    /**
     * Returns the live table, so later adds and resets show through to the caller.
     */
    public SparseArray<Integer> getIntCounters() {
        return intCounters;
    }

    public LongSparseArray<Integer> getLongCounters() {
        return longCounters;
    }

    /**
     * -1 means absent, so a stored -1 cannot be told apart from no entry.
     */
    public long getTimestamp(long id){
        if (timestamps != null) {
            for (int i = 0; i < timestamps.size(); i++) {
                if (id == timestamps.keyAt(i)) {
                    return  timestamps.get(id);
                }
            }
        }
        return -1;
    }

    /**
     * timestamps is not cleared, so stored timestamps survive a reset.
     */
    public void reset() {
        pendingFlagsA.clear();
        pendingFlagsB.clear();
        pendingFlagsC.clear();
        pendingFlagsD.clear();
        pendingFlagsE.clear();
        pendingFlagsF.clear();
        intCounters.clear();
        longCounters.clear();
    }

    private static class InstanceHolder {
        static final FirstFrameTimeCache instance = new FirstFrameTimeCache();
    }
}
