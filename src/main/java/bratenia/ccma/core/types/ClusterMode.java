package bratenia.ccma.core.types;

/**
 * How the peaks of a compound's cluster are treated: moved together as one cluster, or each peak
 * on its own.
 */
public enum ClusterMode {
    CLUSTERED,
    UNCLUSTERED
}
