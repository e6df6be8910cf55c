/*
 * Lets the user pick files or folders, finds the XCPD compound files beneath them, and turns those
 * files into pH data points for each cluster of the current compound. Choosing paths starts a
 * background task. loadPoints searches for files under a cancellable progress window, and
 * collectPoints reads and checks each file and merges the accepted points into pointsByPath. The
 * outcome is handed back on the FX thread as the dialog result. Because pointsByPath persists
 * across choices, each load builds its result from all the points gathered so far, and the status
 * line and OK button follow whether a non-empty result is held.
 */
package bratenia.ccma.sensitivity;

import static bratenia.ccma.customizer.Messages.*;

import bratenia.ccma.core.units.PH;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.BackgroundTask2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileFilter;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;

final class PhDataPointsDialog extends ButtonDialog
{
    /**
     * Supplies the user directories for the file chooser and the spectrum whose axis is copied
     * when points are read.
     */
    private final MainWindow project;
    private final Compound compound;
    private FileChooserField fileField;
    /**
     * Points accepted so far, keyed by file path. The map grows with each successful load and is
     * cleared only when a failed load leaves no paths selected.
     */
    private final Map<Path, PointRecord> pointsByPath = new HashMap<>();

    PhDataPointsDialog(Window parent, MainWindow project, Compound compound)
    {
        super(
            parent,                                      // parent
            phSensitivitiesDataPointsDialogTitle$,       // title
            null,
            true,
            true
        );
        // A null argument throws NullPointerException here rather than later in buildContent or
        // collectPoints.
        Preconditions.checkNotNull(project);
        Preconditions.checkNotNull(compound);
        this.project = project;
        this.compound = compound;
    }

    @Override
    protected void reset()
    {
        removeListeners();
        super.reset();
    }

    @Override
    protected Region buildContent()
    {
        // The chooser shows only the XCPD filter and allows several paths to be selected at once.
        final FileChooserHelper h = new FileChooserHelper(project.getUserDirectories());
        h.getExtensionFilters().add(FileChooserHelper.xcpdFilter);
        fileField =
            new FileChooserField(phSensitivitiesDataPointsFileFieldLabel$, h, FileChooserField.SelectionMode2.MULTI_OPEN);
        final TextFlow tf = Markup.toTextFlow(phSensitivitiesDataPointsDescText$);
        tf.setMaxWidth(UiScale.scale(34.0));
        final VBox vb = new VBox(
            UiScale.scale(1.5),
            fileField,
            new GroupPane(tf)
        );
        vb.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        final StackPane ret = new StackPane(vb);
        ret.setPadding(new Insets(UiScale.scale(1.0)));
        // Listeners are attached only once the file field exists. The status is set straight away,
        // so the OK button starts in the state that matches the current result.
        addListeners();
        updateResizeCursors();
        return ret;
    }

    @Override
    protected String getResultText()
    {
        // Expects the result to be a non-empty list of ClusterPhPoints. The point count is taken
        // from cluster 0, since every cluster holds one point per accepted pH. For example, four
        // accepted files and a compound with three clusters give "Loaded 4 pH data points for 3
        // clusters;".
        return String.format(
            "Loaded %d pH data points for %d clusters;",
            ((ClusterPhPoints) ((List) getResult()).get(0)).size(),
            ((List) getResult()).size()
        );
    }

    private void addListeners()
    {
        //------------++++++++#########~~~~~~~~~~......_ Actions _......~~~~~~~~~#########++++++++------------//
        fileField.setOnAction(ev -> {
            // Reading runs off the FX thread. onSuccess refreshes the status after compute
            // returns, while the result itself is set by the runLater posted inside loadPoints.
            new BackgroundTask2() {
                @Override
                protected Object compute()
                {
                    loadPoints();
                    return null;
                }

                @Override
                protected void onSuccess(Object result)
                {
                    updateResizeCursors();
                }
            }.start();
        });
    }

    private void removeListeners()
    {
        // With the handler cleared, choosing files no longer starts a load after reset.
        fileField.setOnAction(null);
    }

