package bratenia.ccma.core.model.compound.event;

/**
 * Told when a value of a compound changes. A compound calls these outside its lock, once per
 * change that alters the value.
 */
public interface CompoundListener
{
    void uuidChanged();

    void creationTimeChanged();

    void typeChanged();

    void sequenceNumberChanged();

    void nameChanged();

    void notesChanged();

    void molecularWeightChanged();

    void formulaChanged();

    void representationChanged();

    void labelChanged();

    void precisionChanged();

    /** the compound's clusters or peaks changed */
    void peakDataChanged();
}
