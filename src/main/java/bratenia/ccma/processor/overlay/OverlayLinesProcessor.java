/*
 * Holds the processor's document state and tells listeners which part changed: whether processing
 * is enabled, the selected effect index, the working effect being edited, whether a modulet is
 * installed, and a few view flags. Each setter applies its change through FxThreads.runOnFx and
 * calls notifyChange with a DirtyFlag or ViewFlag only when the value really differs. Effect
 * indexes are checked against the current spectrum's effect history, with -1 meaning a new effect
 * is being added. A nested SettingsSync loads axis units and panel visibility from Preferences at
 * construction and writes them back as they change, and an effect-history listener resets the
 * selected index and working effect whenever the history or the spectrum is replaced.
 */
package bratenia.ccma.processor.overlay;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.overlay.OverlayModel;
import bratenia.ccma.analysis.io.cnx.CnxDetails;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.overlay.OverlayState;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.analysis.app.source.DataSource;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.units.YScale;
import bratenia.ccma.processor.EffectType;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

/**
 * Overlay Processor (Controller for Overlay Processor).
 *
 */
public final class OverlayLinesProcessor extends CnxDocumentBase
{

    /**
     * No working effect is represented by null, so the constructor leaves workingEffect null and
     * getWorkingEffect then returns null.
     */
    private static final EffectSelection emptySelection = null;

    //----------------------------------------------------------------------------------------------

    /**
     * Class that represents a selected effect. The index of -1 indicates adding.
     */
    public static class EffectSelection {

        private final EffectType effect;
        private final int        index;

        //------------------------------------------------------------------------------------------

        public EffectSelection(final EffectType effect, final int index)
        {
            // A null effect would make equals and hashCode throw, so it is rejected here.
            Preconditions.checkArgument(effect != null);
            // Only -1 (adding) or a non-negative history position is accepted; whether the
            // position exists in the history is checked later by isValidIndex, not here.
            Preconditions.checkArgument(index >= -1);
            this.effect = effect;
            this.index  = index;
        }

        //------------------------------------------------------------------------------------------

        public final EffectType getEffect()
        {
            return effect;
        }

        //------------------------------------------------------------------------------------------

        public final int getIndex()
        {
            return index;
        }

        //------------------------------------------------------------------------------------------

        @Override
        public boolean equals(final Object o)
        {
            // Both fields must match; a null argument fails the instanceof test and yields false.
            // setWorkingEffect relies on this to skip notifying when the same selection is set
            // again.
            return o instanceof EffectSelection &&
                   ((EffectSelection)o).effect.equals(effect) &&
                   ((EffectSelection)o).index  == index;
        }

        //------------------------------------------------------------------------------------------

        @Override
        public int hashCode()
        {
            // Equal selections share effect and index, so their hashes agree; for example, adding
            // (index -1) gives effect.hashCode() - 13 and editing index 2 gives effect.hashCode()
            // + 26.
            return effect.hashCode() + index * 13;
        }

        //------------------------------------------------------------------------------------------

        @Override
        public String toString()
        {
            // Index -1 prints as "[Adding ...]"; any other index prints as "[Editing ...]" without
            // the index itself.
            return  (index == -1 ? "[Adding " : "[Editing ") + effect + "]";
        }

    }

    //----------------------------------------------------------------------------------------------

    public enum DirtyFlag
    {
        /**
         * DIRTY_CSI is sent by setEnabled, and the other three by the setters of the matching
         * fields.
         */
        DIRTY_CSI,
        MODULET_INSTALLED,
        SELECTED_EFFECT,
        WORKING_EFFECT,
    }

    //----------------------------------------------------------------------------------------------

    public enum LineId
    {
        /**
         * SPEC_LINE_ID is the key isSpectrumVisible looks up in the legend model.
         */
        SPEC_LINE_ID,
        CSI_LINE_ID,
        PROC_TOOL_LINE_ID
    }

    //----------------------------------------------------------------------------------------------

