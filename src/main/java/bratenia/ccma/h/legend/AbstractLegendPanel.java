/*
 * Keeps the legend's LOCK group in step with the overlay's channel map and compound selection. The
 * constructor registers state, model, selection and preference listeners. The first three only
 * schedule one shared task whose run calls rebuildEntries, while the preference listener calls
 * updateDescriptions directly. rebuildEntries removes stale lines, adds lines for pinned compounds
 * and for the selected compound, then calls updateDescriptions to set descriptions and colors, and
 * finally sorts the group by label. dispose must run so that the same listener instances are
 * removed from the overlay and from Preferences.
 */
package bratenia.ccma.h.legend;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.overlay.OverlayContext;
import bratenia.ccma.app.sublinecache.SubLineContext;
import bratenia.ccma.app.sublinecache.SubLineLabel;
import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.core.model.compound.CompoundDetails;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.SelectionListener;
import bratenia.ccma.cache.SelectionObserver;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.CoalescingTask;

import java.text.Collator;
import java.text.Format;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.scene.paint.Color;

/** Legend Category/Entry pane that displays specific information based on the selected Compound. */
public abstract class AbstractLegendPanel extends SubLineLabel {
    
    /** Format for printing compound quantitations in the legend */
    private static final Format numberFormat = AppDefaults.DecimalFormats.getDefault();
    
    /** Comparator to use when sorting Compound Legend entries */
    private final Comparator labelComparator = new LabelComparator();
    
    /** Listener for monitoring changes in the Model */
    private ChangeListener2 modelListener;
    
    /** Listener for monitoring changes in the State */
    private StateListener stateListener;
    
    /** Listener for monitoring changes in the Compound Selection */
    private SelectionObserver selectionObserver;
    
