/*
 * Builds a compound set whose members are taken from a channel map according to a kind: every
 * compound for ALL, or only those starred, pinned, colored or fitted for the other kinds. Each
 * kind carries a fixed uuid and display name, which become the set's uuid and name. A rebuilt set
 * therefore keeps its identity by uuid, while equality also compares members. A null channel map
 * gives an empty set.
 */
package bratenia.ccma.compoundset;

import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.profiler.Messages;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import javafx.scene.image.Image;

import bratenia.utils.StringUtils2;

/**
 * A predefined compound set whose members are taken from the channel map
 * according to its kind.
 */
public final class PredefinedSetItem extends CompoundSet {

    /**
     * Declaration order is the order the list view's comparator uses for predefined sets.
     */
    enum PredefinedSetKind {

        ALL(UUID.fromString("26e7d65f-5fe0-5751-ab40-7dc32c123456"), Messages.cslistMPCompoundAllSetName$),

        FIT(UUID.fromString("a503f538-535e-4d25-a178-2b30d69d4328"), Messages.cslistMPCompoundSetFitName$),

        STARRED(UUID.fromString("6349df4a-3ac0-4132-b9ba-be710a5c59ab"), Messages.cslistMPCompoundSetStarredName$),

        PINNED(UUID.fromString("5df16add-9903-437e-a877-f1a93e5a86ec"), Messages.cslistMPCompoundSetPinnedName$),

        COLORED(UUID.fromString("abe4148f-29c4-478a-85a7-16597bdbdb91"), Messages.cslistMPCompoundSetColoredName$);

        private final UUID uuid;
        private final String displayName;

        private PredefinedSetKind(final UUID uuid, final String displayName) {

            // A missing name or uuid makes enum initialisation fail at once.
            Preconditions.checkArgument(!StringUtils2.isNullOrEmpty(displayName));
            Preconditions.checkNotNull(uuid);

            this.uuid = uuid;
            this.displayName = displayName;
        }

        public UUID getUuid() {

            return this.uuid;
        }

        public String getDisplayName() {

            return this.displayName;
        }
    }

    private final PredefinedSetKind kind;

    /**
     * For filtered kinds this is an immutable copy taken at construction. For ALL it is an
     * unmodifiable wrapper around what the channel map returns.
     */
    private final Set members;

    PredefinedSetItem(final ChannelMap cmap, final PredefinedSetKind kind) {

        super(kind.getUuid(), kind.getDisplayName(), false);

        this.kind = kind;
        if (cmap == null) {

            this.members = Collections.emptySet();
        } else {

            Predicate filter = null;
            switch (this.kind) {
            case ALL: {

                filter = null;
                break;
            }
            case STARRED: {

                // Each predicate looks up the compound's annotations in the channel map.
                filter = o -> cmap.getAnnotations((Compound)o).isStarred();
                break;
            }
            case PINNED: {

                filter = o -> cmap.getAnnotations((Compound)o).isPinned();
                break;
            }
            case COLORED: {

                filter = o -> cmap.getAnnotations((Compound)o).isColored();
                break;
            }
            case FIT: {

                // A compound counts as fitted if it is fitted itself or has a fitted cluster.
                filter = o ->
                    cmap.isFitted((Compound) o) || cmap.hasFittedCluster((Compound) o);
                break;
            }
            }

            if (filter == null) {

                this.members = Collections.unmodifiableSet(cmap.getCompounds());
            } else {

                // ImmutableSet.copyOf walks the filtered view immediately, so the predicate runs
                // only during construction.
                this.members = ImmutableSet.copyOf(Sets.filter(cmap.getCompounds(), filter));
            }
        }
    }

    /**
     * Used by the cell for its count suffix and by the list view to hide empty kinds.
     */
    int getCount() {

        return this.members.size();
    }

    PredefinedSetKind getKind() {

        return this.kind;
    }

    @Override
    public boolean includes(final Compound compound) {

        return this.members.contains(compound);
    }

    @Override
    public Image getIcon(final boolean large) {

        // Large icons are chosen per kind, with ALL using the inherited one. Small icons always
        // come from the base class.
        if (large) {

            Image image = null;
            switch (this.kind) {
            case ALL: {

                image = super.getIcon(large);
                break;
            }
            case STARRED: {

                image = IconLoader.load("/graphics/icons/profiler/cslist/24x24/starred.set.png");
                break;
            }
            case PINNED: {

                image = IconLoader.load("/graphics/icons/profiler/cslist/24x24/pinned.set.png");
                break;
            }
            case COLORED: {

                image = IconLoader.load("/graphics/icons/profiler/cslist/24x24/colored.set.png");
                break;
            }
            case FIT: {

                image = IconLoader.load("/graphics/icons/profiler/cslist/24x24/fit.set.png");
                break;
            }
            }

            assert image != null;
            return image;
        } else {

            return super.getIcon(large);
        }
    }

    @Override
    public boolean equals(final Object obj) {

        boolean result = false;

        if (obj instanceof PredefinedSetItem) {

            final PredefinedSetItem that = (PredefinedSetItem)obj;

            // Equal only when base equality, members and kind all match. So a STARRED set before
            // and after a star change is not equal.
            result = super.equals(obj) &&
                    this.members.equals(that.members) &&
                    this.kind == that.kind;
        }

        return result;
    }

    @Override
    public int hashCode() {

        // Combines the same three parts that equals compares, so equal items always get equal
        // hashes.
        return super.hashCode() + this.members.hashCode() * 3 + this.kind.hashCode() * 7;
    }

    @Override
    public Set getMembers() {

        return this.members;
    }
}
