/*
 * Keeps the customizer's spectrum axis in step with its compound and overlay inputs. A compound
 * change, an overlay being added or removed, or a compoundChanged peak event each call update.
 * update builds a new axis and gives it to both the compound and the customizer. With no overlays,
 * the axis is a default one for the compound's frequency, narrowed to a computed range and scale
 * that stay cached until the document changes; with one overlay, it comes from that overlay's
 * data. updateDepth counts active updates so an assertion can flag spectrum changes made
 * elsewhere.
 */
package bratenia.ccma.b.selection;

import bratenia.ccma.compound.ClusteredCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.event.CompoundListener;
import bratenia.ccma.core.data.compound.event.PeakDataAdapter;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.session.document.ChangeAdapter;
import bratenia.ccma.document.state.ChangeListener2;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.graph.view.GraphState;
import bratenia.ccma.workload.CompoundSelectionShape;
import bratenia.ccma.overlay.Overlay;
import bratenia.ccma.overlay.OverlayListener;
import bratenia.ccma.overlay.OverlayModel;
import bratenia.ccma.overlay.OverlayModelAdapter;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.overlay.check.MismatchedFrequencyCheck;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.IntRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

public final class SpectrumUpdater {
   private final MainWindow window;

   private OverlayListener inputListener;
   private StateListener compoundListener;
   private ChangeListener2 documentListener;
   private CompoundListener peakListener;

   /**
    * Cached view scale and axis range for the default axis; a document change clears both and the
    * next update recomputes them.
    */
   private Double ppmBound = null;
   private Range range = null;

   /**
    * Above zero only while update is running.
    */
   private int updateDepth = 0;

   public SpectrumUpdater(MainWindow window) {
      if (window == null) {
         throw new IllegalArgumentException();
      }

      this.window = window;

      addListeners();

      // the first update is deferred
      FxThreads.runLater(this::update);
   }

   public void dispose() {
      detachListeners();
   }

   private void addListeners() {
      OverlayLinesCustomizer customizer = window.getCustomizer();

      // recomputes the spectrum when the compound changes; only this class may change the spectrum
      compoundListener = changeType -> {
         if(OverlayLinesCustomizer.ChangeType.COMPOUND.equals(changeType)) {
            update();
         } else if(GraphState.GraphProperty.SPECTRUM.equals(changeType)) {
            // A SPECTRUM change seen while no update is running came from another party; this is
            // checked only when assertions are enabled.
            assert updateDepth > 0 : "bad party changed spectrum";
         }
      };

      customizer.addStateListener(compoundListener,
         OverlayLinesCustomizer.ChangeType.COMPOUND,
         GraphState.GraphProperty.SPECTRUM);

      inputListener = new OverlayModelAdapter() {
         @Override
         public void overlayAdded(Overlay overlay, String name, Spectrum frequency, Path correction) {
            update();
         }

         @Override
         public void overlayRemoved(Overlay overlay) {
            update();
         }
      };

      window.getCustomizer().getOverlayModel().addOverlayListener(inputListener);

      peakListener = new PeakDataAdapter() {
         @Override
         public void compoundChanged() {
            update();
         }
      };

      customizer.getOverlay().addCompoundListener(false, peakListener);

      documentListener = new ChangeAdapter() {
         @Override
         public void documentChanged(DocumentState.DocumentFile document) {
            ppmBound = null;
            range = null;
         }
      };

      window.addDocumentListener(documentListener);
   }

   private void detachListeners() {
      OverlayLinesCustomizer customizer = window.getCustomizer();
      customizer.removeStateListener(compoundListener);

      OverlayModel inputs = customizer.getOverlayModel();
      inputs.removeOverlayListener(inputListener);

      customizer.getOverlay().removeCompoundListener(peakListener);
      window.removeDocumentListener(documentListener);
   }

   private void update() {
      // Decrementing in finally returns the depth to zero even if updateSpectrum throws, so later
      // outside changes are still flagged by the assertion.
      ++updateDepth;
      try {
         updateSpectrum();
      } finally {
         --updateDepth;
      }
   }

