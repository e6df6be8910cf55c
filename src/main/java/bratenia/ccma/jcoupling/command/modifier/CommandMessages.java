package bratenia.ccma.jcoupling.command.modifier;

import bratenia.ccma.common.MessagesBase;

/** Messages of the J-modifier commands, from the Spin Simulator bundle. */
public final class CommandMessages extends MessagesBase
{
    public static String jModifierCannotApplyText$;

    static
    {
        initializeMessages("messages.en_US.simulator-messages", CommandMessages.class);
    }

    private CommandMessages()
    {
    }

    /** @return the text shown when a J-modifier would leave the simulation invalid */
    public static String getCannotApplyText()
    {
        return jModifierCannotApplyText$;
    }
}