    private class SettingsSync implements StateListener
    {

        public SettingsSync()
        {
            // An unknown or missing preference key gives null from fromKey, so PPM is used as the
            // fallback; the y scale below falls back to SI in the same way.
            final Unit xUnit = Unit.fromKey(Preferences.getString("processor.xscale"));
            setXUnit(xUnit == null ? Unit.PPM : xUnit);
            final YScale yUnit = YScale.fromKey(Preferences.getString("processor.yscale"));
            setYUnit(yUnit == null ? YScale.SI : yUnit);
            setLeftSidebarVisible(Preferences.getBoolean("processor.show.sidebar.left"));
            setRightSidebarVisible(Preferences.getBoolean("processor.show.sidebar.right"));
            setShowOverview(Preferences.getBoolean("processor.show.overview"));
            setStackSliderVisible(Preferences.getBoolean("processor.show.stackslider"));
            setShowGridlines(Preferences.getBoolean("processor.show.gridlines"));
        }

        //------------------------------------------------------------------------------------------

        @Override
        public void stateChanged(final Object property)
        {
            // Each branch copies one changed graph property back to its preference key, so the
            // next processor starts with the user's last choice.
            if (GraphState.GraphProperty.XSCALE.equals(property))
            {
                final Unit xUnit = getXUnit();
                // A null unit is not stored, which keeps the previous preference value.
                if (xUnit != null)
                {
                    Preferences.setString("processor.xscale", xUnit.getKey());
                }
            }
            else if (GraphState.GraphProperty.YSCALE.equals(property))
            {
                final YScale yUnit = getYUnit();
                if (yUnit != null)
                {
                    Preferences.setString("processor.yscale", yUnit.getKey());
                }
            }
            else if (SidebarState.Action.SHOW_LEFT_SIDEBAR.equals(property))
            {
                Preferences.setBoolean("processor.show.sidebar.left", isLeftSidebarVisible());
            }
            else if (SidebarState.Action.SHOW_RIGHT_SIDEBAR.equals(property))
            {
                Preferences.setBoolean("processor.show.sidebar.right", isRightSidebarVisible());
            }
            else if (GraphState.GraphProperty.SHOW_OVERVIEW.equals(property))
            {
                Preferences.setBoolean("processor.show.overview", isShowOverview());
            }
            else if (OverlayState.OverlayOption.SHOW_STACK_SLIDER.equals(property))
            {
                Preferences.setBoolean("processor.show.stackslider", isStackSliderVisible());
            }
            else if (GraphState.GraphProperty.SHOW_GRIDLINES.equals(property))
            {
                Preferences.setBoolean("processor.show.gridlines", isShowGridlines());
            }
        }

        //------------------------------------------------------------------------------------------

        public void register()
        {
            // Only these seven properties reach stateChanged, and each of them has a branch there.
            OverlayLinesProcessor.this.addListener(this,
                                                   GraphState.GraphProperty.XSCALE,
                                                   GraphState.GraphProperty.YSCALE,
                                                   SidebarState.Action.SHOW_LEFT_SIDEBAR,
                                                   SidebarState.Action.SHOW_RIGHT_SIDEBAR,
                                                   GraphState.GraphProperty.SHOW_OVERVIEW,
                                                   OverlayState.OverlayOption.SHOW_STACK_SLIDER,
                                                   GraphState.GraphProperty.SHOW_GRIDLINES);
        }

        //------------------------------------------------------------------------------------------

        public void unregister()
        {
            OverlayLinesProcessor.this.removeListener(this);
        }

    }

    //----------------------------------------------------------------------------------------------

    private final OverlayModel            context;
    /**
     * Processing counts as active only when this is true and a spectrum is loaded; its false state
     * also makes isCsiDirty true.
     */
    private boolean                       enabled;
    private boolean                       moduletInstalled;
    /**
     * May hold an index that becomes out of range when the history shrinks; getSelectedIndex
     * reports such a value as -1.
     */
    private int                           selectedIndex;
    private EffectSelection               workingEffect;
    private SettingsSync                  settingsSync;
    private Spectrum.Listener       effectListener;

