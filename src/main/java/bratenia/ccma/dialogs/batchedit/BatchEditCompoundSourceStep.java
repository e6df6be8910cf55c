/*
 * Lets the user choose which compounds a batch edit works on (all profiled compounds, reference
 * compounds at one frequency, a compound set, or for auto fit the source named in a profiled CNX
 * file) and stores that choice as the source of the wizard's BatchEditModel result. The radio
 * buttons share one action handler that calls setSource, and model, page and set-library listeners
 * all lead to updateSummary, which recomputes title, status, channel map and validity. Choosing a
 * CNX file submits a ProfiledReadStep that reads the channel map and then sets the source.
 * Listeners are bound in the constructor and unbound in onExit.
 */
package bratenia.ccma.dialogs.batchedit;

import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.a.b.compoundset.CompoundSetComboBox;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.legacyuuid.CompoundSetChangeListener;
import bratenia.ccma.legacyuuid.CompoundSetListener;
import bratenia.ccma.legacyuuid.LegacyUuids;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.RefSetItem;
import bratenia.ccma.legacyuuid.SetLibrary;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.ui.step.ChangeListener2;
import bratenia.ccma.ui.step.Refreshable;
import bratenia.ccma.ui.step.Wizard;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.ui.step.WizardStep;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.core.ui.controls.events.ActionHandler;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.util.StringConverter;

final class BatchEditCompoundSourceStep extends WizardPage
{
    // This page sets the compound source of the BatchEditModel and,
    // optionally, the channel map read from a profiled CNX file.
    
    private final RadioButton allProfiledRadio = new RadioButton (Messages.batchEditWiz3allProfiledChoice$),
                              refCompsRadio = new RadioButton (Messages.batchEditWiz3refCompsChoice$),
                              compoundSetRadio = new RadioButton (Messages.batchEditWiz3compoundSetChoice$),
                              fromProfiledRadio = new RadioButton (Messages.batchEditWiz3fromProfiledCNXChoice$);
    /**
     * Enabled only while fromProfiledRadio is selected and checked by default; when checked,
     * updateSummary hands the channel map read from the CNX file to the model, otherwise the
     * model's channel map is set to null.
     */
    private final CheckBox transformsCheckBox = new CheckBox (Messages.batchEditWiz3transformsFromProfiledCheckboxTxt$);
    private final ComboBox refFreqCombo = new ComboBox();
    private final FileChooserField fileChooser;
    /**
     * Written by ProfiledReadStep.prepare, and reset to null by updateSummary whenever
     * fromProfiledRadio is not selected.
     */
    private ChannelMap selectedChannelMap = null;
    private final CompoundSetComboBox compoundSetCombo = new CompoundSetComboBox();
    private StateListener operationListener;
    private Refreshable summaryListener;
    private CompoundSetListener compSourceListener;
    