    private void loadPoints()
    {
        FxThreads.setBlockingAllowed(false);
        // Starts as DelayedWindow.EMPTY, so the finally block can call close whether or not a
        // progress window was created.
        DelayedWindow delayedWindow = DelayedWindow.EMPTY;
        try
        {
            // Nothing is searched when either the field's live selection or its copy is empty.
            boolean ok = true;
            Set<Path> chosenRoots = fileField.getSelectedPathsCopy();
            ok = (ok && !fileField.getSelectedPaths().isEmpty() && !chosenRoots.isEmpty());

            // Find all matching XCPD files
            Set<Path> paths = null;
            if (ok)
            {
                delayedWindow = DelayedWindow.create(phSensitivitiesReadingPointsDelayText$, getStage(), DelayedWindow.CloseMode.CANCEL, true);
                // The cancel token lets the search stop early. A timed-out search counts as a
                // failure, just like finding no XCPD files at all.
                paths = FileUtils.findFiles(ImmutableSet.copyOf(chosenRoots), new FileFilter(FileType.XCPD.getExtension()), 20, delayedWindow.getCancelToken(), null);
                if (delayedWindow.getCancelToken().isTimedOut() || paths.isEmpty())
                {
                    paths.clear();
                    ok = false;
                }
            }

            // Try reading the file to detect problems
            List compounds = null;
            if (ok)
            {
                // collectPoints returns null when a file fails a check or the window times out. A
                // timeout noticed after it returns also counts as a failure.
                compounds = collectPoints(paths, compound.getClusterCount(), delayedWindow);
                ok = ((compounds != null) && !delayedWindow.getCancelToken().isTimedOut());
            }

            // Record the data series
            final ArrayList result = ok ? new ArrayList(compounds) : null;

            // Show results of read operation to user
            FxThreads.runLater(() -> {
                // On success, the merged list becomes the dialog result. On failure, the roots
                // chosen for this attempt are dropped from the selection. Only when nothing
                // remains are the accumulated points cleared and the result reset to an empty
                // list; otherwise the earlier result stays.
                if (null != result)
                {
                    setResult(result);
                }
                else
                {
                    // Delete bad filenames
                    fileField.getSelectedPaths().removeAll(chosenRoots);
                    if (fileField.getSelectedPaths().isEmpty())
                    {
                        pointsByPath.clear();
                        setResult(new ArrayList());
                    }
                }
            });
        }
        finally
        {
            // Closes the progress window on every exit, including an exception thrown while
            // searching or reading.
            delayedWindow.close();
        }
    }

    private void updateResizeCursors()
    {
        // OK is enabled only for a non-null, non-empty result list. The message counts the entries
        // in pointsByPath, which are files rather than pH points, and uses the plural form for
        // more than one: three files give the plural text with 3.
        boolean ok = ((null != getResult()) && !((List) getResult()).isEmpty());
        if (!ok)
        {
            getMessagePane().setStatus(phSensitivitiesDataPointsNoCompsMsg$, StatusLevel.INFO);
        }
        else
        {
            getMessagePane().setStatus(
                Messages.printf(
                    Messages.pluralize(phSensitivitiesDataPointsCompsSelectedMsg$, (pointsByPath.size() > 1)),
                    pointsByPath.size()
                ),
                StatusLevel.OK
            );
        }
        getOkButton().setDisable(!ok);
    }

