package bratenia.ccma.album.legacy.assembly;

import bratenia.ccma.album.legacy.CouplingTemplate;

/**
 * A coupling level of an album in the older (format 4) layout.
 */
public class CouplingRecord extends CouplingTemplate {
}
