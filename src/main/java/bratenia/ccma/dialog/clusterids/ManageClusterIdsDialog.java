package bratenia.ccma.dialog.clusterids;

import bratenia.ccma.common.IconLoader;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.customizer.Messages;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.BackgroundTask;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;

/**
 * Dialog to customize ordering of clustered spectrum.
 */
public final class ManageClusterIdsDialog
    extends ButtonDialog
{
    /** List of cluster IDs. */
    private final ClusterIdListView clusterList;

    /** User action buttons. */
    private Button upButton, downButton;
    
    /** List change listeners. */
    private ListChangeListener selectionListener, itemsListener;
    
    /**
     * Creates a new dialog.
     * 
     * @param owner Main window
     * @param compound Compound whose cluster IDs are managed
     */
    public ManageClusterIdsDialog(final Window owner, final Compound compound)
    {
        super(owner, Messages.manageClusterIDsDialogTitle$, null, true, true);

        // Validate input
        Preconditions.checkNotNull(compound);
        
        final BackgroundTask task = new BackgroundTask()
        {
            protected ClusterIdListView createList()
            {
                return new ClusterIdListView(compound);
            }
            
            @Override
            protected Object compute()
            {
                return createList();
            }
        };
        
        this.clusterList = (ClusterIdListView) task.execute();
    }

    
    @Override
    protected void reset()
    {
        removeListeners();
        super.reset();
    }

    
    /**
     * Builds the text describing the new ID order.
     */
    @Override
    protected String getResultText()
    {
        return "  New IDs: " + StringUtils2.truncate(clusterList.getItems().toString(), 64,5);
    }


    @Override
    protected Region buildContent()
    {
        final TextFlow label = Markup.toTextFlow(Messages.manageClusterIDsDialogLabelText$);
        label.setPrefWidth(clusterList.getPrefWidth());

        // Create up and down buttons
        upButton = new ShortcutButton("", IconLoader.loadImageView("/graphics/icons/common/16x16/up.arrow.png"));
        downButton = new ShortcutButton("", IconLoader.loadImageView("/graphics/icons/common/16x16/down.arrow.png"));
        upButton.setMinWidth(Region.USE_PREF_SIZE);
        downButton.setMinWidth(Region.USE_PREF_SIZE);

        updateStatus();
        addListeners();

        // Allow the user to resize the dialog
        getStage().setResizable(true);
        return new VBox(UiScale.scale(2), label,
            new HBox(UiScale.scale(0.5), clusterList, new VBox(UiScale.scale(0.5), upButton, downButton)));
    }


    @Override
    protected void onButtonPressed(final ButtonBase button)
    {
        if (button == getOkButton())
        {
            setResult(new ArrayList(clusterList.getItems()));
        }

        super.onButtonPressed(button);
    }


    /**
     * Installs the button handlers and list listeners.
     */
    private void addListeners()
    {
        // Move the selected ID up
        this.upButton.setOnAction(event ->
        {
            final Integer item = (Integer)clusterList.getSelectionModel().getSelectedItem();
            final int index = clusterList.getSelectionModel().getSelectedIndex();
            assert(item != null && item >= 0);
            assert(index > 0);

            clusterList.moveItem(item, index - 1);
            updateStatus();
        });
        
        // Move the selected ID down
        this.downButton.setOnAction(event ->
        {
            final Integer item = (Integer)clusterList.getSelectionModel().getSelectedItem();
            final int index = clusterList.getSelectionModel().getSelectedIndex();
            assert(item != null && item >= 0);
            assert(index < clusterList.getItems().size() - 1);
            clusterList.moveItem(item, index + 1);
            updateStatus();
        });

        // Track when the selection in the list changes
        this.selectionListener = change -> updateStatus();
        this.clusterList.getSelectionModel().getSelectedIndices().addListener(selectionListener);

        // Use a change action to detect when things change
        this.itemsListener = change -> updateStatus();
        this.clusterList.getItems().addListener(itemsListener);
    }


    /**
     * Removes the button handlers and list listeners.
     */
    private void removeListeners()
    {
        this.upButton.setOnAction(null);
        this.downButton.setOnAction(null);
        this.clusterList.getSelectionModel().getSelectedIndices().removeListener(this.selectionListener);
        this.clusterList.getItems().removeListener(this.itemsListener);
    }


    /**
     * Updates the enabled state of the buttons.
     */
    private void updateStatus()
    {
        final int index = clusterList.getSelectionModel().getSelectedIndices().isEmpty() ? -1 : (Integer) clusterList.getSelectionModel().getSelectedIndices().get(0); // the selected index is set after its listeners run
        upButton.setDisable(index <= 0);
        downButton.setDisable(index < 0 || index >= clusterList.getItems().size() - 1);

        // Have changes been made that will make the OK button avalible?
        boolean changed = false;
        final List indices = clusterList.getItems();
        
        for (final Integer pos : (List<Integer>) indices)
        {
            if (! pos.equals(indices.get(pos)))
            {
                changed = true;
                break;
            }
        }

        getOkButton().setDisable(! changed);
    }
}
