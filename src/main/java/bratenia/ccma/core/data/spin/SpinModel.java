package bratenia.ccma.core.data.spin;

import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.core.simulation.lineshape.LineShape;

/**
 * The spin systems of a simulation as the editing actions see them: systems with their scale,
 * definitions with their number of spins, centre (ppm) and width.
 */
public interface SpinModel
{
    int getSystemCount();

    void addSystem(int index);

    void removeSystem(int index);

    double getScale(int system);

    int getDefinitionCount(int system);

    int getSpinCount(int system, int definition);

    double getCenter(int system, int definition);

    void setCenter(int system, int definition, double centerPpm);

    double getWidth(int system, int definition);

    void insertDefinition(int system, int definition, int spinCount, double centerPpm, double weight);

    void removeDefinition(int system, int definition);

    /** @return the simulated lines of the system on the axis of the spectrum */
    LineShape getLineShape(int system, Spectrum spectrum);
}
