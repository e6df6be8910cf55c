package bratenia.ccma.core.ui.status.pane;

import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;

/**
 * The kinds of message a dialog's message pane shows, by the level the pane displays them at.
 */
public final class MessageType
{
    public static final StatusLevel OK = StatusLevel.OK;
    public static final StatusLevel INFO = StatusLevel.INFO;
    public static final StatusLevel WARN = StatusLevel.WARN;
    public static final StatusLevel ERR = StatusLevel.ERR;

    private MessageType()
    {
    }
}
