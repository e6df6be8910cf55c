/*
 * Drives the running Profiler through view jobs on one sample spectrum, which start opens once for
 * the whole class. The app and the temp directory are static and shared, so a metaprofile, a
 * selection or a replaced spectrum left by one test carries over to the next; the spectrum test
 * reopens the sample for that reason. Every read or change of the UI runs through onFx. Conditions
 * that the UI settles only on a later pulse or task are polled with await, whose callables return
 * null to mean "not yet". The legend tests find their nodes with legendNode and categoryOf, and
 * pinned waits for the Profiler's queued tasks before it reads the pin state.
 */
package bratenia.ccma.profiler;

import static bratenia.ccma.profiler.ProfilerTestApp.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.a.c.c.exportgraphwiz.CopyGraphAction;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.graph.view.SpectrumPlotCanvas;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.legend.ui.CategoryPane;
import bratenia.ccma.legend.ui.LegendNode;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.overlaylines.OverlayLines;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;

/** Profiler view jobs on an opened spectrum: the legend, the reference pane, copy and SVG export of the graph. */
class ProfilerViewJobsTest {
    /**
     * Set once in start and used by every test; the tests do not restart or reset it.
     */
    private static ProfilerApplication app;
    /**
     * Temp directory that holds the sample .cnx and the library compound files the tests create;
     * the spectrum test reopens sample.cnx from it.
     */
    private static Path dir;

    /**
     * Short alias for ProfilerTestApp.onFx, so that lambdas touching nodes or the overlay lines
     * run on the FX thread and hand their value back to the test thread.
     */
    static <T> T onFx(final Callable<T> task) throws Exception {
        return ProfilerTestApp.onFx(task);
    }

    @BeforeAll
    static void start() throws Exception {
        // The application is shared with the other test classes, so the sample is opened here
        // rather than assumed to be open.
        app = ProfilerTestApp.get();
        dir = Files.createTempDirectory("view-jobs");
        ProfilerTestApp.open(ProfilerTestApp.cnx("sample", dir));
    }

    /** Waits up to 10 s for the FX-thread value to be non-null. */
    private static LegendNode legendNode(final Object key) {
        // Scans every node styled legend-node under the legend factory and casts it to LegendNode;
        // it returns the first whose key equals the given line id, or null when none matches yet,
        // which the await callers read as "keep polling".
        for (final Node n : app.getLegendFactory().lookupAll(".legend-node")) {
            if (((LegendNode) n).getKey().equals(key)) {
                return (LegendNode) n;
            }
        }
        return null;
    }

    /** Whether the compound is pinned once the tasks given to the Profiler so far have run. */
    private static boolean pinned(final Compound c) throws Exception {
        onFx(() -> null); // an action's handlers run on a later pulse
        // The marker completes only after the tasks handed to app.execute before it have run, so
        // the pin read below sees their effect; get throws a TimeoutException if the queue does
        // not drain within 30 s.
        final CompletableFuture<Void> done = new CompletableFuture<>();
        app.execute(() -> done.complete(null));
        done.get(30, TimeUnit.SECONDS);
        // The pin state lives in the channel map's annotations for the compound, and it is read on
        // the FX thread.
        return onFx(() -> app.getOverlayLines().getChannelMap().getAnnotations(c).isPinned());
    }

