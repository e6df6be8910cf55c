/*
 * Builds a wizard page of check boxes, one for each given pack whose simulated flag matches this
 * page, and writes the frequencies of the ticked boxes into the import model. The UUIDs of
 * existing compounds are decoded into a map from frequency to major version, so packs already
 * present at the same major version show ticked and locked. Box actions and changes to the model's
 * add-reference or frequency properties all rerun updateWarnings, which sets the model
 * frequencies, the status message and page validity.
 */
package bratenia.ccma.compsetimport;

import static bratenia.ccma.libman.LibManResources.*;

import bratenia.ccma.legacyuuid.LegacyUuidInfo;
import bratenia.ccma.legacyuuid.LegacyUuids;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.step.Wizard;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.utils.ObjectUtils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.TilePane;

/**
 * Step for choosing which of the given reference compound packs are added. Packs whose frequency is already
 * installed with the same major version are shown selected and disabled; the others can be selected by the user.
 */
class ReferenceCompsStep extends WizardPage
{
    /**
     * Maps each box to the frequency it would add, or to null when that pack is already installed;
     * the linked map keeps the boxes in creation order, which is also their tile order.
     */
    private final Map<CheckBox, Integer> checkBoxIndices = Maps.newLinkedHashMap();
    /**
     * Also gates updateWarnings, which writes into the model only when the model's simulated
     * choice equals this flag.
     */
    private final boolean simulated;
    private StateListener selectionListener;

    ReferenceCompsStep(final Set<RefCompPack> refComps, final boolean simulated, final Wizard wizard)
    {
        super(
                simulated ? "chooseSimRefCompsStep" : "chooseRefCompsStep",
                wizard,
                printf(
                        addCompsWiz2aSummary$,
                        simulated ? addCompsWiz2aSimulatedTxt$ : ""
                )
        );

        this.simulated = simulated;

        // Major version of the existing reference compounds, by frequency
        final Map<Integer, Integer> refCompMap = new HashMap<>();
        // When several existing UUIDs share a frequency, the one seen last overwrites the earlier
        // entry; UUIDs that fromUuid can't decode are left out.
        for (final UUID uuid : (Set<UUID>) ((ImportWizardModel) getWizard().getResult()).getExistingCompounds())
        {
            final LegacyUuidInfo info = LegacyUuidInfo.fromUuid(uuid);
            if (info != null)
                refCompMap.put(info.frequency(), info.major());
        }

        // Packs of the other kind are filtered out, and a pack whose UUID can't be decoded gets no
        // box at all.
        refComps
            .stream()
            .filter(compound -> compound.simulated == simulated)
            .forEach(
                    compound ->
                    {
                        final LegacyUuidInfo info = LegacyUuidInfo.fromUuid(compound.uuid);
                        if (info != null)
                        {
                            final String text = LegacyUuids.formatRefCompsName(compound.frequency, info.major());
                            final CheckBox checkBox = new CheckBox(text);

                            // A pack whose frequency is already there with the same major version
                            // can't be chosen again.
                            final boolean importChoice = ObjectUtils.equal(
                                    refCompMap.get(compound.frequency),
                                    info.major()
                            );

                            // A frequency missing from the map looks up as null and so never
                            // matches. Example: an existing 600 at major 2 and a pack at 600 major
                            // 2 give null, a ticked and disabled box; the same pack at major 3
                            // keeps 600 and stays enabled and unticked.
                            final Integer freq = importChoice ? null : compound.frequency;
                            checkBoxIndices.put(checkBox, freq);
                            checkBox.setDisable(freq == null);
                            checkBox.setSelected(freq == null);
                        }
                    }
            );

        setStepTitle(null);
        // The closing updateWarnings pushes the initially ticked frequencies into the model and
        // sets the first message and validity before the user acts.
        bindCheckBoxes();
        buildPane();
        updateWarnings();
    }

    private void buildPane()
    {
        final TilePane tilePane = new TilePane(UiScale.scale(2.5D), UiScale.scale(1.5D));
        tilePane.setTileAlignment(Pos.BASELINE_LEFT);
        tilePane.setPrefColumns(2);

        tilePane.getChildren().addAll(checkBoxIndices.keySet());
        tilePane.setPadding(new Insets(UiScale.scale(0.75D), UiScale.scale(1D), UiScale.scale(0.75D), UiScale.scale(1D)));

        // The simulated text with its first letter capitalised, for use in the group label.
        final String capitalised = addCompsWiz2aSimulatedTxt$.substring(0, 1).toUpperCase() +
                addCompsWiz2aSimulatedTxt$.substring(1, addCompsWiz2aSimulatedTxt$.length());

        // The label gets the capitalised simulated text only on the simulated page; a text such as
        // abc would show as Abc.
        getChildren().add(
                new GroupPane(
                        printf(
                                addCompsWiz2aRefCompsLabel$,
                                simulated ? capitalised : ""
                        ),
                        tilePane
                )
        );
    }

