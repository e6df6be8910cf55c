/*
 * Adds spectra from cnx files to an overlay graph as a background task. The files and colors come
 * from an OverlayPlan, which is given by the caller or built by createPlan: a MultiOverlayDialog
 * when the graph allows several overlays, otherwise a single-file chooser. run locks the graph and
 * saves the zoom selection, then clears the old overlays in single mode. It reads each file
 * through addOverlay with a progress window that can be stopped, and finally unlocks the graph and
 * restores the selection. Running out of memory removes every overlay and shows an error, while a
 * failure on some files only shows a warning.
 */
package bratenia.ccma.overlay;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.messages.DialogUtils;
import bratenia.ccma.convert.Fid;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.legend.LegendModel;
import bratenia.utils.ColorUtil;
import bratenia.utils.StringUtils2;
import bratenia.utils.files.FileUtils;
import bratenia.utils.gauge.BoundedCounter;
import bratenia.utils.log.Log;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import javafx.scene.paint.Color;

/**
 * {@code AddOverlayTask} add additional {@link Overlay}s to the {@link FileDocument}.
 */
public class AddOverlayTask extends AbstractOverlayTask
{
    /**************************************************************************
     * FIELDS
     **************************************************************************/

    private final OverlayPlan plan;

    /**************************************************************************
     * CONSTRUCTORS
     **************************************************************************/

    public AddOverlayTask(@Nonnull final OverlayContext host)
    {
        // With no path, the plan is built interactively when run starts.
        this(host, (Path) null);
    }


    public AddOverlayTask(@Nonnull final OverlayContext host, @Nullable final Path cnx)
    {
        // A single file gets the color stored in Preferences under the state's name.
        this(host, cnx == null ? null : new OverlayPlan(Preferences.getColor(host.getState().getName()), cnx));
    }


    /**
     * Used by AbstractOverlayLoader to replay a snapshot plan, including its colors and scale.
     */
    protected AddOverlayTask(@Nonnull final OverlayContext host, @Nullable final OverlayPlan plan)
    {
        super(host);

        this.plan = plan;
    }

    /**************************************************************************
     * TASK METHODS
     **************************************************************************/