    /**
     * Because freqs is sorted, the last combo item is the largest under the set's ordering, which
     * the default-frequency fallback below relies on.
     */
    BatchEditCompoundSourceStep (ProfilerApplication application, Wizard wizard, SortedSet<Integer> freqs)
    {
        super ("chooseCompSource", wizard, Messages.batchEditWiz3Summary$);

        Preconditions.checkNotNull (application);
        
        FileChooserHelper fileChooserHelper = new FileChooserHelper (application.getUserDirectories());
        fileChooserHelper.getExtensionFilters().add (FileChooserHelper.cnxFilter);
        fileChooser = new FileChooserField (null, fileChooserHelper,
                                            FileChooserField.SelectionMode2.FILE_OPEN);
        
        ToggleGroup tg = new ToggleGroup();
        // A single toggle group keeps at most one source selected; until onShown or the operation
        // listener fires a radio, none is.
        tg.getToggles().addAll (allProfiledRadio, refCompsRadio, compoundSetRadio, fromProfiledRadio);
        // Each control is enabled only while its own radio button is selected; the bindings follow
        // selection changes without any handler code.
        fileChooser.disableProperty().bind (Bindings.not (fromProfiledRadio.selectedProperty()));
        transformsCheckBox.disableProperty().bind (Bindings.not (fromProfiledRadio.selectedProperty()));
        transformsCheckBox.setSelected (true);
        refFreqCombo.disableProperty().bind (Bindings.not (refCompsRadio.selectedProperty()));
        compoundSetCombo.disableProperty().bind (Bindings.not (compoundSetRadio.selectedProperty()));
        // With no items left after populateCompoundSet's exclusions the compound-set choice is
        // disabled, and onShown then skips it when picking a default.
        compoundSetRadio.disableProperty().bind (Bindings.isEmpty (compoundSetCombo.getItems()));
        // Runs before bindListeners, so the value it sets in the combo reaches none of this page's
        // action handlers.
        populateCompoundSet();
        
        refFreqCombo.setMinWidth (UiScale.scale (6.0));
        refFreqCombo.setConverter (new StringConverter()
            {
                @Override
                public String toString (Object o)
                {
                    return formatFrequency ((Integer) o);
                }

                @Override
                public Integer fromString (String string)
                {
                    return parseFrequency (string);
                }
                
                public String formatFrequency (Integer f)
                {
                    return (Messages.printf (Messages.batchEditWiz3refCompsComboText$, f));
                }
                
                public Integer parseFrequency (String s)
                {
                    return (null);  // can never actually parse anything
                }
            });
            
        refFreqCombo.getItems().setAll (freqs);
        if (!refFreqCombo.getItems().isEmpty())
        {
            // Check if last remembered value is in allowed items and install if present
            
            int remFreq = Preferences.getInt ("profiler.batchedit.reffreq");
            Integer freq = null;
            // remFreq is boxed to Integer for contains, so the remembered preference is used only
            // when it equals one of the offered frequencies.
            if (refFreqCombo.getItems().contains (remFreq))
                freq = remFreq;
            
            // Otherwise go with the highest freq refComp we have installed
            
            SetLibrary setLibrary = LibraryDatabase.getSetLibrary();
            // Walks from the last item down and takes the first frequency the library has a set
            // for; with items [10, 20, 40], a stored 30 and only set 20 installed, 40 is skipped
            // and 20 is chosen.
            if (freq == null)
            {
                for (int i = refFreqCombo.getItems().size() - 1; i >= 0; --i)
                {
                    remFreq = (Integer) refFreqCombo.getItems().get (i);
                    if (setLibrary.getSetById (remFreq) != null)
                    {
                        freq = remFreq;
                        break;
                    }
                }
                // When no offered frequency has an installed set, the last item is used, 40 in the
                // example above.
                if (freq == null)
                    freq = (Integer) refFreqCombo.getItems().get (refFreqCombo.getItems().size() - 1);
            }
            refFreqCombo.setValue (freq);
        }
        
        // bindListeners casts getWizard().getResult() to BatchEditModel, so the wizard's result
        // must already be that model; updateSummary then sets the initial title, status and
        // validity.
        bindListeners();
        updateSummary();
    }
    
    @Override
    protected void onExit()
    {
        // The frequency is remembered only after a non-cancelled run that used reference
        // compounds; the constructor reads the same preference key to restore it.
        if (!getWizard().isCancelled() && refCompsRadio.isSelected())
            Preferences.put ("profiler.batchedit.reffreq", refFreqCombo.getValue());
        // Listeners are attached in the constructor and removed here; onExit runs only when the
        // wizard is disposed (WizardPage's onWizardDisposed calls it through onDispose).
        unbindListeners();
    }
    
