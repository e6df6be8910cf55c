/*
 * Converts between Simulation objects and XML for the generic parsing agent. convert delegates to
 * readSimulation, which parses with a fresh SimulationBuilder plus the simulation and XML rule
 * sets, and write delegates to writeSimulation, which hands the object to
 * SimulationRuleSet.writeXml.
 */
package bratenia.ccma.simulation.io.xml;

import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulation.io.xml.rules.SimulationRuleSet;
import bratenia.ccma.app.io.simulation.xml.rules.XmlRuleSet;
import bratenia.utils.export.ParsingAgent;
import bratenia.utils.export.XmlWriter;

public final class SimulationXmlHandler
    extends ParsingAgent
{
    public Simulation readSimulation(
        final Object source )
    {
        if ( source == null )
        {
            throw new IllegalArgumentException();
        }
        final SimulationBuilder builder = new SimulationBuilder();
        Simulation simulation = null;
        // When parse returns false, the builder is never asked for its result, so a failed parse
        // yields null rather than a partly built simulation.
        if ( parse( source, builder, new SimulationRuleSet(), new XmlRuleSet() ) )
        {
            simulation = builder.getSimulation();
        }
        return simulation;
    }

    public void writeSimulation(
        final XmlWriter writer,
        final Simulation simulation )
    {
        if ( ( writer == null ) || ( simulation == null ) )
        {
            throw new IllegalArgumentException();
        }
        SimulationRuleSet.writeXml( writer, simulation );
    }

    @Override
    public void write(
        final XmlWriter writer,
        final Object object )
    {
        // Any object that is not a Simulation fails this cast; a null object reaches
        // writeSimulation and is rejected there.
        writeSimulation( writer, (Simulation) object );
    }

    @Override
    public Object convert(
        final Object source )
    {
        return readSimulation( source );
    }
}
