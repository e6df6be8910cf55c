/*
 * A JavaFX panel that shows the protons, center and width of the one selected spindef in the
 * selected spin system, and lets the user edit them; when none or several spindefs are selected it
 * shows a summary text instead. The constructor builds the widgets, fills them through updateView
 * and only then calls bindListeners. From then on, store selection changes and spin system model
 * events re-run updateView, and text edits re-run updateMessage. Each field's action sends a
 * command through the simulator. The showing flag keeps updateView's own writes into the fields
 * from being sent back as edits. dispose must be called to detach every listener from the shared
 * store.
 */
package bratenia.ccma.j.spinui;

import bratenia.ccma.application.AppDefaults;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.model.SpinSystemAdapter;
import bratenia.ccma.model.SpinSystemListener;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.widgets.ActionIcon;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.widgets.WrappingTextFlow;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.ui.field.ValueConverter;
import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;
import bratenia.ccma.app.ui.controls.field.status.ParseStatus;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.sidebar.SidebarItem;
import bratenia.ccma.simulator.Messages;
import bratenia.ccma.simulator.SimulatorActions;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.actions.edit.ModifierUndoAction;
import bratenia.ccma.simulator.commands.spindef.jump.JumpToSpinDefCommand;
import bratenia.ccma.j.b.a.undo.AdjustCentersAction;
import bratenia.ccma.j.b.a.undo.AdjustWidthCommand;
import bratenia.ccma.j.b.a.undo.EditProtonsCommand;
import bratenia.ccma.simulator.overlay.IndexPair;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings;
import bratenia.ccma.simulator.overlay.OverlayLinesSettings.ChangeType;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * A Region holding two stacked panels, the field sidebar and the summary bottom panel; visibility
 * set in updateView decides which one is seen.
 */
public final class SpinDefPane2 extends Region
{
	// Constants
	public static final SidebarItem PANE_ITEM = new SidebarItem(Messages.spinDefPaneSideBarName$, "spindefpane", IconLoader.loadImage("/graphics/icons/simulator/24x24/spindef.pane.png"), 20);

	/**
	 * Base bounds of the protons field, 1 to 10; ProtonsField adds a per-spindef check on top of
	 * this range.
	 */
	private static final ExpressionValue RANGE_VALIDATOR = ExpressionValue.range(1, 10);
	/**
	 * A status that always reports invalid. parseText swaps it in to mark a disallowed proton
	 * count, and getDisplayText recognizes it by identity.
	 */
	private static final FieldStatus ALWAYS_REJECT = () -> false;
	private static final Image RIGHT_ARROW_ICON = IconLoader.loadImage("/graphics/icons/common/16x16/right.arrow.png");

	// Widgets
	private final Label titleLabel;
	/**
	 * Summary shown in the bottom panel when zero or several spindefs are selected.
	 */
	private final TextFlow emptyContentFlow;
	private final NumberField protonsField;
	private final NumberField centerField;
	private final NumberField widthField;
	/**
	 * Visible only when exactly one spindef is selected.
	 */
	private final VBox sidebar;
	/**
	 * Visible when a simulation is loaded and the selection is empty or holds more than one
	 * spindef.
	 */
	private final VBox bottomPanel;
	private final SpinDefPane listView;
	private final StatusLabel messageBox;

	// Model
	private final SimulatorTool simulator;
	/**
	 * The listener objects are kept in fields so unbindListeners can remove the very same
	 * instances it added.
	 */
	private SpinSystemListener spinDefListener;
	private StateListener selectionHandler;
	private ChangeListener textChangeListener;
	/** True while the fields show the model's values: a value shown is no edit. */
	private boolean showing;