    @Override
    protected void onWizardDisposed()
    {
        // Stops box clicks and model changes from running updateWarnings, and so writing into the
        // model, after the wizard is gone.
        unbindCheckBoxes();
    }

    private void bindCheckBoxes()
    {
        final ImportWizardModel result = (ImportWizardModel) getWizard().getResult();
        final ActionHandler handler = event -> updateWarnings();

        // Set/update reference frequencies
        for (final CheckBox checkBox : checkBoxIndices.keySet())
            checkBox.setOnAction(handler);

        selectionListener = state -> updateWarnings();
        result.addListener(
                selectionListener,
                ImportWizardModel.Property.ADD_REF_COMPS,
                ImportWizardModel.Property.REF_FREQS_MHZ
        );
    }

    private void unbindCheckBoxes()
    {
        for (final CheckBox checkBox : checkBoxIndices.keySet())
            checkBox.setOnAction(null);
        ((ImportWizardModel) getWizard().getResult()).removeListener(selectionListener);
    }

    private void updateWarnings()
    {
        final ImportWizardModel result = (ImportWizardModel) getWizard().getResult();
        final Set refFrequencies = Sets.newHashSet();
        int enabledBoxCount = 0;

        // Whether all packs are already installed
        boolean allChecked = true;

        // Collect the frequencies of the selected packs that are not installed yet.
        for (final CheckBox checkBox : checkBoxIndices.keySet())
        {
            // Stays true only if every box maps to null, so a page with no boxes also counts as
            // all installed and shows the info message.
            allChecked &= checkBoxIndices.get(checkBox) == null;
            if (checkBox.isSelected())
            {
                // Counts every ticked box, including installed locked ones, so installed packs
                // count toward the more-than-two warning.
                enabledBoxCount++;
                if (checkBoxIndices.get(checkBox) != null)
                {
                    final int frequency = checkBoxIndices.get(checkBox);
                    refFrequencies.add(frequency);
                }
                else
                {
                    // A selected box without a frequency is an installed, disabled one
                    assert checkBox.isDisable();
                }
            }
        }

        // Set the user's frequency selections for reference compound packs
        if (result.isAddRefComps() && simulated == result.isRefSimulated())
            result.setRefFrequencies(refFrequencies);

        // Any overlap between the new frequencies and the installed packs gives the removal
        // warning, which outranks every other message.
        final boolean installedRefCompErr = !Sets.intersection(refFrequencies, LegacyUuids.getInstalledPacks(true)).isEmpty();
        // Example: two installed locked boxes plus one ticked new one count 3, so the warning
        // shows when the model adds this page's kind and already holds reference compounds.
        final boolean tooManyRefCompsWarn = enabledBoxCount > 2
                && result.isAddRefComps()
                && simulated == result.isRefSimulated()
                && !result.getRefCompounds().isEmpty();

        // Messages are tried in order: installed overlap, too many packs, all installed; otherwise
        // the step data is cleared.
        if (installedRefCompErr)
        {
            final String refCompsName = printf(
                    addCompsWiz2ARefCompsRemovalWarning$,
                    simulated ? addCompsWiz2aSimulatedTxt$ : ""
            );
            setStepState(refCompsName, StatusLevel.WARN);
        }
        else if (tooManyRefCompsWarn)
        {
            setStepState(addCompsWiz2aRefCompsTooManyWarning$, StatusLevel.WARN);
        }
        else if (allChecked)
        {
            final String refCompsName = printf(
                    addCompsWiz2aRefCompsAllInstalledInfo$,
                    simulated ? addCompsWiz2aSimulatedTxt$ : ""
            );

            setStepState(refCompsName, StatusLevel.INFO);
        }
        else
        {
            setStepData(null);
        }

        // Valid once reference compounds are chosen for this kind of pack
        final boolean enableWiz = (result.isAddRefComps() && simulated == result.isRefSimulated() && !result.getRefCompounds().isEmpty());
        // Validity reads the model's reference compounds rather than the boxes, and is false
        // whenever the model adds the other kind or no reference packs.
        setValid(enableWiz);
    }
}
