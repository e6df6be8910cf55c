/*
 * Edits one line-broadening effect of the processor's spectral axis inside an indexed modulet. A
 * non-negative index starts from the existing effect at that position in the axis's effect
 * history. A negative index starts from a new effect of width 0.5 over the axis's spectral width.
 * The tab owns a BroadeningConstantPane, which it returns as its selection view, reloads when the
 * target changes and detaches on reset. Accepting records an AddLineBroadeningEffectCommand as the
 * undo action.
 */
package bratenia.ccma.g.f.broadening;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.LineBroadening;
import bratenia.ccma.effectcommand.AddLineBroadeningEffectCommand;
import bratenia.ccma.modulet.BroadeningView;
import bratenia.ccma.modulet.IndexedModulet;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

/**
 * Project processor line broadening tab.
 *
 */
public class BroadeningTab extends IndexedModulet<LineBroadening>
{
    /** Fields ***************************************************************************************************************************/

    private final ProcessorController project;
    private final BroadeningConstantPane pane;                              // preview/UI pane

    /** Constructors *********************************************************************************************************************/

    public BroadeningTab(final ProcessorController project, final int effectIndex)
    {
        // initialEffect is static and takes the axis as an argument because it runs inside the
        // super call, before any field of this instance is set.
        super(project, initialEffect(project.getProcessorSettings().getSpectralAxis(), effectIndex), ProcessorMessages.moduletLBroadeningModelName$, effectIndex);

        this.project = project;

        Preconditions.checkNotNull(project.getProcessorSettings().getSpectralAxis());
        // The pane is built in BackgroundTask.compute, and the value returned by execute becomes
        // the final pane field.
        this.pane = new BackgroundTask<BroadeningConstantPane>()
        {
            @Override
            public BroadeningConstantPane compute()
            {
                return createPane();
            }
            public BroadeningConstantPane createPane()
            {
                return new BroadeningConstantPane(BroadeningTab.this);
            }
        }.execute();
    }

    private static LineBroadening initialEffect(final SpectralAxis axis, final int effectIndex)
    {
        LineBroadening effect;
        // For example, index -1 gives a fresh LineBroadening(0.5, spectralWidth), while index 2
        // reuses the third history entry.
        if (effectIndex >= 0)
        {
            // The history entry at this index must be a LineBroadening, or the cast throws.
            effect = (LineBroadening) axis.getEffectHistory().get(effectIndex);
        }
        else
        {
            effect = new LineBroadening(0.5, axis.getSpectralWidth()); 
        }
        return effect;
    }

    /** Methods **************************************************************************************************************************/

    @Override
    protected void resetState()
    {
        // The pane is detached first so its text and action listeners are gone before the
        // superclass resets the tab state.
        this.pane.detach();
        super.resetState();
    }

    protected BroadeningConstantPane getPane()
    {
        return this.pane;
    }

    @Override
    protected void onAccepted(final String message)
    {
        final LineBroadening effect = getTarget();
        // The superclass receives the effect's own description instead of the incoming message.
        super.onAccepted(effect.describe());
        assert !effect.isComplex();
        // The undo action holds the project, the accepted effect and the result of finish().
        this.setUndoAction(new AddLineBroadeningEffectCommand(this.project, effect, finish()));
    }

    @Override
    protected void onTargetChanged()
    {
        FxThreads.setActive(true);
        // Refills the number field from the new target and recomputes the error status and button
        // state.
        this.pane.loadConstant();
    }

    @Override
    protected BroadeningView createSelection()
    {
        return getPane();
    }
}