	// Methods
	public SpinDefPane2(SimulatorTool tool) {
		// Every listener and handler goes through this tool's store, so a null tool is refused at
		// once.
		Preconditions.checkNotNull(tool);

		this.titleLabel = new Label();
		this.emptyContentFlow = new WrappingTextFlow();
		this.protonsField = new ProtonsField();
		this.centerField = new NumberField(AppDefaults.CENTER_RANGE);
		this.widthField = new NumberField(AppDefaults.WIDTH_RANGE);
		this.sidebar = new VBox(UiScale.scale(1.0));
		this.bottomPanel = new VBox(UiScale.scale(1.0));
		this.listView = new SpinDefPane(tool);
		this.messageBox = new StatusLabel();
		this.simulator = tool;

		// Set ids of other fields that are part of update sequences
		this.protonsField.getLinkedIds().addAll(
			"spindef-selection-line",
			"spindef-axis-triangles",
			"spindef-width-triangles",
			"jvalues-dragger");
		// Unlike the other two fields, the center field also lists the cluster navigator among its
		// linked ids.
		this.centerField.getLinkedIds().addAll(
			"spindef-selection-line",
			"spindef-axis-triangles",
			"spindef-width-triangles",
			"jvalues-dragger",
			"simulator-cluster-navigator");
		this.widthField.getLinkedIds().addAll(
			"spindef-selection-line",
			"spindef-axis-triangles",
			"spindef-width-triangles",
			"jvalues-dragger");

		// Build the UI
		this.buildLayout();

		// Show the current selection
		this.updateView();
		// Called after updateView, so the first filling of the fields happens before the text
		// listeners and action handlers exist.
		this.bindListeners();
	}

	/**
	 * Removes what bindListeners attached and then disposes the list view; without this the store
	 * keeps calling updateView on a discarded panel.
	 */
	public void dispose() {
		unbindListeners();
		listView.dispose();
	}

	/**
	 * Gives every managed child the full area inside the insets, so the sidebar and bottom panel
	 * overlap exactly. Example: at 300x200 with 10 on each side, each child is laid out in a
	 * 280x180 box at (10,10), with a baseline offset of 100.
	 */
	@Override
	protected void layoutChildren() {
		// Get Children from super
		List<Node> children = this.getManagedChildren();

		// Arrange children within this container
		final double width = this.getWidth();
		final double height = this.getHeight();
		final double topInset = this.getInsets().getTop();
		final double rightInset = this.getInsets().getRight();
		final double leftInset = this.getInsets().getLeft();
		final double bottomInset = this.getInsets().getBottom();

		final int size = children.size();
		for (int i = 0; i < size; i++) {
			Node node = children.get(i);
			layoutInArea(
				node, leftInset, topInset,
				width - leftInset - rightInset,
				height - topInset - bottomInset,
				height / 2.0, HPos.CENTER, VPos.CENTER);
		}
	}

	// Construction Private Methods
	private void buildLayout() {
		buildBottomPanel();
		buildSidebar();
		// The sidebar is added before the bottom panel, so the bottom panel is drawn above it
		// where the two overlap.
		this.getChildren().addAll(this.sidebar, this.bottomPanel);

	}

