/*
 * Round-trips Simulation objects through SimulationReader files in a JUnit temporary directory.
 * One test writes and reads back scales, definitions, couplings, splits and a second system.
 * Another reads into an existing simulation, which is replaced only by a valid file. A third
 * imports a simulation as a Compound on a 600 MHz axis. The JavaFX toolkit is started first; the
 * exception thrown when it already runs is ignored.
 */
package bratenia.ccma.simulation.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.model.Simulation;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimulationReaderTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
    }

    @Test
    void aSavedSimulationReadsBackWithItsSystemsSplitsAndCouplings() {
        // System 0 gets two definitions, 3 protons at 1.2 ppm with width 1.5 and 2 protons at 3.6
        // ppm, plus a 7.1 Hz coupling and a 4.0 Hz split of factor 1 on definition 1. System 1
        // gets one definition at 7.3 ppm.
        Simulation sim = new Simulation();
        sim.setScale(0, 2.5);
        sim.insertDefinition(0, 0, 3, 1.2, 1.5);
        sim.insertDefinition(0, 1, 2, 3.6, 1.0);
        sim.addPair(0, 0, 1, 7.1);
        sim.addSplit(0, 1, -1, 1, 4.0);
        sim.addSystem(-1);
        sim.insertDefinition(1, 0, 1, 7.3, 2.0);
        Path file = dir.resolve("sim.xss");
        assertTrue(new SimulationReader().writeFile(sim, file));

        Simulation read = (Simulation) new SimulationReader().readFile(file);
        assertEquals(2, read.getSubSystemCount());
        assertEquals(2.5, read.getScalingFactor(0), 0.0);
        assertEquals(3, read.getNumProtons(0, 0));
        assertEquals(3.6, read.getCenterPpm(0, 1), 0.0);
        assertEquals(1.5, read.getWidthSw(0, 0), 0.0);
        // The coupling is read from definition 1's side, with partner 0.
        assertEquals(7.1, read.getCouplingHz(0, 1, 0), 0.0);
        assertEquals(1, read.getSplitFactor(0, 1, 0));
        assertEquals(4.0, read.getSplitHz(0, 1, 0), 0.0);
        assertEquals(7.3, read.getCenterPpm(1, 0), 0.0);
    }

    @Test
    void readingIntoASimulationReplacesItOnlyWhenTheFileIsOne() throws Exception {
        Simulation saved = new Simulation();
        saved.insertDefinition(0, 0, 2, 4.0, 1.0);
        Path file = dir.resolve("two.xss");
        new SimulationReader().writeFile(saved, file);
        // A file whose root element is not a simulation; reading it must fail and leave the target
        // untouched.
        Path other = Files.writeString(dir.resolve("other.xss"), "<compound/>");

        Simulation target = new Simulation();
        target.addSystem(-1);
        assertFalse(new SimulationReader().readSimulation(target, other));
        // A new simulation starts with one system, and addSystem made two, so the count after the
        // rejected read is still 2.
        assertEquals(2, target.getSpinSystemCount());
        assertTrue(new SimulationReader().readSimulation(target, file));
        // A successful read replaces the target's content with the file's single system.
        assertEquals(1, target.getSpinSystemCount());
        assertEquals(4.0, target.getCenterPpm(0, 0), 0.0);
    }

    @Test
    void anImportedDoubletKeepsNoFaintLineOfTheSeptetItIsCoupledTo() {
        // Six equivalent protons at 1.16 ppm coupled by 6.1 Hz to one proton at 4.02 ppm. The
        // first peak's centre must stay within 1e-3 of 1.16.
        Simulation isopropanol = new Simulation();
        isopropanol.insertDefinition(0, 0, 6, 1.16, 1.0);
        isopropanol.insertDefinition(0, 1, 1, 4.02, 1.0);
        isopropanol.addPair(0, 0, 1, 6.1);
        Path file = dir.resolve("isopropanol.xss");
        assertTrue(new SimulationReader().writeFile(isopropanol, file));

        Compound imported = new SimulationReader().readSimulation(file, SpectralAxis.createDefault(600.0));
        assertEquals(1.16, imported.getPeakCenter(0), 1e-3);
    }
}