    @Test
    void legendPinsTheSelectedCompoundAndUnpinsAll() throws Exception {
        final Compound alanine = ProfilerTestApp.libraryCompound("Alanine", -1L, dir);
        final Compound glycine = ProfilerTestApp.libraryCompound("Glycine", -1L, dir);
        // Two fitted compounds, at 1.0 and 2.0, so that the legend has a selected line and, after
        // the pin, a second compound to select.
        final ChannelMap map = new ChannelMap();
        map.setConcentration(alanine, Concentration.of(1.0));
        map.setConcentration(glycine, Concentration.of(2.0));
        onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        onFx(() -> { app.getOverlayLines().setSelectedCompounds(Set.of(alanine)); return null; });
        // Polls until the selected-line node exists with at least one action, the app's selected
        // details are alanine and the legend model holds the selected line. Only then does the
        // node's first action act on alanine.
        final LegendNode selected = await(() -> {
            final LegendNode n = legendNode(OverlayLines.LineId.SEL_LINE_ID);
            final bratenia.ccma.compound.Compound details = app.getOverlayLines().getSelectedCompoundDetails();
            // the legend follows its model a turn later: the node counts once the model holds its line
            return n != null && !n.getActions().isEmpty() && details != null && details.getCompound().equals(alanine)
                    && app.getOverlayLines().getLegendModel().containsLine(OverlayLines.LineId.SEL_LINE_ID) ? n : null;
        });
        assertNotNull(selected, "the selected compound is on the legend");
        assertNotNull(onFx(() -> legendNode(OverlayLines.LineId.SPEC_LINE_ID)), "the spectrum is on the legend");
        // Alanine starts unpinned, so the true result after the action fire comes from the action
        // itself.
        assertFalse(pinned(alanine));
        // Fires the first action on the selected line's legend node, which the next assertion
        // expects to pin alanine.
        onFx(() -> { selected.getActions().get(0).fire(); return null; });
        assertTrue(pinned(alanine));

        // Selecting glycine moves the selected line to it, while alanine stays on the legend as a
        // pinned line.
        onFx(() -> { app.getOverlayLines().setSelectedCompounds(Set.of(glycine)); return null; });
        // Walks up from the selected line's node to its CategoryPane and waits until the pane has
        // items and the model's LOCK group holds exactly two lines.
        final CategoryPane category = await(() -> {
            final LegendNode n = legendNode(OverlayLines.LineId.SEL_LINE_ID);
            final CategoryPane pane = n == null ? null : categoryOf(n);
            return pane != null && !pane.getItems().isEmpty() && app.getOverlayLines().getLegendModel().hasGroup(OverlayLines.LOCK)
                    && app.getOverlayLines().getLegendModel().getLines(OverlayLines.LOCK).size() == 2 ? pane : null;
        });
        assertNotNull(category, "the pinned and the selected compound are on the legend");
        // Fires the last item of the category pane. The assertions below expect it to unpin
        // alanine and clear the single selected compound.
        onFx(() -> { category.getItems().get(category.getItems().size() - 1).fire(); return null; });
        assertFalse(pinned(alanine));
        assertNull(onFx(() -> app.getOverlayLines().getSingleCompound()), "hide all also deselects");
    }

    @Test
    void theSelectedLineTellsTheConcentrationOfTheCompoundSelectedNow() throws Exception {
        // Lactate at 1.0 and serine at 3.0 differ in concentration, so their selected-line
        // descriptions must differ as well.
        final Compound lactate = ProfilerTestApp.libraryCompound("Lactate", -1L, dir);
        final Compound serine = ProfilerTestApp.libraryCompound("Serine", -1L, dir);
        final ChannelMap map = new ChannelMap();
        map.setConcentration(lactate, Concentration.of(1.0));
        map.setConcentration(serine, Concentration.of(3.0));
        onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        // Lactate is selected first and then serine; each call waits until the legend labels the
        // line with that compound's name before it reads the description.
        final String first = selectedLine(lactate);
        final String second = selectedLine(serine);
        assertNotNull(first);
        assertNotNull(second);
        assertNotEquals(first, second, "the line keeps the concentration of the compound selected before");
    }

    @Test
    void theSumLineStopsCountingACompoundRemovedFromTheProfile() throws Exception {
        final Compound valine = ProfilerTestApp.libraryCompound("Valine", -1L, dir);
        final Compound leucine = ProfilerTestApp.libraryCompound("Leucine", -1L, dir);
        final ChannelMap map = new ChannelMap();
        map.setConcentration(valine, Concentration.of(1.0));
        map.setConcentration(leucine, Concentration.of(2.0));
        onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        assertNotNull(await(() -> sumLine("Sum of the 2 fitted compounds")));
        // The map is the one handed to setMetaprofile, so the removal runs on the FX thread like
        // the other changes to the live profile.
        onFx(() -> { map.removeCompound(leucine); return null; });
        assertNotNull(await(() -> sumLine("Sum of the one fitted compound")), "the sum line still counts the removed compound");
    }