    private void buildSidebar() {
		// Configure Heading Label
		this.titleLabel.setStyle("-fx-font-size: 1.1em;");

		// Configure Text Fields
		this.centerField.setRightIcon(RIGHT_ARROW_ICON, new ActionIcon(Messages.spindDefPaneJumpToolTip$));
		this.protonsField.setPrefColumnCount(7);
		this.centerField.setPrefColumnCount(7);
		this.widthField.setPrefColumnCount(7);

		GridPane gridPane = new GridPane();
		gridPane.setAlignment(Pos.TOP_CENTER);
		gridPane.setHgap(UiScale.scale(0.5));
		gridPane.setVgap(UiScale.scale(0.5));
		gridPane.add(new Label(Messages.spindDefPaneProtonsLabelText$), 0, 0);
		gridPane.add(this.protonsField, 1, 0);
		gridPane.add(new Label(Messages.spindDefPaneCenterLabelText$), 0, 1);
		gridPane.add(this.centerField, 1, 1);
		gridPane.add(new Label(Messages.spindDefPaneWidthLabelText$), 0, 2);
		gridPane.add(this.widthField, 1, 2);
		// This constraint applies to column 0 only, right-aligning the three labels against their
		// fields.
		ColumnConstraints column1 = new ColumnConstraints();
		column1.setHalignment(HPos.RIGHT);
		gridPane.getColumnConstraints().add(column1);

		// Add section label
		Label modifiers = new Label(Messages.spindDefPaneJModifiersLabelText$);
		modifiers.setStyle("-fx-font-size: 1.1em;");
		// The negative bottom margin pulls the J modifiers heading closer to the list below it.
		VBox.setMargin(modifiers, new Insets(0, 0, -UiScale.scale(0.25), 0));

		// Set up J Modifier buttons from the simulator actions
		SimulatorActions actions = this.simulator.getSimulatorActions();

		HBox modBox = new HBox(UiScale.scale(1.0));
		modBox.setAlignment(Pos.BASELINE_CENTER);

		// Each button takes its behavior from the shared simulator action but gets its own text,
		// no graphic, and mnemonic parsing, so the message text can carry a keyboard mnemonic.
		ShortcutButton addb = new ShortcutButton(actions.addJModifierAction);
		addb.setText(Messages.spindDefPaneAddJModifierButtonText$);
		addb.setGraphic(null);
		addb.setMinWidth(Region.USE_PREF_SIZE);	// never narrower than the preferred size
		addb.setMnemonicParsing(true);
		modBox.getChildren().add(addb);

		ShortcutButton editb = new ShortcutButton(actions.editJModifierAction);
		editb.setText(Messages.spindDefPaneEditJModifierButtonText$);
		editb.setGraphic(null);
		editb.setMinWidth(Region.USE_PREF_SIZE);	// never narrower than the preferred size
		editb.setMnemonicParsing(true);
		modBox.getChildren().add(editb);

		ShortcutButton removeb = new ShortcutButton(actions.removeJModifierAction);
		removeb.setText(Messages.spindDefPaneRemoveJModifierButtonText$);
		removeb.setGraphic(null);
		removeb.setMinWidth(Region.USE_PREF_SIZE);	// never narrower than the preferred size
		removeb.setMnemonicParsing(true);
		modBox.getChildren().add(removeb);

		// Set layout behavior for sidebar
		this.sidebar.setAlignment(Pos.TOP_CENTER);

		StackPane messagePane = new StackPane(messageBox);
		messagePane.setAlignment(Pos.CENTER_RIGHT);

		// Fill up available space with the listView
		VBox.setVgrow(this.listView, Priority.ALWAYS);

        // Add children to VBox
        this.sidebar.getChildren().addAll(
			this.titleLabel,
			gridPane,
			messagePane,
			modifiers,
			this.listView,
			modBox);
        
        // Apply padding to VBox
		this.sidebar.setPadding(new Insets(UiScale.scale(1.0)));
		this.sidebar.setStyle("-fx-background-color: -fx-sidebar-color;");
	}

	private void buildBottomPanel() {
		// Wrap the flow content in a group pane
		GroupPane bottomPane = new GroupPane(this.emptyContentFlow);
		bottomPane.setMaxWidth(Double.MAX_VALUE);
		bottomPane.setStyle("-fx-background: -fx-light-background;");

		this.bottomPanel.getChildren().add(bottomPane);
		this.bottomPanel.setPadding(new Insets(UiScale.scale(1.0)));
		this.bottomPanel.setStyle("-fx-background-color: -fx-sidebar-color;");
	}

