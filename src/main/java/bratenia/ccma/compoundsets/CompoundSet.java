package bratenia.ccma.compoundsets;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.compoundsets.filter.FilterRule;
import bratenia.ccma.legacyuuid.CompoundLibrary;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.SetLibrary;
import bratenia.ccma.core.model.metacompound.MetaCompound;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

/**
 * A group of compounds, either known or unknown (query result).
 */
public abstract class CompoundSet {
    /**
     * Shared read-only "all sets" smart set, built in the static block below with no threshold and
     * no rules.
     */
    public static final CompoundSet ALL_SETS;
    
    private static final Image smallIcon = IconLoader.load("/graphics/icons/common/cslist/16x16/special.compoundset.png");
    private static final Image largeIcon = IconLoader.load("/graphics/icons/common/cslist/24x24/special.compoundset.png");
    /**
     * Blank images sized like the read-only icons; editable sets that do not override getIcon get
     * these.
     */
    private static final Image smallWritableIcon = new WritableImage((int)smallIcon.getWidth(), (int)smallIcon.getHeight());
    private static final Image largeWritableIcon = new WritableImage((int)largeIcon.getWidth(), (int)largeIcon.getHeight());

    private final String name;
    private final UUID uuid;
    private final boolean editable;

    static {
        // there is a circular static dependency between CompoundSet and its subclasses!
        ALL_SETS = new SmartCompoundSet(UUID.fromString("85844300-6851-4c00-8e6c-f0e81f047a91"),
                CommonMessages.compoundSetAllSetName$, false, Double.NEGATIVE_INFINITY, false, (FilterRule[])null);
    }
    
    /**
     * Constructs a compound set.
     * @param name the set name
     * @param uuid the set UUID
     * @param editable true if the set contents may be modified
     */
    protected CompoundSet(UUID uuid, String name, boolean editable) {
        // Both name and UUID feed equals and hashCode, so neither may be null.
        if (name == null || uuid == null) {
            throw new IllegalArgumentException("received null params!");
        }
        // The name is cut to at most 1000 characters and interned, so two sets whose names differ
        // only beyond that length compare equal if UUID and editability match.
        this.name = StringUtils2.truncate(name, 1000, false).intern();
        this.uuid = uuid;
        this.editable = editable;
    }

    // overrides for the library singletons; null means the defaults are used
    private static CompoundLibrary membershipManager = null;
    private static SetLibrary setManager = null;
    /**
     * When non-null, lookups search this set only and never fall back to the registry.
     */
    private static Set knownSets = null;

    /** Returns the compound library in use. */
    static CompoundLibrary getMembershipManager() {
        return membershipManager == null ? LibraryDatabase.getCompoundLibrary() : membershipManager;
    }

    /** Returns the set library in use. */
    static SetLibrary getSetManager() {
        return setManager == null ? LibraryDatabase.getSetLibrary() : setManager;
    }

    /** Looks up the meta compound with the given key. */
    public static MetaCompound findSetByKey(long key) {
        MetaCompound found = null;
        // With an override installed, an unmatched key yields MetaCompound.UNKNOWN rather than
        // null; otherwise the registry answers.
        if (knownSets != null) {
            for (Iterator i = knownSets.iterator(); i.hasNext();) {
                MetaCompound set = (MetaCompound)i.next();
                if (set.getId() == key) {
                    found = set;
                    break;
                }
            }
            if (found == null) {
                found = MetaCompound.UNKNOWN;
            }
        } else {
            found = MetaCompoundRegistry.getById(key);
        }
        assert found != null;
        return found;
    }

    /** Returns the set name. */
    public final String getName() {
        return name;
    }

    /** Returns the set UUID. */
    public final UUID getUuid() {
        return uuid;
    }

    /** Returns true if not a special system list (read-only cs). */
    public final boolean isEditable() {
        return editable;
    }

    /** Gets the type-specific display icon. */
    public Image getIcon(boolean large) {
        // Read-only sets get the special icons; editable ones get the blank writable images unless
        // a subclass overrides this.
        return large ? (!editable? largeIcon : largeWritableIcon) : (!editable ? smallIcon : smallWritableIcon);
    }

    /** Returns true if the compound passes the set's inclusion filter. */
    public abstract boolean includes(Compound compound);

    /** Returns the member compounds. */
    public Set<Compound> getMembers() {
        return Collections.emptySet();
    }

    /** Returns a validation error message, or null if the set is valid. */
    public String getError() {
        return null;
    }

    /** Adds the donor's members whose UUIDs are not yet in the recipient. */
    public static void mergeMembersInto(Set recipient, CompoundSet donor) {
        // Must run on the FX thread; the recipient is mutated in place.
        FxThreads.ensure(true);
        // Matching is by compound UUID, not by Compound equality, so a donor compound with the
        // same UUID but other details is skipped.
        Set members = new HashSet();
        for (Iterator i = recipient.iterator(); i.hasNext(); ) {
            Compound compound = (Compound)i.next();
            members.add(compound.getUuid());
        }
        for (Iterator i = donor.getMembers().iterator(); i.hasNext(); ) {
            Compound compound = (Compound)i.next();
            UUID key = compound.getUuid();
            if (!members.contains(key)) {
                recipient.add(compound);
            }
        }
    }

    /** Standard equals() implementation. */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (o instanceof CompoundSet) {
            CompoundSet other = (CompoundSet)o;
            // Equality covers name, UUID and editability, so a renamed copy with the same UUID is
            // a different set.
            result = this.name.equals(other.name) &&
                     this.uuid.equals(other.uuid) &&
                     this.editable == other.editable;
        }
        return result;
    }

    /** Standard hashCode() implementation. */
    @Override
    public int hashCode() {
        // The 1337 offset only separates editable from read-only sets with the same name and UUID.
        return this.uuid.hashCode() + this.name.hashCode() + (this.editable ? 1337 : -1337);
    }

    /** Useful for debugging. */
    @Override
    public String toString() {
        return "[CompoundSet:" + getName() + "]";
    }
}