    private List<ClusterPhPoints> collectPoints(Set<Path> paths, int numClusters, DelayedWindow delayedWindow)
    {
        FxThreads.setBlockingAllowed(false);
        // Each of these cases throws IllegalArgumentException with no message. loadPoints always
        // passes a non-empty path set and a created window, so only a compound with fewer than one
        // cluster can trip it from there.
        if ((null == paths) || paths.isEmpty() || (numClusters < 1) || (null == delayedWindow))
        {
            throw new IllegalArgumentException();
        }

        // Create a new axis we can update with pH values for reading files
        List<ClusterPhPoints> ret;
        {
            // A copy of the project spectrum's axis, shared by every compound read in this call
            // and extended with each file's pH.
            final SpectralAxis axis = new SpectralAxis(project.getSpectrum().getAxis());

            // Holds only this call's points until the loop finishes. Each failure branch sets it
            // to null, and the code after the loop turns that null into a null result.
            Map<Path, PointRecord> tempPointsMap = new HashMap<>();

            // Go through all chosen files
            int i = 0;
            for (Path path : paths)
            {
                ++i;

                // Read compound
                final Compound data = (Compound) new CompExporter().read(path);

                // Any failure below sets the map to null, closes the progress window, warns the
                // user and stops the loop. No point of this call is recorded then; points of
                // earlier calls stay in pointsByPath.
                if (null == data)
                {
                    // can't read
                    tempPointsMap = null;
                    delayedWindow.close();
                    MessageDialog.showOk(
                        getStage(),
                        StringUtils2.format(phSensitivitiesCantReadPointsText$, FileUtils.getFileNameOrSelf(path).toString()),
                        phSensitivitiesWarningDialogTitle$,
                        MessageDialog.WARNING_ICON,
                        true
                    );
                    break;
                }

                // Convert cluster pHs into a data point
                PH favPh = null;
                // A file's point is the end of its pH range: a range from 0.0 to 7.5 gives pH 7.5.
                // A range that does not start at 0.0 is rejected below.
                final Range phRange = data.getPhRange();

                if (phRange.getStart() != 0.0)
                {
                    // pH ranges should always start with 0.0
                    tempPointsMap = null;
                    delayedWindow.close();
                    MessageDialog.showOk(
                        getStage(),
                        StringUtils2.format(phSensitivitiesBadPhRangeText$, FileUtils.getFileNameOrSelf(path).toString()),
                        phSensitivitiesWarningDialogTitle$,
                        MessageDialog.WARNING_ICON,
                        true
                    );
                    break;
                }

                // Use the end point of the pH range
                favPh = new PH(phRange.getEnd());
                assert(null != favPh);

                // Complain if the number of clusters does not match the number in the compound
                if (data.getClusterCount() != numClusters)
                {
                    // Bad data compound
                    tempPointsMap = null;
                    delayedWindow.close();
                    MessageDialog.showOk(
                        getStage(),
                        StringUtils2.format(phSensitivitiesBadNumClustersText$, FileUtils.getFileNameOrSelf(path).toString()),
                        phSensitivitiesWarningDialogTitle$,
                        MessageDialog.WARNING_ICON,
                        true
                    );
                    break;
                }

                // Update the axis with the new pH value, then make sure the Compound uses the updated axis
                axis.addPh(favPh);
                // Every compound read here ends up pointing at the same axis object. That axis
                // carries all pH values added in this call, including those from files later
                // skipped as duplicates.
                data.setAxis(axis);

                // Don't allow duplicates
                boolean isDuplicate = false;
                // Duplicates are checked against files read in this call and in earlier ones. The
                // first file with a given pH is kept and later ones are only logged.
                for (PointRecord record : Iterables.concat(pointsByPath.values(), tempPointsMap.values()))
                {
                    // The loop keeps going after a match; the flag only records that one was found
                    // somewhere in either map.
                    if (record.getPoint().equals(favPh))
                    {
                        isDuplicate = true;
                    }
                }

                if (isDuplicate)
                {
                    Log.log("Skipped duplicate datapoints for pH: " + favPh);
                }
                else
                {
                    tempPointsMap.put(path, new PointRecord(favPh, data));
                }

                // Watch for signs we should abort
                delayedWindow.getGauge().setProgress((double) i / (double) paths.size());
                // Progress is the share of files processed: the second of four files sets 0.5. A
                // timeout drops everything read in this call without a warning dialog, and the
                // window is left for loadPoints to close.
                if (delayedWindow.getCancelToken().isTimedOut())
                {
                    tempPointsMap = null;
                    break;
                }
            } // Done looping through the files

            if (tempPointsMap == null)
            {
                ret = null;
            }
            else
            {
                // Record the points read in this call
                pointsByPath.putAll(tempPointsMap);

                // Gather datapoints for each cluster across all files into a single result compound
                List<ClusterPhPoints> tempCompounds = new ArrayList<>(numClusters);
                // One empty list per cluster, indexed the same way as the compound's clusters.
                for (int clusterIndex = 0; clusterIndex < numClusters; ++clusterIndex)
                {
                    tempCompounds.add(new ClusterPhPoints());
                }

                // Now put all the datapoints together for each Compound
                for (PointRecord record : pointsByPath.values())
                {
                    // Each record adds its pH, paired with that cluster's value, to every cluster
                    // list. With files at pH 4 and 7 and three clusters, each list ends with two
                    // points. Records are visited in HashMap order, not sorted by pH.
                    final PH pH = record.getPoint();
                    final Compound data = record.getData();
                    // Every stored record passed the cluster-count check when it was read.
                    assert(data.getClusterCount() == numClusters);
                    for (int clusterIndex = 0; clusterIndex < data.getClusterCount(); ++clusterIndex)
                    {
                        tempCompounds.get(clusterIndex).addValue(pH, data.getValueAt(clusterIndex));
                    }
                }

                ret = tempCompounds;
            }
        }


        // Do some things to verify that we have created valid data to work with
        if (null != ret)
        {
            // These checks run only when JVM assertions are enabled. Cluster 0 must hold no
            // repeated pH, and every cluster must hold exactly the same set of pH values as
            // cluster 0.
            int numCompounds = ret.size();
            assert(numCompounds > 0);
            final ClusterPhPoints baseCompound = ret.get(0);
            final Set<PH> basePoints = Sets.newHashSet();
            for (int i = 0; i < baseCompound.size(); ++i)
            {
                final PH basePoint = baseCompound.getX(i);
                assert(!basePoints.contains(basePoint));
                basePoints.add(basePoint);
            }

            for (ClusterPhPoints rightCompound : ret)
            {
                final Set<PH> right = new HashSet<>(basePoints);
                for (int i = 0; i < rightCompound.size(); ++i)
                {
                    // The removal sits inside the assert, so, like the rest of the check, it
                    // happens only when assertions are enabled.
                    assert(right.remove(rightCompound.getX(i)));
                }
                assert(right.isEmpty());
            }
        }
        return ret;
    }

    /**
     * Pairs the pH taken from a file with the compound read from that file; neither can be changed
     * once the record is built.
     */
    private static class PointRecord
    {
        private final PH point;
        private final Compound data;

        private PointRecord(PH point, Compound data)
        {
            this.point = point;
            this.data = data;
        }

        private PH getPoint()
        {
            return point;
        }

        private Compound getData()
        {
            return data;
        }
    }
}
