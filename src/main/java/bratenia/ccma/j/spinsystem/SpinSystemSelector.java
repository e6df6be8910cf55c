/*
 * Shows a spin system list and a combo box for picking one spin system, next to an InfoPane, and
 * keeps the combo box in step with the controller's store. The items are the indexes 0 to count-1
 * of the current model; updateItems rebuilds them for a new simulation or when spin systems are
 * added or removed. updateSelection shows or hides the content and copies the store's selected
 * index into the combo box, while a user's pick is written back to the store. dispose releases the
 * child panes' listeners as well as its own.
 */
package bratenia.ccma.j.spinsystem;

import bratenia.ccma.core.graphics.ImageLoader;
import bratenia.ccma.core.model.events.PropertyListener;
import bratenia.ccma.model.SpinSystemAdapter;
import bratenia.ccma.model.SpinSystemListener;
import bratenia.ccma.model.SpinSystemModel;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings.ChangeType;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Spin system selector with the spin system list and info pane.
 */
public final class SpinSystemSelector extends StackPane
{
	/** Spin system combo box. */
	private final ComboBox<Integer> comboBox = new ComboBox<>();
	
	/** Spin system list. */
	private final SpinSystemList spinSystemList;
	
	/** Info pane. */
	private final InfoPane infoPane;
	
	/** Controller. */
	private final SimulatorTool controller;
	
	/** Simulation change listener. */
	private PropertyListener simulationListener;
	
	/** Spin system listener. */
	private SpinSystemListener spinSystemListener;

	/**
	 * Constructor.
	 * 
	 * @param controller the controller
	 */
	public SpinSystemSelector( SimulatorTool controller)
	{
		super();
		
		com.google.common.base.Preconditions.checkNotNull( controller);		
		this.controller = controller;
		spinSystemList = new SpinSystemList( controller);
		// Both children are created before buildLayout, which reads spinSystemList's preferred
		// width and places infoPane in the row.
		infoPane = new InfoPane( controller);
		
		comboBox.managedProperty().bind( comboBox.visibleProperty());		// keeps comboBox from affecting layout if not visible
		comboBox.setButtonCell( new SpinSystemCell());			// setButtonCell - this is what is shown when menu collapsed
		comboBox.setCellFactory( l -> new SpinSystemCell());	// setCellFactory - this is what is shown when menu expanded
		
		buildLayout();
		// Must follow buildLayout, because updateSelection reads getChildren().get(0), the HBox
		// added there. It also needs the items that buildLayout fills through updateItems.
		updateSelection();
		addListeners();
	}

	public void dispose()
	{
		spinSystemList.dispose();
		infoPane.dispose();
		removeListeners();
	}
	
	/**
	 * Build layout.
	 */
	private void buildLayout()
	{
		// Copies the list's preferred width once, at construction. Later changes to the list's
		// width are not followed.
		comboBox.setPrefWidth( spinSystemList.getPrefWidth());
		
		VBox vbox = new VBox( UiScale.scale( 0.4), new Label( Messages.centrePaneSpinDefListTitle$), comboBox, spinSystemList);
		vbox.setAlignment( Pos.CENTER);
		
		HBox.setHgrow( infoPane, Priority.ALWAYS);
		HBox.setMargin( vbox, new Insets( UiScale.scale( 0.35), 0, UiScale.scale( 1.0), 0));
		HBox hbox = new HBox( UiScale.scale( 1.0), vbox, infoPane);
		hbox.setPadding( new Insets( 0, UiScale.scale( 1.0), 0, UiScale.scale( 1.0)));
		
		getChildren().add( hbox);
		
		updateItems();
	}
	
