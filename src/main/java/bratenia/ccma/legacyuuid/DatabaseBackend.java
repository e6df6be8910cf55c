package bratenia.ccma.legacyuuid;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.core.library.compound.key.CompoundKey;

import java.util.List;
import java.util.UUID;

/**
 * Storage of the compound library: compounds by key and compound sets by UUID. Changes become
 * lasting only on commit(); callers hold the DatabaseBackend class lock.
 */
public interface DatabaseBackend {
    List<BaseCompound> loadCompounds() throws Exception;

    boolean containsCompound(CompoundKey key) throws Exception;

    int countCompounds() throws Exception;

    CompoundKey[] listCompoundKeys() throws Exception;

    void insertCompound(Compound compound) throws Exception;

    void deleteCompound(CompoundKey key) throws Exception;

    Compound readCompound(CompoundKey key) throws Exception;

    void insertCompoundSet(CompoundSet set) throws Exception;

    CompoundSet readCompoundSet(UUID id) throws Exception;

    void deleteCompoundSet(UUID id) throws Exception;

    UUID[] listCompoundSetIds() throws Exception;

    void commit() throws Exception;

    void rollback() throws Exception;

    void shutdown() throws Exception;
}
