package bratenia.ccma.refcard;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.metacompound.Compound;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.document.state.ChartDocument;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.cluster.CompoundRefPane;
import bratenia.ccma.refeditor.model.CompoundRecord;

import javafx.css.PseudoClass;
import javafx.geometry.Dimension2D;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The window for the refcard editor.
 */
public final class RefEditorWindow extends ChartDocument
{
    /** The default window size. */
    public static final Dimension2D DEFAULT_SIZE = STANDARD_SIZE;

    private final RefCardEditor editor;

    // Menubar and toolbar
    private RefEditorMenuBar menuBar;

    // Details & editing
    private CompoundEditPane detailPane;

    // Structure view (display only)
    private CompoundRefPane structureView;

    // Listener for the model to update the view
    private StateListener modelListener;

    /***************************************************************************
     * Constructor.
     * 
     * @param editor the refcard editor
     **************************************************************************/
    public RefEditorWindow(RefCardEditor editor)
    {
        super(ModuleId.REFEDITOR, editor.getModel(), null);
        this.editor = editor;

        buildLayout();

        setGeometryKey("refeditor.window.geometry");
        setGeometrySaved(true);
        // Geometry saving stays enabled even though the window cannot be resized, so its position
        // is still remembered.
        setResizable(false);

        bindModel();
    }

    @Override
    public void dispose()
    {
        // The listener is removed first, so a late model event cannot touch views that are already
        // disposed.
        unbindModel();

        menuBar.dispose();
        detailPane.dispose();
        structureView.unload();

        super.dispose();
    }

    @Override
    protected String getWindowTitle()
    {
        // While the model has no file yet, the window's own title is shown rather than the title
        // built from the document name.
        if ((editor != null) && (editor.getModel().getFile() == null))
        {
            // No file yet: use the window's own title
            return getTitle();
        }

        // Use default name
        return super.getWindowTitle();
    }

    private void buildLayout()
    {
        // Main layout
        BorderPane pane = new BorderPane();
        getContentPane().setContent(pane);

        // Menubar and toolbar
        menuBar = new RefEditorMenuBar(editor);
        pane.setTop(new VBox(menuBar, menuBar.createToolBar()));

        // Structure view
        structureView = new CompoundRefPane()
        {
            @Override
            protected Object loadStructure(long ccid)
            {
                // The ccid argument is ignored; the structure is always read from this pane's
                // current compound.
                return MetaCompoundRegistry.readStructure(getCompound(), null);
            }
        };
        // Negative infinity asks the layout to use the computed preferred width, so the structure
        // view keeps its natural size inside the HBox.
        structureView.setMaxWidth(Double.NEGATIVE_INFINITY);
        structureView.setMinWidth(Double.NEGATIVE_INFINITY);

        // Details & editing
        detailPane = new CompoundEditPane(editor);

        // Split pane look for structure and details
        StackPane divider = new StackPane();
        divider.getStyleClass().add("split-pane-divider");
        HBox splitPane = new HBox(structureView, divider, detailPane);
        splitPane.getStyleClass().add("split-pane");
        splitPane.pseudoClassStateChanged(PseudoClass.getPseudoClass("horizontal"), true);
        pane.setCenter(splitPane);

        // Status bar goes at the bottom.
        pane.setBottom(editor.getStatusBar());

        // Size the window appropriately
        sizeToScene();
    }

    private void bindModel()
    {
        CompoundRecord model = editor.getModel();

        modelListener = event ->
        {
            // Update the entire structure view
            Compound compound = model.toCompound(null);
            structureView.setCompound(Compound.EMPTY); // the pane keeps a compound equal by CCID and name
            structureView.setCompound(compound == null ? Compound.EMPTY : compound);
        };

        // The model is not watched for ENSURE_REFCARD_FOLDER_EXISTS, so toggling that flag never
        // rebuilds the structure view.
        model.addListener(modelListener,
                CompoundRecord.Property.CCID,
                CompoundRecord.Property.COMMON_NAME,
                CompoundRecord.Property.MOL_FORMULA,
                CompoundRecord.Property.MOL_WEIGHT,
                CompoundRecord.Property.OPT_FIELDS,
                DocumentState.DocumentEvent.DOCUMENT_FILE);
    }

    private void unbindModel()
    {
        editor.getModel().removeListener(modelListener);
    }
}