    @Override
    public void run()
    {
        super.run();

        // The task expects to run off the FX thread, since its steps block on FxThreads.runAndWait
        // and on dialogs.
        FxThreads.assertFxThread(false);

        final OverlayContext context = getHost();
        final OverlayState state = context.getState();
        assert(state.getSpectrum() != null) : "this shouldn't happen";

        OverlayPlan useMe = null;
        boolean outOfMemory = false;
        boolean addedAll = true;
        DelayedWindow window = DelayedWindow.EMPTY;

        // Paired with endUpdate in the outer finally, so the update always closes, even on cancel
        // or out-of-memory.
        state.beginUpdate(getClass().getName());

        // Taken before any change, so restoreSelection in finally puts the user's zoom back
        // afterwards.
        saveSelection();
        try
        {
            // A null result from createPlan means the user dismissed the chooser or dialog.
            useMe = this.plan == null ? createPlan() : this.plan;

            // A cancelled run skips every step below but still runs the cleanup in finally.
            setCancelled(useMe == null);

            if(! isCancelled())
            {
                // Lock the graph while the overlays change
                FxThreads.runAndWait(() -> lockOverlays(true));
            }

            // Without multiple overlays, the existing overlays are cleared first
            if (! isCancelled() && ! allowsMultiple() && state.getOverlays().count() > 0)
            {
                // In single mode the new file replaces the existing overlay rather than being
                // added next to it.
                FxThreads.runAndWait(() -> state.getOverlays().clear());
            }

            if (! isCancelled()) {
                // Single mode always has a one-file plan, because createPlan uses the single-file
                // chooser there.
                assert (allowsMultiple() || useMe.size() == 1);

                if (window != DelayedWindow.EMPTY) {
                    window.setTitle(CommonMessages.singular(CommonMessages.addOverlayDelayDialogOverlayingText$));
                    window.setActive(useMe.size() > 1);
                } else {
                    // The window can be stopped, and shows progress, only when there is more than
                    // one file.
                    window = DelayedWindow.create(CommonMessages.singular(CommonMessages.addOverlayDelayDialogOverlayingText$), context.getWindow(),
                            useMe.size() > 1 ? DelayedWindow.CloseMode.STOP : DelayedWindow.CloseMode.NONE, useMe.size() > 1);
                }

                int count = 1;
                // Counts one step per file against the window's gauge.
                final BoundedCounter counter = new BoundedCounter(window.getGauge(), useMe.size());

                try
                {
                    // A plan without colors lets the state pick colors while the overlays are
                    // added; the inner finally turns this off again.
                    if (useMe.isAutoColor()) {
                        state.setAutoColor(true);
                    }

                    for (Path cnx : (List<Path>) useMe.getPaths())
                    {
                        // A stop requested from the window is checked between files, so the file
                        // being read is finished first.
                        if (window.getCancelToken().isStopped())
                        {
                            setCancelled(true);
                            break;
                        }

                        if (useMe.size() > 1)
                        {
                            // The title shows the position in the plan, for example "2" and "5"
                            // while the second of five files is read.
                            window.setTitle(StringUtils2.format(
                                CommonMessages.plural(CommonMessages.addOverlayDelayDialogOverlayingText$),
                                    new Object[] {
                                        Integer.valueOf(count++),
                                        Integer.valueOf(useMe.size())
                            }));
                        }

                        // A failed file leaves addedAll false but does not stop the loop.
                        addedAll &= addOverlay(cnx, useMe.colorOf(cnx));

                        // The counter only advances for plans of more than one file, matching when
                        // the window is active.
                        if (useMe.size() > 1) {
                            counter.increment();
                        }
                    }

                    // Only the snapshot constructor sets a scale; interactive plans use 0.0, so
                    // the stack amount is left alone.
                    final double scale = useMe.getScale();

                    if (scale > 0.0) {
                        FxThreads.runAndWait(() -> state.getOverlayCache().setAmount(scale));
                    }
                }
                finally
                {
                    // Always resets, so auto color never stays on after the run.
                    state.setAutoColor(false);
                }
            }
        }
        catch (OutOfMemoryError oom)
        {
            // Comes from addOverlay, which rethrows out-of-memory so that this handler can abort
            // the whole run.
            Log.logWithCause("Out of memory while overlaying spectra:", oom);
            outOfMemory = true;
        }
        finally
        {
            // Closing DelayedWindow.EMPTY is also allowed, so this works for a run cancelled
            // before a window was made.
            window.close();

            state.endUpdate(getClass().getName());

            restoreSelection();

            // Unlocks last, after the selection restore has been scheduled.
            lockOverlays(false);
        }

        if (outOfMemory)
        {
            // Overlays added before memory ran out are removed too, leaving no part of the plan on
            // the graph.
            FxThreads.runAndWait(() -> context.getState().getOverlays().clear());

            DialogUtils.showError(context,
                CommonMessages.outOfMemoryDialogText$, CommonMessages.outOfMemoryDialogTitleText$, true);
        }
        else if (! addedAll && ! isCancelled())
        {
            // Shown only when the user did not stop the run, so stopping partway gives no warning.
            MessageDialog.showOk(context.getWindow(),
                CommonMessages.addOverlayProblemDialogText$, CommonMessages.addOverlayProblemDialogTitleText$,
                MessageDialog.WARNING_ICON, true);
        }
    }

    /**************************************************************************
     * {@link AddOverlayTask} METHODS
     **************************************************************************/

