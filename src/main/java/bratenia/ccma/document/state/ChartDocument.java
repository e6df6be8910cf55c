package bratenia.ccma.document.state;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.graph.control.ModuleStage;

/** The main window of a module that shows a document. */
public class ChartDocument extends ModuleStage {
    public ChartDocument(ModuleId moduleId, ChangeSource source, String icon) {
        super(moduleId, source, icon);
    }

    /** The size a document window opens with when no geometry was stored. */
    public static final javafx.geometry.Dimension2D STANDARD_SIZE = DEFAULT_SIZE;
    public static final javafx.geometry.Dimension2D defaultSize = STANDARD_SIZE;

    protected void setInitialSize(javafx.geometry.Dimension2D size) { setDefaultSize(size); }

    /** The preference key the window's bounds are kept under. */
    protected void setGeometryKey(String key) { setPrefKey(key); }

    /** Whether the stored bounds are applied when the window opens (else only its position is placed). */
    protected void setGeometrySaved(boolean saved) { setKeepPlacement(!saved); }

    /** The title the window shows; a subclass may override it. */
    protected String getWindowTitle() { return super.buildTitle(); }

    @Override
    protected String buildTitle() { return getWindowTitle(); }

    /** Sets the size the window opens with when no geometry was stored; same as setDefaultSize. */
    protected void setWindowSize(javafx.geometry.Dimension2D size) {
        setDefaultSize(size);
    }
}
