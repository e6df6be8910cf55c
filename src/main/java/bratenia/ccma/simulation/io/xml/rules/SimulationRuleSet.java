/*
 * Defines both directions of the simulation XML format. writeXml emits one simulation element
 * holding a subSystem per subsystem, each with its scaling factor, its spin definitions (protons,
 * center, width, jSplit entries) and then its jCoupling entries. addRuleInstances registers
 * Digester rules that map the same element paths back onto SubSystem, SpinDefinition and
 * AxisConfig objects through their setters and add methods. Both sides share NAMESPACE_URI,
 * written as the root xmlns attribute and returned by getNamespaceURI. Ids written for subsystems
 * and spin definitions are their zero-based loop indices.
 */
package bratenia.ccma.simulation.io.xml.rules;

import bratenia.ccma.model.Simulation;
import bratenia.ccma.app.io.simulation.xml.AxisConfig;
import bratenia.ccma.app.io.simulation.xml.SpinDefinition;
import bratenia.ccma.app.io.simulation.xml.SubSystem;
import bratenia.utils.export.XmlWriter;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

public final class SimulationRuleSet
    extends RuleSetBase
{
    public static void writeXml(
        final XmlWriter writer,
        final Simulation simulation )
    {
        // step 1: write root simulation element
        if ( ( writer == null ) || ( simulation == null ) )
        {
            throw new IllegalArgumentException();
        }
        // One map is reused for every element's attributes, so it is cleared after each element
        // that used it; otherwise keys such as id would leak into the next element.
        final Map attributes = Maps.newHashMap();
        attributes.put( "xmlns", SimulationRuleSet.NAMESPACE_URI );
        writer.startElement( "simulation", attributes );
        attributes.clear();
        // step 2: write subsystems
        final int subSystemCount = simulation.getSubSystemCount();
        for ( int i = 0;
            i < subSystemCount;
            i++ )
        {
            // The id is the subsystem index, 0 to subSystemCount - 1; on reading, the setID rule
            // receives it from this id attribute.
            attributes.put( "id", Integer.toString( i ) );
            writer.startElement( "subSystem", attributes );
            attributes.clear();
            // Values written as element text with Double.toString are read back by zero-parameter
            // call rules, which pass the element body text to setScalingSi, setCenterPpm and
            // setWidthSw.
            writer.writeElement( "scalingFactorSi", null, Double.toString( simulation.getScalingFactor( i ) ) );
            // step 3: write spin definitions
            final int spinDefinitionCount = simulation.getSpinDefinitionCount( i );
            for ( int j = 0;
                j < spinDefinitionCount;
                j++ )
            {
                attributes.put( "id", Integer.toString( j ) );
                writer.startElement( "spinDefinition", attributes );
                attributes.clear();
                writer.writeElement( "numProtons", attributes, Integer.toString( simulation.getNumProtons( i, j ) ) );
                writer.writeElement( "centerPpm", attributes, Double.toString( simulation.getCenterPpm( i, j ) ) );
                writer.writeElement( "widthSw", attributes, Double.toString( simulation.getWidthSw( i, j ) ) );
                final int splitCount = simulation.getSplitCount( i, j );
                for ( int k = 0;
                    k < splitCount;
                    k++ )
                {
                    attributes.clear();
                    // Each split becomes an empty jSplit element whose splitFactor and splitHz
                    // attributes feed the two addSplit parameters on reading.
                    attributes.put( "splitFactor", Integer.toString( simulation.getSplitFactor(
                                                                         i,
                                                                         j,
                                                                         k ) ) );
                    attributes.put( "splitHz", Double.toString( simulation.getSplitHz( i, j, k ) ) );
                    writer.writeElement( "jSplit", attributes, null );
                    attributes.clear();
                }
                // All spinDefinition elements of a subsystem are closed before any jCoupling is
                // written, so couplings always follow the definitions they refer to.
                writer.endElement( "spinDefinition" );
            }
            // step 4: write the coupling relationships between spin
            // definitions, each pair once
            for ( int j = 0;
                j < spinDefinitionCount;
                j++ )
            {
                final int[] partnerIndices = simulation.getCouplingPartners( i, j );
                for ( final int partnerInd : partnerIndices )
                {
                    // Keeping only partners with a higher index writes each pair once: if
                    // definitions 0 and 2 list each other, only lowSpinDefId 0 with highSpinDefId
                    // 2 is written, from j = 0, and the entry seen from j = 2 is skipped.
                    if ( partnerInd > j )
                    {
                        final double jHz = simulation.getCouplingHz( i, j, partnerInd );
                        attributes.put( "lowSpinDefId", Integer.toString( j ) );
                        attributes.put( "highSpinDefId", Integer.toString( partnerInd ) );
                        attributes.put( "couplingHz", Double.toString( jHz ) );
                        writer.writeElement( "jCoupling", attributes, null );
                        attributes.clear();
                    }
                }
            }
            writer.endElement( "subSystem" );
        }
        writer.endElement( "simulation" );
    }

    @Override
    public void addRuleInstances(
        final Digester digester )
    {
        // At each subSystem start a SubSystem is created and pushed, its id attribute is passed to
        // setID, and at the element's end addSetNext hands it to addSubSystem on the object
        // beneath it on the Digester stack.
        digester.addObjectCreate( "simulation/subSystem", SubSystem.class.getName() );
        digester.addSetNext( "simulation/subSystem", "addSubSystem", SubSystem.class.getName() );
        digester.addCallMethod( "simulation/subSystem", "setID", 1 );
        digester.addCallParam( "simulation/subSystem", 0, "id" );
        // With zero parameters addCallMethod passes the element's body text, so scalingFactorSi,
        // numProtons, centerPpm and widthSw are all read from text content.
        digester.addCallMethod( "simulation/subSystem/scalingFactorSi", "setScalingSi", 0 );
        digester.addObjectCreate( "simulation/subSystem/spinDefinition", SpinDefinition.class.getName() );
        digester.addSetNext( "simulation/subSystem/spinDefinition", "addSpinDefinition", SpinDefinition.class.getName() );
        digester.addCallMethod( "simulation/subSystem/spinDefinition", "setID", 1 );
        digester.addCallParam( "simulation/subSystem/spinDefinition", 0, "id" );
        digester.addCallMethod( "simulation/subSystem/spinDefinition/numProtons", "setNumProtons", 0 );
        digester.addCallMethod( "simulation/subSystem/spinDefinition/centerPpm", "setCenterPpm", 0 );
        digester.addCallMethod( "simulation/subSystem/spinDefinition/widthSw", "setWidthSw", 0 );
        // The two parameters come from the jSplit attributes and are converted to Integer and
        // Double, matching the splitFactor and splitHz values writeXml puts there.
        digester.addCallMethod( "simulation/subSystem/spinDefinition/jSplit", "addSplit", 2, new Class[] {
            Integer.class,
            Double.class } );
        digester.addCallParam( "simulation/subSystem/spinDefinition/jSplit", 0, "splitFactor" );
        digester.addCallParam( "simulation/subSystem/spinDefinition/jSplit", 1, "splitHz" );
        // Each jCoupling is built as an AxisConfig carrying the low and high spin definition ids
        // and the coupling in Hz, then passed to addJCoupling on the SubSystem beneath it.
        digester.addObjectCreate( "simulation/subSystem/jCoupling", AxisConfig.class.getName() );
        digester.addSetNext( "simulation/subSystem/jCoupling", "addJCoupling", AxisConfig.class.getName() );
        digester.addCallMethod( "simulation/subSystem/jCoupling", "setLowSpinDefinitionID", 1 );
        digester.addCallParam( "simulation/subSystem/jCoupling", 0, "lowSpinDefId" );
        digester.addCallMethod( "simulation/subSystem/jCoupling", "setHighSpinDefinitionID", 1 );
        digester.addCallParam( "simulation/subSystem/jCoupling", 0, "highSpinDefId" );
        digester.addCallMethod( "simulation/subSystem/jCoupling", "setCouplingHz", 1 );
        digester.addCallParam( "simulation/subSystem/jCoupling", 0, "couplingHz" );
    }

    @Override
    public String getNamespaceURI()
    {
        return NAMESPACE_URI;
    }

    /**
     * Files written here carry this value as xmlns, the same namespace these rules report through
     * getNamespaceURI.
     */
    private static final String NAMESPACE_URI = "bratenia:oddjob:simulation:3";
}