	/**
	 * Add listeners.
	 */
	private void addListeners()
	{
		OverlayLinesSettings settings = controller.getStore();
		
		comboBox.setOnAction( event -> {
			Integer value = comboBox.getValue();
			// Refilling the items (updateItems) clears the value, which then reports null: that is
			// no choice of the user, so the stored selection stays as it is.
			int i = value == null? -1 : value.intValue();
			if( i >= 0) settings.setSelectedSpinSystem( i);
		});
		// A SIMULATION change rebuilds the items first; then every change, including
		// SELECTED_SPINSYS, re-syncs the shown selection.
		simulationListener = s -> {
			if( ChangeType.SIMULATION.equals( s))
			{
				updateItems();
			}
			
			updateSelection();
		};
		settings.addListener( simulationListener, ChangeType.SIMULATION, ChangeType.SELECTED_SPINSYS);
		
		// Only additions and removals change the index list, so these are the only events handled
		// here.
		spinSystemListener = new SpinSystemAdapter()
		{
			@Override
			public void spinSystemAdded( int spinSys)
			{
				updateItems();
				updateSelection();
			}
			
			@Override
			public void spinSystemRemoved( int spinSys)
			{
				updateItems();
				updateSelection();
			}
		};
		settings.getBinding().addListener( spinSystemListener);
	}
	
	/**
	 * Remove listeners.
	 */
	private void removeListeners()
	{
		comboBox.setOnAction( null);
		controller.getStore().removeListener( simulationListener);
		controller.getStore().getBinding().removeListener( spinSystemListener);
	}

	/**
	 * Update items.
	 */
	private void updateItems()
	{
		OverlayLinesSettings settings = controller.getStore();
		List<Integer> list = new ArrayList<Integer>();
		SpinSystemModel simulation = settings.getSpinSystem();
		
		if( simulation != null)
		{
			// For example, a model with 3 spin systems yields the items [0, 1, 2].
			for( int i=0; i<simulation.getSpinSystemCount(); i++)
			{
				list.add( Integer.valueOf( i));
			}
			comboBox.getItems().setAll( list);
		}
		
		else
		{
			comboBox.getItems().clear();
			// Clears the value explicitly as well, so a stale index does not stay in the button
			// cell.
			comboBox.setValue( null);
		}
	}
	
	/**
	 * Update selection.
	 */
	private void updateSelection()
	{
		OverlayLinesSettings settings = controller.getStore();
		SpinSystemModel simulation = settings.getSpinSystem();

		// Index 0 is the HBox from buildLayout. Hiding it hides the list, the combo box and the
		// info pane together.
		Node content = getChildren().get( 0);
		
		content.setVisible( simulation != null);
		// With a single spin system the combo box is hidden. Because its managed property is bound
		// to visible, it then takes no space.
		comboBox.setVisible( simulation != null && simulation.getSpinSystemCount() > 1);
		
		Integer selected = settings.getSelectedSpinSystem();
	
		// A negative stored index means nothing is selected, so the combo box is cleared.
		if ( selected >= 0)
		{
			// Only select a value that is in the list.
			if ( comboBox.getItems().contains( selected) &&
				 ! selected.equals( comboBox.getValue()))
			{
				// Setting the value only when it differs avoids re-applying the selection the
				// combo box already shows.
				comboBox.setValue( selected);
			}
		}
		else
			comboBox.setValue( null);
	}

	/**
	 * Spin system cell.
	 */
	private class SpinSystemCell extends ListCell<Integer>
	{
		/** Spin system icon. */
		private final ImageView icon = ImageLoader.loadImageView( "/graphics/icons/simulator/16x16/spinsys.png");
		
		/**
		 * Blank text and no graphic are used for empty cells, null items, or when there is no
		 * model. Otherwise the index is formatted into the label. Each cell loads its own
		 * ImageView, since a JavaFX node can have only one parent.
		 */
		protected void updateCell( Integer item, boolean empty)
		{
			super.updateItem( item, empty);
			SpinSystemModel simulation = controller.getStore().getSpinSystem();
			
			if( item == null || empty || simulation == null)
			{
				setText( "");
				setGraphic( null);
				return;
			}
			
			setText( Messages.printf( Messages.centrePaneSpinSystemLabelText$, item));
			setGraphic( icon);
		}
		
		/**
		 * Delegating here means the button cell and the list cells share the same rendering.
		 */
		@Override
		protected void updateItem( Integer item, boolean empty)
		{
			updateCell( item, empty);
		}
	}
}
