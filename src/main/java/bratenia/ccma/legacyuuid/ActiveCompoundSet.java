package bratenia.ccma.legacyuuid;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.messages.CommonMessages;

import java.util.UUID;

/**
 * The system set of the user's own compounds: those in the library that come from no reference
 * pack. The SetLibrary shows it while it has members.
 */
public final class ActiveCompoundSet extends CompoundSet {
    private static final ActiveCompoundSet INSTANCE = new ActiveCompoundSet();

    private ActiveCompoundSet() {
        super(UUID.fromString("3b8e7f4c-51a2-4d0e-9c61-7a2f0d5e8b13"), CommonMessages.userCompoundSetName$, false);
    }

    public static CompoundSet get() {
        return INSTANCE;
    }

    @Override
    public boolean includes(Compound compound) {
        final CompoundLibrary library = LibraryDatabase.getCompoundLibrary();
        return library.containsCompound(compound) && !library.getCompound(compound).isValid();
    }
}