    @Test
    void theSpectrumLineDescribesTheSpectrumOpenedInPlaceOfTheFirst() throws Exception {
        // Keeps the first spectrum's description so that a failure message shows what the line
        // still says.
        final SpectralAxis first = onFx(() -> app.getOverlayLines().getCurrentSpectrum());
        final String before = onFx(() -> app.getOverlayLines().getLegendModel().getDescription(OverlayLines.LineId.SPEC_LINE_ID));
        // A copy of the open spectrum that differs only in its magnet frequency, so a description
        // starting with "400" can only come from the replacement.
        final SpectralAxis other = new SpectralAxis(first);
        other.setMagnetFreq(400.0); // as Open puts another file's spectrum in place, at 400 MHz instead of 600
        try {
            onFx(() -> { app.getOverlayLines().setSpectrum(other); return null; });
            assertNotNull(await(() -> {
                final String now = app.getOverlayLines().getLegendModel().getDescription(OverlayLines.LineId.SPEC_LINE_ID);
                return now.startsWith("400") ? now : null;
            }), "the spectrum line still describes the first spectrum: " + before);
        } finally {
            // Runs even when the await fails, so the later tests never work on the 400 MHz copy.
            ProfilerTestApp.open(dir.resolve("sample.cnx")); // the other cases work on the sample as opened
        }
    }

    /** The sum line's description if it is the one given, else null. */
    private static String sumLine(final String description) {
        // Returns the description only when the sum line's current description equals it exactly,
        // and null otherwise, so that await keeps polling.
        return description.equals(app.getOverlayLines().getLegendModel().getDescription(OverlayLines.LineId.SUM_LINE_ID)) ? description : null;
    }

    /** Selects the compound and returns the selected line's description once the legend names the compound. */
    private static String selectedLine(final Compound c) throws Exception {
        // The label check makes sure the description belongs to this compound. Without it the read
        // could catch the line still describing the compound selected before.
        onFx(() -> { app.getOverlayLines().setSelectedCompounds(Set.of(c)); return null; });
        return await(() -> {
            final LegendModel model = app.getOverlayLines().getLegendModel();
            return model.containsLine(OverlayLines.LineId.SEL_LINE_ID) && c.getName().equals(model.getLabel(OverlayLines.LineId.SEL_LINE_ID))
                    ? model.getDescription(OverlayLines.LineId.SEL_LINE_ID) : null;
        });
    }

    /**
     * Climbs parent by parent from the node to the first CategoryPane above it. It returns null
     * when no ancestor is one, because the loop stops once n becomes null.
     */
    private static CategoryPane categoryOf(Node n) {
        while (n != null && !(n instanceof CategoryPane)) {
            n = n.getParent();
        }
        return (CategoryPane) n;
    }

