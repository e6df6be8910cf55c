/*
 * Checks that the simulator window's View scale, zoom and sidebar items and the File › Export
 * submenu are disabled while no simulation is shown, enabled once a sample simulation is loaded
 * from a file written to a temporary directory, and disabled again after the close action. The
 * tool is built and shown on the FX thread. Each step that changes the shown simulation is
 * followed by drain() before disabled() reads the menu bar. disabled() renders the five flags as
 * one string, so a single assertEquals compares them all.
 */
package bratenia.ccma.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.documents.requests.SimulationRequest;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulation.io.SimulationReader;
import bratenia.ccma.simulator.commands.general.file.SampleSimulation;
import bratenia.utils.events.FxThreads;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Spin Simulator's View and Export menus follow the simulation shown. */
class SimulatorMenuStateTest {

    @BeforeAll
    static void start() throws Exception {
        // Reuses the jobs test's setup so both classes start the tool in the same mode.
        SimulatorJobsTest.start(); // evaluation mode
    }

    /**
     * Called after every command or action and before any menu check, so the check never reads
     * flags from before the change.
     */
    private static void drain(SimulatorTool tool) throws Exception {
        SimulatorJobsTest.drain(tool);
        FxThreads.runAndWait(() -> { }); // the state's changes reach the menus on the FX thread
    }

    /** Whether each of View › X Scale, Y Scale, Zoom, Sidebars and File › Export is disabled. */
    private static String disabled(SimulatorTool tool) {
        // Filled inside the FX lambda; runAndWait returns only after the lambda has run, so the
        // list is complete when it is printed.
        final List<Boolean> states = new ArrayList<>();
        FxThreads.runAndWait(() -> {
            // The menu bar is found by its style class; index 2 is taken as View and index 0 as
            // File, so reordering the menus breaks this check.
            final List<Menu> menus = ((MenuBar) tool.getWindow().getScene().getRoot().lookup(".menu-bar")).getMenus();
            // Only the first four View items are checked: X Scale, Y Scale, Zoom and Sidebars.
            for (MenuItem item : menus.get(2).getItems().subList(0, 4))
                states.add(item.isDisable());
            // Underscores are mnemonic markers and are stripped before comparing. If no submenu
            // matches, only four flags are collected and every expected string fails to match.
            for (MenuItem item : menus.get(0).getItems())
                if (item instanceof Menu && Messages.menuBarFileMenuExportSubmenuName$.equals(item.getText().replace("_", "")))
                    states.add(item.isDisable());
        });
        // Produces, for example, "[true, true, true, true, true]" when all five are disabled.
        return states.toString();
    }

    @Test
    void theViewAndExportMenusAreEnabledWhileASimulationIsShown(@TempDir Path dir) throws Exception {
        // The simulation is written to a real file so that SampleSimulation reads it through the
        // same path a user's file would take.
        final Path file = dir.resolve("shown.xss");
        final Simulation sim = new Simulation();
        sim.insertDefinition(0, 0, 3, 1.2, 1.0);
        // A failed write would leave nothing to load, so it is asserted before the tool is
        // created.
        assertTrue(new SimulationReader().writeFile(sim, file));
        final AtomicReference<SimulatorTool> made = new AtomicReference<>();
        // The tool is created on the FX thread; the AtomicReference carries it back out of the
        // lambda.
        FxThreads.runAndWait(() -> made.set(new SimulatorTool()));
        final SimulatorTool tool = made.get();
        FxThreads.runAndWait(() -> tool.getWindow().show());
        try {
            assertEquals("[true, true, true, true, true]", disabled(tool));
            // Loading a simulation should enable all five entries.
            tool.execute(new SampleSimulation(tool, new SimulationRequest(file)));
            drain(tool);
            assertEquals("[false, false, false, false, false]", disabled(tool));
            // The close action is fired on the FX thread, as a menu click would be.
            FxThreads.runAndWait(() -> tool.getSimulatorActions().closeAction.fire());
            drain(tool);
            assertEquals("[true, true, true, true, true]", disabled(tool));
        } finally {
            // Hiding in finally closes the window even when an assertion fails.
            FxThreads.runAndWait(() -> tool.getWindow().hide());
        }
    }
}