   private void updateSpectrum() {
      FxThreads.checkFxThread(true);

      OverlayLinesCustomizer customizer = window.getCustomizer();
      Compound compound = customizer.getCompound();
      if (compound == null) {
         // no compound, clear the spectrum
         customizer.setSpectrum((Spectrum) null);
      } else {
         OverlayModel inputs = customizer.getOverlayModel();

         SpectralAxis spectrum;

         int size = inputs.getOverlayCount();
         if (size == 0) {
            double mhz = compound.getFrequency();

            spectrum = SpectralAxis.createDefault(mhz);

            // Recomputed only when either cached value is missing, so later updates within one
            // document reuse them even after the compound's peaks change.
            if ((ppmBound == null) || (range == null)) {
               ppmBound = computeScale(compound, spectrum);
               range = computeRange(compound, spectrum);
            }

            if (range != null) {
               spectrum = SpectralAxis.create(mhz, range);
            }

            if (ppmBound != null) {
               spectrum.setView(spectrum.getView().withScale(ppmBound));
            }
         } else {
            // This branch expects exactly one overlay and a customizer that is not standalone;
            // only the first overlay is used.
            assert !customizer.isStandalone();
            assert size == 1;

            Overlay overlay = inputs.getOverlays().first();

            spectrum = new SpectralAxis(inputs.getSpectrumData(overlay));
         }

         final SpectralAxis old = customizer.getSpectrum();

         // The frequency check runs only on the step from no axis or a synthetic one to a
         // non-synthetic one, not on every update.
         boolean needsCheck = ((old == null) || old.isSynthetic()) && !spectrum.isSynthetic();
         if (needsCheck) {
            MismatchedFrequencyCheck check = new MismatchedFrequencyCheck(window);

            window.execute(check);
         }

         compound.setSpectrum(spectrum);

         customizer.setSpectrum(spectrum);
      }
   }

   private Range computeRange(Compound compound, SpectralAxis spectrum) {
      Preconditions.checkNotNull(spectrum);
      Preconditions.checkNotNull(compound);

      // Works on a copy with default parameters so the live compound and its parameters stay
      // unchanged.
      Compound c = new Compound(compound);

      c.setSpectrum(spectrum);
      c.applyParameters(c.getDefaultParameters());

      // min and max are in the same unit as getPointRange and start at 0, so the span always
      // includes 0.
      double min = 0, max = 0;

      for (int cluster = 0, nc = c.getClusterCount(); cluster < nc; ++cluster) {
         for (int peak = 0, np = ((ClusteredCompound) c).getPeakCount(cluster); peak < np; ++peak) {
            double hz = c.getPeakPosition(cluster, peak);
            double ppm = spectrum.convertAxisUnit(Unit.PPM, Unit.PTS, hz);

            if (ppm < min) {
               min = ppm;
            }

            if (ppm > max) {
               max = ppm;
            }
         }
      }

      // Example: peaks at 100 and 300 give min 0 and max 300, padding 30, so -30 to 330; with a
      // point range of 0 to 1023, the result spans -30 to 1023 before conversion back.
      double padding = (max - min) * 0.1;

      min -= padding;
      max += padding;

      IntRange r = spectrum.getPointRange();

      min = Math.min(min, r.getMin());
      max = Math.max(max, r.getMax());

      return new Range(spectrum.convertAxisUnit(Unit.PTS, Unit.PPM, min),
            spectrum.convertAxisUnit(Unit.PTS, Unit.PPM, max));
   }

   private Double computeScale(Compound compound, SpectralAxis spectrum) {
      Preconditions.checkNotNull(spectrum);
      Preconditions.checkNotNull(compound);

      Compound c = new Compound(compound);

      c.setSpectrum(spectrum);
      c.applyParameters(c.getDefaultParameters());

      // The shape is built for the copy at default parameters, and its width is what the scale is
      // fitted to.
      CompoundSelectionShape shape = new CompoundSelectionShape(c, spectrum, null, true);
      double width = shape.getWidth();

      double screen = spectrum.getView().getScale();
      double view = spectrum.getAxis().getLength();

      // 60% of the view area
      double multiplier = 0.6;
      // Example: a screen scale of 1.0, an axis length of 1000 and a width of 200 give 0.6 * 1.0 *
      // 1000 / 200 = 3.0.
      double scale = multiplier * screen * view / width;

      // A zero width gives an infinite scale, and a zero, negative or NaN scale is rejected too;
      // each such case falls back to the current view scale.
      boolean ok = (scale > 0) && !Double.isInfinite(scale) && !Double.isNaN(scale);
      if (!ok) {
         scale = spectrum.getView().getScale();
      }

      return scale;
   }
}
