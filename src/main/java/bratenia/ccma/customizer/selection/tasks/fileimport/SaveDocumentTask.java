package bratenia.ccma.customizer.selection.tasks.fileimport;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.document.state.DocumentWriteTask;

import java.nio.file.Path;

/** Writes the Compound Builder's compound to its .xcpd file, or to another file (see the base). */
public final class SaveDocumentTask extends DocumentWriteTask<OverlayLinesCustomizer, Compound>
{
    public SaveDocumentTask(final MainWindow window)
    {
        this(window, null);
    }

    /**
     * @param target the file to save to instead of the document's own, or null
     */
    public SaveDocumentTask(final MainWindow window, final Path target)
    {
        super(window, target, window::getCustomizer, OverlayLinesCustomizer::getCompound, Compound::new,
            (compound, path) -> new CompExporter().exportTo(compound, path));
    }

    /** A save (not the autosave) records its own time, which the details show as Last saved. */
    @Override
    protected boolean save()
    {
        final Compound compound = getContent();
        if (compound != null)
        {
            compound.setTimestamp(System.currentTimeMillis());
        }
        return super.save();
    }
}
