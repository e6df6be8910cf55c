/*
 * Exports a set of compounds to XCPD files, either by handing them to ExportPrepareCommand as a
 * pack or by writing one file per compound here. The static factories pick the compounds and pack
 * name from the current selection and the active compound set, and the constructor copies them
 * into a sorted set. run first makes those compounds the selection, then either submits the pack
 * command or calls exportAll. exportAll asks for a target path, maps each compound to a file
 * inside a library database operation, confirms overwrites, writes each file while a progress
 * window counts up, and then shows a summary. The selection changes in exportAll are bracketed by
 * beginChange and endChange.
 */
package bratenia.ccma.d.b.a.batch;

import static bratenia.ccma.libman.LibManResources.pluralize;
import static bratenia.ccma.libman.LibManResources.printf;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.messages.CompFiles;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.legacyuuid.BaseCompound;
import bratenia.ccma.legacyuuid.CompoundLibrary;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.refcomps.update.ClearSelectionCommand;
import bratenia.ccma.refcomps.update.ExportPrepareCommand;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.libman.compound.CompoundSelection;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;
import bratenia.utils.gauge.BoundedCounter;
import bratenia.utils.task.AbstractTask;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Exports the selected compounds to one or more files.
 */
public final class ExportCompsCommand extends AbstractTask
{
  private final LibmanTool context;
  
  /**
   * The compounds to export.
   */
  private final SortedSet<Compound> compNames = Sets.newTreeSet();
  
  /**
   * The pack name used when exporting as a pack.
   */
  private final String packName;
  
  /**
   * When true, run delegates to ExportPrepareCommand and writes nothing here, and the constructor
   * then requires a non-null packName.
   */
  private final boolean exportAsPack;
  
  
  /**
   * Returns a new instance configured to export the current selection.  If no compounds are
   * selected, then the entire active compound set is exported.
   */
  public static ExportCompsCommand create(LibmanTool context, boolean exportAsPack)
  {
    checkNotNull(context);
    
    CompoundSelection selection = context.getSelection();
    CompoundSet current = selection.getActiveCompoundSet();
    Set<Compound> allMembers = LibraryDatabase.getCompoundLibrary().findCompounds(current, true);
    Set<Compound> selectedComps = selection.getSelectedCompounds();
    
    String packName;
    // With nothing selected, the whole active set is exported under the set's name. A selection
    // equal to the full membership also keeps that name, and any partial selection gets the
    // generic unknown-pack name.
    if (selectedComps.isEmpty())
    {
      selectedComps = allMembers;
      packName = current.getName();
    }
    else if (selectedComps.equals(allMembers))
    {
      packName = current.getName();
    }
    else
    {
      packName = LibManResources.exportCompUnknownPackName$;
    }
    
    return new ExportCompsCommand(context, selectedComps, packName, exportAsPack);
  }
  
  /**
   * Returns a new instance configured to export all the members of the current compound set.
   */
  public static ExportCompsCommand createForAll(LibmanTool context, boolean exportAsPack)
  {
    CompoundSelection selection = context.getSelection();
    CompoundSet current = selection.getActiveCompoundSet();
    Set<Compound> allMembers = LibraryDatabase.getCompoundLibrary().findCompounds(current, true);
    // Ignores the current selection; an empty active set makes the constructor throw
    // IllegalArgumentException.
    return new ExportCompsCommand(context, allMembers, current.getName(), exportAsPack);
  }
  
  private ExportCompsCommand(LibmanTool context, Set<Compound> compNames, String packName, boolean exportAsPack)
  {
    super(false, false);
    checkNotNull(context);
    checkNotNull(compNames);
    // A pack name is needed only for pack exports, because file exports name each file from its
    // compound.
    checkArgument(!compNames.isEmpty());
    if (exportAsPack)
      checkNotNull(packName);
    
    this.context = context;
    this.compNames.addAll(compNames);
    this.packName = packName;
    this.exportAsPack = exportAsPack;
  }
  
