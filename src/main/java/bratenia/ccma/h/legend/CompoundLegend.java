package bratenia.ccma.h.legend;

import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.core.model.compound.CompoundDetails;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.ui.colorpicker.ColorItemBase;
import bratenia.ccma.legend.ui.CategoryPane;
import bratenia.ccma.legend.ui.LegendNode;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.cache.commands.pin.PinCommands;
import bratenia.ccma.overlaylines.OverlayLines;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.image.Image;

/** Profiler Legend category for compounds. */
final class CompoundLegend extends CategoryPane {
    
    /** Reference to the Hide All action */
    private final MenuAction hideAllAction =
            MenuActionBuilder.create()
                    .iconPath("/graphics/icons/common/legend/24x24/hide.item.png")
                    .text(Messages.legendUnpinAllActionName$)
                    .onAction((ActionEvent ev) -> hideAll(ev))
                    .build();
    
    /** Reference to the Autocolor icon; must be kept to allow for toggling between */
    private final Image autoColorIcon;
    
    private final Image singleColorIcon;
    
    /** Reference to the Autocolor All action */
    private final MenuAction autoColorAllAction;
    
    /** Reference to the Check All action */
    private final MenuAction categoryAction;
    
    /** Reference to the Pinned icon */
    private final Image pinnedIcon;
    
    /** Reference to the NotPinned icon */
    private final Image notPinnedIcon;
    
    /** Reference to the Pin action for the Selected Compound */
    private final MenuAction pinAction;
    
    /** Reference to the Deselect Selected Compound action */
    private final MenuAction deselectAction;
    
    /** Reference to the Pin action for a Compound Line */
    private final MenuActionBuilder itemPinAction;
    
    /** Listener for monitoring changes to the Compound Selection */
    private StateListener selectionListener;
    
    /** Listener for monitoring changes to the Compound Metadata */
    private ChangeListener2 compoundListener;
    
    /** Listener for monitoring changes to the expanded state of the category */
    private ChangeListener rebuildListener;
    
    
    /** Constructor
     *
     * @param context   The application context
     */
    CompoundLegend(
            final ProfilerApplication context
            ) {
        // The LOCK key ties this pane to the category that LegendFactory creates for
        // OverlayLines.LOCK; the trailing 5 is passed through unchanged.
        super(context, Messages.legendCompoundCategoryName$, OverlayLines.LOCK, 5);
        
        // Assign the Icons
        autoColorIcon = IconLoader.load("/graphics/icons/common/legend/24x24/auto.color.png");
        singleColorIcon = IconLoader.load("/graphics/icons/common/legend/24x24/single.color.png");
        pinnedIcon = IconLoader.load("/graphics/icons/profiler/legend/16x16/pinned.png");
        notPinnedIcon = IconLoader.load("/graphics/icons/profiler/legend/16x16/not.pinned.png");
        
        // Built after the icons are loaded because it starts with the autocolor icon;
        // refreshActions later swaps its icon and text between the two color modes.
        autoColorAllAction = MenuActionBuilder.create()
                .icon(autoColorIcon)
                .text(Messages.legendAutoColorAllCompsActionName$)
                .onAction((ActionEvent ev) -> autoColorAll(ev))
                .build();
        
        // Held so dispose can release it along with the listeners.
        categoryAction = new CheckAllAction(OverlayLines.LOCK);
        
        // Starts with the pinned icon, but refreshActions replaces the icon and tooltip to match
        // the selected compound's pin state.
        pinAction = MenuActionBuilder.create()
                .icon(pinnedIcon)
                .tooltip(Messages.singular(Messages.legendPinCompoundToolTipText$))
                .onAction((ActionEvent ev) -> togglePin(ev))
                .build();
        
        deselectAction = MenuActionBuilder.create()
                .iconPath("/graphics/icons/common/legend/16x16/hide.item.png")
                .tooltip(Messages.legendDeselectCompToolTipText$)
                .onAction((ActionEvent ev) -> deselectCompounds(ev))
                .build();
        
        // Kept as an unbuilt builder; createChild sets a fresh onAction per compound line and
        // builds a separate action for each, so every line pins its own compound.
        itemPinAction = MenuActionBuilder.create()
                .icon(pinnedIcon)
                .tooltip(Messages.singular(Messages.legendPinCompoundToolTipText$));
        
        // Must run last, since the listeners reference the actions and icons assigned above.
        bindListeners();
    }
    
    
    @Override
    public void dispose() {
        // Listeners are removed before the parent is disposed so no overlay event can reach a
        // half-disposed pane.
        unbindListeners();
        categoryAction.dispose();
        
        super.dispose();
    }
    
    
    /** ProfilerApplication context Getter
     *
     * @return  The ProfilerApplication context
     */
    protected ProfilerApplication getProfiler() {
        return (ProfilerApplication)super.getContext();
    }
    
    
    @Override
    /** Create a LegendNode for the given key
     *
     * @param key   The key for which to create the LegendNode
     * @return      The new LegendNode
     */
    protected LegendNode createChild(final Object key) {
        final LegendNode node = super.createChild(key);
        final CompoundColorItem item;
        
        // Identity comparison: the selected-compound line uses the shared SEL_LINE_ID constant,
        // while every other key in this category is a CompoundLineKey.
        if (key == OverlayLines.LineId.SEL_LINE_ID) {
            final OverlayLines overlay = getProfiler().getOverlayLines();
            final Compound details = overlay.getSingleCompound();
            // The item follows the current single compound; selectionListener later repoints it
            // when the selection changes instead of rebuilding the node.
            item = new CompoundColorItem(getProfiler(), getProfiler().getOverlayLines().getSingleCompound());
            
            // Add the Pin action
            node.getActions().add(pinAction);
            
            // Add the Deselect action if this compound is not pinned
            if (!overlay.getChannelMap().getAnnotations(details).isPinned()) {
                // A pinned compound stays on the legend after deselection, so offering Deselect
                // only makes sense for an unpinned one; refreshActions keeps this in step
                // afterwards.
                node.getActions().add(deselectAction);
            }
            
        } else {
            item = new CompoundColorItem(getProfiler(), ((CompoundLineKey)key).getCompound());
            // The pin flag is false here: these lines exist only for pinned compounds, so this
            // action unpins the line's compound.
            node.getActions().add(itemPinAction
                    .onAction((ActionEvent ev) -> getProfiler().execute(PinCommands.createPinCommand(getProfiler(), ((CompoundLineKey)key).getCompound(), false)))
                    .build());
        }
        
        node.itemProperty().set(item);
        // When the node's item is replaced, the old CompoundColorItem is disposed and this
        // listener removes itself, so each item is disposed exactly once.
        node.itemProperty().addListener(new ChangeListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void changed(
                    final ObservableValue value,
                    final Object oldItem,
                    final Object newItem
                    ) {
                itemChanged(value, (ColorItemBase)oldItem, (ColorItemBase)newItem);
            }
            
            public void itemChanged(
                    final ObservableValue value,
                    final ColorItemBase oldItem,
                    final ColorItemBase newItem
                    ) {
                // The only expected replacement is of the item set just above.
                assert oldItem == item;
                
                item.dispose();
                node.itemProperty().removeListener(this);
            }
        });
        
