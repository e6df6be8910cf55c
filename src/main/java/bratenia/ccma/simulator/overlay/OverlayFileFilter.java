/*
 * Accepts a file when SimulationReader can read it into a Simulation built from the tool's current
 * one. Building the filter requires the tool's settings to hold a spectrum and a spectral axis,
 * else it throws IllegalStateException.
 */
package bratenia.ccma.simulator.overlay;

import bratenia.ccma.application.autosave.FileFilter;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulation.io.SimulationReader;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

public final class OverlayFileFilter implements FileFilter {

  private final Simulation spinSystem;

  public OverlayFileFilter(SimulatorTool tool) {
    Preconditions.checkNotNull(tool);
    OverlayLinesSettings ols = tool.getStore();
    if (ols.getSpectrum() == null || ols.getSpectralAxis() == null) {
      throw new IllegalStateException();
    }
    spinSystem = new Simulation(ols.getSpinSystem());
  }

  @Override
  public boolean accepts(Path file) {
    // The same Simulation instance receives every file this filter checks.
    return new SimulationReader().readSimulation(spinSystem, file);
  }
}