    @Test
    void referencePaneShowsTheCardOfTheSelectedCompound() throws Exception {
        // Writes a metacompound card into the profile's metacompounds directory and refreshes the
        // registry. The library compound made below with the same number, 100123, is linked to
        // this card.
        final Path card = ProfilePaths.metacompoundsDirectory().resolve("citrate.xmc");
        Files.createDirectories(card.getParent());
        Files.writeString(card, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<metaCompound xmlns=\"bratenia:oddjob:metacompound:2\" isSystem=\"false\"><ccid>100123</ccid>"
                + "<names><common>Citric acid</common></names><molecularFormula>C6H8O7</molecularFormula>"
                + "<molecularWeightU>192.12</molecularWeightU><casRegistry><primary>77-92-9</primary></casRegistry></metaCompound>");
        MetaCompoundRegistry.refresh();
        final Compound citrate = ProfilerTestApp.libraryCompound("Citrate", 100123L, dir);
        final ChannelMap map = new ChannelMap();
        map.setConcentration(citrate, Concentration.of(1.0));
        onFx(() -> { app.getOverlayLines().setMetaprofile(map); return null; });
        onFx(() -> { app.getOverlayLines().setSelectedCompounds(Set.of(citrate)); return null; });
        // The first child of the selection binder's view is taken to be the WebView that shows the
        // reference card.
        final WebView page = onFx(() -> (WebView) app.getSelectionBinder().getView().getChildrenUnmodifiable().get(0));
        final String shown = await(() -> {
            // The script joins the text of the page's name and details elements with '|'. Polling
            // lasts until the name part is "Citric acid", because the page fills in after the
            // selection.
            final Object text = page.getEngine().executeScript("document.getElementById('name').textContent + '|' + document.getElementById('details').textContent");
            return String.valueOf(text).startsWith("Citric acid|") ? (String) text : null;
        });
        assertNotNull(shown, "the card's name is on the page");
        // The details must carry the card's molecular formula and its CAS registry number, both
        // taken from the XML written above.
        assertTrue(shown.contains("C6H8O7") && shown.contains("77-92-9"), shown);
    }

    @Test
    void copyGraphPutsThePlotOnTheClipboardAndSvgExportDrawsTheSpectrum() throws Exception {
        final SpectrumPlotCanvas canvas = app.getSpectrumView();
        // Waits for the first child of the #spectrum-line group to be a Path that has path
        // elements.
        final javafx.scene.shape.Path line = await(() -> {
            final javafx.scene.shape.Path p = (javafx.scene.shape.Path) ((Parent) canvas.lookup("#spectrum-line")).getChildrenUnmodifiable().stream().findFirst().orElse(null);
            return p != null && !p.getElements().isEmpty() ? p : null;
        });
        assertNotNull(line, "the spectrum line is drawn");
        // The smallest y among the LineTo points is the top of the drawn line, since y grows
        // downward in JavaFX.
        final double top = onFx(() -> line.getElements().stream().filter(e -> e instanceof javafx.scene.shape.LineTo)
                .mapToDouble(e -> ((javafx.scene.shape.LineTo) e).getY()).min().orElse(Double.NaN));
        // A top above half the plot height, for example 120 in a 400 px plot, means the zoom
        // applied on open brings the peak into view.
        assertTrue(top < onFx(() -> canvas.getPlotArea().getHeight()) / 2, "the zoom on open shows the peak: " + top);
        // Clearing the clipboard first keeps a stale image from an earlier copy from passing the
        // check.
        onFx(() -> { Clipboard.getSystemClipboard().clear(); return null; });
        app.execute(new CopyGraphAction(app));
        // An image is accepted only when its width is within 1 px of the canvas's layout width;
        // for 800 against 812 it clears the clipboard, queues another copy and returns null so
        // that polling goes on.
        final Image image = await(() -> {
            final Image copied = Clipboard.getSystemClipboard().getImage();
            if (copied != null && Math.abs(copied.getWidth() - canvas.getLayoutBounds().getWidth()) > 1.0) {
                Clipboard.getSystemClipboard().clear(); // the layout changed since the copy (a legend entry came later): copy again
                app.execute(new CopyGraphAction(app));
                return null;
            }
            return copied;
        });
        assertNotNull(image, "an image of the plot's size on the clipboard");
        final Bounds size = onFx(canvas::getLayoutBounds);
        // Exports the whole canvas, from (0, 0) to its layout width and height; the other
        // arguments are left null or false.
        final SVGDocument svg = onFx(() -> canvas.exportSvg(new Rectangle2D(0, 0, size.getWidth(), size.getHeight()), null, null, false, null));
        final NodeList paths = svg.getElementsByTagName("path");
        boolean drawn = false;
        // Any path whose d attribute starts with an SVG moveto ("M") counts as a drawn line.
        for (int i = 0; i < paths.getLength(); i++) {
            drawn |= ((Element) paths.item(i)).getAttribute("d").startsWith("M");
        }
        assertTrue(drawn, "the spectrum line is in the SVG");
    }
}