  @Override
  public void run()
  {
    super.run();
    
    // Selects the exported compounds before either path runs, so an empty selection that fell back
    // to all members leaves them all selected.
    context.getSelection().setSelectedCompounds(this.compNames);
    
    if (exportAsPack)
    {
      ExportPrepareCommand update = new ExportPrepareCommand(context, compNames, packName);
      context.submit(update);
    }
    else
    {
      exportAll();
    }
  }
  
  private void exportAll()
  {
    CompoundSelection selection = context.getSelection();
    selection.beginChange(getClass().getName());
    
    // One compound means the user picks a file name; several mean they pick a directory and each
    // file name is derived from its compound (see chooseOutputPath and buildFileMap).
    final boolean singleFileMode = compNames.size() == 1;
    
    // A one-element array so the anonymous Performable can replace the window while the finally
    // block still closes whichever instance ended up there; starting at EMPTY means close needs no
    // null check.
    final DelayedWindow[] dialog = { DelayedWindow.EMPTY };
    
    try
    {
      final Path target = chooseOutputPath();
      
      // chooseOutputPath marks the task cancelled when the chooser is dismissed.
      if (!isCancelled())
      {
        final int[] counts = { 0, 0, 0 }; // success, skipped, failed
        
        boolean ok = LibraryDatabase.getInstance().perform(new LibraryDatabase.Performable()
        {

          @Override
          public boolean perform()
          {
            Map<Compound, Path> fileMap = buildFileMap(target, singleFileMode);
            // Compounds no longer in the library get no map entry, so the difference counts them
            // as skipped; for example 5 compounds with 4 mapped gives skipped = 1.
            counts[1] = compNames.size() - fileMap.size();
            
            // Declining the overwrite prompt cancels the whole command before any file is written.
            setCancelled(!CompFiles.confirmOverwrite(context.getDialog(), fileMap.values().toArray(new Path[0])));
            
            boolean ok = true;
            if (!isCancelled())
            {
              dialog[0] = DelayedWindow.create(LibManResources.exportCompDelayDialogText$, context.getDialog(), DelayedWindow.CloseMode.STOP, true);
              
              LibraryDatabase database = LibraryDatabase.getInstance();
              CompExporter exporter = new CompExporter();
              
              BoundedCounter counter = new BoundedCounter(dialog[0].getGauge(), fileMap.size());
              for (Compound id : fileMap.keySet())
              {
                bratenia.ccma.compound.Compound comp = database.loadCompound(id);
                // A compound that cannot be loaded stops the loop with ok = false, and the
                // selection is then cleared instead of showing a summary. A stop request breaks
                // out with ok still true, so the summary still appears with partial counts.
                if (comp == null)
                {
                  ok = false;
                  break;
                }
                else if (dialog[0].getCancelToken().isStopped())
                {
                  setCancelled(true);
                  break;
                }
                else
                {
                  // A false result from the exporter counts as a failure and the loop goes on to
                  // the next compound.
                  boolean exported = exporter.exportTo(comp, fileMap.get(id));
                  counter.increment();
                  
                  if (exported)
                    ++counts[0];
                  else
                    ++counts[2];
                }
              }
            }
            
            return ok;
          }
          
        }, true);
        
        // Closed before the summary or clear-selection step so the progress window is gone first;
        // the finally block closes it again for the paths that exit early.
        dialog[0].close();
        
        if (!ok)
        {
          // an internal error occurred during export
          context.execute(new ClearSelectionCommand(context));
        }
        else
        {
          showSummary(counts[0], counts[1], counts[2]);
        }
      }
    }
    finally
    {
      dialog[0].close();
      selection.endChange(getClass().getName());
    }
  }
  