	/**
	 * Sets up the store, model, text and action listeners; unbindListeners undoes each one.
	 */
	private void bindListeners() {
		OverlayLinesSettings store = simulator.getStore();

		// Spindef selection handler
		selectionHandler = ct -> {
			// Only a spindef selection change resets the spin-with and coupling selections; the
			// other registered types fall through to the refresh.
			if (ct.equals(ChangeType.SELECTED_SPINDEFS))
			{
				Simulation sim = store.getSpinSystem();
				SortedSet<Integer> selectedSpinDefs = store.getSelectedSpinDefs();
				int selectedSpinSystem = store.getSelectedSpinSystem();

				// Deal with the event only if a single spindef of a selected spin system is selected
				if ((selectedSpinSystem < 0) || (selectedSpinDefs.size() != 1))
				{
					// Do nothing for this ChangeType if no spin system selected (or) if
					// exactly one spindef is not selected :
				}
				else
				{
					int spinSystem = selectedSpinSystem;
					// With exactly one element, last() and first() are the same spindef.
					int spinDef = (int) selectedSpinDefs.last();
					int numberOfProtons = sim.getSpinCount(spinSystem, spinDef);

					// Reset the selected spin-with indices of the spindef
					Set<Integer> spinWithList = new HashSet<Integer>();

					// Selects every spin index from 0 to count-1. Example: a spindef with 3 spins
					// gives {0,1,2}.
					for (int i = 0; i < numberOfProtons; i++)
					{
						spinWithList.add(i);
					}

					store.setSelectedSpinWith(spinWithList);

					// Select the couplings of the spindef
					int[] spinWith = sim.getCouplingPartners(spinSystem, spinDef);
					Set<IndexPair> couplings = new HashSet<IndexPair>();

					// Pairs the spindef with each of its coupling partners. Example: spindef 2
					// with partners [0,4] gives (2,0) and (2,4).
					for (int atom2 : spinWith)
					{
						couplings.add(new IndexPair(spinDef, atom2));
					}

					store.setSelectedCouplings(couplings);
				}
			}

			// Runs for every registered change type, even when the selection branch was skipped.
			this.updateView();

		};// end of spindef selection handler
		
		// Registers for selection, spin system, spectrum and simulation changes, all handled by
		// the same lambda.
		store.addListener(selectionHandler,
			ChangeType.SELECTED_SPINDEFS,
			ChangeType.SELECTED_SPINSYS,
			GraphProperty.SPECTRUM,
			ChangeType.SIMULATION);

		// Bind local spin system listener
		this.spinDefListener = new SpinSystemAdapter()
		{

			@Override
			public void spinDefAdded(int spinSystem, int spinDef) {
				SpinDefPane2.this.updateView();
			}

			@Override
			public void spinDefRemoved(int spinSystem, int spinDef) {
				SpinDefPane2.this.updateView();
			}

			@Override
			public void spinDefChanged(int spinSystem, int spinDef) {
				SpinDefPane2.this.updateView();
			}
		};

		// Adding, removing or changing any spindef in the model refreshes the panel.
		store.getSpinSystemModel().addListener(this.spinDefListener);

		// Local change listener
		this.textChangeListener = (value, oldValue, newValue) -> {
			this.updateMessage();
		};

		// Bind listeners to properties
		this.protonsField.textProperty().addListener(textChangeListener);
		this.centerField.textProperty().addListener(textChangeListener);
		this.widthField.textProperty().addListener(textChangeListener);

		// Add action handlers
		this.protonsField.setOnAction((ActionEvent event) -> {
			// Ignores the action while updateView is writing model values, so displaying a value
			// never issues an edit.
			if (showing)
				return;
			// Get the desired protons value; only proceed if the count is allowed
			int spinSystem = store.getSelectedSpinSystem();
			// Assumes the one-spindef selection that makes the sidebar visible; on an empty set,
			// first() throws NoSuchElementException.
			int spinDef = store.getSelectedSpinDefs().first();
			int newCount = this.protonsField.getValue().intValue();

			// Sends no command when the count is not allowed; ProtonsField's converter has already
			// marked such a value invalid while the user was typing.
			if (EditProtonsCommand.canSetProtons(simulator, spinSystem, spinDef, newCount))
				this.simulator.executeCommand(new EditProtonsCommand(simulator, spinSystem, spinDef, newCount));
		});

		this.centerField.setOnAction((ActionEvent event) -> {
			if (showing)
				return;
			int spinSystem = store.getSelectedSpinSystem();
			int spinDef = store.getSelectedSpinDefs().first();
			final double centerPpm = this.centerField.getValue().doubleValue();

			// The parsed value is passed as a ppm center for just this spindef.
			simulator.executeCommand(AdjustCentersAction.forDefinition(simulator, spinSystem, spinDef, centerPpm));
		});

		// This handler has no showing guard and runs through execute rather than executeCommand.
		this.centerField.setRightAction(event -> {
			// get current spindef
			int spinDef = store.getSelectedSpinDefs().first();
			
			// Create jump command
			simulator.execute(
				new JumpToSpinDefCommand(simulator, spinDef));
		});

		this.widthField.setOnAction((ActionEvent event) -> {
			if (showing)
				return;
			int spinSystem = store.getSelectedSpinSystem();
			int spinDef = store.getSelectedSpinDefs().first();
			final double widthPpm = this.widthField.getValue().doubleValue();

			// The width is taken in ppm, like the center.
			simulator.executeCommand(AdjustWidthCommand.create(simulator, spinSystem, spinDef, widthPpm));
		});
	}

