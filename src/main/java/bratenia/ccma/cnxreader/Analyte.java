package bratenia.ccma.cnxreader;

/**
 * One cluster of one analyte (compound) of a legacy CNX analysis: the analyte's unique id and the
 * cluster's id. Ordered by analyte, then cluster.
 */
public final class Analyte implements Comparable<Analyte> {
    private final long analyteId;
    private final int clusterId;

    public Analyte(long analyteId, int clusterId) {
        this.analyteId = analyteId;
        this.clusterId = clusterId;
    }

    public long getAnalyteId() {
        return analyteId;
    }

    public int getClusterId() {
        return clusterId;
    }

    /** @return the analyte (compound) this cluster belongs to */
    public Long getCompound() {
        return analyteId;
    }

    public boolean isValid() {
        return analyteId >= 0 && clusterId >= 0;
    }

    @Override
    public int compareTo(Analyte o) {
        final int c = Long.compare(analyteId, o.analyteId);
        return c != 0 ? c : Integer.compare(clusterId, o.clusterId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Analyte && ((Analyte) o).analyteId == analyteId && ((Analyte) o).clusterId == clusterId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(analyteId) * 31 + clusterId;
    }

    @Override
    public String toString() {
        return "A" + analyteId + "C" + clusterId;
    }
}
