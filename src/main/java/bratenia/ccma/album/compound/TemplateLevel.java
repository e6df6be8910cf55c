package bratenia.ccma.album.compound;

/**
 * A coupling level of a template cluster; the levels of the snapshots' clusters take their
 * splitting factor from it.
 */
public interface TemplateLevel extends Coupling {
}
