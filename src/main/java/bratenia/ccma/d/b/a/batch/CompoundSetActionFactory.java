package bratenia.ccma.d.b.a.batch;

import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.libman.LibmanTool;
import bratenia.utils.task.AbstractTask;

import java.util.Set;

/**
 * Makes the remove commands of the Library Manager: a whole set, or compounds, which leave a list
 * set when one is shown and the library otherwise.
 */
public final class CompoundSetActionFactory {
    private CompoundSetActionFactory() {
    }

    /**
     * Removes a set: a user's set goes and its compounds stay; the compounds of a read-only set
     * (all compounds, reference compounds) leave the library.
     *
     * @param set the set, or null for the active one
     */
    public static AbstractTask forSet(LibmanTool context, CompoundSet set) {
        final CompoundSet target = set == null ? context.getSelection().getActiveCompoundSet() : set;
        return RemoveCompsCommand.ofSet(context, target, !target.isEditable());
    }

    /** Removes the compounds from the active set if it is a list set, else from the library. */
    public static AbstractTask forCompounds(LibmanTool context, Set compounds) {
        final CompoundSet active = context.getSelection().getActiveCompoundSet();
        return RemoveCompsCommand.ofComps(context, compounds, active, !(active instanceof ListCompoundSet));
    }

    /** Removes the selected compounds, as forCompounds does. */
    public static AbstractTask forSelection(LibmanTool context) {
        return forCompounds(context, context.getSelection().getSelectedCompounds());
    }

    /** Removes the selected compounds from the given list set; they stay in the library. */
    public static AbstractTask create(LibmanTool context, CompoundSet set) {
        return RemoveCompsCommand.ofComps(context, context.getSelection().getSelectedCompounds(), set, false);
    }
}
