/*
 * Defines the processor window's menu actions; each one wraps a command built against the
 * processor controller and hands it to processor.execute when fired. After field initialisation,
 * the constructor records every public MenuAction field that is not in the shared exclusion set,
 * then listens for profiler activation changes. updateState runs on the JavaFX thread: it lets the
 * base class update first, then enables each group of actions from the current settings, and
 * finally disables the recorded actions whenever a modulet is installed. detach removes the
 * activation listener before the base class detaches.
 */
package bratenia.ccma.processor;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.activation.ApplicationListener;
import bratenia.ccma.application.services.args.Arguments;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.common.module.ui.ModuleMenu;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.processor.ui.actions.ExitProcessorAction;
import bratenia.ccma.processor.ui.actions.SendToProfilerAction;
import bratenia.ccma.batch.BatchConvertAction;
import bratenia.ccma.batch.BatchProcessor;
import bratenia.ccma.batch.JcampExporter;
import bratenia.ccma.export.trace.ExportTraceAction;
import bratenia.ccma.processor.ui.actions.debug.ShowConverterLogAction;
import bratenia.ccma.processor.ui.actions.file.CloseFileCommand;
import bratenia.ccma.processor.ui.actions.file.OpenFileCommand;
import bratenia.ccma.processor.ui.actions.file.SaveFileCommand;
import bratenia.ccma.processor.ui.actions.modulet.csi.InstallCsiCommand;
import bratenia.ccma.processor.ui.actions.modulet.customcsi.InstallCustomCsiCommand;
import bratenia.ccma.effectcommand.AddReverseEffectCommand;
import bratenia.ccma.effectcommand.ClearEffectCommand;
import bratenia.ccma.effectcommand.EffectDispatchCommand;
import bratenia.ccma.effectcommand.EditBaselineCorrectionCommand;
import bratenia.ccma.effectcommand.EditLineBroadeningCommand;
import bratenia.ccma.effectcommand.InstallEditModuleCommand;
import bratenia.ccma.effectcommand.EditRegionDeletionCommand;
import bratenia.ccma.effectcommand.InstallScModuleCommand;
import bratenia.ccma.processor.ui.actions.modulet.ph.InstallPhCommand;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Set;

public final class ProcessorMenu extends ModuleMenu {
	
	/**
	 * Assigned in the constructor only after super(processor) and all field initialisers have run;
	 * the action handlers read it when fired, not when built.
	 */
	private ProcessorController processor = null;
	
	/**
	 * Each handler is cast to the raw EventHandler type and builds a new command on every firing,
	 * so no command instance is reused.
	 */
	public final MenuAction openAction = MenuActionBuilder.create()
		.name(ProcessorMessages.openSpectrumOpenActionName$)
		.icon("/graphics/icons/common/24x24/open.png")
		.hotKey(ProcessorMessages.openSpectrumOpenActionHotKey$)
		.onAction((javafx.event.EventHandler) event -> {
			// Passes an empty Arguments, unlike the files pane, which supplies the path and the
			// preserve options.
			processor.execute(new OpenFileCommand(processor, new Arguments()));
		})
		.build();
        
