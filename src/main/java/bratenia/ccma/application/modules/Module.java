package bratenia.ccma.application.modules;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.documents.requests.DocumentBase;

import javafx.stage.Stage;

/** A running module of the suite: one of its windows with what it shows. */
public interface Module {
    /** Which module this is. */
    ModuleId getDescriptor();

    /** The module's main window. */
    Stage getWindow();

    /** Brings the module's window up and opens the document in it (null opens none). */
    void activate(DocumentBase document);

    /** Asks the module to close, as its Exit command does. */
    void exit();

    /** Releases the module after its window closed for good. */
    void dispose();
}