	/**
	 * Removes the exact instances stored by bindListeners and clears all four field handlers.
	 */
	private void unbindListeners() {
		OverlayLinesSettings store = simulator.getStore();

		// Store listeners
		store.removeListener(selectionHandler);

		// remove local spindef listener
		store.getSpinSystemModel().removeListener(spinDefListener);

		// value change listeners
		this.protonsField.textProperty().removeListener(textChangeListener);
		this.centerField.textProperty().removeListener(textChangeListener);
		this.widthField.textProperty().removeListener(textChangeListener);

		// action handlers
		this.protonsField.setOnAction(null);
		this.centerField.setOnAction(null);
		this.centerField.setRightAction(null);
		this.widthField.setOnAction(null);
	}


	/**
	 * Chooses the visible panel from the selection size and either fills the fields or rebuilds
	 * the summary, then revalidates.
	 */
	private void updateView() {
		OverlayLinesSettings store = simulator.getStore();

		// Use convenience variables
		Simulation sim = store.getSpinSystem();
		int spinSystem = store.getSelectedSpinSystem();
		SortedSet<Integer> selectedSpinDefs = store.getSelectedSpinDefs();

		// Ensure appropriate pane is visible
		boolean singleSpinDefSelected = selectedSpinDefs.size() == 1;
		this.sidebar.setVisible(singleSpinDefSelected);
		// With no simulation the bottom panel stays hidden; the sidebar still follows the
		// selection size.
		this.bottomPanel.setVisible((selectedSpinDefs.isEmpty() || selectedSpinDefs.size() > 1) && sim != null);

		if (sim != null && singleSpinDefSelected) {
			// Show the parameters of the single selected spindef
			int spinDef = selectedSpinDefs.first();
			this.titleLabel.setText(Messages.printf(Messages.spindDefPaneTitleLabelText$, spinDef));
			// showing stays true only across the three setValue calls, which blocks the action
			// handlers during them.
			showing = true;
			this.protonsField.setValue(sim.getProtonCount(spinSystem, spinDef));
			this.centerField.setValue(sim.getCenter(spinSystem, spinDef));
			this.widthField.setValue(sim.getWidth(spinSystem, spinDef));
			showing = false;
		} else {
			// Update the empty flow content; it is visible only if there is a simulation loaded
			this.emptyContentFlow.setVisible(sim != null);
			// Without a selected spin system nothing can be counted, and the flow keeps its
			// previous content.
			if ((sim != null) && (spinSystem >= 0)) {
				int totalSpinDefCount = sim.getSpinDefCount(spinSystem);

				if (totalSpinDefCount == 0) {
					this.emptyContentFlow.getChildren().setAll(
						Markup.parse(Messages.spindDefPaneAllContentEmptyText$));
				} else {
					int protonsCount = 0;
					for (int spinDef : selectedSpinDefs) {
						// Skips selected indices at or above the spindef count. Example: with 4
						// spindefs and a selection of {1,6}, only spindef 1 adds protons.
						if (spinDef < totalSpinDefCount) {
							protonsCount += sim.getProtonCount(spinSystem, spinDef);
						}
					}

					String content;
					// The singular format gets two arguments and the plural format three, adding
					// the proton count. Example: 2 of 5 spindefs selected, holding 3 protons in
					// total, uses the plural form with (2, 5, 3).
					if (protonsCount == 1) {
						final String FORMAT = Messages.spindDefPaneAllContentText$;
						content = Messages.printf(
							Messages.singular(FORMAT),
							selectedSpinDefs.size(),
							totalSpinDefCount);
					} else {
						final String FORMAT = Messages.spindDefPaneAllContentText$;
						content = Messages.printf(
							Messages.plural(FORMAT),
							selectedSpinDefs.size(),
							totalSpinDefCount,
							protonsCount);
					}
					this.emptyContentFlow.getChildren().setAll(
						Markup.parse(content));
				}
            }
		}

		// Runs on every path, so the error line and the tab flag always match the current field
		// states.
		this.updateMessage();
	}

