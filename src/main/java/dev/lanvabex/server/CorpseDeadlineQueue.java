/*
 * Keeps one pending deadline per corpse id in a map and mirrors it in a time-ordered heap.
 * Rescheduling and cancelling only change the map, so outdated heap entries stay until they are
 * polled or until compaction rebuilds the heap from the map.
 */
package dev.lanvabex.server;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

/**
 * Sparse deadline index for corpses.
 *
 * <p>Only one scheduled deadline exists per corpse. Heap tombstones are bounded by compaction.
 */
final class CorpseDeadlineQueue {
    record Entry(UUID id, long time) implements Comparable<Entry> {
        @Override public int compareTo(Entry other) { return Long.compare(time, other.time); }
    }

    private final Map<UUID, Long> deadlines = new HashMap<>();
    private final PriorityQueue<Entry> queue = new PriorityQueue<>();

    void schedule(UUID id, long time) {
        Long previous = deadlines.put(id, time);
        // Rescheduling to the same time adds no heap entry, so repeated calls don't grow the heap.
        if (previous == null || previous != time) queue.add(new Entry(id, time));
        compact();
    }

    void cancel(UUID id) {
        deadlines.remove(id);
        compact();
    }

    void clear() {
        deadlines.clear();
        queue.clear();
    }

    Entry poll(long now) {
        Entry next = queue.peek();
        if (next == null || next.time > now) return null;
        queue.poll();
        // A heap entry whose time no longer matches the map is stale; it comes back with a null id
        // so callers can skip it and poll again.
        if (!deadlines.remove(next.id, next.time)) return new Entry(null, next.time);
        return next;
    }

    private void compact() {
        // The heap is rebuilt once it outgrows twice the live count plus 64; for example, 10
        // deadlines allow 84 entries.
        if (queue.size() <= deadlines.size() * 2 + 64) return;
        queue.clear();
        deadlines.forEach((id, time) -> queue.add(new Entry(id, time)));
    }
}
