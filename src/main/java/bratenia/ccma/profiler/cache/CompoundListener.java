package bratenia.ccma.profiler.cache;

import bratenia.ccma.app.data.compound.model.Compound;

/**
 * Told when the library compounds a profile's compounds are matched to change.
 */
public interface CompoundListener
{
    /** the match of one compound changed */
    void matchChanged(Compound compound);

    /** the matches of any number of compounds changed */
    void matchesChanged();
}
