package bratenia.ccma.metacompound.io;

import bratenia.ccma.metacompound.xml.MetaCompoundXml;
import bratenia.ccma.metacompound.Compound;
import bratenia.utils.export.ParsingAgent;
import bratenia.utils.export.XmlWriter;

import com.google.common.base.Preconditions;

/**
 * An instance of <tt>MetaCompoundBinding</tt>. Use this class to parse MetaCompound XML files or to write
 * compounds to a XML file/stream.
 *
 */
public final class MetaCompoundBinding extends ParsingAgent
{

    /**
     * Parses a <tt>Compound</tt> object from a MetaCompound XML stream.
     *
     * @param  source  is the file/stream to be parsed.
     *
     * @return the compound (may be null!).
     *
     * @throws NullPointerException if source is null
     */
    public Compound parse( final Object source )
    {
        // Fails fast with NullPointerException before any handler or rule set is built.
        Preconditions.checkNotNull( source );

        final MetaCompoundXml bindingRules = new MetaCompoundXml();
        final MetaCompoundHandler handler = new MetaCompoundHandler();

        final Compound compound;
        // A failed parse gives null rather than throwing, so callers must check the result.
        if( parse( source, handler, bindingRules ) )
        {
            compound = handler.getCompound();
        }
        else
        {
            compound = null;
        }

        return compound;
    }

    /**
     * Writes the given <tt>Compound</tt> to a MetaCompound XML text file or stream.
     *
     * @param  writer    is the format used to write the stream.
     * @param  compound  is the compound to be serialized.
     *
     * @throws NullPointerException if either argument is null
     */
    public void write( final XmlWriter writer, final Compound compound )
    {
        Preconditions.checkNotNull( writer   );
        Preconditions.checkNotNull( compound );

        MetaCompoundXml.write( writer, compound );
    }

    /**
     * Writes the given <tt>Compound</tt> to a MetaCompound XML text file or stream.
     *
     * @param  writer    is the format used to write the stream.
     * @param  source    is the compound to be serialized.
     *
     * @throws NullPointerException if either argument is null
     */
    @Override  // ParsingAgent
    public void write( final XmlWriter writer, final Object source )
    {
        // A non-Compound source throws ClassCastException; a null source reaches the null check in
        // the typed overload.
        write( writer, (Compound) source );
    }

    /**
     * Attempts to convert the object to a Compound
     * @param source is the file/stream to be parsed.
     * @return the Compound or null if it could not be parsed
     */
    @Override  // ParsingAgent
    public Object convert( final Object source )
    {
        // Same contract as parse: null when the source could not be parsed.
        return parse( source );
    }
}