    private OverlayPlan createPlan()
    {
        OverlayPlan plan;
        // The choice of UI follows the state's multi-overlay flag.
        if (getHost().getState().isMultiAllowed())
        {
            // The dialog's result is null on any button but OK.
            plan = (OverlayPlan) new MultiOverlayDialog(getHost()).show().getResult();
        }
        else
        {
            // The chooser runs through a BackgroundTask; execute returns what compute gives.
            plan = new BackgroundTask<OverlayPlan>()
            {
                @Override
                protected OverlayPlan compute()
                {
                    final FileChooserHelper chooser = new FileChooserHelper(getHost().getFileContext());

                    chooser.setTitle(CommonMessages.addOverlayFileChooserTitleText$);
                    chooser.getExtensionFilters().add(FileChooserHelper.cnxFilter);

                    final Path path = chooser.chooseOpenFile(getHost().getWindow());
                    final Color color = Preferences.getColor(getHost().getState().getName());

                    // A dismissed chooser gives null, which run treats as cancel.
                    return path == null ? null : new OverlayPlan(color, path);
                }

            }.execute();
        }

        return plan;
    }

    /**
     * Reads one cnx file and adds it as an overlay; it returns false when the file gives no
     * spectrum or any error other than out-of-memory occurs.
     */
    private boolean addOverlay(@Nonnull final Path cnx, @Nullable final Color color)
    {
        checkNotNull(cnx);

        boolean success = false;

        try
        {
            final Spectrum spectrum = CnxFileIo.readSpectrum(cnx);
            final SpectralAxis axis = spectrum == null ? null : new SpectralAxis(spectrum);

            // A null spectrum skips the add and leaves success false.
            if (axis != null)
            {
                axis.setOptions(false, true);
                axis.setFid(Fid.of(2));
            }

            if (axis != null)
            {
                // The overlay name is the file name with its cnx extension replaced by an empty
                // string.
                final String name =
                    FileUtils.replaceExtension(FileUtils.getFileNameOrSelf(cnx), "", FileType.CNX.getExtension()).toString();

                final OverlayState state = getHost().getState();
                final OverlayModel models = state.getOverlays();
                final LegendModel legend = state.getLegend();

                // The model and legend are changed on the FX thread, and the task waits for that.
                FxThreads.runAndWait(() ->
                {
                    final Overlay overlay = models.addOverlay(name, axis, cnx);

                    // A null color leaves the legend color to the state's auto coloring.
                    if (color != null)
                    {
                        legend.setColor(overlay, color);
                    }
                });

                Log.log("-- Added overlay: " + cnx);

                success = true;
            }
        }
        catch (OutOfMemoryError oom)
        {
            // Rethrown so that run's handler clears everything, instead of the loop going on with
            // the next file.
            throw oom;
        }
        catch (Throwable error)
        {
            // Any other failure is only logged, so one bad file does not stop the rest.
            Log.logWithCause("Unexpected error while overlaying " + cnx, error);
        }

        return success;
    }

    /**
     * Tells whether another overlay fits: below the preference limit, or always in single mode,
     * since there the new file replaces the old one.
     */
    public static final boolean canAddOverlay(@Nonnull final OverlayContext context)
    {
        final OverlayState state = context.getState();
        final OverlayModel models = state.getOverlays();
        final int max = Preferences.getInt("platform.graphs.maxoverlays");
        // For example, a limit of 8 with 8 overlays gives false in multi mode and true in single
        // mode.
        return models.count() < max || ! state.isMultiAllowed();
    }

    /**
     * {@code OverlayPlan} indicates what files to overlay and what color to use.
     */
    protected static final class OverlayPlan
    {
        /**
         * Orders paths by their file names through StringUtils2.compareNatural; getPaths, the
         * snapshot map and colorOf all rely on this one order.
         */
        private static final Comparator PATH_ORDER =
            (Comparator<Path>) (a, b) -> StringUtils2.compareNatural(
                FileUtils.getFileNameOrSelf(a).toString(), FileUtils.getFileNameOrSelf(b).toString());

        /**
         * Sorted by PATH_ORDER and immutable, so colorOf can use a binary search.
         */
        private final List/*Path*/ paths;
        /**
         * Either empty, meaning auto color, or holding one color for each path in the same order
         * as paths.
         */
        private final List/*Color*/ colors = new ArrayList();
        /**
         * Stack amount to restore after adding; 0.0 means none.
         */
        private final double scale;

