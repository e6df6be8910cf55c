package bratenia.ccma.libman;

import bratenia.ccma.core.module.status.BaseStatusBar;

import com.google.common.base.Preconditions;

/**
 * The status bar of the Library Manager window, showing the messages of its tasks.
 */
public final class LineShape extends BaseStatusBar {
    public LineShape(final LibmanTool tool) {
        Preconditions.checkNotNull(tool);
        getStyleClass().add("libman-status-bar");
    }
}
