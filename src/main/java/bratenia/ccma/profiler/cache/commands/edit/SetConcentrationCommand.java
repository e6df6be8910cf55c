/*
 * Supplies the concentration-specific parts of the profile edit from ProfileEditTask: how a
 * compound's concentration is read from and written to a ChannelMap, and how the edit for a map of
 * values is rebuilt for the reverse step. create builds the one-compound edit the table issues,
 * together with its undo and redo menu names.
 */
package bratenia.ccma.profiler.cache.commands.edit;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.profiler.tasks.edit.metaprofile.ProfileEditTask;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Sets concentrations of compounds of the open profile (the table's edit: one compound); undoable.
 */
public class SetConcentrationCommand extends ProfileEditTask<Concentration> {

    protected SetConcentrationCommand(ProfilerApplication context, Map<Compound, Concentration> values, boolean quiet) {
        super(context, values, quiet);
    }

    /**
     * @param manual true when the user typed the value; a fitted value is marked as found by a fit
     */
    public static SetConcentrationCommand create(ProfilerApplication context,
            bratenia.ccma.core.data.compound.ref.CompoundId compound, Concentration concentration, boolean manual) {
        // A typed or unknown value is kept as given; any other is rebuilt from its millimolar
        // amount with the flag set, so a fitted 2.5 mM becomes Concentration.of(2.5, true).
        Concentration value = manual || concentration.isUnknown() ? concentration
                : Concentration.of(concentration.getMillimolar(), true);
        SetConcentrationCommand command = new SetConcentrationCommand(context, ImmutableMap.of(Compound.of(compound), value), false);
        command.setUndoName(Messages.setConcentrationUndoMenuName$);
        command.setRedoName(Messages.setConcentrationRedoMenuName$);
        return command;
    }

    @Override
    protected Concentration read(ChannelMap map, Compound compound) {
        return map.getConcentration(compound);
    }

    @Override
    protected void write(ChannelMap map, Compound compound, Concentration value) {
        map.setConcentration(compound, value);
    }

    @Override
    protected ProfileEditTask<Concentration> reverse(Map<Compound, Concentration> values) {
        // The reverse edit is built with quiet true, while create builds its edit with quiet
        // false.
        return new SetConcentrationCommand(context, values, true);
    }
}