	/**
	 * Shows one error for the first invalid field, in the order protons, center, width, and sets
	 * or clears the SSDefinitionTab error flag in the store.
	 */
	private void updateMessage()
	{
		// Validation state of each field
		boolean protonsValid = this.protonsField.isValid();
		boolean centerValid = this.centerField.isValid();
		boolean widthValid = this.widthField.isValid();
		boolean allValid = protonsValid && centerValid && widthValid;

		// Get the main store
		OverlayLinesSettings store = simulator.getStore();

		// Update validation status
		if (allValid)
		{
			this.messageBox.clear();
			store.setTabError(false, "SSDefinitionTab");
		} else
		{
			// This branch runs only when at least one field is invalid, so one of the three checks
			// below always sets the prefix.
			String errorPrefix = null;

			// Process validation issues in order
			if (!protonsValid)
				errorPrefix = this.protonsField.getDisplayText(false);
			else if (!centerValid)
				errorPrefix = this.centerField.getDisplayText(false);
			else if (!widthValid)
				errorPrefix = this.widthField.getDisplayText(false);

			this.messageBox.setStatus(errorPrefix, StatusLabel.StatusLevel.ERR);

			// Flag the definition tab as having errors
			store.setTabError(true, "SSDefinitionTab");
		}
	}

	// Protons field that rejects counts the selected spindef cannot take
	private class ProtonsField extends NumberField
	{
		private ProtonsField() {
			super(RANGE_VALIDATOR);
		}

		@Override
		// use the protons-change message when the value was rejected by this field
		public String getDisplayText(boolean validateIfInexact)
		{
			String text;

			// A ParseStatus means ordinary parsing failed and keeps the base message; any other
			// status is expected to be ALWAYS_REJECT and gets the protons-change message.
			FieldStatus status = getValidation();
			if (status instanceof ParseStatus)
				text = super.getDisplayText(validateIfInexact);
			else
			{
				assert status == ALWAYS_REJECT;
				text = ModifierUndoAction.getProtonChangeError();
			}

			return text;
		}

		@Override
		protected ValueConverter createConverter() {
			return new NumberField.NumberConverter() {
				@Override
				public ValueConverter.ConversionResult parseText(String text) {
					// The plain parse runs first; the spindef check is added only to values that
					// parsed validly while the field has focus.
					ValueConverter.ConversionResult result = super.parseText(text);

					// Reject the value if the selected spindef cannot take that protons count
					if (result.validation.isValid() && ProtonsField.this.isFocused())
					{
						int count = ((Number) result.value).intValue();
						OverlayLinesSettings store = SpinDefPane2.this.simulator.getStore();
						// Checks for a simulation and a non-empty selection before calling
						// first().
						if ((store.getSpinSystem() != null) && !store.getSelectedSpinDefs().isEmpty())
						{
							if (!EditProtonsCommand.canSetProtons(
								SpinDefPane2.this.simulator, store.getSelectedSpinSystem(),
								store.getSelectedSpinDefs().first(), count))
							{
								// Keeps the parsed number but marks it invalid, so updateMessage
								// shows the protons-change error and the tab is flagged.
								result = new ValueConverter.ConversionResult((Number) result.value, ALWAYS_REJECT);
							}
						}
					}

					return result;
				}
			};
		}
		
	} // end of private class ProtonsField

} // end of class SpinDefPane2