    //----------------------------------------------------------------------------------------------

    public OverlayLinesProcessor()
    {
        // The string passed to the base class is a preference key for this document.
        super("processor.color.overlaylines");

        enabled           = false;
        moduletInstalled  = false;
        selectedIndex     = -1;
        workingEffect     = emptySelection;
        // The model must exist before initListeners runs, because that method registers on
        // getSpectrum(), which returns this field.
        context           = new OverlayModel(this);

        initListeners();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void dispose()
    {
        // Passing null through the overridden setSpectrum first fires the effect listener,
        // resetting the selected index and working effect before the listeners are removed.
        setSpectrum(null);

        removeListeners();

        context.reset();

        super.dispose();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void reset()
    {
        // Disabling first sends DIRTY_CSI if processing was on, before the base class resets the
        // rest.
        setEnabled(false);
        super.reset();
    }

    //----------------------------------------------------------------------------------------------

    private void initListeners()
    {
        settingsSync = new SettingsSync();
        settingsSync.register();

        //  Listen on effect history being set/cleared on the spectrum, so that we can clear
        //  selectedIndex and workingEffect accordingly.
        effectListener =
            (spectrum, property) ->
            {
                // -1 always passes isValidIndex, so this call cannot fail even when no spectrum is
                // loaded.
                OverlayLinesProcessor.this.setSelectedIndex(-1);
                OverlayLinesProcessor.this.setWorkingEffect((EffectSelection)null);
            };
        // The listener fires only for EFFECT_HISTORY changes, so other spectrum changes keep the
        // current selection.
        getSpectrum().addListener(effectListener, Spectrum.Property.EFFECT_HISTORY);
    }

    //----------------------------------------------------------------------------------------------

    private void removeListeners()
    {
        settingsSync.unregister();
        getSpectrum().removeListener(effectListener);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public OverlayModel getSpectrum()
    {
        return context;
    }

    //----------------------------------------------------------------------------------------------

    public boolean isActive()
    {
        // isCsiDirty returns the opposite of this whenever a spectrum is loaded; with none loaded,
        // both methods return false.
        return currentSpectrum() != null && enabled;
    }

    //----------------------------------------------------------------------------------------------

    public void setEnabled(final boolean value)
    {
        // The flag is applied through runOnFx, and DIRTY_CSI is sent only when the value actually
        // changes, so repeated calls with the same value notify nobody.
        FxThreads.runOnFx
        (
            () ->
            {
                if (enabled != value)
                {
                    enabled = value;
                    notifyChange(DirtyFlag.DIRTY_CSI);
                }
            }
        );
    }

    //----------------------------------------------------------------------------------------------

    public int getSelectedIndex()
    {
        // A stored index that the current history no longer contains is reported as -1, without
        // clearing the stored field.
        if (!isValidIndex(selectedIndex))
        {
            return -1;
        }

        return selectedIndex;
    }

    //----------------------------------------------------------------------------------------------

    public void setSelectedIndex(final int index)
    {
        // Validation runs on the calling thread against the current spectrum, before the change is
        // handed to runOnFx.
        Preconditions.checkArgument(isValidIndex(index));

        FxThreads.runOnFx
        (
            () ->
            {
                if (selectedIndex != index)
                {
                    selectedIndex = index;
                    notifyChange(DirtyFlag.SELECTED_EFFECT);
                }
            }
        );
    }

    //----------------------------------------------------------------------------------------------

    public boolean isModuletInstalled()
    {
        return moduletInstalled;
    }

    //----------------------------------------------------------------------------------------------

    public void setModuletInstalled(final boolean installed)
    {
        // Modulet.install reads this flag to refuse a second modulet and sets it, and
        // Modulet.finish clears it; MODULET_INSTALLED is sent only when the value changes.
        FxThreads.runOnFx
        (
            () ->
            {
                if (moduletInstalled != installed)
                {
                    moduletInstalled = installed;
                    notifyChange(DirtyFlag.MODULET_INSTALLED);
                }
            }
        );
    }

    //----------------------------------------------------------------------------------------------

    public EffectSelection getWorkingEffect()
    {
        // As with the selected index, a stale working effect reads as null while the stored field
        // stays as it is.
        if (workingEffect != null && !isValidIndex(workingEffect.getIndex()))
        {
            return null;
        }

        return workingEffect;
    }

    //----------------------------------------------------------------------------------------------

    public void setWorkingEffect(final EffectSelection effect)
    {
        // Null is allowed and clears the highlight; IndexedModulet passes null when it finishes
        // and passes its edited effect's index on start, which must lie within the current
        // history.
        Preconditions.checkArgument(effect == null || isValidIndex(effect.getIndex()));

        FxThreads.runOnFx
        (
            () ->
            {
                if (!ObjectUtils.equal(workingEffect, effect))
                {
                    workingEffect = effect;
                    notifyChange(DirtyFlag.WORKING_EFFECT);
                }
            }
        );
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void setSpectrum(final Spectrum spectrum)
    {
        //  We want to make sure that selectedIndex and workingEffect are in a valid state
        //  w.r.t. the current spectrum, so trigger the effect listener.
        effectListener.spectrumChanged(spectrum, Spectrum.Property.EFFECT_HISTORY);

        // Now call superclass
        super.setSpectrum(spectrum);
    }

    //----------------------------------------------------------------------------------------------

    private boolean isValidIndex(final int index)
    {
        boolean valid = false;

        // For a history of three effects, -1, 0, 1 and 2 are valid, while 3 and -2 are not.
        if (index == -1)
        {
            //  -1 is always valid: it means that we are adding a new effect.
            valid = true;
        }
        else
        {
            final Spectrum spectrum = currentSpectrum();
            // With no spectrum loaded, only -1 is valid.
            if (spectrum != null)
            {
                final EffectHistory history = spectrum.getEffectHistory();
                valid = index >= 0 && index < history.size();
            }
        }

        return valid;
    }

    //----------------------------------------------------------------------------------------------
    //  Names the tools and commands use for the document's state
    //----------------------------------------------------------------------------------------------

    /** The legend line of the processing tools. */
    public static final LineId PROC_TOOL_LINE_ID = LineId.PROC_TOOL_LINE_ID;

    /** @return the spectrum being processed, or null */
    public SpectralAxis currentSpectrum()
    {
        return getSpectralAxis();
    }

    public boolean isSpectrumLoaded()
    {
        return currentSpectrum() != null;
    }

    /**
     * @return whether the CSI no longer fits the processing of the spectrum, which leaves
     * processing disabled until the CSI is calibrated again
     */
    public boolean isCsiDirty()
    {
        // True when a spectrum is loaded but processing is disabled.
        return currentSpectrum() != null && !enabled;
    }

    public boolean isModified()
    {
        return isDirty();
    }

    public void setChanged(final boolean changed)
    {
        // Sets the document's dirty state through the base class, the same state isModified reads.
        setDirty(changed);
    }

    /** @return the file the spectrum was opened from */
    public DocumentState.DocumentFile getInputFile()
    {
        return getFile();
    }

    /** @return the file the spectrum was last saved to in this start, or null */
    public DocumentState.DocumentFile getSavedFile()
    {
        // Set and read without runOnFx and without any notification; the volatile field lets other
        // threads see the latest file.
        return savedFile;
    }

    public void setSavedFile(final DocumentState.DocumentFile file)
    {
        savedFile = file;
    }

    public void addHold(final String holder)
    {
        // Each holder string passed here is handed to the base lock, and removeHold passes the
        // same string to unlock.
        lock(holder);
    }

    public void removeHold(final String holder)
    {
        unlock(holder);
    }

    /** @return the legend line the installed tool works on, or null */
    public Object getActiveLine()
    {
        return activeLine;
    }

    /** Sets the legend line the installed tool works on; null for none. */
    public void setActiveLine(final Object line)
    {
        FxThreads.runOnFx
        (
            () ->
            {
                // ObjectUtils.equal lets null be compared, so clearing an already empty line sends
                // no ACTIVE_LINE notification.
                if (!ObjectUtils.equal(activeLine, line))
                {
                    activeLine = line;
                    notifyChange(ViewFlag.ACTIVE_LINE);
                }
            }
        );
    }

    /** Sets the spectrum's legend line, whose colour and visibility the graph's spectrum line takes; null for none. */
    public void setSelectedLine(final Object line)
    {
        setSpectrumLine(line);
    }

    /** @return whether the overlays beside the spectrum and the installed tool are shown */
    public boolean isDecorationsVisible()
    {
        return decorationsVisible;
    }

    public void setDecorationsVisible(final boolean visible)
    {
        FxThreads.runOnFx
        (
            () ->
            {
                // DECORATIONS is sent only on an actual change.
                if (decorationsVisible != visible)
                {
                    decorationsVisible = visible;
                    notifyChange(ViewFlag.DECORATIONS);
                }
            }
        );
    }

    /** @return whether dragged markers snap to the spectrum's peaks */
    public boolean isMagnetVisible()
    {
        return magnetVisible;
    }

    public void setMagnetVisible(final boolean visible)
    {
        FxThreads.runOnFx
        (
            () ->
            {
                // The flag starts false, so markers do not snap until this is turned on.
                if (magnetVisible != visible)
                {
                    magnetVisible = visible;
                    notifyChange(ViewFlag.MAGNET);
                }
            }
        );
    }

    /** @return whether the legend shows the spectrum line */
    public boolean isSpectrumVisible()
    {
        // The spectrum line counts as visible only when the legend holds it and marks it visible;
        // a line missing from the legend counts as hidden.
        return getLegendModel().containsLine(LineId.SPEC_LINE_ID) && getLegendModel().isVisible(LineId.SPEC_LINE_ID);
    }

    public boolean isReadOnly()
    {
        return !isEditable();
    }

    public CnxDetails getCnxDetails()
    {
        return getDetails();
    }

    /** Sets the selected region, in the given unit; null clears it. */
    public void setSelection(final Range region, final Unit unit)
    {
        // The region is given in the supplied unit and handed to the base class; a null region
        // clears the selection.
        setRegionInUnits(region, unit);
    }

    /** Turns the user's chart input on or off for this processor's tools. */
    public void setInteractionEnabled(final boolean enabled)
    {
        // This processor is passed as the owner of the input change in both branches.
        if (enabled)
        {
            enableInput(this);
        }
        else
        {
            disableInput(this);
        }
    }

    public void release()
    {
        // Same as dispose: clears the spectrum, removes both listeners and resets the model.
        dispose();
    }

    /** What the view state above notifies its listeners of. */
    public enum ViewFlag
    {
        /**
         * Sent by setActiveLine, setDecorationsVisible and setMagnetVisible, separate from the
         * DirtyFlag set.
         */
        ACTIVE_LINE,
        DECORATIONS,
        MAGNET,
    }

    private Object  activeLine;
    /**
     * Decorations start visible, while the magnet and the active line start off.
     */
    private boolean decorationsVisible = true;
    private boolean magnetVisible;
    private volatile DocumentState.DocumentFile savedFile;

    //----------------------------------------------------------------------------------------------------------------------------
    //  Inherited Overrides
    //----------------------------------------------------------------------------------------------------------------------------

    @Override
    public DataSource asSource()
    {
        // The model returned by getSpectrum serves as the data source, so source consumers see the
        // same object the effect listener is registered on.
        return getSpectrum();
    }

}
