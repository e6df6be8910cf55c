/*
 * Replaces the overlay's compound with a set of compound details as an undoable task, taking them
 * either from a CompoundDialog or from a compound passed in. run() brackets its work with
 * beginChange/endChange on the overlay and shows the dialog only when no details were given. It
 * then keeps a copy of the current compound and queues the swap to the new details on the
 * application thread. copy() builds the reverse edit from that copy, so it expects a non-silent
 * run to have happened first.
 */
package bratenia.ccma.b.commands;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.CompoundTypes;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound.details.CompoundDialog;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

public final class ComputeDetailsCommand extends AbstractTask
{
    private final MainWindow document;
    /**
     * Passed to the dialog; the one-argument constructor opens it read-only.
     */
    private final boolean readOnly;
    /**
     * Details to apply; null makes run() ask the user through the dialog.
     */
    private Compound details = null;
    /**
     * Copy of the compound that was current before the details were applied; copy() uses it to put
     * that compound back.
     */
    private Compound detailsCopy = null;

    public ComputeDetailsCommand(final MainWindow document)
    {
        this(document, null, true, false);
    }

    public ComputeDetailsCommand(final MainWindow document, final boolean readOnly)
    {
        this(document, null, readOnly, false);
    }

    /**
     * Skips the dialog and applies the given details directly.
     */
    public ComputeDetailsCommand(final MainWindow document, final Compound details)
    {
        this(document, details, false, false);
    }

    private ComputeDetailsCommand(final MainWindow document, final Compound details, final boolean readOnly, final boolean redo)
    {
        super(false, true, redo);

        Preconditions.checkNotNull(document);

        setUndoName(Messages.compDetailsUndoMenuName);
        setRedoName(Messages.compDetailsRedoMenuName);

        this.document = document;
        this.details = details;
        this.readOnly = readOnly;
    }

    @Override
    public void run()
    {
        super.run();
        FxThreads.setBusy(false);

        final String clazz = this.getClass().getName();
        final OverlayLinesCustomizer over = this.document.getOverlayCustomizer();

        try
        {
            // The finally block's endChange closes this change even when the dialog or the apply
            // step throws.
            over.beginChange(clazz);
            if (this.details == null)
            {
                final CompoundDialog dlg = new CompoundDialog(this.document, this.readOnly);
                dlg.show();
                if (dlg.isCancelled())
                {
                    setCancelled(true);
                }
                else
                {
                    this.details = (Compound) dlg.getResult();

                    // Choosing any type other than the default turns off forced compound details
                    // on the overlay.
                    if (!ObjectUtils.equal(CompoundTypes.DEFAULT_TYPE, this.details.getType()))
                    {
                        over.setForceCompDetails(false);
                    }
                }
            }

            if (!isSilent())
            {
                assert this.details != null;
                final Compound compound = over.getCompound();
                assert compound != null;

                // Taken before the swap is queued, so the copy holds the compound as it was before
                // this edit.
                this.detailsCopy = new Compound(compound);

                FxThreads.runLater(() -> {
                    over.setCompound(this.details);
                    over.setDirty(true);
                });
            }

        }
        finally
        {
            over.endChange(clazz);
        }

    } // run

    @Override
    public UndoableEdit copy()
    {
        assert this.detailsCopy != null;
        return new ComputeDetailsCommand(this.document, this.detailsCopy, this.readOnly, !isUndoing());
    }
}
