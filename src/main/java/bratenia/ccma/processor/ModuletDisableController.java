/*
 * Calls refresh whenever the processor settings report a spectrum change or a modulet
 * installation, and whenever the current spectrum reports a calibrant peak or frequency data
 * change. The constructor registers both listeners, and detach removes them before the base class
 * detaches. getModel must return an OverlayLinesProcessor, or the casts fail.
 */
package bratenia.ccma.processor;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.convert.DataSpectrum;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.common.module.ui.LibraryListener;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;

final class ModuletDisableController extends LibraryListener {
	private StateListener moduletListener = null; 
	private Spectrum.Listener calibrationListener = null;

	// construct / destruct
	public ModuletDisableController(ProcessorController controller) {
		super(controller);

		registerListeners();
	}

	@Override
	public void detach() {
		unregisterListeners();
		
		super.detach();
	}

	private void registerListeners() {
		OverlayLinesProcessor settings = (OverlayLinesProcessor)getModel();

		// Only a MODULET_INSTALLED notification passes true to refresh; a spectrum change passes
		// false.
		moduletListener = flag -> {
			if (flag == OverlayLinesProcessor.DirtyFlag.MODULET_INSTALLED)
				refresh(true);
			else
				refresh(false);
		};
		settings.addListener(moduletListener, 
			GraphState.GraphProperty.SPECTRUM,
			OverlayLinesProcessor.DirtyFlag.MODULET_INSTALLED);

		// refresh when the calibrant peak or frequency data changes
		calibrationListener = (spectrum, property) -> refresh(false);
		settings.getSpectrum().addListener(calibrationListener,
			Spectrum.Property.CALIB_PEAK, DataSpectrum.DataKind.FREQ_DATA);
	}
	
	/**
	 * Both listeners were kept in fields at registration so that the same instances can be removed
	 * here.
	 */
	private void unregisterListeners() {
		OverlayLinesProcessor settings = (OverlayLinesProcessor)getModel();

		settings.removeListener(moduletListener);
		settings.getSpectrum().removeListener(calibrationListener);
	}
}
