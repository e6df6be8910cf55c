package bratenia.ccma.metaprofile.io;

import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.utils.events.FxThreads;
import bratenia.utils.export.ParsingAgent;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.log.Log;

import bratenia.ccma.metaprofile.xml.MetaProfileXml;

/**
 * An instance of <tt>MetaProfileBinding</tt>. Use this class to parse metaprofile XML files or to write
 * channelmap out to a XML file/stream.
 *
 */
public final class MetaProfileBinding extends ParsingAgent
{

    /**
     * Parses a <tt>ChannelMap</tt> object from a MetaProfile XML stream.
     *
     * @param  source  is the file/stream to be parsed.
     *
     * @return the metaprofile (may be null!).
     */
    public final ChannelMap parse( final Object source )
    {
        // Passing false asserts this is not running on the FX thread, so parsing does not block
        // the UI.
        FxThreads.checkFxThread( false );

        final MetaProfileHandler  handler       = new MetaProfileHandler();
        final MetaProfileXml  bindingRules = new MetaProfileXml();

        final ChannelMap map;
        if( parse( source, handler, bindingRules ) )
        {
            // The handler may still give null after a successful parse, and the check below covers
            // both cases.
            map = handler.getMetaProfile();
        }
        else
        {
            map = null;
        }

        if( map == null )
        {
            // Failure is only logged; the caller still receives null.
            Log.log( "Could not parse MetaProfile from XML file!" );
        }

        return map;
    }

    /**
     * Writes the given <tt>ChannelMap</tt> to a MetaProfile XML text file or stream.
     *
     * @param  writer is the XML writer where the output goes out.
     * @param  map is the metaprofile to be serialized.
     *
     * @throws IllegalArgumentException if either argument is null
     */
    public void write( final XmlWriter writer, final ChannelMap map )
    {
        // Checked here as well as in MetaProfileXml.write, both throwing IllegalArgumentException
        // rather than NullPointerException.
        if( writer == null || map == null )
        {
            throw new IllegalArgumentException();
        }

        MetaProfileXml.write( writer, map );
    }

    /**
     * Writes the given <tt>ChannelMap</tt> to a MetaProfile XML text file or stream.
     *
     * @param  writer is the format used to write the stream.
     * @param  source is the channelmap to be serialized.
     *
     * @throws IllegalArgumentException if either argument is null
     */
    @Override  // ParsingAgent
    public void write( final XmlWriter writer, final Object source )
    {
        // A non-ChannelMap source throws ClassCastException before the null check.
        write( writer, (ChannelMap )source );
    }

    /**
     * Attempts to convert the object to a ChannelMap
     * @param source is the file/stream to be parsed.
     * @return the MetaProfile or null if it could not be parsed
     */
    @Override  // ParsingAgent
    public Object convert( final Object source )
    {
        return parse( source );
    }
}