        // Make sure the actions are updated
        refreshActions();
        
        return node;
    }
    
    
    @Override
    /** Refreshes the UI
     */
    protected void refresh() {
        // First reset the nodes
        super.refresh();
        
        // Now adjust the Menu actions
        final LegendModel model = getProfiler().getOverlayLines().getLegendModel();
        // The group can be absent when no compound line exists; then the menu is left as
        // super.refresh produced it.
        if (!model.hasGroup(getKey())) {
            return;
        }
        
        // Enable automatic colors if more than 1 line
        final boolean hasMultipleLines = model.getLines(getKey()).size() > 1;
        
        // With one line or none, bulk actions are pointless, so the menu is emptied; with two or
        // more, Check All and Autocolor All appear only while expanded, Hide All always.
        if (hasMultipleLines) {
            // Set the menu items
            getItems().clear();
            if (expandedProperty().get()) {
                getItems().add(categoryAction);
                getItems().add(autoColorAllAction);
            }
            getItems().add(hideAllAction);
            
            // Update the item states
            refreshActions();
            
        } else {
            getItems().clear();
        }
    }
    
    
    /** Binds the listeners for monitoring changes
     */
    private void bindListeners() {
        final OverlayLines overlay = getProfiler().getOverlayLines();
        
        // Ignores the event while there is no selected-line node or no single compound, e.g. after
        // deselection.
        selectionListener = ev -> {
            final LegendNode node = findChildFor(OverlayLines.LineId.SEL_LINE_ID);
            final Compound details = overlay.getSingleCompound();
            
            if (node != null && details != null) {
                final ColorItemBase item = node.itemProperty().get();
                
                if (item instanceof CompoundColorItem) {
                    ((CompoundColorItem)item).compoundProperty().set(details);
                }
                
                refreshActions();
            }
        };
        
        overlay.addStateListener(
                selectionListener,
                OverlayLines.ChangeEvent.SELECTED_COMPOUNDS_PR);
        
        compoundListener = new ModelListener() {
            @Override
            public void annotationsChanged(
                    final Compound item,
                    final CompoundAnnotations oldAnnotations,
                    final CompoundAnnotations newAnnotations,
                    final boolean isNew
                    ) {
                // Events flagged isNew are skipped, so only changes to existing compounds or maps
                // refresh the actions.
                if (!isNew) {
                    refreshActions();
                }
            }
            
            @Override
            public void channelMapChanged(final boolean isNew) {
                if (!isNew) {
                    refreshActions();
                }
            }
        };
        
        overlay.getLines().addChangeListener(false, compoundListener);
        
        // Refresh whenever the category is expanded or collapsed
        rebuildListener = (ObservableValue value, Object old, Object valid) -> refresh();
        expandedProperty().addListener(rebuildListener);
    }
    
    
    /** Unbinds the listeners for monitoring changes
     */
    private void unbindListeners() {
        getProfiler().getOverlayLines().removeStateListener(selectionListener);
        getProfiler().getOverlayLines().getLines().removeChangeListener(compoundListener);
        expandedProperty().removeListener(rebuildListener);
    }
    
    
    /** Method to determine if any pinned or selected compound uses automatic coloring
     *
     * @return  True if any pinned or selected compound uses automatic coloring, otherwise False
     */
    private boolean anyCompoundAutoColored() {
        // Whether any pinned or selected compound is auto-colored decides what Autocolor All does
        // next.
        boolean selected = false;
        final Compound compound = getProfiler().getOverlayLines().getSingleCompound();
        final ChannelMap channelMap = getProfiler().getOverlayLines().getChannelMap();
        
        if (channelMap != null) {
            final Map<Compound, CompoundAnnotations> map = channelMap.asMap();
            
            for (final Compound details : map.keySet()) {
                final CompoundAnnotations anno = map.get(details);
                
                // The selected compound counts even when unpinned, because it is also drawn on the
                // graph.
                if ((anno.isPinned() || details.equals(compound)) && anno.isAutoColored()) {
                    selected = true;
                    break;
                }
            }
        }
        
        return selected;
    }
    
    
    /** Updates the action states within each item
     */
    private void refreshActions() {
        final OverlayLines overlay = getProfiler().getOverlayLines();
        final Compound details = overlay.getSingleCompound();
        
        // With no single selected compound, only the Autocolor All state below is updated.
        if (details != null) {
            final CompoundAnnotations anno = overlay.getChannelMap().getAnnotations(details);
            
            // The pin action is assigned to the selected compound
            pinAction.setGraphic(anno.isPinned() ? pinnedIcon : notPinnedIcon);
            // The tooltip text is pluralized when the compound is not pinned.
            pinAction.getTooltip().setText(Messages.pluralize(Messages.legendPinCompoundToolTipText$, anno.isPinned() == false));
            
            final LegendNode node = findChildFor(OverlayLines.LineId.SEL_LINE_ID);
            
            if (node != null) {
                final List<MenuAction> actions = node.getActions();
                
                // Add the Deselect action if this compound is not pinned
                if (anno.isPinned()) {
                    // remove is a no-op if absent, and the contains check keeps the action from
                    // being added twice.
                    actions.remove(deselectAction);
                } else if (!(actions.contains(deselectAction))) {
                    actions.add(deselectAction);
                }
            }
        }
        
        // If any shown compound is auto-colored, the action switches to single color; otherwise it
        // offers autocolor. autoColorAll passes the inverse of this test.
        if (anyCompoundAutoColored()) {
            autoColorAllAction.setGraphic(singleColorIcon);
            autoColorAllAction.setText(Messages.legendSingleColorAllPinnedActionName$);
        } else {
            autoColorAllAction.setGraphic(autoColorIcon);
            autoColorAllAction.setText(Messages.legendAutoColorAllCompsActionName$);
        }
    }
    
    
    @Override
    /** Hosting GraphView Getter
     *
     * @return  The GraphView
     */
    protected GraphView getContext() {
        return getProfiler();
    }
    
    
    /** Method to handle removing any compound selection
     *
     * @param ev    ActionEvent describing the action that should occur
     */
    private void deselectCompounds(final ActionEvent ev) {
        // A null set clears the selection.
        getProfiler().getOverlayLines().setSelectedCompounds((Set<Compound>)null);
    }
    
    
    /** Method to handle toggling the pin of the Selected Compound
     *
     * @param ev    ActionEvent describing the action that should occur
     */
    private void togglePin(final ActionEvent ev) {
        final OverlayLines overlay = getProfiler().getOverlayLines();
        final CompoundDetails details = overlay.getSelectedCompoundDetails();
        // Reads the current pin state so the command sets the opposite one; the selected compound
        // details must be non-null here.
        final CompoundAnnotations anno = overlay.getChannelMap().getAnnotations(details.getCompound());
        
        getProfiler().execute(PinCommands.createPinCommand(getProfiler(), details.getCompound(), !anno.isPinned()));
    }
    
    
    /** Method to handle colorizing the graphed Compounds using AutoColors
     *
     * @param ev    ActionEvent describing the action that was taken
     */
    private void autoColorAll(final ActionEvent ev) {
        getProfiler().execute(new LineShape(getProfiler(), !anyCompoundAutoColored()));
    }
    
    
    /** Method to handle unpinning all compounds
     *
     * @param ev    ActionEvent describing the action that was taken
     */
    private void hideAll(final ActionEvent ev) {
        getProfiler().execute(PinCommands.createUnpinAllCommand(getProfiler()));
        
        // After unpinning, a still-selected compound is deselected too, so Hide All empties the
        // category.
        if (getProfiler().getOverlayLines().getSelectedCompoundDetails() != null) {
            getProfiler().getOverlayLines().setSelectedCompounds((Set<Compound>)null);
        }
    }
}
