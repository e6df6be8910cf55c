/*
 * Applies one value to one property of the editor's compound record as an undoable task. run reads
 * the current value first, dispatches on the property to the matching setter, and marks the task a
 * no-op when the value to be stored equals the old one. copy builds the inverse edit from the
 * value that run captured, so run must happen before copy for undo to restore anything. Running
 * that copy captures the newer value in turn, which is how redo gets it back.
 */
package bratenia.ccma.refcard.actions.edits;

import bratenia.ccma.core.units.Scale;
import bratenia.ccma.refcard.Messages;
import bratenia.ccma.refcard.RefCardEditor;
import bratenia.ccma.refeditor.model.CompoundRecord;
import bratenia.ccma.refeditor.model.CompoundRecord.IdentifierKey;
import bratenia.ccma.refeditor.model.CompoundRecord.Property;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Sets one property of the edited reference card; its copy sets the value it replaced, which is
 * how the edit is undone.
 */
public final class PropertyEdit extends AbstractTask {
    private final RefCardEditor editor;
    private final Property property;
    private final Object value;
    /**
     * Captured by run before the setter is called; null until then, and the value the undo copy
     * writes back.
     */
    private Object oldValue;

    public PropertyEdit(RefCardEditor editor, Property property, Object value) {
        this(editor, property, value, false);
    }

    private PropertyEdit(RefCardEditor editor, Property property, Object value, boolean undoing) {
        super(true, true, undoing);
        this.editor = Preconditions.checkNotNull(editor);
        this.property = Preconditions.checkNotNull(property);
        this.value = value;
        setUndoName(Messages.editUndoMenuName$);
        setRedoName(Messages.editRedoMenuName$);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        super.run();
        final CompoundRecord record = editor.getModel();
        oldValue = get(record, property);
        switch (property) {
            case CCID:
                // Any Number is narrowed to a long, so an Integer 42 is stored as 42L; null clears
                // the id.
                record.setCcid(value == null ? null : ((Number) value).longValue());
                break;
            case COMMON_NAME:
                record.setCommonName((String) value);
                break;
            case MOL_WEIGHT:
                record.setWeightType((Scale) value);
                break;
            case MOL_FORMULA:
                record.setMolFormula((String) value);
                break;
            case OPT_FIELDS:
                record.setOptFields((Map<IdentifierKey, String>) value);
                break;
            default:
                // Every property not named above lands here; anything but Boolean.TRUE, null
                // included, sets false.
                record.setEnsureRefcardFolder(Boolean.TRUE.equals(value));
                break;
        }
        // The record's setters queue their change on the FX thread: compare with what they will store.
        setNoOp(java.util.Objects.equals(oldValue, stored(property, value)));
    }

    @SuppressWarnings("unchecked")
    private static Object stored(Property property, Object value) {
        switch (property) {
            case CCID:
                return value == null ? null : ((Number) value).longValue();
            case OPT_FIELDS:
                final Map<IdentifierKey, String> map = new java.util.HashMap<>();
                if (value != null) {
                    map.putAll((Map<IdentifierKey, String>) value);
                }
                // Null and empty texts are dropped: {A="x", B=""} compares as {A="x"}, so blanking
                // a field that is already missing counts as a no-op.
                map.values().removeIf(text -> text == null || text.isEmpty());
                return map;
            case MOL_WEIGHT:
            case COMMON_NAME:
            case MOL_FORMULA:
                return value;
            default:
                return Boolean.TRUE.equals(value);
        }
    }

    private static Object get(CompoundRecord record, Property property) {
        switch (property) {
            case CCID:
                return record.getCcid();
            case COMMON_NAME:
                return record.getCommonName();
            case MOL_WEIGHT:
                return record.getWeightType();
            case MOL_FORMULA:
                return record.getMolFormula();
            case OPT_FIELDS:
                return record.getOptFields();
            default:
                return record.isEnsureRefcardFolder();
        }
    }

    @Override
    public UndoableEdit copy() {
        // The flag flips on each copy, so undo and redo alternate; the copy's value is the one
        // this run replaced.
        return new PropertyEdit(editor, property, oldValue, !isUndoing());
    }
}