    /** Listener for monitoring changes in the User Preferences */
    private PreferenceListener preferenceListener;
    
    
    /**
     * The four strings are passed unchanged to SubLineLabel; this class adds only the listener
     * wiring and the legend sync.
     */
    public AbstractLegendPanel(
            final ProfilerApplication context,
            final String name,
            final String description,
            final String color
            ) {
        super(context, name, description, color);
        
        // Registers the listeners; dispose removes them again.
        installListeners();
    }
    
    
    @Override
    public void dispose() {
        // Listeners are removed before super.dispose so that no scheduled rebuild is triggered by
        // this panel once teardown begins.
        unregisterListeners();
        
        super.dispose();
    }
    
    
    /** ProfilerApplication context Getter
     *
     * @return  The ProfilerApplication context
     */
    protected ProfilerApplication getProfiler() {
        // Casts the context held by SubLineLabel, so a context that is not a ProfilerApplication
        // fails here with ClassCastException.
        return (ProfilerApplication)super.getSubLineContext();
    }
    
    
    /** Registers the various listeners associated with this Panel
     */
    private void installListeners() {
        final OverlayLines overlay = getProfiler().getOverlayLines();
        // One task instance is shared by the state, model and selection listeners, so all three
        // trigger the same rebuildEntries work.
        final CoalescingTask task = new CoalescingTask() {
            @Override
            public void run() {
                rebuildEntries();
            }
        };
        
        // The field keeps this exact lambda so that unregisterListeners can remove it; a fresh
        // lambda would not match.
        stateListener = ev -> task.schedule();
        
        // Only metaprofile changes and selected-compound changes reach this listener.
        overlay.addStateListener(
                stateListener,
                CnxDocumentBase.ChangeKind.METAPROFILE,
                OverlayLines.ChangeEvent.SELECTED_COMPOUNDS_PR);
        
        modelListener = new ModelListener() {
            @Override
            public void annotationsChanged(
                    final Compound item,
                    final CompoundAnnotations oldAnnotations,
                    final CompoundAnnotations newAnnotations,
                    final boolean isNew
                    ) {
                // Events for newly created annotations are ignored; only changes to existing
                // compounds schedule a rebuild.
                if (!isNew) {
                    task.schedule();
                }
            }
            
            @Override
            public void channelMapChanged(final boolean isNew) {
                // As with annotations, only a change to an existing channel map schedules a
                // rebuild, not a newly created one.
                if (!isNew) {
                    task.schedule();
                }
            }
        };
        overlay.getLines().addChangeListener(false, modelListener);
        
        selectionObserver = new SelectionListener() {
            @Override
            public void compoundUpdated(
                    final Compound details,
                    final boolean isNew
                    ) {
                final ChannelMap channelMap = overlay.getChannelMap();
                final Compound selDetails = overlay.getSingleCompound();
                
                // Short-circuit order matters: a null channel map schedules a rebuild before
                // getAnnotations could be called on it. Otherwise only pinned compounds or the
                // single selected one matter, since only those have legend lines.
                if (channelMap == null || channelMap.getAnnotations(details).isPinned() || ObjectUtils.areEqual(selDetails, details)) {
                    task.schedule();
                }
            }
        };
        
        overlay.getCompoundSelection().addListener(selectionObserver);
        
        // A change to the selection-line color needs no rebuild; recoloring the existing lines is
        // enough.
        preferenceListener = (String preferenceKey) -> updateDescriptions();
        Preferences.addListener(preferenceListener, "profiler.color.selectline");
    }
    
    
    /** Unregisters the various listeners associated with this Panel
     */
    private void unregisterListeners() {
        // Each removal uses the instance stored by installListeners, so the two methods must stay
        // paired.
        getProfiler().getOverlayLines()
                .removeStateListener(stateListener);
        
        getProfiler().getOverlayLines()
                .getLines()
                .removeChangeListener(modelListener);
        
        getProfiler().getOverlayLines()
                .getCompoundSelection()
                .removeListener(selectionObserver);
        
        Preferences.removeListener(preferenceListener);
    }
    
    
    /** Updates the Legend entries to align with the Compounds currently loaded into the ChannelMap
     */
    private void rebuildEntries() {
        final OverlayLines overlay = getProfiler().getOverlayLines();
        final ChannelMap channelMap = overlay.getChannelMap();
        final CompoundCache cache = overlay.getCompoundSelection();
        final LegendModel model = overlay.getLegendModel();
        final CompoundDetails selDetails = overlay.getSelectedCompoundDetails();
        // A TreeMap without a comparator orders keys by Compound's natural ordering, so the later
        // add loop visits compounds in that order.
        final Map<Compound, CompoundDetails> comps = new TreeMap<>();
        
        // Without a channel map or metaprofile, comps stays empty and the cleanup loop below
        // removes every compound line.
        if (channelMap != null && overlay.getMetaprofile() != null) {
            final Map<Compound, CompoundAnnotations> map = channelMap.asMap();
            
            for (final Compound key : map.keySet()) {
                // Check if the key/value pair is valid
                final CompoundAnnotations anno = map.get(key);
                final CompoundDetails details = cache.getEntry(key);
                final boolean isSelected = selDetails != null && selDetails.getCompound().equals(key);
                
                // The selected compound is skipped because it has its own SEL_LINE_ID line.
                // Example: A pinned, B pinned and selected, C unpinned gives comps = {A}, and B is
                // shown only through the selected line.
                if (details != null && anno.isPinned() && !isSelected) {
                    // Store the metadata
                    comps.put(key, details);
                }
            }
        }
        
        // Compare the Model to the ChannelMap
        List<Object> lines = new ArrayList<>();
        
        // A missing LOCK group leaves lines empty, so the cleanup loop does nothing.
        if (model.hasGroup(OverlayLines.LOCK)) {
            lines = model.getLines(OverlayLines.LOCK);
        }
        
        for (final Object key : lines) {
            if (key instanceof CompoundLineKey) {
                final CompoundLineKey lineKey = (CompoundLineKey)key;
                
                // Drops lines for compounds that are no longer pinned, no longer cached or are now
                // the selection.
                if (!comps.keySet().contains(lineKey.getCompound())) {
                    model.removeLine(lineKey);
                }
            } else {
                // With assertions off, any other non-CompoundLineKey key also falls into this
                // branch and is removed when nothing is selected.
                assert OverlayLines.LineId.SEL_LINE_ID == key;
                
                if (selDetails == null) {
                    model.removeLine(key);
                }
            }
        }
        
        // Now sync the Model
        for (final Compound key : comps.keySet()) {
            final CompoundLineKey lineKey = new CompoundLineKey(key);
            
            // Existing lines are left alone, so only new compounds get a line; descriptions and
            // colors of existing lines are refreshed by updateDescriptions instead.
            if (!model.containsLine(lineKey)) {
                final CompoundDetails details = comps.get(key);
                
                // Add the line
                model.addLine(
                        lineKey,
                        OverlayLines.LOCK,
                        details.getName(),
                        Messages.printf(
                        Messages.legendCompoundDescriptionText$,
                        numberFormat.format(details.getConcentration())),
                        Color.BLACK,
                        true);
            }
        }
        
        // Add the Selected line
        if (selDetails != null && !model.containsLine(OverlayLines.LineId.SEL_LINE_ID)) {
            // Add the line
            model.addLine(
                    OverlayLines.LineId.SEL_LINE_ID,
                    OverlayLines.LOCK,
                    selDetails.getName(),
                    Messages.printf(
                    Messages.legendSelectedCompoundDescriptionText$,
                    Messages.printf(
                    Messages.legendCompoundDescriptionText$,
                    numberFormat.format(selDetails.getConcentration()))),
                    Preferences.getColor("profiler.color.selectline"),
                    null);
        }
        
        // Runs after the additions so that lines just added with BLACK or the preference color
        // receive the annotation color and the selected-state description.
        updateDescriptions();
        
        if (model.hasGroup(OverlayLines.LOCK)) {
            lines = model.getLines(OverlayLines.LOCK);
            
            // Sorts by the labels stored in the model, via LabelComparator's collator, regardless
            // of insertion order.
            lines.sort(labelComparator);
            
            // Sorting happens last so that the order reflects both the lines kept and the lines
            // added above.
            model.setLineOrder(OverlayLines.LOCK, lines);
        }
    }
    
    
    /** Updates the Legend entries' descriptions to align with the Compounds currently loaded into the ChannelMap
     */
    private void updateDescriptions() {
        final OverlayLines overlay = getProfiler().getOverlayLines();
        final CompoundCache cache = overlay.getCompoundSelection();
        final LegendModel model = overlay.getLegendModel();
        
        if (model.hasGroup(OverlayLines.LOCK)) {
            for (final Object key : model.getLines(OverlayLines.LOCK)) {
                final Compound compound;
                
                if (key instanceof CompoundLineKey) {
                    compound = ((CompoundLineKey)key).getCompound();
                    // Tests membership in the full selected set, so a pinned compound that is also
                    // selected gets the selected-compound description.
                    final Set<Compound> comps = overlay.getSelectedCompounds();
                    final CompoundDetails details = cache.getEntry(compound);
                    
                    // With no cache entry the description stays as it was, but the color below is
                    // still updated.
                    if (details != null) {
                        if (comps.contains(compound)) {
                            model.setDescription(key, Messages.printf(
                                    Messages.legendSelectedCompoundDescriptionText$,
                                    Messages.printf(
                                    Messages.legendCompoundDescriptionText$,
                                    numberFormat.format(details.getConcentration()))));
                        } else {
                            model.setDescription(key, Messages.printf(
                                    Messages.legendCompoundDescriptionText$,
                                    numberFormat.format(details.getConcentration())));
                        }
                    }
                    
                } else {
                    assert key == OverlayLines.LineId.SEL_LINE_ID;
                    
                    // The selected line is relabeled too, because the selection can change while
                    // SEL_LINE_ID stays in the model.
                    final CompoundDetails details = overlay.getSelectedCompoundDetails();
                    compound = details.getCompound();
                    model.setLabel(key, details.getName());
                    model.setDescription(key, Messages.printf(
                            Messages.legendSelectedCompoundDescriptionText$,
                            Messages.printf(
                            Messages.legendCompoundDescriptionText$,
                            numberFormat.format(details.getConcentration()))));
                }
                
                final ChannelMap channelMap = getProfiler().getOverlayLines()
                        .getChannelMap();
                // With no channel map, or no color in the annotations, the line falls back to the
                // selection-line preference color.
                final Color color = channelMap == null ? null : channelMap
                        .getAnnotations(compound)
                        .getColor();
                model.setColor(
                        key,
                        color == null ? Preferences.getColor("profiler.color.selectline") : color);
            }
        }
    }
    
    
    @Override
    /** Hosting SubLineContext Getter
     *
     * @return  The SubLineContext
     */
    protected SubLineContext getSubLineContext() {
        // Returns the same ProfilerApplication that getProfiler obtains from the superclass.
        return getProfiler();
    }
    
    
    @Override
    protected OverlayContext getModel() {
        // The profiler serves as the overlay context as well as the sub-line context.
        return getProfiler();
    }
    
    
    /** Comparator for alphabetical label sorting */
    private class LabelComparator implements Comparator {
        
        /** Default Locale-sensitive Collator for string comparison purposes */
        private final Collator collator = Collator.getInstance();
        
        
        /** Inner class constructor
         */
        private LabelComparator() {
            
        }
        
        
        @Override
        /** Comparison method
         *
         * @param obj1  First item to be compared
         * @param obj2  Second item to be compared
         *
         * @return  a negative value if obj1 should be placed before obj2,
         *          zero if their order is irrelevant,
         *          a positive value if obj1 should be placed after obj2
         */
        public int compare(
                final Object obj1,
                final Object obj2
                ) {
            // The model is looked up on each comparison, so labels reflect the model's state at
            // sort time.
            final LegendModel model = getProfiler().getOverlayLines().getLegendModel();
            
            // Sorting is based on label values
            return collator.compare(model.getLabel(obj1), model.getLabel(obj2));
        }
    }   // end inner class LabelComparator
}   // end class AbstractLegendPanel
