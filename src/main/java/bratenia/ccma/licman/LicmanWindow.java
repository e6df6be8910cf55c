package bratenia.ccma.licman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.document.state.ChartDocument;
import bratenia.ccma.license4.LicensePane;

import javafx.geometry.Dimension2D;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * A window for the license manager used by modules for the UI.
 */
public final class LicmanWindow extends ChartDocument
{
  // Constants
  /** The default window size. */
  public static final Dimension2D defaultSize = DEFAULT_SIZE;

  // Business logic
  /** The parent module. */
  private final LicmanModule module;
  /** The menu bar. */
  private LicmanMenuBar menuBar;
  /** The content pane. */
  private LicensePane contentPane;

  // Constructors
  /**
   * Create a window instance for a particular module.
   * @param module The parent module.
   */
  public LicmanWindow(LicmanModule module)
  {
    // The model is requested through the module, so the module must have created it before the
    // window.
    super(ModuleId.LICMAN, module.getLicenseData(),   null);
    this.module = module;
    // The layout must exist before the geometry preference is applied and the window is fixed in
    // size.
    buildLayout();
    setGeometryPreference("licman.window.geometry");
    setStandalone(true);
    setResizable(false);
    initHandlers();
  }

  // Methods
  /** {@inheritDoc} */
  @Override
  public void dispose()
  {
    // Hooks run first, and the menu bar and content pane are disposed before the base window.
    initState();
    menuBar.dispose();
    contentPane.dispose();
    super.dispose();
  }

  /**
   * Hook for the event handlers of the window; there are none yet.
   */
  private void initHandlers()
  {
  }

  /**
   * Hook for window state that depends on the model; there is none yet.
   */
  private void initState()
  {
  }

  @Override
  protected String buildTitle()
  {
    // The null check covers calls made during super construction, before the module field is set.
    if (module != null && module.getLicenseData().getFile() == null)
    {
      // No file loaded. Use the base title.
      return getTitle();
    }

    // Otherwise, use the parent functionality.
    return super.buildTitle();
  }

  /**
   * Build the layout for the window.
   */
  private void buildLayout()
  {
    // Create the main border pane in the center.
    final BorderPane mainPane = new BorderPane();

    // Install the main pane as the window content.
    getContentHolder().setContent(mainPane);

    // Build and add the menu bar at the top.
    menuBar = new LicmanMenuBar(module);
    // The toolbar comes from the menu bar, so the menu bar must be built first.
    mainPane.setTop(new VBox(menuBar, menuBar.createToolBar()));

    // Build and add the content pane.
    contentPane = new LicensePane(module);
    mainPane.setCenter(contentPane);

    // Finish by setting the the status bar.
    mainPane.setBottom(module.getStatusBar());

    // Size the window to the content.
    sizeToScene();
  }

}
