/*
 * Undoable edit that sets the licence's edition and features from a FeatureGroup. run remembers
 * the current edition and features before applying the group. createUndoTask returns a task that
 * restores them, and that task's own reverse applies the same group again.
 */
package bratenia.ccma.licman.document.edit.license;

import bratenia.ccma.license3.LicenseData;
import bratenia.ccma.licman.FeatureGroup;
import bratenia.ccma.licman.LicmanModule;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import java.util.EnumSet;

/** Undoable edit that gives the licence a predefined edition: its name and features. */
public final class ApplyFeatureGroupCommand extends AbstractTask {
    private final LicmanModule module;
    private final FeatureGroup group;
    private String previousEdition;
    private EnumSet previousFeatures;

    public ApplyFeatureGroupCommand(LicmanModule module, FeatureGroup group) {
        super(true, true);
        this.module = module;
        this.group = group;
    }

    @Override
    public void run() {
        super.run();
        LicenseData data = module.getLicenseData();
        previousEdition = data.getEditionString();
        previousFeatures = data.getFeatures();
        // A null group, or one that matches the current edition and features, changes nothing and
        // is marked as a no-op.
        if (group == null || (group.getEdition().equals(previousEdition) && group.getFeatures().equals(previousFeatures))) {
            setNoOp(true);
        } else {
            data.setGroup(group);
            data.setDirty(true);
        }
    }

    /** The reverse edit: edition and features as they were. */
    @Override
    public UndoableEdit createUndoTask() {
        // A no-op has nothing to reverse.
        if (isNoOp())
            return null;
        return new AbstractTask(true, true) {
            @Override
            public void run() {
                super.run();
                module.getLicenseData().setEditionString(previousEdition);
                module.getLicenseData().setFeatures(previousFeatures);
                module.getLicenseData().setDirty(true);
            }

            @Override
            public UndoableEdit createUndoTask() {
                // Redo builds a fresh command, which records the edition and features current when
                // it runs.
                return new ApplyFeatureGroupCommand(module, group);
            }
        };
    }
}
