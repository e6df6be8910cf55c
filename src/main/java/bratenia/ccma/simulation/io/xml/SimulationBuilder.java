/*
 * Gathers parsed subsystems and converts them into a Simulation in one pass, ordered by subsystem
 * id. Each subsystem becomes a spin system with its scaling, its spin definitions and their
 * splits, and its J couplings. The couplings refer to definitions by id, and these ids are mapped
 * to list positions.
 */
package bratenia.ccma.simulation.io.xml;

import bratenia.ccma.app.io.simulation.xml.AxisConfig;
import bratenia.ccma.app.io.simulation.xml.SpinDefinition;
import bratenia.ccma.app.io.simulation.xml.SubSystem;
import bratenia.ccma.model.Simulation;

import com.google.common.collect.Lists;

import java.util.List;

/** Collects the subsystems the rules read and builds the simulation from them. */
public final class SimulationBuilder
{
    private final List<SubSystem> subSystems = Lists.newArrayList();

    public void addSubSystem(final SubSystem subSystem)
    {
        subSystems.add(subSystem);
    }

    /** @return the simulation of the subsystems in the order of their ids; one empty system if none */
    public Simulation getSimulation()
    {
        final Simulation sim = new Simulation();
        final List<SubSystem> sorted = Lists.newArrayList(subSystems);
        // Sorting a copy leaves the add order in subSystems intact, so getSimulation can be called
        // more than once.
        sorted.sort((a, b) -> Integer.compare(a.getID(), b.getID()));
        for (int ss = 0; ss < sorted.size(); ss++)
        {
            // System 0 is the one that a new Simulation starts with; each later subsystem adds
            // one, so index ss lines up with the sorted list.
            if (ss > 0)
                sim.addSystem(-1);
            final SubSystem sub = sorted.get(ss);
            sim.setScale(ss, sub.getScalingSi());
            final List<SpinDefinition> defs = sub.getSpinDefinitions();
            for (int sd = 0; sd < defs.size(); sd++)
            {
                final SpinDefinition def = defs.get(sd);
                sim.insertDefinition(ss, sd, def.getNumProtons(), def.getCenterPpm(), def.getWidthSw());
                for (final double[] split : def.getSplits())
                    sim.addSplit(ss, sd, -1, (int) split[0], split[1]);
            }
            // With definition ids [4, 7], a coupling from 4 to 7 becomes the pair (0, 1); an
            // unknown id throws and aborts the build.
            for (final AxisConfig coupling : sub.getJCouplings())
                sim.addPair(ss, indexOf(defs, coupling.getLowSpinDefinitionID()), indexOf(defs, coupling.getHighSpinDefinitionID()),
                        coupling.getCouplingHz());
        }
        return sim;
    }

    private static int indexOf(final List<SpinDefinition> defs, final int id)
    {
        for (int i = 0; i < defs.size(); i++)
            if (defs.get(i).getID() == id)
                return i;
        throw new IllegalArgumentException("no spin definition " + id);
    }
}
