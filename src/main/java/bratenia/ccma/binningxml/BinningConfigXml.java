/*
 * Describes the binning configuration XML for BinningSettings: Digester rules that call setter
 * methods on the object being parsed, and a static writer that emits the matching elements. The
 * writer outputs one method element chosen by the settings' method, then one excludeRange per
 * exclude range, then targetLine and normalization. The rule patterns mirror those element names,
 * including the spelling targettedMethod, so a written file reads back through the same setters.
 */
package bratenia.ccma.binningxml;

import bratenia.ccma.binning.file.BinningSettings;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * XML Class for BinningSettings.
 */
public class BinningConfigXml extends RuleSetBase {

    @Override
    public void addRuleInstances(final Digester digester) {

        //standard bins
        digester.addCallMethod("binningConfiguration/standardMethod", "setStandardMethod", 4, new Class[]{String.class, String.class, String.class, Boolean.class});
        // The three attributes arrive as Strings; the fourth, Boolean argument is filled only by
        // the object-param rule below.
        digester.addCallParam("binningConfiguration/standardMethod", 0, "binSizePpm");
        digester.addCallParam("binningConfiguration/standardMethod", 1, "binningRangeLowerPpm");
        digester.addCallParam("binningConfiguration/standardMethod", 2, "binningRangeUpperPpm");
        // Supplies true only when a specifiedByNumberOfBins child is present; without that child
        // the argument stays null rather than false.
        digester.addObjectParam("binningConfiguration/standardMethod/specifiedByNumberOfBins", 3, true);


        //targeted bins
        digester.addCallMethod("binningConfiguration/targettedMethod", "setTargettedMethod", 1);
        digester.addCallParam("binningConfiguration/targettedMethod", 0, "compoundsetUuid");

        //custom bins
        digester.addCallMethod("binningConfiguration/customMethod", "setCustomMethod", 1);
        digester.addCallParam("binningConfiguration/customMethod", 0, "binDefFile");

        //exclude regions
        digester.addCallMethod("binningConfiguration/excludeRange", "addExcludeRegion", 2);
        // Each excludeRange element makes its own addExcludeRegion call, so regions are added in
        // document order.
        digester.addCallParam("binningConfiguration/excludeRange", 0, "lowerPpm");
        digester.addCallParam("binningConfiguration/excludeRange", 1, "upperPpm");

        //target Line
        digester.addCallMethod("binningConfiguration/targetLine", "setTargetLine", 0);

        //normalization
        digester.addCallMethod("binningConfiguration/normalization", "setNormalization", 0);

    }

    @Override
    public String getNamespaceURI() {
        // Matches the xmlns value that write puts on the root element.
        return "bratenia:oddjob:binningconfiguration:1";
    }


    /**
     * Write XML file for BinningSettings.
     */
    public static void write(XmlWriter writer, BinningSettings settings) {
        Preconditions.checkNotNull(writer);
        Preconditions.checkNotNull(settings);

        // The linked map keeps attributes in insertion order, so the standard method writes
        // binSizePpm, then binningRangeLowerPpm, then binningRangeUpperPpm.
        Map<String, String> atts = Maps.newLinkedHashMap();

        //start binningConfiguration
        atts.put("xmlns", "bratenia:oddjob:binningconfiguration:1");
        writer.startElement("binningConfiguration", atts);
        // Cleared so xmlns appears on the root element only.
        atts.clear();

        //save the selected bin Method. will be one select for each
        switch (settings.getMethod()) {
            // Only these three method values produce an element; any other value writes no method
            // element.
            case STANDARD:

                // this would be the Bin size and range
                atts.put("binSizePpm", settings.getBinSizePpm().toString());

                Range range = settings.getBinningRange();
                // Bounds are written with toString, and the reader passes those strings straight
                // to setStandardMethod.
                atts.put("binningRangeLowerPpm", range.getLower().toString());
                atts.put("binningRangeUpperPpm", range.getUpper().toString());

                if (settings.isSpecifiedByNumberOfBins()) {
                    writer.startElement("standardMethod", atts);
                    atts.clear();
                    // An empty marker child whose presence, on reading, sets the fourth argument
                    // to true.
                    writer.writeElement("specifiedByNumberOfBins", (Map) null, null);
                    writer.endElement("standardMethod");
                } else {
                    writer.writeElement("standardMethod", atts, null);
                }
                // Needed for the else branch, which writes the attributes without clearing them.
                atts.clear();
                break;

            case TARGETED:
                atts.put("compoundsetUuid", settings.getCompoundSetUuid().toString());
                writer.writeElement("targettedMethod", atts, null);
                atts.clear();
                break;

            case CUSTOM:
                atts.put("binDefFile", settings.getBinDefFile().toString());
                writer.writeElement("customMethod", atts, null);
                atts.clear();
                break;
        }

        //binning excludes
        for (Range range : settings.getExcludeRanges()) {
            atts.put("lowerPpm", range.getLower().toString());
            atts.put("upperPpm", range.getUpper().toString());
            // One element per range; clearing the map lets the next range start empty.
            writer.writeElement("excludeRange", atts, null);
            atts.clear();
        }

        //save selected TargetLine
        writer.writeElement("targetLine", atts, settings.getTargetLine().toUidString(), settings.getTargetLine().toString());

        //save selected Normalization
        writer.writeElement("normalization", atts, settings.getNormalization().toUidString(), settings.getNormalization().toString());

        // The targetLine and normalization elements above reuse the now-empty map, so they carry
        // no attributes; on reading, each element's body text is the single argument to
        // setTargetLine or setNormalization.
        writer.endElement("binningConfiguration");

    }


}