        /**
         * Initializes a new instance of {@link OverlayPlan} with the given color.
         *
         * @param color the color of every overlay, or {@code null} to pick colors automatically
         * @param paths the {@code cnx} files to overlay
         */
        public OverlayPlan(@Nullable final Color color, @Nonnull final Path ... paths)
        {
            // At least one path must be given, or an IllegalArgumentException is thrown.
            checkNotNull(paths);
            checkArgument(paths.length > 0);
            // Drops null entries, directories and files without the cnx extension.
            final LinkedList candidates =
                Lists.newLinkedList(
                    Iterables.filter(
                        Lists.newArrayList(paths),
                        (cnx) -> cnx != null && ! Files.isDirectory(cnx) && FileUtils.hasExtension(cnx, FileType.CNX.getExtension())));

            Collections.sort(candidates, PATH_ORDER);
            this.paths = ImmutableList.copyOf(candidates);

            // If filtering leaves nothing, an IllegalArgumentException is thrown.
            checkArgument(! this.paths.isEmpty());

            // One copy of the color per path keeps colors parallel to paths; a null color leaves
            // the list empty.
            if (color != null)
            {
                this.paths.stream().forEach((cnx) -> this.colors.add(color));
            }

            this.scale = 0.0;
        }

        /**
         * Initializes a new instance of {@link OverlayPlan} based on the given {@link OverlayState}.
         *
         * @param state the {@link OverlayState} to mirror
         */
        protected OverlayPlan(@Nonnull final OverlayState state)
        {
            // Rebuilds a plan from the current overlays so that the same files, colors and scale
            // can be applied again.
            checkNotNull(state);

            final OverlayModel overlays = state.getOverlays();
            final LegendModel legend = state.getLegend();
            // Keyed by PATH_ORDER, so paths whose file names compare equal share one entry and
            // only the last one put is kept.
            final SortedMap colorMap = new TreeMap<Path, Color>(PATH_ORDER);

            overlays.forEach((o) -> colorMap.put(overlays.getPath(o), legend.getColor(o)));

            // An empty overlay model is rejected with an IllegalArgumentException.
            checkArgument(! colorMap.isEmpty());

            this.paths = ImmutableList.copyOf(colorMap.keySet());
            // The map keeps values in key order, so colors stay parallel to paths.
            this.colors.addAll(colorMap.values());

            // Captures the current stack amount so that run can set it again.
            this.scale = state.getOverlayCache().getAmount();
        }

        /**
         * Returns a read-only {@link List} containing the {@code cnx} files to overlay
         *
         * @return a read-only {@link List} containing the {@code cnx} files to overlay
         */
        public List getPaths()
        {
            return paths;
        }

        /**
         * Returns the color of the {@code cnx} file specified by {@code path}, if set.
         *
         * @param path the {@link Path} from which to extract a color
         * @return the color of the {@code cnx} file specified by {@code path}, if set
         */
        public Color colorOf(@Nonnull final Path path)
        {
            // An auto-color plan has no colors, so every path gets null.
            if (this.colors.isEmpty())
            {
                return null;
            }

            // The path must be one of getPaths(); its index in the sorted list is also its color's
            // index.
            final int ord = Collections.binarySearch(this.paths, path, PATH_ORDER);

            return (Color) this.colors.get(ord);
        }

        public boolean isAutoColor()
        {
            // Auto color means no color was recorded for any path.
            return this.colors.isEmpty();
        }

        protected double getScale()
        {
            return this.scale;
        }

        /**
         * Returns the number of files to overlay.
         *
         * @return the number of files to overlay
         */
        public int size()
        {
            return this.paths.size();
        }

        /***********************************************************************
         * {@link Object} OVERRIDE METHODS
         ***********************************************************************/

        @Override
        public String toString()
        {
            // Reports only the first color, since the public constructor gives every path the same
            // one.
            return "[OverlayPlan: overlays=" + this.paths.size() +
                " color=" + ( this.colors.isEmpty() ? "auto" :
                    ColorUtil.toRgb((Color) this.colors.get(0))) + "]";
        }
    }

}
