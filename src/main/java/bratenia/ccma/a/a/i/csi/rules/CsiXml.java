/*
 * Maps the chemical shift indicator XML format onto Digester rules for reading, and writes a set
 * of calibrations back out in the same element layout. Reading calls methods on the object the
 * caller pushes onto the Digester stack: each child element's text goes to a setter, and the end
 * of each chemicalShiftIndicator element calls next. The static write emits one
 * chemicalShiftIndicator per non-null calibration, using the element names the rules expect.
 */
package bratenia.ccma.a.a.i.csi.rules;

import bratenia.ccma.core.model.Calibration;
import bratenia.utils.export.XmlWriter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * This class provides the ability to read in the chemical shift indicator calibration XML format.
 *
 */
public class CsiXml extends RuleSetBase {

	@Override
	public void addRuleInstances( Digester digester ) {

        // A count of 0 passes the element's body text as the single argument, and the call fires
        // when that element closes.
        digester.addCallMethod("chemicalShiftIndicators/chemicalShiftIndicator/name"      , "setName"       , 0);
        digester.addCallMethod("chemicalShiftIndicators/chemicalShiftIndicator/concMM"    , "setConcMM"     , 0);
        digester.addCallMethod("chemicalShiftIndicators/chemicalShiftIndicator/locationPpm", "setLocationPPM", 0);
        digester.addCallMethod("chemicalShiftIndicators/chemicalShiftIndicator/heightSi"  , "setHeightSi"   , 0);
        digester.addCallMethod("chemicalShiftIndicators/chemicalShiftIndicator/widthSw"   , "setWidthSw"    , 0);
        // With no count, setImaginary takes no argument, so an imaginary element acts as a flag
        // just by being present; write emits the empty element only when isImaginary is true.
        digester.addCallMethod("chemicalShiftIndicators/chemicalShiftIndicator/imaginary" , "setImaginary"  );
        // This fires when the indicator element closes, after all its children have closed, so
        // next runs once every field of that indicator has been set.
        digester.addCallMethod("chemicalShiftIndicators/chemicalShiftIndicator"           , "next"          );
	}

	@Override
	public String getNamespaceURI() {

		return "bratenia:oddjob:csi:1";
	}

	@SneakyThrows
	public static final void write( final XmlWriter writer, final Set calibrations ) {

		Preconditions.checkNotNull( writer       );
		Preconditions.checkNotNull( calibrations );

		writer.startDocument();

		final Map map = Maps.newHashMap();
		map.put( "xmlns", "bratenia:oddjob:csi:1" );
		writer.startElement( "chemicalShiftIndicators", map );
		writer.append( "\n" );
		map.clear();

        for( Object object : calibrations ) {

            // Every element of the raw set must be a Calibration, or this cast throws
            // ClassCastException.
            final Calibration calibration = (Calibration) object;

            if( calibration == null ) continue;

            writer.startElement( "chemicalShiftIndicator" );
            writer.writeElement( "name"       , null, calibration.getName() );
            writer.writeElement( "concMM"     , null, Double.toString( calibration.getConcentration().getValue() ) );
            writer.writeElement( "locationPpm", null, calibration.getLocation().getText() );
            writer.writeElement( "heightSi"   , null, calibration.getHeight().getText() );
            writer.writeElement( "widthSw"    , null, calibration.getWidth().getText() );

            if( calibration.isImaginary() == true ) {

                writer.writeElement( "imaginary", null, null );
            }

            writer.endElement( "chemicalShiftIndicator" );
            writer.append( "\n" );
        }

        writer.endElement( "chemicalShiftIndicators" );
        return;
    }
}
