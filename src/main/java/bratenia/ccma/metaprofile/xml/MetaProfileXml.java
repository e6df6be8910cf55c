/*
 * Defines Digester rules that read the MetaProfile XML format into calls on the object the caller
 * pushes onto the Digester stack, and a static write that emits a ChannelMap in the same layout.
 * For each compound, write records the uuid and last save time, followed by whatever fit style,
 * concentration, per-cluster transforms and annotations the map holds for it. The reader collects
 * these values through setters and add methods, then finishes each compound when its element
 * closes.
 */
package bratenia.ccma.metaprofile.xml;

import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.core.data.compound.ref.Cluster;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.core.units.Concentration;
import bratenia.utils.ColorUtil;
import bratenia.utils.export.XmlWriter;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * This class provides the ability to read/write the MetaProfile XML format.
 *
 */
public class MetaProfileXml extends RuleSetBase {

	@Override
	public void addRuleInstances( final Digester digester ) {

	    // uuid
        digester.addCallMethod( "metaprofile/compound/uuid", "setUUID", 0 );

        // last save date
        digester.addCallMethod( "metaprofile/compound/lastSaveDateMs", "setLastSaveDateMs", 0 );

	    // fit style
        digester.addCallMethod( "metaprofile/compound/fitStyle", "setFitStyle", 0 );

	    // conc
        digester.addCallMethod( "metaprofile/compound/concentrationMM", "setConcentrationMM", 2 );
        digester.addCallParam( "metaprofile/compound/concentrationMM", 0 );
        // Parameter 0 is the body text and parameter 1 is the automatic attribute, which write
        // adds only for automatic values, so an absent attribute marks a value that is not
        // automatic.
        digester.addCallParam( "metaprofile/compound/concentrationMM", 1, "automatic" );

	    // transform
        digester.addCallMethod( "metaprofile/compound/transformPPM", "addTransformPPM", 3 );
        digester.addCallParam( "metaprofile/compound/transformPPM", 0 );
        // cluster holds the index that write takes from Cluster.getIndex.
        digester.addCallParam( "metaprofile/compound/transformPPM", 1, "cluster" );
        digester.addCallParam( "metaprofile/compound/transformPPM", 2, "automatic" );

        // annotations
        digester.addCallMethod( "metaprofile/compound/annotations/starred" , "addStarAnnotation");
        // highlighted and pinned both call addPinnedAnnotation; write only ever emits pinned.
        digester.addCallMethod( "metaprofile/compound/annotations/highlighted" , "addPinnedAnnotation");
        digester.addCallMethod( "metaprofile/compound/annotations/pinned" , "addPinnedAnnotation");
        digester.addCallMethod( "metaprofile/compound/annotations/color" , "addDisplayColor", 0);

	    // commit
        digester.addCallMethod( "metaprofile/compound", "commitCompound" );

        // name
        digester.addCallMethod( "metaprofile/compound", "setBackupName", 1 );
        digester.addCallParam( "metaprofile/compound", 0, "backupName");
	}

	@Override
	public String getNamespaceURI() {

		return "bratenia:oddjob:metaprofile:2";
	}

	public static void write( final XmlWriter writer, final ChannelMap map ) {

		if( writer == null || map == null ) {

		    throw new IllegalArgumentException();
		}

        writer.startDocument();

        Map attributeMap = Maps.newHashMap();
        attributeMap.put( "xmlns", "bratenia:oddjob:metaprofile:2" );
        writer.startElement( "metaprofile", attributeMap );
        writer.writeNewline();

        // A fresh map keeps the root's xmlns off the compound elements; it is cleared again before
        // each later use.
        attributeMap = Maps.newHashMap();

        for( Compound c : map.getCompounds() ) {

            boolean hasValue = false;

            attributeMap.clear();
            attributeMap.put( "backupName", c.getBackupName() );

            writer.startElement( "compound" , attributeMap );

            // uuid and lastSaveDateMs are always written but do not set hasValue.
            writer.writeElement( "uuid", null, "" + c.getUuid() );
            writer.writeElement( "lastSaveDateMs", null, "" + c.getLastSaveDateMs() );

            final AnalysisMethod method = map.getFitStyle( c );

            if( method != null ) {

                writer.writeElement( "fitStyle", null, "" + method );
            }

            final Concentration concentration = map.getConcentration( c );

            if( !concentration.isUndefined() ) {

                // Cleared first because the map still holds this compound's backupName.
                attributeMap.clear();

                if( concentration.isAutomatic() ) {

                    attributeMap.put( "automatic", "true" );
                }

                writer.writeElement( "concentrationMM",
                    attributeMap, "" + concentration.getValue());

                hasValue = true;
            }

            final Map< Cluster, bratenia.ccma.core.values.Cluster > transformMap = map.getTransforms( c );

            for( Cluster ul : transformMap.keySet() ) {

                final bratenia.ccma.core.values.Cluster transform = transformMap.get( ul );

                // Undefined transforms are skipped. A defined automatic value of 1.2 for cluster
                // index 0 becomes transformPPM with cluster="0", automatic="true" and body "1.2".
                if( !transform.isUndefined() ) {

                    assert ul.getCompound().equals( c );

                    attributeMap.clear();
                    attributeMap.put( "cluster", "" + ul.getIndex() );

                    if( transform.isAutomatic() ) {

                        attributeMap.put( "automatic", "true" );
                    }

                    writer.writeElement( "transformPPM",
                        attributeMap, "" + transform.getValue() );

                    hasValue = true;
                }
            }

            final CompoundAnnotations compoundAnnotations = map.getAnnotations( c );

            // starred and pinned are written as empty flag elements, which the reader turns into
            // no-argument add calls.
            if( !compoundAnnotations.isEmpty() ) {

                // ANNOTATIONS
                writer.startElement( "annotations" );

                if( compoundAnnotations.isStarred() ) {

                    // STAR
                    writer.writeElement( "starred", null, null );
                }

                if( compoundAnnotations.isPinned() ) {

                    // PIN
                    writer.writeElement( "pinned", null, null );
                }

                // The color is written as the ColorUtil.encode form and read back as the body text
                // passed to addDisplayColor.
                if( compoundAnnotations.getColor() != null ) {

                    // COLOR
                    writer.writeElement( "color", null, "" + ColorUtil.encode( compoundAnnotations.getColor() ) );
                }

                writer.endElement( "annotations" );

                hasValue = true;
            }

            writer.endElement( "compound" );
            writer.writeNewline();

            // Checked only when assertions are enabled. Each compound must have a concentration, a
            // defined transform or annotations, because uuid, save time and fit style alone leave
            // hasValue false.
            assert hasValue == true;
        }

        // With no compounds the root still opens and closes, with only this comment inside.
        if( map.getCompoundCount() == 0 ) {

            writer.writeComment("No data yet!");
            writer.writeNewline();
        }

        writer.endElement( "metaprofile" );
        writer.flush();

        return;
	}
}
