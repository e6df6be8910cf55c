/*
 * Keeps a color picker's custom colors in step with the annotation colors of the current channel
 * map. The constructor allows clearing, gives the clear item its label and icon, registers a model
 * listener on the overlay lines, and then fills the custom colors once. After that, every entry or
 * state change that is not a removal refills them. detach removes the listener. The static
 * updateColor sets the picker to the color shared by all selected compounds, or to no color when
 * they differ.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.core.model.fit.ChangeListener2;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.model.profile.CompoundAnnotations;
import bratenia.ccma.core.model.fit.ModelListener;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.ui.colorpicker.ColorItemBase;
import bratenia.ccma.ui.colorpicker.ColorPicker;
import bratenia.ccma.overlaylines.OverlayLines;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;

public class LineColorPicker extends ColorItemBase {

    private final ProfilerApplication profiler;

    private StateListener lineListener;
    private ChangeListener2 colorListener;


    public LineColorPicker( final ProfilerApplication profiler )
    {
        Preconditions.checkNotNull( profiler );
        this.profiler = profiler;

        // Clearing is allowed so the user can drop a line's custom color through the item set up
        // below.
        getPicker().clearAllowedProperty().setValue( true );
        getPicker().getClearColorItem().setText( Messages.profilerColorPickerClearName$ );
        getPicker().getClearColorItem().setGraphic( IconLoader.loadImageView( "/graphics/icons/profiler/24x24/clear.custom.color.png" ) );
        // The listener is registered before the first fill, so a change that arrives after
        // construction still updates the colors.
        createListener();

        // refresh the custom colors of the picker in the constructor
        clearCompounds( getPicker(), this.profiler.getOverlayLines() );

    }

    /**
     * Must be called when the picker is discarded; otherwise the overlay lines keep a reference to
     * its listener.
     */
    public void detach(){

        removeListener();

    }

    /**
     * Creates the listeners for interactions for annotation colors.
     */
    private void createListener() {

        assert lineListener == null;
        final OverlayLines state = profiler.getOverlayLines();
        colorListener = new ModelListener() {
            @Override
            public void onEntryChanged( final Compound compound, final CompoundAnnotations oldValue,
                    final CompoundAnnotations newValue, final boolean removed ) {
                // Removals are skipped; colors are refilled only when an entry is added or
                // changed.
                if ( !removed ) {
                    clearCompounds( getPicker(), state );
                }
            }

            @Override
            public void onStateChanged( final boolean removed ) {
                if ( !removed ) {
                    clearCompounds( getPicker(), state );
                }
            }
        };

        state.getLines().addListener( false, colorListener );
    }

    private void removeListener(){
        profiler.getOverlayLines().getLines().removeListener(colorListener);
    }



    /**
     * Replaces the custom colors of the color picker with the colors of the
     * current channel map's annotations.
     *
     * @param picker
     *            The color picker instance; must not be {@code null}.
     */

    public static void clearCompounds( final ColorPicker picker, final OverlayLines state ) {
        Preconditions.checkNotNull( picker );
        Preconditions.checkNotNull( state );

        // A null channel map just leaves the custom colors empty.
        ChannelMap channelMapmap = state.getChannelMap();

        if ( channelMapmap == null ) {
            picker.getCustomColors().clear();
        } else {
            picker.getCustomColors().clear();
            // Collecting into a set drops duplicates, and null colors are filtered out, so
            // annotations colored red, red and none give one custom color.
            picker.getCustomColors()
                .addAll(
                        channelMapmap.values().map( CompoundAnnotations::getColor ).filter( Objects::nonNull )
                                .collect( Collectors.toSet() )
                );
        }
    }


    /**
     * Update Color in the Line color picker.
     *
     * @param picker
     *            The color picker instance to be updated; must not be
     *            {@code null}.
     */
    public static void updateColor( final ColorPicker picker, final OverlayLines state ) {
        Preconditions.checkNotNull( picker );
        Preconditions.checkNotNull( state );

        final Set<Compound> selected = state.getSelectedCompounds();
        ChannelMap channelMap = state.getChannelMap();

        if ( channelMap != null ) {
            Set<Color> colors = Sets.newHashSet();
            // The loop stops as soon as two distinct colors are found, since the result can then
            // only be no color.
            for ( Compound compound1 : selected ) {
                colors.add( channelMap.get( compound1 ).getColor() );
                if ( colors.size() > 1 ) {
                    break;
                }
            }
            // Two selected compounds that are both red give red, red and blue give null, and an
            // empty selection gives null.
            picker.setColor( colors.size() == 1 ? Iterables.get( colors, 0 ) : null );
        } else {
            // No channel map means no annotation colors, so the picker shows no color.
            picker.setColor( ( Color ) null );
        }
    }



}
