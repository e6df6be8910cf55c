package bratenia.ccma.app.io.simulation.xml;

import com.google.common.collect.Lists;

import java.util.List;

/** One spin system as read from a simulation file: its id, scaling factor, definitions and couplings. */
public final class SubSystem
{
    private int id;
    private double scalingSi = 1.0;
    private final List<SpinDefinition> spinDefinitions = Lists.newArrayList();
    private final List<AxisConfig> couplings = Lists.newArrayList();

    public void setID(final String id) { this.id = Integer.parseInt(id.trim()); }

    public int getID() { return id; }

    public void setScalingSi(final String scalingSi) { this.scalingSi = Double.parseDouble(scalingSi.trim()); }

    public double getScalingSi() { return scalingSi; }

    public void addSpinDefinition(final SpinDefinition definition) { spinDefinitions.add(definition); }

    /** @return the definitions in the order of their ids */
    public List<SpinDefinition> getSpinDefinitions()
    {
        final List<SpinDefinition> sorted = Lists.newArrayList(spinDefinitions);
        sorted.sort((a, b) -> Integer.compare(a.getID(), b.getID()));
        return sorted;
    }

    public void addJCoupling(final AxisConfig coupling) { couplings.add(coupling); }

    public List<AxisConfig> getJCouplings() { return couplings; }
}
