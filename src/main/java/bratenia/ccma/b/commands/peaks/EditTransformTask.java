/*
 * Lets the user edit the transform range of one selected window and executes the matching
 * AdjustTransform. create builds a task only when exactly one window is selected. run checks
 * again, under the customizer lock, that this same window is still the single selection before
 * showing the dialog.
 */
package bratenia.ccma.b.commands.peaks;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.dialog2.TransformWindowDialog;
import bratenia.utils.events.FxThreads;
import bratenia.utils.expr.Expression;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.util.TreeSet;

public final class EditTransformTask
extends AbstractTask
{
	// Instance data

	private final MainWindow document;
	private final int windowIndex;
	private AdjustTransform transform;

	// Public methods

	public static final EditTransformTask create(MainWindow document)
	{
		// Returns null when the selection is not exactly one window, so callers must handle a null
		// task; with assertions enabled, the assertion fails first.
		OverlayLinesCustomizer customizer = document.getCustomizer();
		Compound compound = customizer.getCompound();
		Preconditions.checkNotNull(compound);

		TreeSet<Integer> selectedWindows = new TreeSet<Integer>(customizer.getSelectedWindows());
		assert selectedWindows.size() == 1;
		if (selectedWindows.size() != 1)
		{
			Log.log("Edit transform window shouldn't be enabled");
			return null;
		}

		return new EditTransformTask(document, selectedWindows.first().intValue());
	}

	private EditTransformTask(MainWindow document, int windowIndex)
	{
		super(false, false);
		// A negative window index is rejected along with a null document.
		if ((document == null) || (windowIndex < 0))
		{
			throw new IllegalArgumentException("received null argument");
		}

		this.document = document;
		this.windowIndex = windowIndex;
	}

	@Override
	public void run()
	{
		super.run();
		FxThreads.assertFxThread(false);

		OverlayLinesCustomizer customizer = document.getCustomizer();
		String reason = getClass().getName();
		Compound compound = customizer.getCompound();
		Preconditions.checkNotNull(compound);
		try
		{
			customizer.lock(reason);

			// The selection may have changed since create, so the task cancels unless the same
			// single window is still selected.
			TreeSet<Integer> selectedWindows = new TreeSet<Integer>(customizer.getSelectedWindows());
			if (selectedWindows.size() != 1)
			{
				setCancelled(true);
			}
			else
			{
				int selectedWindow = selectedWindows.first().intValue();
				if (selectedWindow != windowIndex)
				{
					setCancelled(true);
				}
			}
			if (! isCancelled())
			{
				TransformWindowDialog dialog = new TransformWindowDialog(document, compound, windowIndex);
				dialog.showAndWait();
				Expression[] range = (Expression[]) dialog.getResult();
				// A null result means the dialog was dismissed.
				if (range == null)
				{
					setCancelled(true);
				}
				else
				{
					// A range from MINIMUM to MAXIMUM, compared by identity, clears all transforms
					// instead of setting one for this window.
					boolean clearAll = ((range[0] == Expression.MINIMUM) && (range[1] == Expression.MAXIMUM));
					transform = clearAll ? AdjustTransform.createClearAll(document) : AdjustTransform.createForPeak(document, compound, windowIndex, range[0], range[1], true);
					document.execute(transform);
				}
			}
		}
		finally
		{
			customizer.unlock(reason);
		}
	}
}
