package bratenia.ccma.legacyuuid;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compoundsets.CompoundSet;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * System set of the installed reference compounds of one magnet frequency (the set id, in MHz);
 * the SetLibrary keeps one for each frequency that valid library compounds have.
 */
public final class RefSetItem extends CompoundSet {
    private final int id;
    private final Integer major;

    public RefSetItem(int id, Integer major) {
        super(uuidForId(id), LegacyUuids.formatRefCompsName(id, major), false);
        this.id = id;
        this.major = major;
    }

    /** @return the fixed UUID of the reference set of the frequency */
    public static UUID uuidForId(int id) {
        return UUID.nameUUIDFromBytes(("refcomps:" + id).getBytes(StandardCharsets.UTF_8));
    }

    public int getId() {
        return id;
    }

    /** @return the major version of the installed reference pack, null if unknown */
    public Integer getMajor() {
        return major;
    }

    /** @return how many library compounds the set holds; call on the FX thread */
    public int getCount() {
        return LibraryDatabase.getCompoundLibrary().findCompounds(this, false).size();
    }

    @Override
    public boolean includes(Compound compound) {
        final CompoundLibrary library = LibraryDatabase.getCompoundLibrary();
        if (!library.containsCompound(compound)) {
            return false;
        }
        final BaseCompound base = library.getCompound(compound);
        return base.isValid() && (int) base.getMagnetFrequencyMHz() == id;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof RefSetItem && java.util.Objects.equals(major, ((RefSetItem) o).major);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + id;
    }
}
