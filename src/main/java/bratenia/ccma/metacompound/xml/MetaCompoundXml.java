/*
 * Defines Digester rules that read the MetaCompound XML format into calls on the object the caller
 * pushes onto the Digester stack, and a static write that emits a Compound in that same layout.
 * Names, structure, registry numbers, InChI, SMILES, external references and additional key/value
 * info each map to elements or attributes in both directions. Write skips optional parts that are
 * null, empty or have no entries, so the reader receives only elements that carry data.
 */
package bratenia.ccma.metacompound.xml;

import bratenia.ccma.metacompound.Compound;
import bratenia.ccma.metacompound.DatabaseId;
import bratenia.utils.export.XmlWriter;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * This class provides the ability to read/write the MetaCompound XML format.
 *
 */
public class MetaCompoundXml extends RuleSetBase {

	@Override
	public void addRuleInstances( final Digester digester ) {

        // metadata
        digester.addCallMethod( "metaCompound", "setIsSystem", 1 );
        // isSystem is read from the root element's attribute, and because the call fires when
        // metaCompound closes, setIsSystem runs after every child rule.
        digester.addCallParam( "metaCompound", 0, "isSystem" );

        // compound identification
        digester.addCallMethod( "metaCompound/ccid" , "setCCID" , 0 );

        // naming
        digester.addCallMethod( "metaCompound/names/common"   , "setCommonName"   , 0 );
        digester.addCallMethod( "metaCompound/names/iupac"    , "setIupacName"    , 0 );
        // Alternate names and alternate CAS numbers use add methods, so each repeated element
        // contributes one entry.
        digester.addCallMethod( "metaCompound/names/alternate", "addAlternateName", 0 );

        // structure
        digester.addCallMethod( "metaCompound/structureFile"   , "setStructureFile"  , 0 );
        digester.addCallMethod( "metaCompound/molecularFormula", "setMolecularFormula", 0 );
        digester.addCallMethod( "metaCompound/molecularWeightU", "setMolecularWeight" , 0 );

        // naming registries
        digester.addCallMethod( "metaCompound/casRegistry/primary"  , "setPrimaryCasNumber"  , 0 );
        digester.addCallMethod( "metaCompound/casRegistry/alternate", "addAlternateCasNumber", 0 );

        // external registries
        digester.addCallMethod( "metaCompound/externalReferences/externalDbRef", "addExternalReference", 2 );
        // Both arguments come from attributes, so only type and id reach addExternalReference.
        digester.addCallParam( "metaCompound/externalReferences/externalDbRef", 0, "type" );
        digester.addCallParam( "metaCompound/externalReferences/externalDbRef", 1, "id"   );

        // inchi registries
        digester.addCallMethod( "metaCompound/inchi/string", "setInchiString", 0 );
        digester.addCallMethod( "metaCompound/inchi/key"   , "setInchiKey"   , 0 );

        // smiles
        digester.addCallMethod( "metaCompound/smiles", "setSmilesCode", 0 );

        // additional information (key/value strings)
        digester.addCallMethod( "metaCompound/additionalInfo/info", "addAdditionalInfo", 2 );
        // Each info element becomes addAdditionalInfo(name attribute, body text), the inverse of
        // the additional-information loop in write.
        digester.addCallParam( "metaCompound/additionalInfo/info", 0, "name" );
        digester.addCallParam( "metaCompound/additionalInfo/info", 1 ); // method body parameter
	}

	@Override
	public String getNamespaceURI() {

		return "bratenia:oddjob:metacompound:2";
	}

	public static void write( final XmlWriter writer, final Compound compound ) {

		Preconditions.checkNotNull( writer   );
		Preconditions.checkNotNull( compound );

		// One attribute map is shared by every element. It is cleared right after the root opens,
		// and every element up to externalDbRef relies on it being empty.
		Map map = new HashMap();
		map.put( "xmlns", "bratenia:oddjob:metacompound:2" );
		map.put( "isSystem", Boolean.toString( compound.isSystem() ) );
		writer.startElement( "metaCompound", map );
		map.clear();

		writer.writeElement( "ccid", map, Long.toString( compound.getCcid() ) );

		// names
		writer.startElement( "names" );
		// common is always written, even when null or empty, unlike iupac below.
		writer.writeElement( "common", map, compound.getCommonName() );

		// unset values are null or the empty string
		if( !Strings.isNullOrEmpty( compound.getIupacName() ) ) {

		    writer.writeElement( "iupac", map, compound.getIupacName() );
		}

		for( String alternate : compound.getAlternateNames() ) {

		    writer.writeElement( "alternate", map, alternate );
		}
		writer.endElement( "names" );

        // structure
        if( !Strings.isNullOrEmpty( compound.getStructureFile() ) ) {

            writer.writeElement( "structureFile", map, compound.getStructureFile() );
        }
        writer.writeElement( "molecularFormula", map, compound.getMolecularFormula() );
        // The weight goes through Double.toString, so 180.16 is written as "180.16" and comes back
        // through setMolecularWeight.
        writer.writeElement( "molecularWeightU", map, Double.toString( compound.getMolecularWeight().getValue() ) );

        // cas registry
        if( !Strings.isNullOrEmpty( compound.getPrimaryCasNumber() ) ) {

            // Alternate CAS numbers are written only inside this block, so a compound with an
            // empty primary CAS number writes none of its alternates.
            writer.startElement( "casRegistry" );
            writer.writeElement( "primary", map, compound.getPrimaryCasNumber() );

            for( String alternate : compound.getAlternateCasNumbers() ) {

                writer.writeElement( "alternate", map, alternate );
            }
            writer.endElement( "casRegistry" );
        }

        // inchi
        if( !Strings.isNullOrEmpty( compound.getInchiKey() ) || !Strings.isNullOrEmpty( compound.getInchiString() ) ) {

            // The block opens if either value is present and then holds only the non-empty ones.
            writer.startElement( "inchi" );

            if( !Strings.isNullOrEmpty( compound.getInchiKey() ) ) {

                writer.writeElement( "key", map, compound.getInchiKey() );
            }
            if( !Strings.isNullOrEmpty( compound.getInchiString() ) ) {

                writer.writeElement( "string", map, compound.getInchiString() );
            }
            writer.endElement( "inchi" );
        }

        // smiles
        if( !Strings.isNullOrEmpty( compound.getSmilesCode() ) ) {

            writer.writeElement( "smiles", map, compound.getSmilesCode() );
        }

        // external references
        if( !compound.getExternalReferences().isEmpty() ) {

            writer.startElement( "externalReferences" );

            for( Map.Entry< DatabaseId, String > entry : compound.getExternalReferences().entrySet() ) {
                // Cleared for each entry so each externalDbRef carries only its own type and id; a
                // key with code 3 and id "abc" gives type="3" and id="abc".
                map.clear();
                map.put( "type", Integer.toString( entry.getKey().getCode() ) );
                map.put( "id", entry.getValue() );

                writer.writeElement( "externalDbRef", map, null, entry.getKey().toString() );
            }
            writer.endElement( "externalReferences" );
        }

        // additional information
        if( !compound.getAdditionalInfo().isEmpty() ) {

            writer.startElement( "additionalInfo" );

            for( Map.Entry< String, String > entry : compound.getAdditionalInfo().entrySet() ) {
                // Cleared again because the map still holds the last type and id from the loop
                // above.
                map.clear();
                map.put( "name", entry.getKey() );

                writer.writeElement( "info", map, entry.getValue() );
            }
            writer.endElement( "additionalInfo" );
        }

        writer.endElement( "metaCompound" );

		return;
	}
}
