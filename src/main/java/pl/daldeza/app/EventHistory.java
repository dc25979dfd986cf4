/*
 * Tracks which event ids have been handled: every id up to a high-water mark, plus up to 200
 * recently delivered ids. Both can be saved as a number and a comma-joined string and restored
 * later.
 */
package pl.daldeza.app;

import java.util.LinkedHashSet;
import java.util.stream.Collectors;

final class EventHistory {
    private final LinkedHashSet<Long> delivered = new LinkedHashSet<>();
    private long after;

    EventHistory(long after, String receipts) {
        this.after = Math.max(0, after);
        // Each comma-separated piece that does not parse as a long is skipped, so a partly damaged
        // receipts string still restores the valid ids.
        for (String receipt : receipts.split(",")) try { delivered(Long.parseLong(receipt)); } catch (NumberFormatException ignored) { }
    }
    boolean contains(long id) { return id > 0 && (id <= after || delivered.contains(id)); }
    boolean shouldNotify(long id, long created, long since) { return id > 0 && created >= since && !contains(id); }
    /**
     * Ids of zero or below are ignored. The earliest-inserted id is evicted first, so the 201st
     * delivery forgets the first one unless after still covers it.
     */
    void delivered(long id) {
        if (id <= 0) return;
        delivered.add(id);
        while (delivered.size() > 200) delivered.remove(delivered.iterator().next());
    }
    void polled(long id) { after = Math.max(after, id); }
    long after() { return after; }
    String receipts() { return delivered.stream().map(String::valueOf).collect(Collectors.joining(",")); }
}
