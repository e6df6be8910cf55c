/*
 * Builds a single ProfilerApplication for all Profiler tests and gives them the means to drive it.
 * onFx runs code on the FX thread and waits for its result, and await and open poll the window.
 * cnx and libraryCompound make input files through the program's own converter and importer. get
 * builds the window on its first call and returns the same one afterwards, and open calls it
 * itself.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.application.command.document.FileDocument;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.compound.AnalysisMethod;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.graph.overview.GraphMirror;
import bratenia.ccma.graph.overview.GraphOverview;
import bratenia.ccma.legacyuuid.CompoundImporter;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.utils.range.Range;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

/** One Profiler window per test run, on the profile, library and reference cards the other tests share. */
public final class ProfilerTestApp {
    private static ProfilerApplication app;

    private ProfilerTestApp() {
    }

    /**
     * Must not be called on the FX thread: the queued task could not run while that thread waits,
     * and get would time out after 60 s. Because runLater runs tasks in order, an empty call waits
     * for all FX work queued before it.
     */
    static <T> T onFx(final Callable<T> task) throws Exception {
        final CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Catches Throwable, not just Exception, so an Error in the task fails the caller
            // instead of leaving it waiting; get rethrows it wrapped in an ExecutionException.
            try { result.complete(task.call()); } catch (Throwable t) { result.completeExceptionally(t); }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    /** Polls the value on the FX thread until it is not null, for at most 30 s; null if it never is. */
    static <T> T await(final Callable<T> value) throws Exception {
        T v = null;
        for (int i = 0; i < 600 && (v = onFx(value)) == null; i++) {
            Thread.sleep(50);
        }
        return v;
    }

    /** Counts the overview's draws (any module's) from now on, once what was asked before has been drawn (2.5 s). */
    public static AtomicInteger overviewDraws(final GraphOverview overview) throws Exception {
        final GraphMirror mirror = await(() -> (GraphMirror) overview.getWidgets().stream()
                .filter(GraphMirror.class::isInstance).findFirst().orElse(null));
        final AtomicInteger drawn = new AtomicInteger();
        // Counts each change of the mirror's rendering flag to true, that is, each draw started;
        // the listener stays attached.
        onFx(() -> { mirror.renderingProperty().addListener((o, was, is) -> { if (is) drawn.incrementAndGet(); }); return null; });
        Thread.sleep(2500);
        // Draws counted during the 2.5 s wait are dropped, so the count starts from zero.
        drawn.set(0);
        return drawn;
    }

    static synchronized ProfilerApplication get() throws Exception {
        if (app == null) {
            TestProfile.start();
            Preferences.initialize();
            // Keeps the FX runtime alive when its last window closes, since other tests reuse it.
            Platform.setImplicitExit(false);
            app = onFx(() -> {
                final ProfilerApplication a = new ProfilerApplication();
                a.initialize();
                return a;
            });
        }
        return app;
    }

    /** A compound written as a .xcpd beside {@code dir} and imported into the library, as a user adds one. */
    public static Compound libraryCompound(final String name, final long ccid, final Path dir) throws Exception {
        // The stored compound type, not the model Compound this method returns; getCompound gives
        // the latter.
        final bratenia.ccma.compound.Compound stored = new bratenia.ccma.compound.Compound();
        stored.setId(UUID.randomUUID());
        stored.setName(name);
        stored.setTimestamp(1L);
        stored.setMethod(AnalysisMethod.PEAK_BASED);
        stored.setSpecFrequency(600);
        stored.setPulseSequence("noesy");
        stored.setPhRange(new Range(6, 8));
        stored.setComment("");
        stored.setAuthor("tester");
        stored.setCcid(ccid);
        final Path xcpd = dir.resolve(name + ".xcpd");
        // Fails unless the export succeeded and the importer's result has 1 at index 0. The
        // importer is given the single file and null for its other two arguments.
        if (!new CompExporter().exportTo(stored, xcpd) || new CompoundImporter().importPaths(Set.of(xcpd), null, null)[0] != 1) {
            throw new IllegalStateException("not imported: " + name);
        }
        return stored.getCompound();
    }

    /** A CNX file converted by the program's converter from a 1024-point JCAMP spectrum (one Lorentzian line) at pH 7. */
    public static Path cnx(final String name, final Path dir) throws Exception {
        // Reference type COMPLEX_CSI, concentration 1.0, pH 7 and no baseline correction; the
        // other values are passed as given.
        final ConversionSettings settings = new ConversionSettings(CsiReferenceTypes.COMPLEX_CSI, Concentration.of(1.0),
                new PH(7.0), 0.1, -1, false, new ConversionSettings.BaselineSettings(ConversionSettings.BaselineType.NONE,
                new HashMap()), -1.0, 0.0, false, new HashMap());
        final int n = 1024;
        // The axis runs in Hz from 6000 down by 12000/1024 = 11.71875 per point, so LASTX is 6000
        // − 11988.28125 = −5988.28125 for the last of the 1024 points.
        final StringBuilder text = new StringBuilder("##TITLE=test\n##JCAMP-DX=5.01\n##DATA TYPE=NMR SPECTRUM\n"
                + "##.OBSERVE FREQUENCY=600.0\n##XUNITS=HZ\n##YUNITS=ARBITRARY UNITS\n##FIRSTX=6000\n##LASTX="
                + (6000.0 - 12000.0 * (n - 1) / n) + "\n##NPOINTS=" + n + "\n##XFACTOR=1\n##YFACTOR=1\n##XYDATA=(X++(Y..Y))\n");
        // Each data line is the X of its first point followed by eight Y values, the X++(Y..Y)
        // form, giving 128 lines for 1024 points.
        for (int i = 0; i < n; i += 8) {
            text.append(6000.0 - 12000.0 * i / n);
            for (int j = i; j < i + 8; j++) {
                // A Lorentzian centred on point 512 with a half-width of 3 points: y is 100000
                // there, 50000 at point 515 (d = 1) and 20000 at point 518 (d = 2).
                final double d = (j - n / 2) / 3.0;
                text.append(' ').append(Math.round(100000 / (1 + d * d)));
            }
            text.append('\n');
        }
        final Path jdx = Files.writeString(dir.resolve(name + ".jdx"), text.append("##END=\n"));
        final Path out = dir.resolve(name + ".cnx");
        if (!CnxFileIo.writeCnx(out, NmrConverter.convert(jdx, settings).getCnxFile())) {
            throw new IllegalStateException("not written: " + out);
        }
        return out;
    }

    /** Opens the file in the Profiler as File > Open does and waits for its spectrum, closing the dialogs shown meanwhile as a user does. */
    static void open(final Path cnx) throws Exception {
        final ProfilerApplication a = get();
        final CompletableFuture<Void> queued = new CompletableFuture<>();
        onFx(() -> { a.open(new FileDocument(cnx)); a.submitTask(() -> queued.complete(null)); return null; }); // after the open's welcome task
        // Up to 400 × 50 ms = 20 s. Each pass presses one button in every owned dialog, then
        // checks that the document's file is the one asked for.
        for (int i = 0; i < 400; i++) {
            Thread.sleep(50);
            final boolean loaded = onFx(() -> {
                for (final Window w : List.copyOf(Window.getWindows())) {
                    if (w.isShowing() && w instanceof Stage && ((Stage) w).getOwner() != null && w.getScene() != null) {
                        Button leave = null; // as a user leaves the welcome dialog and the notices
                        final List<String> order = List.of("Not Now", "Cancel", "OK");
                        for (final Node n : w.getScene().getRoot().lookupAll(".button")) {
                            final int rank = order.indexOf(((Button) n).getText());
                            // Keeps the visible button earliest in the order: a dialog offering OK
                            // and Cancel gets Cancel, and one with Not Now gets Not Now.
                            if (n.isVisible() && rank >= 0 && (leave == null || rank < order.indexOf(leave.getText()))) {
                                leave = (Button) n;
                            }
                        }
                        if (leave != null) {
                            leave.fire();
                        }
                    }
                }
                return a.getOverlayLines().getFile() != null && cnx.equals(a.getOverlayLines().getFile().getPath());
            });
            // Returns only when the file is loaded, at least 21 passes (over 1 s) have gone by and
            // the marker task has run.
            if (loaded && i > 20 && queued.isDone()) {
                return;
            }
        }
        throw new IllegalStateException("not opened: " + cnx);
    }

    /** The point where the spectrum is highest. */
    static int topPoint(final SpectralAxis axis) {
        final double[] data = axis.getData();
        int top = 0;
        // The strict > keeps the first index on ties, and an empty array gives 0.
        for (int i = 1; i < data.length; i++) {
            top = data[i] > data[top] ? i : top;
        }
        return top;
    }
}
