package bratenia.ccma.cnxreader;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The compound library a legacy CNX analysis used: per analyte id, the compound's identity
 * (UUID, last save time, name) and its clusters.
 */
public final class AnalysisData {
    /** Identity of one library compound. */
    public static final class Entry {
        private final UUID uuid;
        private final long lastSaveDateMs;
        private final String name;

        public Entry(UUID uuid, long lastSaveDateMs, String name) {
            this.uuid = uuid;
            this.lastSaveDateMs = lastSaveDateMs;
            this.name = name == null ? "" : name;
        }

        public UUID getUuid() {
            return uuid;
        }

        public long getLastSaveDateMs() {
            return lastSaveDateMs;
        }

        public String getName() {
            return name;
        }
    }

    private final Map<Long, Entry> entries = new TreeMap<>();
    private final Map<Long, AnalysisPoint> points = new TreeMap<>();

    public AnalysisData() {
    }

    public AnalysisData(AnalysisData that) {
        entries.putAll(that.entries);
        for (Map.Entry<Long, AnalysisPoint> p : that.points.entrySet()) {
            points.put(p.getKey(), new AnalysisPoint(p.getValue()));
        }
    }

    public void addAnalyte(long analyteId, Entry entry, AnalysisPoint point) {
        entries.put(analyteId, entry);
        points.put(analyteId, point);
    }

    /** @return analyte id to compound identity */
    public Map<Long, Entry> getEntries() {
        return Collections.unmodifiableMap(entries);
    }

    /** @return the clusters of the analyte, or null if the library has no such analyte */
    public AnalysisPoint getPoint(long analyteId) {
        return points.get(analyteId);
    }

    public int size() {
        return entries.size();
    }
}