        public final MenuAction closeAction = MenuActionBuilder.create()
		.name(ProcessorMessages.closeSpectrumActionName$)
		.icon("/graphics/icons/common/24x24/folder.closed.png")
		.hotKey(ProcessorMessages.closeSpectrumActionHotKey$)
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new CloseFileCommand(processor, true));
		})
		.build();
        
        public final MenuAction saveAction = MenuActionBuilder.create()
		.name(ProcessorMessages.saveCNXFileSaveActionName$)
		.icon("/graphics/icons/common/24x24/save.png")
		.hotKey(ProcessorMessages.saveCNXFileSaveActionHotKey$)
		.onAction((javafx.event.EventHandler) event -> {
			// SaveFileCommand gets false here and true for Save As; that flag is the only
			// difference between the two handlers.
			processor.execute(new SaveFileCommand(processor, false));
		})
		.build();
        
        public final MenuAction saveAsAction = MenuActionBuilder.create()
		.name(ProcessorMessages.saveCNXFileSaveAsActionName$)
		.icon("/graphics/icons/common/24x24/save.as.png")
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new SaveFileCommand(processor, true));
		})
		.build();
        
        /**
         * Enabled only while the profiler module is activated, which is why the activation
         * listener triggers updateState.
         */
        public final MenuAction sendToProfilerAction = MenuActionBuilder.create()
		.name(ProcessorMessages.printf(
			ProcessorMessages.sendToProfilerActionName$, 
			ModuleId.PROFILER.getName()))
		.icon("/graphics/icons/processor/24x24/send.to.profiler.png")
		.hotKey(ProcessorMessages.sendToProfilerActionHotKey$)
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new SendToProfilerAction(processor));
		})
		.build();
        
	public final MenuAction exitAction = MenuActionBuilder.create()
		.name(ProcessorMessages.exitProcessorActionName$)
		.icon("/graphics/icons/common/24x24/exit.png")
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new ExitProcessorAction(processor));
		})
		.build();
        
        public final MenuAction exportJCampAction = MenuActionBuilder.create()
		.name(ProcessorMessages.exportJCampActionName$)
		.icon("/graphics/icons/processor/24x24/export.jcamp.png")
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new JcampExporter(processor));
		})
		.build();
    
        
	/**
	 * The install actions below take their label text and icon from the matching EffectType, so
	 * renaming an effect type changes both.
	 */
	public final MenuAction installPhasingAction = MenuActionBuilder.create()
		.name(ProcessorMessages.printf(
			ProcessorMessages.installPhasingModuletActionName$, 
			EffectType.PHASING.getName()))
		.icon(EffectType.PHASING.getIconPath())
		.hotKey(ProcessorMessages.installPhasingModuletActionHotKey$)
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new InstallEditModuleCommand(processor, -1));
		})
		.build();
		
	public final MenuAction installBaselineAction = MenuActionBuilder.create()
		.name(ProcessorMessages.printf(
			ProcessorMessages.installBCModuletActionName$, 
			EffectType.BASELINE_CORRECTION.getName()))
		.icon(EffectType.BASELINE_CORRECTION.getIconPath())
		.hotKey(ProcessorMessages.installBCModuletActionHotKey$)
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new EditBaselineCorrectionCommand(processor, -1));
		})
		.build();
        
        public final MenuAction installShimAction = MenuActionBuilder.create()
		.name(ProcessorMessages.printf(
			ProcessorMessages.installSCModuletActionName$, 
			EffectType.SHIM_CORRECTION.getName()))
		.icon(EffectType.SHIM_CORRECTION.getIconPath())
		.hotKey(ProcessorMessages.installSCModuletActionHotKey$)
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new InstallScModuleCommand(processor, -1));
		})
		.build();
        
        
        
	public final MenuAction installLineBroadeningAction = MenuActionBuilder.create()
		.name(ProcessorMessages.printf(
			ProcessorMessages.installLBModuletActionName$, 
			EffectType.LINE_BROADENING.getName()))
		.icon(EffectType.LINE_BROADENING.getIconPath())
		.hotKey(ProcessorMessages.installLBModuletActionHotKey$)
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new EditLineBroadeningCommand(processor, -1));
		})
		.build();

	public final MenuAction installRegionDeletionAction = MenuActionBuilder.create()
		.name(ProcessorMessages.printf(
			ProcessorMessages.installRDModuletActionName$, 
			EffectType.REGION_DELETION.getName()))
		.icon(EffectType.REGION_DELETION.getIconPath())
		.hotKey(ProcessorMessages.installRDModuletActionHotKey$)
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new EditRegionDeletionCommand(processor, -1));
		})
		.build();
        
        public final MenuAction reverseEffectAction = MenuActionBuilder.create()
		.name(EffectType.REVERSE.getName())
		.icon(EffectType.REVERSE.getIconPath())
		.hotKey(ProcessorMessages.addReverseEffectActionHotKey$)
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new AddReverseEffectCommand(processor));
		})
		.build();
        
        public final MenuAction installCsiAction = MenuActionBuilder.create()
		.name(ProcessorMessages.installCSIModuletActionName$)
		.icon("/graphics/icons/processor/24x24/calibrate.csi.png")
		.hotKey(ProcessorMessages.installCSIModuletActionHotkey$)
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new InstallCsiCommand(processor));
		})
		.build();
        
        public final MenuAction installPhAction = MenuActionBuilder.create()
		.name(ProcessorMessages.installPhModuletActionName$)
		.icon("/graphics/icons/processor/24x24/calibrate.ph.png")
		.hotKey(ProcessorMessages.installPhModuletActionHotkey$)
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new InstallPhCommand(processor));
		})
		.build();
        
        
        public final MenuAction installCustomCsiAction = MenuActionBuilder.create()
		.name(ProcessorMessages.installCCSIModuletActionName$)
		.icon("/graphics/icons/processor/24x24/custom.csi.png")
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new InstallCustomCsiCommand(processor));
		})
		.build();
        
        /**
         * The batch actions are set enabled on every update regardless of the spectrum, but the
         * modulet disable pass can still disable them because they are not in the exclusion set.
         */
        public final MenuAction batchConvertAction = MenuActionBuilder.create()
		.name(ProcessorMessages.batchConvertActionName$)
		.icon("/graphics/icons/processor/24x24/batch.conversion.png")
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new BatchConvertAction(processor));
		})
		.build();
	
        public final MenuAction batchProcessAction = MenuActionBuilder.create()
		.name(ProcessorMessages.batchProcessActionName$)
		.icon("/graphics/icons/processor/24x24/batch.process.png")
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new BatchProcessor(processor));
		})
		.build();
	
        
       public final MenuAction showConverterLogAction = MenuActionBuilder.create()
		.name(ProcessorMessages.showConverterLogActionName$)
		.icon("/graphics/icons/common/24x24/debug.red.png")
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new ShowConverterLogAction(processor));
		})
		.build();
        
        
       public final MenuAction exportFreqTraceAction = MenuActionBuilder.create()
		.name(ProcessorMessages.exportFreqTraceActionName$)
		.icon("/graphics/icons/common/24x24/debug.yellow.png")
		.onAction((javafx.event.EventHandler) event -> {
			// ExportTraceAction gets false for the frequency trace and true for the time trace;
			// the two actions differ only in that flag, their label and their icon.
			processor.execute(new ExportTraceAction(processor, false));
		})
		.build();
       
       
       public final MenuAction exportTimeTraceAction = MenuActionBuilder.create()
		.name(ProcessorMessages.exportTimeTraceActionName$)
		.icon("/graphics/icons/common/24x24/debug.green.png")
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new ExportTraceAction(processor, true));
		})
		.build();
        
       
        public final MenuAction editEffectAction = MenuActionBuilder.create()
		.name(ProcessorMessages.editEffectActionName$)
		.icon("/graphics/icons/processor/24x24/edit.effect.png")
		.toolTip(ProcessorMessages.editEffectActionToolTip$)
		.onAction((javafx.event.EventHandler) event -> {
			// Enablement also asks EffectDispatchCommand.isApplicable; see updateAnalysisActions.
			processor.execute(new EffectDispatchCommand(processor));
		})
		.build();
        
       
        public final MenuAction clearEffectAction = MenuActionBuilder.create()
		.name(ProcessorMessages.clearEffectActionName$)
		.icon("/graphics/icons/processor/24x24/clear.effect.png")
		.toolTip(ProcessorMessages.clearEffectActionToolTip$)
		.onAction((javafx.event.EventHandler) event -> {
			processor.execute(new ClearEffectCommand(processor));
		})
		.build();
        
        

        
        
	/**
	 * Filled once in the constructor and only read afterwards; holds the actions that updateState
	 * forces disabled while a modulet is installed.
	 */
	private final Set disabledActions = Sets.newHashSet();
	/**
	 * Kept so that detach can remove the exact instance that was registered.
	 */
	private ApplicationListener appListener = null;

	public ProcessorMenu(final ProcessorController processor) {
		super(processor);
		this.processor = processor;
		// The check runs after the base constructor has already received the controller, so it
		// guards only this class's own use of it.
		Preconditions.checkNotNull(this.processor);

		// Must come after field initialisation, which Java completes before this body runs, so
		// every action field is already built when reflection reads it.
		collectDisabledActions();
		registerAppListener();
	}

	@Override
	public void detach() {
		// Removing the listener before the base class detaches means the shared ActivationDialogs
		// instance no longer holds a reference to this menu afterwards.
		unregisterAppListener();
		super.detach();
	}

	private void registerAppListener() {
		// Only profiler activation changes matter, because sendToProfilerAction's enabled state
		// depends on whether that module is activated; changes to other modules are ignored.
		appListener = new ApplicationListener() {
			@Override
			public void moduleDeactivated(ModuleId moduleId) {
				if (moduleId == ModuleId.PROFILER)
					updateState();
			}

			@Override
			public void moduleActivated(ModuleId moduleId) {
				if (moduleId == ModuleId.PROFILER)
					updateState();
			}
		};

		ActivationDialogs.getInstance().addListener(appListener);
	}

	/** The window's fine-tune toggle, on while the control key is held (as in the phasing tab's fine mode). */
	public javafx.beans.property.ReadOnlyBooleanProperty fineTuneToggleProperty() {
		// Exposes the modifier tracker's control-down property directly; no copy is made here.
		return processor.getModifierTracker().controlDownProperty();
	}

	private void unregisterAppListener() {
		ActivationDialogs.getInstance().removeListener(appListener);
	}

	@Override
	protected void updateState() {
		// Checks the calling thread against the JavaFX thread before any action state is touched.
		FxThreads.checkFxThread(true);
		// The base-class update runs first, so the per-group enablement below and the modulet pass
		// after it have the last word.
		super.updateState();

		// update menu actions
		updateFileActions();
		// The group methods set disjoint sets of actions, so their order among themselves does not
		// matter; only the disable pass must come after all of them.
		updateReserved();
		updateModuletActions();
		updateCalibrationActions();
		updateConverterActions();
		updateAnalysisActions();

		// disable any action that's not safe if a modulet is installed on the current spectrum
		boolean moduletInstalled = processor.getProcessorSettings().isModuletInstalled();

		// The raw set is cast to a typed iterator; collectDisabledActions only ever adds
		// MenuAction instances, so each cast element holds.
		Iterator<MenuAction> iter = (Iterator<MenuAction>) disabledActions.iterator();
		while (iter.hasNext()) {
			// Example: with a spectrum loaded and a modulet installed, updateFileActions has just
			// enabled openAction, but openAction is in disabledActions, so this pass disables it;
			// the excluded shared actions are left untouched.
			MenuAction action = iter.next();
			// Uses setDisable with the current disable flag OR'd in, so an action that is already
			// disabled stays disabled.
			action.setDisable(action.isDisable() || moduletInstalled);
		}
	}
    
    /**
     * Guava's ImmutableSet.of, used below, rejects null elements, so every listed shared action
     * must already be non-null when this runs, or construction fails.
     */
    private void collectDisabledActions() {
    	// actions that remain available while a modulet is installed
		Set excluded = ImmutableSet.of(sharedAction22, sharedAction23, sharedAction13, sharedAction21, sharedAction20, sharedAction12,
			sharedAction3, sharedAction4, sharedAction5, sharedAction6, sharedAction7, sharedAction8, sharedAction9,
			sharedAction1, sharedAction2, sharedAction10, sharedAction11, sharedAction14,
			sharedAction15, sharedAction16, sharedAction17, sharedAction18, sharedAction19,
			sharedAction24, sharedAction25);

    	// collect actions that shouldn't be performed while a modulet is installed on the current spectrum
    	Field[] fields = this.getClass().getFields();
    	// getFields returns only public fields, inherited ones included, so private fields such as
    	// processor and disabledActions are never considered; a new action is collected only if it
    	// is declared public.
    	for (Field field : fields) {
    		// A reflection failure is logged for that field and the loop continues, so one bad
    		// field leaves the others collected.
    		try {
    			Object value = field.get(this);
    			if (value instanceof MenuAction) {
    				MenuAction action = (MenuAction) value;
    				// Membership uses the set's equality test; an action not in the exclusion set
    				// is added, and adding the same instance twice has no effect.
    				if (excluded.contains(action) == false)
    					disabledActions.add(action);
    		    }
    		} catch (Exception e) {
    			Log.log("WARNING: error encountered populating modulet disabled actions");
			}
    	}
    }

	private void updateFileActions() {
		OverlayLinesProcessor settings = processor.getProcessorSettings();
		SpectralAxis axis = settings.getAxis();
		boolean readOnly = settings.isReadOnly();
		boolean spectrumLoaded = settings.isSpectrumLoaded();
		// An axis is required as well as a loaded spectrum, so a loaded spectrum with a null axis
		// leaves every spectrum-dependent action disabled.
		boolean spectrumAvailable = spectrumLoaded && axis != null;

		// Open, exit and the batch actions need no spectrum.
		openAction.setEnabled(true);
		// Example: a spectrum that is available, modified and writable enables save; if it is
		// unmodified, save is disabled while saveAs stays enabled; if it is read-only, both are
		// disabled.
		saveAction.setEnabled(spectrumAvailable && settings.isModified() && (readOnly == false));
		saveAsAction.setEnabled(spectrumAvailable && (readOnly == false));
		closeAction.setEnabled(spectrumAvailable);
		// Asks ActivationDialogs on each update, so the profiler listener only has to trigger
		// updateState.
		sendToProfilerAction.setEnabled(spectrumAvailable && ActivationDialogs.getInstance().isActivated(ModuleId.PROFILER));
		exitAction.setEnabled(true);
		exportJCampAction.setEnabled(spectrumAvailable);
	}

	private void updateReserved() {
	}

	private void updateModuletActions() {
		OverlayLinesProcessor settings = processor.getProcessorSettings();
		SpectralAxis axis = settings.getAxis();
		boolean spectrumAvailable = settings.isSpectrumLoaded() && axis != null;

		// Every install action here depends only on spectrum availability; modulet state is
		// applied later by updateState's disable pass.
		installPhasingAction.setEnabled(spectrumAvailable);
		
		installBaselineAction.setEnabled(spectrumAvailable);
                installShimAction.setEnabled(spectrumAvailable);
		installLineBroadeningAction.setEnabled(spectrumAvailable);
		installRegionDeletionAction.setEnabled(spectrumAvailable);
		
		reverseEffectAction.setEnabled(spectrumAvailable);
	}	

	
	private void updateCalibrationActions() {
		OverlayLinesProcessor settings = processor.getProcessorSettings();
		SpectralAxis axis = settings.getAxis();
		boolean loaded = settings.isSpectrumLoaded();
		boolean spectrumAvailable = loaded && (axis != null);

		// The calibration installers follow the same availability rule as the effect installers.
		installCsiAction.setEnabled(spectrumAvailable);
		installPhAction.setEnabled(spectrumAvailable);
		installCustomCsiAction.setEnabled(spectrumAvailable);
	
		// The batch actions do not depend on the current spectrum.
		batchConvertAction.setEnabled(true);
		batchProcessAction.setEnabled(true);
	}

	
	private void updateConverterActions() {
		OverlayLinesProcessor settings = processor.getProcessorSettings();
		SpectralAxis axis = settings.getAxis();
		boolean spectrumAvailable = settings.isSpectrumLoaded() && axis != null;

		// The converter log and both trace exports need a usable spectrum and nothing else.
		showConverterLogAction.setEnabled(spectrumAvailable);
		
		exportFreqTraceAction.setEnabled(spectrumAvailable);
		exportTimeTraceAction.setEnabled(spectrumAvailable);
	}
	

	
	private void updateAnalysisActions() {
		OverlayLinesProcessor settings = processor.getProcessorSettings();
		SpectralAxis axis = settings.getAxis();
		boolean spectrumAvailable = settings.isSpectrumLoaded() && axis != null;
		boolean moduletInstalled = settings.isModuletInstalled();
		// A negative selected index counts as no slice selected.
		boolean sliceSelected = settings.getSelectedIndex() >= 0;

		// Example: with a spectrum available, no modulet installed and index 0 selected, edit is
		// enabled only if isApplicable also agrees, whereas clear needs no such check.
		editEffectAction.setEnabled(spectrumAvailable && 
			(moduletInstalled == false) &&
			sliceSelected && 
			EffectDispatchCommand.isApplicable(processor));

		clearEffectAction.setEnabled(spectrumAvailable && 
			(moduletInstalled == false) &&
			sliceSelected);
	}

}
