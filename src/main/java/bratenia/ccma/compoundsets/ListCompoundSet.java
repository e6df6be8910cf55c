package bratenia.ccma.compoundsets;

import bratenia.ccma.common.IconLoader;
import bratenia.ccma.app.data.compound.model.Compound;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javafx.scene.image.Image;

/**
 * A user-defined list of compounds.
 */
public final class ListCompoundSet extends CompoundSet {
    private static final Image smallIcon = IconLoader.load("/graphics/icons/common/cslist/16x16/list.compoundset.png");
    private static final Image largeIcon = IconLoader.load("/graphics/icons/common/cslist/24x24/list.compoundset.png");
    
    /**
     * Keyed by compound UUID, so a duplicate UUID in the input keeps only the last compound
     * iterated.
     */
    private final ImmutableMap members;

    /**
     * Constructs a compound list with a completed membership map.
     * @param name the set name
     * @param uuid the set UUID
     * @param members the member compounds
     */
    public ListCompoundSet(UUID uuid, String name, Set members) {
        super(uuid, name, true);
        Map map = new HashMap();
        if (members != null) {
            for (Iterator i = members.iterator(); i.hasNext();) {
                Compound compound = (Compound)i.next();
                // Every member is stored with version 1337L; compounds with any other version are
                // rebuilt with the same UUID and name.
                if (compound.getVersion() != 1337L) {
                    compound = new Compound(compound.getUuid(), 1337L, compound.getName());
                }
                map.put(compound.getUuid(), compound);
            }
        }
        this.members = ImmutableMap.copyOf(map);
    }

    /**
     * Creates a copy of the source compound set with a new name.
     * @param source the compound set being copied
     * @param newName the new compound set name
     */
    public ListCompoundSet(ListCompoundSet source, String newName) {
        // The copy keeps the source UUID; only the name changes.
        this(source.getUuid(), newName, Sets.newHashSet(source.members.values()));
    }

    /** Overridden to return custom icon. */
    @Override
    public Image getIcon(boolean large) {
        return large ? largeIcon : smallIcon;
    }

    /** {@inheritDoc} */
    @Override
    public Set getMembers() {
        // Returns a fresh mutable copy; changing it does not affect this list.
        return Sets.newHashSet(members.values());
    }

    /** Returns true if the key is declared to belong to the list. */
    @Override
    public boolean includes(Compound key) {
        boolean result = false;
        if (key != null) {
            UUID id = key.getUuid();
            result = members.containsKey(id);
        }
        return result;
    }

    /** Standard equals() implementation. */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (o instanceof ListCompoundSet) {
            ListCompoundSet other = (ListCompoundSet)o;
            // The size check is redundant with the map comparison and only short-circuits it.
            result = super.equals(other) &&
                     this.members.size() == other.members.size() &&
                     this.members.equals(other.members);
        }
        return result;
    }

    /** Standard hashCode() implementation. */
    @Override
    public int hashCode() {
        return super.hashCode() + members.hashCode();
    }

    public static class UuidSortedSet extends TreeSet {
        /**
         * Null compounds sort as the all-zero UUID; this is only an ordering placeholder.
         */
        private static final UUID ZERO_UUID = new UUID(0L, 0L);

        public UuidSortedSet(Collection keys) {
            // Ordering is by UUID only, so two compounds with the same UUID collapse to one entry.
            super(new UuidComparator());
            addAll(keys);
        }

        private static class UuidComparator implements Comparator {
            public int compareUuids(Compound o1, Compound o2) {
                return (o1 == null ? ZERO_UUID : o1.getUuid()).compareTo(o2 == null ? ZERO_UUID : o2.getUuid());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareUuids((Compound)o1, (Compound)o2);
            }
        }
    }

}