  private Path chooseOutputPath()
  {
    String fileName = null;
    
    // A single compound is looked up so its name can pre-fill the save dialog. If the library no
    // longer holds it, IllegalStateException is thrown.
    if (compNames.size() == 1)
    {
      Compound compId = compNames.first();
      BaseCompound comp = (BaseCompound)new BackgroundTask()
      {
        private BaseCompound lookup()
        {
          CompoundLibrary compLib = LibraryDatabase.getCompoundLibrary();
          if (compLib.containsCompound(compId))
            return compLib.getCompound(compId);
          else
            return null;
        }
        
        @Override
        public Object call()
        {
          return lookup();
        }
      }.runAndGet();
      
      if (comp == null)
        throw new IllegalStateException();
      
      fileName = fileNameFor(comp);
    }
    
    FileChooserHelper fileChooser = new FileChooserHelper(context.getUserDirectories(), fileName);
    fileChooser.getExtensionFilters().add(FileChooserHelper.xcpdFilter);
    fileChooser.setSelectedFilter(FileChooserHelper.xcpdFilter);
    
    Path chosen;
    // No suggested file name means several compounds, so a directory is chosen instead of a file.
    if (fileName == null)
      chosen = fileChooser.chooseDirectory(context.getDialog());
    else
      chosen = fileChooser.chooseSaveFile(context.getDialog());
    
    // A null path, meaning the user dismissed the chooser, marks the task cancelled, and exportAll
    // then skips the export.
    setCancelled(chosen == null);
    return chosen;
  }
  
  private Map<Compound, Path> buildFileMap(final Path rootPath, boolean singleFileMode)
  {
    Map<Compound, Path> fileMap = Maps.newHashMap();
    
    if (singleFileMode)
    {
      // The chosen file keeps its name but its extension is forced to the XCPD one, whatever the
      // user typed.
      Path singleFilePath = FileUtils.replaceExtension(rootPath, FileType.XCPD.getExtension());
      fileMap.put(compNames.first(), singleFilePath);
    }
    else
    {
      assert Files.isDirectory(rootPath);
      final CompoundLibrary library = LibraryDatabase.getCompoundLibrary();
      // The library is walked inside FxThreads.runAndWait, so fileMap is complete before the
      // method returns.
      FxThreads.runAndWait(()-> {
        final Set<String> usedFileNames = Sets.newHashSet();
        
        for (Compound compId : compNames)
        {
          if (library.containsCompound(compId))
          {
            BaseCompound comp = library.getCompound(compId);
            // Two compounds whose pulse sequences sanitize to the same name still get distinct
            // file names, because each name is checked against those already used.
            String fileName = FileUtils.uniqueName(fileNameFor(comp), usedFileNames);
            fileMap.put(compId, rootPath.resolve(fileName));
            usedFileNames.add(fileName);
          }
        }
      });
    }
    
    return fileMap;
  }
  
  private void showSummary(int success, int skipped, int failed)
  {
    // Compounds neither exported, skipped nor failed, such as those left when a stop request ends
    // the loop; for example 10 compounds with 6 success, 1 skipped and 1 failed gives absent = 2.
    int absent = compNames.size() - success - skipped - failed;
    
    String msg = ExportPrepareCommand.summarize(success, skipped);
    
    if (absent > 0)
    {
      msg += "\n\n";
      String template = pluralize(LibManResources.exportCompNumSkippedFinishedDialogText$, absent > 1);
      msg += printf(template, absent);
    }
    
    if (failed > 0)
    {
      msg += "\n\n";
      String template = pluralize(LibManResources.exportCompNumFailedFinishedDialogText$, failed > 1);
      msg += printf(template, failed);
    }
    
    // The warning icon is used whenever at least one export failed.
    MessageDialog.showOk(
        context.getDialog(),
        msg,
        LibManResources.exportCompFinishedDialogSummary$,
        failed == 0 ? MessageDialog.INFO_ICON : MessageDialog.WARNING_ICON,
        true);
  }
  
  private String fileNameFor(BaseCompound comp)
  {
    // The file name comes from the compound's pulse sequence, with characters unusable in a file
    // name replaced by '_'.
    String description = FileUtils.sanitizeFileName(comp.getPulseSequence(), '_');
    String fileName = FileUtils.replaceExtension(description, FileType.XCPD.getExtension());
    return fileName;
  }
}
