package bratenia.ccma.cnxdetails;

import bratenia.ccma.analysis.io.cnx.CnxDetails;
import bratenia.ccma.cnxdetails.rules.CnxDetailsRules;
import bratenia.utils.export.ParsingAgent;
import bratenia.utils.export.XmlWriter;

/**
 * Converts between CnxDetails objects and their persistent XML format.
 */
public class CnxDetailsConverter extends ParsingAgent
{
    /**
     * Creates an instance of the CnxDetailsConverter.
     */
    public CnxDetailsConverter()
    {}

    /**
     * Parses CnxDetails from a given source.
     *
     * @param input the source from which to read data.
     * @return a new CnxDetails instance, or null if parsing failed.
     */
    public CnxDetails parse (final Object input)
    {
        //  Fail if given null input.
        if (input == null)
            throw new IllegalArgumentException ("null input received");

        //  Create a RuleSet to define how to parse out the metadata.
        final CnxDetailsRules rules = new CnxDetailsRules();

        //  Create a builder to accept parser callback data.
        final CnxDetailsBuilder builder = new CnxDetailsBuilder();

        //  Use the rules and builder to parse the metadata into a CnxDetails object.
        CnxDetails cnx = null;

        // The builder only holds a result once the parse has succeeded, so a failed parse never
        // returns a partly filled CnxDetails.
        if (parse (input, builder, rules))
        {
            cnx = builder.getCNXDetails();
        }

        // Null here means the input was not null but could not be parsed. Null input throws
        // instead.
        return cnx;
    }

    /**
     * Writes a CnxDetails object as XML to the given XmlWriter.
     *
     * @param writer an XmlWriter.
     * @param cnx a CnxDetails object to write.
     */
    public void write (final XmlWriter writer, final CnxDetails cnx)
    {
        //  Reject null arguments.
        if ((writer == null) || (cnx == null))
            throw new IllegalArgumentException ("received null params");

        //  Write out the CNX details.
        CnxDetailsRules.writeCnxDetails (writer, cnx);
    }

    /**
     * This is the generic entry point. A non-CnxDetails object fails the cast with
     * ClassCastException, and a null object is rejected by the typed overload.
     */
    @Override
    public void write (XmlWriter writer, Object object)
    {
        write (writer, (CnxDetails) object);
    }

    /**
     * This delegates to parse, so a null source throws and unparseable input gives null.
     */
    @Override
    public Object convert (Object source)
    {
        return parse (source);
    }
}
