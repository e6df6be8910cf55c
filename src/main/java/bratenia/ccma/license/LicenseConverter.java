/*
 * Reads and writes License objects as XML, using LicenseRules for both directions and the
 * inherited ParsingAgent parse to feed parsed values into a LicenseBuilder.
 */
package bratenia.ccma.license;

import bratenia.ccma.license.rules.LicenseRules;
import bratenia.ccma.license2.License;
import bratenia.utils.export.ParsingAgent;
import bratenia.utils.export.XmlWriter;

public final class LicenseConverter extends ParsingAgent {

    public License parse(Object input)  {
        if (input == null) {
            throw new IllegalArgumentException();
        }
        License out = null;
        final LicenseBuilder builder = new LicenseBuilder();
        final LicenseRules rules = new LicenseRules();
        // The builder's License is fetched only when the inherited parse reports success, so a
        // failed parse returns null instead of a partly filled License.
        if (parse(input, builder, rules)) {
            out = builder.getLicense();
        }
        return out;
    }

    public void write(XmlWriter writer, License license) {
        if (writer == null || license == null) {
            throw new IllegalArgumentException();
        }
        // Only the twelve listed keys reach writeLicense; any other key writes nothing and raises
        // no error.
        switch (license.getLicenseKey()) {
            case ONE:
            case TWO:
            case THREE:
            case FOUR:
            case FIVE:
            case SIX:
            case SEVEN:
            case EIGHT:
            case NINE:
            case TEN:
            case ELEVEN:
            case TWELVE:
                LicenseRules.writeLicense(writer, license);
                break;
            default:
                // Do nothing
        }
    }

    @Override
    public void write(final XmlWriter writer, final Object source) {
        // A source that is not a License fails here with ClassCastException.
        write(writer, (License)source);
    }

    @Override
    public Object convert(final Object source) {
        return parse(source);
    }
}
