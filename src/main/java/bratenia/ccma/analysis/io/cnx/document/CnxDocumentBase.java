package bratenia.ccma.analysis.io.cnx.document;

import bratenia.ccma.app.sublinecache.ObservableDocument;
import bratenia.ccma.analysis.app.source.DataSource;
import bratenia.ccma.analysis.io.cnx.CnxDetails;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.overlay.OverlayModel;
import bratenia.utils.events.FxThreads;

/**
 * Base class for documents based on the CNX file format.
 */
public abstract class CnxDocumentBase extends ObservableDocument {

    //=============================================================================
    //C L A S S E S
    //=============================================================================

    /**
     * Kind of modification made to this document.
     */
    public static enum ChangeKind {
        /**
         * Passed to notifyChanged so that listeners can tell which part of the document changed.
         */
        METAPROFILE,
        CNX_DETAILS
    }

    //=============================================================================
    //S T A T I C   C O N S T A N T S
    //=============================================================================
    ///Initial/blank metaprofile.
    private static final ChannelMap NULL_METAPROFILE = null;

    ///Initial/blank document details.
    private static final CnxDetails NULL_DETAILS = null;


    //=============================================================================
    //F I E L D S
    //=============================================================================
    ///Metaprofile data.
    private ChannelMap metaprofile = NULL_METAPROFILE;

    ///Document details.
    private CnxDetails details = NULL_DETAILS;


    //=============================================================================
    //C O N S T R U C T O R S
    //=============================================================================

    /**
     * Create a new CNX document.
     *
     * @param document The name of the document.
     */
    public CnxDocumentBase(final String document) {
        // Passes true together with the name to AbstractDocument.
        super(true, document);
    }


    //=============================================================================
    //O V E R R I D E N   M E T H O D S
    //=============================================================================
    @Override
    public void reset() {
        // These setters run on the FX thread, so when reset is called from another thread the
        // fields may still be old when super.reset() runs.
        setMetaprofile(NULL_METAPROFILE);
        setDetails(NULL_DETAILS);

        super.reset();
    }


    //=============================================================================
    //A C C E S S O R   M E T H O D S
    //=============================================================================

    /**
     * Set the document details.
     *
     * @param details The document's details.
     */
    public void setDetails(final CnxDetails details) {
        // Updates and notifications always happen on the FX thread, and the field may not have
        // changed yet when this method returns.
        FxThreads.runOnFxThread(() -> {
            // Reference comparison, so setting an equal but distinct object still notifies, while
            // setting the same instance does not.
            if (details != this.details) {
                this.details = details;

                notifyChanged(ChangeKind.CNX_DETAILS);
            }
        });
    }

    /**
     * Get the document's details.
     *
     * @return The document's details.
     */
    public CnxDetails getDetails() {
        // The field is written on the FX thread, so a read from another thread may see an older
        // value.
        return (this.details);
    }

    /**
     * Set the document's metaprofile.
     *
     * @param metaprofile The document's metaprofile.
     */
    public void setMetaprofile(final ChannelMap metaprofile) {
        FxThreads.runOnFxThread(() -> {
            // The identity check suppresses the notification when the same instance is set again.
            if (this.metaprofile != metaprofile) {
                this.metaprofile = metaprofile;

                notifyChanged(ChangeKind.METAPROFILE);
            }
        });
    }

    /**
     * Get the document's metaprofile.
     *
     * @return The document metaprofile.
     */
    public ChannelMap getMetaprofile() {
        return (this.metaprofile);
    }

    /** Same as {@link #getMetaprofile()}. */
    public ChannelMap getChannelMap() {
        return getMetaprofile();
    }


    //=============================================================================
    //A B S T R A C T   M E T H O D S
    //=============================================================================

    /**
     * Get the document's spectrum model.
     *
     * @return The spectrum model.
     */
    public abstract OverlayModel getSpectrum();

    /**
     * Provide the spectrum model as the {@link DataSource} that will act as
     * the data source for operations on this document.
     *
     * @return The spectrum model.
     */
    @Override
    public DataSource asSource() {
        // The spectrum model serves as the data source, so it may be null if the subclass has not
        // yet created one.
        return (getSpectrum());
    }


}
