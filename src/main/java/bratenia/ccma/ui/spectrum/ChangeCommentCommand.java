package bratenia.ccma.ui.spectrum;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.graph.view.GraphView;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;

/**
 * Undoable task that changes the comment of a {@link GraphView}'s {@link Spectrum}.
 */
public final class ChangeCommentCommand extends AbstractTask
{
	private final GraphView document;
	private final String commentText;
	private String oldComment;
/**
 * Creates a new instance.
 *
 * @param document
 * Graphics document whose Spectrum's comment needs to be changed.
 *
 * @param commentText
 * The comment String to set into the {@link Spectrum}, or {@code null} for empty comment.
 */
	public
		ChangeCommentCommand(GraphView document, String commentText)
	{
		// Any access to the spectrum goes through the FX thread, so run() first asks to wait for
		// it.
		super(true, true);
		Preconditions.checkNotNull(document);

		setUndoName(CommonMessages.changeCommentUndoMenuName$);
		setRedoName(CommonMessages.changeCommentRedoMenuName$);

		this.document = document;
		this.commentText = commentText == null ? "" : commentText;
	}	// end of constructor
/**
 * Sets the new comment, or marks this task as a no-op if the comment is unchanged.
 */
	@Override
	public void
		run()
	{
		super.run();

		FxThreads.setWaitForFx(true);
		GraphState model = document.getGraphModelProvider();
		Spectrum spectrum = model.getSpectrum();
		assert spectrum != null; // No null Spectra presently allowed
		oldComment = spectrum.getComment();
		// An equal comment marks the task as a no-op. The model is not marked dirty, and the undo
		// edit created from it is not undoable.
		if (oldComment.equals(commentText))
			setNoOp(true);
		else
		{
			spectrum.setComment(commentText);
			model.setDirty(true);
		}
	}	// end of run()
/**
 * Overrides to return the inverse command.
 */
	@Override
	public UndoableEdit
		createUndoableEdit()
	{
		// The inverse command restores the comment read in run(), so createUndoableEdit() is valid
		// only after run().
		AbstractTask editCommand = new ChangeCommentCommand(document, oldComment);
		editCommand.setUndoable(!isNoOp());
		return editCommand;
	}
}	// end of class ChangeCommentCommand
