package bratenia.ccma.album.legacy.assembly;

import bratenia.ccma.album.legacy.ClusterDataImpl;

/**
 * A cluster of an album in the older (format 4) layout; its T2 is the snapshot's.
 */
public class ClusterRecord extends ClusterDataImpl {
}
