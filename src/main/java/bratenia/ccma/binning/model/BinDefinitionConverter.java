package bratenia.ccma.binning.model;

import bratenia.ccma.binning.file.BinningSettings;
import bratenia.ccma.binningxml.BinningConfigXml;
import bratenia.utils.events.FxThreads;
import bratenia.utils.export.ParsingAgent;
import bratenia.utils.export.XmlWriter;

import com.google.common.base.Preconditions;

/**
 * Base class for all bin definition importers/exporters.
 */
public class BinDefinitionConverter extends ParsingAgent
{
    /**
     * Constructor.
     */
    public BinDefinitionConverter()
    {
        // empty
    }

    //
    // Subclass Methods
    //

    /**
     * Reads the XML from the given source and converts it into {@link BinningSettings}.<br>
     *
     * @param source the source containing the bin XML information.
     * @return a new BinningSettings object created from the given source; <b>null</b> if parsing fails.
     */
    public BinningSettings readBinDefinition(final Object source)
    {
        // Parsing is done on the calling thread, so the JavaFX thread is marked as not allowed for
        // this work.
        Preconditions.checkNotNull(source);

        // The parsing takes place on the calling thread, not the JavaFX event thread.
        FxThreads.setAllowFxThread(false);

        BinningConfigXml bcxml = new BinningConfigXml();
        BinDefinitionBuilder builder = new BinDefinitionBuilder();
        BinningSettings result = null;
        
        // The builder only builds when parsing succeeds; otherwise the result stays null as
        // documented.
        if (parse(source, builder, bcxml))
        {
            result = builder.build();
        }
        
        return result;
    }

    /**
     * Writes a binning configuration specified in <code>bcxml</code> to <code>destination</code>.
     *
     * @param destination writer to write the XML to.
     * @param bcxml       protocol data object
     */
    public void writeBinDefinition(final XmlWriter destination, final BinningSettings bcxml)
    {
        Preconditions.checkNotNull(destination);
        Preconditions.checkNotNull(bcxml);

        // Both arguments are checked first, so a null fails fast instead of partway through the
        // output.
        BinningConfigXml.write(destination, bcxml);
    }

    //
    // Superclass Overrides
    //

    // from class ParsingAgent
    @Override // overrides
    public void write(final XmlWriter destination, final Object sourceObject)
    {
        // The cast throws ClassCastException if the object is not BinningSettings.
        writeBinDefinition(destination, (BinningSettings)sourceObject);
    }

    @Override // overrides
    public Object convert(final Object source)
    {
        // Returns null when parsing fails, so callers of convert must handle a null result.
        return readBinDefinition(source);
    }
}
