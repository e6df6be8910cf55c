package bratenia.ccma.document.state;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.graph.control.ModuleStage;

/** The main window of a module that shows a document. */
public class ChartDocument extends ModuleStage {
    public ChartDocument(ModuleId moduleId, ChangeSource source, String icon) {
        super(moduleId, source, icon);
    }

    /** Sets the size the window opens with when no geometry was stored; same as setDefaultSize. */
    protected void setWindowSize(javafx.geometry.Dimension2D size) {
        setDefaultSize(size);
    }
}
