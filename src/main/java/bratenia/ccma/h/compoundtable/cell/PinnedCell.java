/*
 * Shows a compound's pinned flag as an icon toggle and turns clicks into pin commands. Clicks on
 * the cell are forwarded to the mouse-transparent toggle. The toggle's action compares its new
 * state with the channel map entry and runs a PinActions command only when they differ. updateItem
 * feeds the item into the toggle's selected state, and the toggle is visible only while the cell
 * is not empty.
 */
package bratenia.ccma.h.compoundtable.cell;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.common.ui.table.columns.cell.ValueCell;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.commands.table.compound.PinActions;

import javafx.geometry.Pos;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;

class PinnedCell extends ValueCell
{
    private static final Image pinnedIcon =
            IconLoader.load( "/graphics/icons/profiler/comptable/14x14/pinned.png" );        //$NON-NLS-1$

    private static final Image notPinnedIcon =
            IconLoader.load( "/graphics/icons/profiler/comptable/14x14/not.pinned.png" );    //$NON-NLS-1$

    private final ToggleButton pinToggle;


    public PinnedCell()
    {
        super(false);
        this.pinToggle = new IconToggleButton( pinnedIcon, notPinnedIcon );

        this.setAlignment(Pos.BASELINE_CENTER);
        this.setGraphic(pinToggle);

        pinToggle.setFocusTraversable(false);
        // The toggle ignores the mouse itself and cannot take focus, so the cell's filter below is
        // the only way clicks reach it.
        pinToggle.setMouseTransparent(true);

        // Mouse events aimed at the cell itself are passed on to the toggle.
        addEventFilter(MouseEvent.ANY, event ->
        {
            // Only events targeted at the cell itself are consumed and copied to the toggle; a
            // disabled toggle receives none.
            if (event.getTarget() == PinnedCell.this)
            {
                event.consume();
                if (!pinToggle.isDisabled())
                {
                    pinToggle.fireEvent(event.copyFor(event.getSource(), pinToggle));
                }
            }
        });

        pinToggle.setOnAction(event ->
        {
            Compound cmpd = getCompound();
            ProfilerApplication app = (ProfilerApplication)getOwner();
            boolean pinned = pinToggle.isSelected();

            if( cmpd != null && app != null )
            {
                final ChannelMap cMap = app.getOverlayLines().getChannelMap();
                if( cMap != null )
                {
                    // Skips the command when the channel map entry already has the toggle's state.
                    if( cMap.getEntry( cmpd ).isPinned() != pinned )
                    {
                        app.execute( PinActions.setPinned( app, cmpd, pinned ) );
                    }
                }
            }
        });

        pinToggle.visibleProperty().bind(emptyProperty().not());
    }

    @Override
    public void dispose()
    {
        pinToggle.setOnAction(null);
        pinToggle.visibleProperty().unbind();
        super.dispose();
    }

    public void updateSelection( Boolean pin, boolean empty )
    {
        super.updateItem( pin, empty );
        // An empty cell or a null item shows the toggle unselected.
        pinToggle.setSelected(!empty && ( pin != null && pin ));
    }


    @Override
    protected String toRenderString(Boolean pin)
    {
        // Unboxes pin, so a null item would throw here.
        return (pin ? CommonMessages.cmpTableYesRenderString$ : CommonMessages.cmpTableNoRenderString$);
    }
    
    @Override
    public String getRenderText() {
        return null;
    }

        @Override
        public void updateItem( Object obj, boolean empty) {
            // Every item update goes through updateSelection so the toggle state follows the item.
            updateSelection( (Boolean)obj, empty );
        }

}