    @Override
    protected void onShown()
    {
        super.onShown();
        BatchEditModel model = (BatchEditModel) getWizard().getResult();

        // Select a default source if none is selected
        
        BatchEditModel.Operation op = model.getOperation();
        // With no source selected, auto fit defaults to the CNX choice and other operations to
        // reference compounds, then to the compound set if that radio is enabled; if neither is
        // enabled nothing is selected. fire() selects the radio and runs the shared handler, so
        // the model source is updated too.
        if (allProfiledRadio.getToggleGroup().getSelectedToggle() == null)
        {
            if (op == BatchEditModel.Operation.AUTO_FIT)
                fromProfiledRadio.fire();
            else
            {
                if (!refCompsRadio.isDisabled())
                    refCompsRadio.fire();
                else if (!compoundSetRadio.isDisabled())
                    compoundSetRadio.fire();
            }
        }
        
        // Lay out the components in a GridPane

        GridPane pane;
        // The grid is created on the first showing and reused afterwards; its children are cleared
        // because the same nodes are added again below and JavaFX rejects a node added twice to
        // one parent.
        if (getChildren().isEmpty())
        {
            pane = new GridPane();
            pane.setHgap (UiScale.scale (1.0));
            pane.setVgap (UiScale.scale (2.5));
            // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the grid keeps its preferred
            // size instead of stretching across the page.
            pane.setMaxSize (Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
            getChildren().add (pane);
        }
        else
        {
            pane = (GridPane) getChildren().get (0);
            pane.getChildren().clear();
        }

        compoundSetRadio.setMinWidth (Double.NEGATIVE_INFINITY);
        compoundSetCombo.setMinWidth (UiScale.scale (14.0));

        // ref comps is [RadioButton][Combobox] hbox:
        // compound set is [Radio][combobox] input
        // auto fit dialog has an extra selection: from profiled CNX file
        
        Pane refPane;
        // The HBox pairing the reference radio with its combo is built once; clearing the grid
        // removes the HBox but leaves the radio inside it, so later showings find the HBox again
        // as the radio's parent.
        if (refCompsRadio.getParent() == null)
        {
            HBox hbox = new HBox (UiScale.scale(1.0), new Node[] { refCompsRadio, refFreqCombo });
            hbox.setAlignment (Pos.BASELINE_LEFT);
            hbox.setMaxSize (Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
            refPane = hbox;
        }
        else
            refPane = (Pane) refCompsRadio.getParent();
        
        // Scale and clear show all-profiled, reference and compound-set rows; auto fit shows the
        // CNX radio, file chooser and transforms box above those two; any other operation shows
        // only reference and compound-set rows. Radios left out stay in the toggle group.
        if (op == BatchEditModel.Operation.SCALE_CONC || op == BatchEditModel.Operation.CLEAR)
        {
            pane.add (allProfiledRadio, 0, 0, 2, 1);
            pane.add (refPane, 0, 1, 2, 1);
            pane.add (compoundSetRadio, 0, 2);
            pane.add (compoundSetCombo, 1, 2);
        }
        else if (op == BatchEditModel.Operation.AUTO_FIT)
        {
            pane.add (fromProfiledRadio, 0, 0, 2, 1);
            // The negative top margin pulls the chooser up under the CNX radio and the left inset
            // indents it; the transforms box gets the same margins.
            GridPane.setMargin (fileChooser, new Insets (-UiScale.scale (1.5), 0.0, 0.0, UiScale.scale (2.0)));
            pane.add (fileChooser, 0, 1, 2, 1);
            GridPane.setMargin (transformsCheckBox, new Insets (-UiScale.scale (1.5), 0.0, 0.0, UiScale.scale (2.0)));
            pane.add (transformsCheckBox, 0, 2, 2, 1);
            pane.add (refPane, 0, 3, 2, 1);
            pane.add (compoundSetRadio, 0, 4);
            pane.add (compoundSetCombo, 1, 4);
        }
        else
        {
            pane.add (refPane, 0, 0, 2, 1);
            pane.add (compoundSetRadio, 0, 1);
            pane.add (compoundSetCombo, 1, 1);
        }
        
        pane.setPadding (new Insets (0.0, UiScale.scale(2.0), 0.0, UiScale.scale(2.0)));

        updateSummary();
    }
    
    /**
     * Looks up the reference set whose id equals the selected frequency; if the library has none,
     * a RefCompoundSource built from the frequency is returned, which updateSummary treats as
     * valid even when it finds no compounds.
     */
    private CompoundSet currentRefCompound()
    {
        CompoundSet cs = LibraryDatabase.getSetLibrary().getSetById ((Integer) refFreqCombo.getValue());
        if (cs == null)
            cs = new BatchEditModel.RefCompoundSource ((Integer) refFreqCombo.getValue());
        return (cs);
    }
    
    private void bindListeners()
    {
        BatchEditModel model = (BatchEditModel) getWizard().getResult();

        // One action handler for all radio buttons; it checks which one is selected.

        ActionHandler h = (ActionEvent evt) ->
        {
            // Checked in this order, the first selected radio wins and the final else covers
            // fromProfiledRadio; choosing all profiled compounds also empties the model's compound
            // set.
            if (allProfiledRadio.isSelected())
            {
                model.setSource (BatchEditModel.ALL_PROFILED);
                model.setCompounds (Collections.emptySet());
            }
            else if (refCompsRadio.isSelected())
                model.setSource (currentRefCompound());
            else if (compoundSetRadio.isSelected())
                model.setSource ((CompoundSet) compoundSetCombo.getValue());
            else
                model.setSource (BatchEditModel.FROM_PROFILED);
        };
        
        allProfiledRadio.setOnAction (h);
        refCompsRadio.setOnAction (h);
        compoundSetRadio.setOnAction (h);
        fromProfiledRadio.setOnAction (h);
        
        // Each file choice submits a new ProfiledReadStep to the wizard's executor; the source and
        // channel map change only when that step completes.
        fileChooser.setOnAction (evt ->
        {
            getWizard().getExecutor().submit (new ProfiledReadStep());
        });
        
        transformsCheckBox.setOnAction (evt ->
        {
            updateSummary();
        });
        
        refFreqCombo.setOnAction (evt ->
        {
            // A new frequency moves the model's source only while the reference radio is selected;
            // otherwise it takes effect when that radio is fired.
            if (refFreqCombo.getValue() != null)
            {
                if (refCompsRadio.isSelected())
                    model.setSource (currentRefCompound());
            }
        });
        
        compoundSetCombo.setOnAction (evt ->
        {
            if (compoundSetCombo.getValue() != null)
            {
                if (compoundSetRadio.isSelected())
                    model.setSource ((CompoundSet) compoundSetCombo.getValue());
            }
        });
        
        // On an operation change the source is reset to that operation's default: auto fit to the
        // CNX file, scale and clear to all profiled, others to the compound set, firing only a
        // radio not already selected. Every notified topic ends in updateSummary.
        operationListener = topic ->
        {
            if (BatchEditModel.Topic.EDIT_OPERATION.equals (topic))
            {
                BatchEditModel.Operation op = model.getOperation();
                if (op == BatchEditModel.Operation.AUTO_FIT)
                {
                    if (!fromProfiledRadio.isSelected())
                        fromProfiledRadio.fire();
                }
                else if (op == BatchEditModel.Operation.SCALE_CONC || op == BatchEditModel.Operation.CLEAR)
                {
                    if (!allProfiledRadio.isSelected())
                        allProfiledRadio.fire();
                }
                else if (!compoundSetRadio.isSelected())
                    compoundSetRadio.fire();
            }
            updateSummary();
        };
        // Subscribing to COMPOUND_SRC as well brings each setSource call made by the handlers
        // above back here to refresh the summary.
        model.addListener (operationListener, BatchEditModel.Topic.COMPOUND_SRC, BatchEditModel.Topic.EDIT_OPERATION);
        
        summaryListener = new ChangeListener2()
            {
                @Override
                public void refresh()
                {
                    updateSummary();
                }
            };
        addListener (summaryListener);
        
        // Repopulate the compound sets when a reference set changes
        
        compSourceListener = new CompoundSetChangeListener()
            {
                @Override
                public void setChanged (CompoundSet cs, String eventKey)
                {
                    // Only changes to a RefSetItem rebuild the combo's exclusions and selection;
                    // other set changes are ignored.
                    if (cs instanceof RefSetItem)
                        populateCompoundSet();
                }
            };
        // Registered on the shared set library, so it must be removed in unbindListeners for the
        // library to stop notifying this page.
        LibraryDatabase.getSetLibrary().addListener (compSourceListener);
    }
    
    private void unbindListeners()
    {
        allProfiledRadio.setOnAction (null);
        transformsCheckBox.setOnAction (null);
        refCompsRadio.setOnAction (null);
        compoundSetRadio.setOnAction (null);
        fromProfiledRadio.setOnAction (null);
        refFreqCombo.setOnAction (null);
        compoundSetCombo.setOnAction (null);
        fileChooser.setOnAction (null);
        ((BatchEditModel) getWizard().getResult()).removeListener (operationListener);
        removeListener (summaryListener);
        LibraryDatabase.getSetLibrary().removeListener (compSourceListener);
    }
    
    private void populateCompoundSet()
    {
        SetLibrary setLibrary = LibraryDatabase.getSetLibrary();
        // getInstalledPacks(true) yields set ids; each is resolved to its set's UUID, and those
        // UUIDs replace the combo's excluded items.
        Set<Integer> profileRefSetIds = LegacyUuids.getInstalledPacks(true);
        List profileRefSetUuids = new ArrayList<>();
        for (int id : profileRefSetIds)
        {
            Object uuid = setLibrary.getSetById (id).getUuid();
            profileRefSetUuids.add (uuid);
        }
        compoundSetCombo.getExcludedItems().setAll (profileRefSetUuids);
        // After each rebuild the first remaining set is selected, replacing any earlier choice; an
        // empty list leaves the value as is while the binding disables compoundSetRadio.
        if (!compoundSetCombo.getItems().isEmpty())
        {
            CompoundSet first = (CompoundSet) compoundSetCombo.getItems().get (0);
            compoundSetCombo.setValue (first);
        }
    }

    private void updateSummary()
    {
        BatchEditModel model = (BatchEditModel) getWizard().getResult();
        CompoundSet source = model.getSource();
        boolean isPrivateSet = model.isCompoundSetSource();
        String status = null;
        
        // Leaving the CNX choice discards the chosen path and the map read from it, so returning
        // to that choice needs the file picked and read again.
        if (!fromProfiledRadio.isSelected())
        {
            fileChooser.getSelectedPaths().clear();
            selectedChannelMap = null;
        }
        // The model gets a channel map only when the CNX choice is selected, transforms are wanted
        // and a map was read; otherwise its channel map is cleared.
        if (fromProfiledRadio.isSelected() && transformsCheckBox.isSelected() && selectedChannelMap != null)
            model.setChannelMap (selectedChannelMap);
        else
            model.setChannelMap (null);
        
        // The title combines the summary pattern with one string per operation; an operation
        // outside these cases leaves status null.
        switch (model.getOperation())
        {
            case AUTO_FIT:

                status = Messages.printf (Messages.batchEditWiz3Summary$, Messages.batchEditWiz3FitSummaryString$);
                break;
                
            case STAR:
            
                status = Messages.printf (Messages.batchEditWiz3Summary$, Messages.batchEditWiz3StarSummaryString$);
                break;
                
            case PIN:
            
                status = Messages.printf (Messages.batchEditWiz3Summary$, Messages.batchEditWiz3PinSummaryString$);
                break;
                
            case COLOR:
            
                status = Messages.printf (Messages.batchEditWiz3Summary$, Messages.batchEditWiz3ColorSummaryString$);
                break;
                
            case SCALE_CONC:
            
                status = Messages.printf (Messages.batchEditWiz3Summary$, Messages.batchEditWiz3ScaleSummaryString$);
                break;
                
            case CLEAR:
            
                status = Messages.printf (Messages.batchEditWiz3Summary$, Messages.batchEditWiz3ClearSummaryString$);
                break;
        }
        setTitle (status);
        
        StatusLabel.StatusMessage msg = null;
        Set<?> compoundsInScope = LibraryDatabase.getCompoundLibrary().findCompounds (source, true);
        final boolean isRefComps = source instanceof BatchEditModel.RefCompoundSource;

        // Status messages are built only while the page reports itself incomplete; otherwise null
        // is passed to setStepData.
        if (!isComplete())
        {
            // A source still equal to FROM_PROFILED means no CNX read has produced a source: an
            // error shows when a path is set, an information prompt when none is.
            if (source == BatchEditModel.FROM_PROFILED)
            {
                if (fileChooser.getFirstPath() != null)
                {
                    // Didn't read the file or couldn't read the file...
                    msg = new StatusLabel.StatusMessage (Messages.batchEditWiz3badProfiledCNXMsg$, StatusLabel.StatusLevel.ERR);
                }
                else
                    msg = new StatusLabel.StatusMessage (Messages.batchEditWiz3chooseProfiledCNXMsg$, StatusLabel.StatusLevel.INFO);
            }
            else if (compoundsInScope.isEmpty())
            {
                // With nothing in scope, a profiled-only model gets an error, a reference source
                // an OK-level message carrying the frequency, an empty non-private set an error,
                // and an empty private set no message.
                if (model.isProfiledOnly())
                    msg = new StatusLabel.StatusMessage (Messages.batchEditWiz3noProfiledCompsMsg$, StatusLabel.StatusLevel.ERR);
                else if (isRefComps)
                {
                    msg = new StatusLabel.StatusMessage (Messages.printf (Messages.batchEditWiz3RefCompsToInstallMsg$, refFreqCombo.getValue()),
                                            StatusLabel.StatusLevel.OK);
                }
                else if (!isPrivateSet)
                    msg = new StatusLabel.StatusMessage(Messages.batchEditWiz3emptyCompSetMsg$, StatusLabel.StatusLevel.ERR);
            }
            else    // have some compounds
            {
                // A warning replaces the count when the model is profiled-only and its target ids
                // include the chosen CNX path.
                boolean isFromProfiled = model.isProfiledOnly() && model.getTargetIds().contains (fileChooser.getFirstPath());
                if (isFromProfiled)
                    msg = new StatusLabel.StatusMessage(Messages.batchEditWiz3ProfiledInBatchOperationMsg$, StatusLabel.StatusLevel.WARN);
                else
                {
                    // More than one compound selects the plural form: one compound gives the
                    // singular text with 1, three give the plural text with 3.
                    String statusMsg = Messages.printf (Messages.pluralize (Messages.batchEditWiz3NumCompsMsg$, compoundsInScope.size() > 1),
                                                        compoundsInScope.size());
                    msg = new StatusLabel.StatusMessage (statusMsg, StatusLabel.StatusLevel.OK);
                }
            }   
        }

        setStepData (msg);
        // Validity does not depend on the message: private sets and reference sources are always
        // accepted, any other source needs at least one compound in scope.
        setValid (isPrivateSet || isRefComps || !compoundsInScope.isEmpty());
    }
    
    /**
     * Read of the chosen CNX file run through the wizard's executor: prepare reads the channel map
     * and complete applies the resulting source to the model.
     */
    private class ProfiledReadStep extends WizardStep
    {
        /**
         * Stays FROM_PROFILED when the file yields no channel map, which updateSummary then
         * reports as a bad profiled file if a path is set.
         */
        private CompoundSet pendingSource = BatchEditModel.FROM_PROFILED;
        
        private ProfiledReadStep()
        {
            super (BatchEditCompoundSourceStep.this, DelayedWindow.CloseMode.NONE, false, false);
        }

        @Override
        protected void prepare()
        {
            // Runs off the UI thread; it sets selectedChannelMap here, and updateSummary reads that
            // field later in complete.
            ChannelMap channelMap = CnxFileIo.readMetaprofile (fileChooser.getFirstPath());
            // Assigned even when null, so a failed read also drops the map from an earlier file.
            selectedChannelMap = channelMap;
            
            if (channelMap != null)
            {
                pendingSource = BatchEditModel.sourceFromCnx (selectedChannelMap.getMetaprofileId());
            }
        }

        @Override
        protected void complete()
        {
            BatchEditModel model = (BatchEditModel) BatchEditCompoundSourceStep.this.getWizard().getResult();
            model.setSource (pendingSource);
            updateSummary();
        }

        @Override
        protected String getStepId()
        {
            return (Messages.batchEditWiz2ReadingProfiledDelayMsg$);
        }
    }
}
