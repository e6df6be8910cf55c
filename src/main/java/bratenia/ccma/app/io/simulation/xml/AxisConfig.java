package bratenia.ccma.app.io.simulation.xml;

/** One J coupling between two spin definitions of a subsystem, as read from a simulation file. */
public final class AxisConfig
{
    private int lowId = -1;
    private int highId = -1;
    private double couplingHz;

    public void setLowSpinDefinitionID(final String id) { this.lowId = Integer.parseInt(id.trim()); }

    public int getLowSpinDefinitionID() { return lowId; }

    public void setHighSpinDefinitionID(final String id) { this.highId = Integer.parseInt(id.trim()); }

    public int getHighSpinDefinitionID() { return highId; }

    public void setCouplingHz(final String hz) { this.couplingHz = Double.parseDouble(hz.trim()); }

    public double getCouplingHz() { return couplingHz; }
}
