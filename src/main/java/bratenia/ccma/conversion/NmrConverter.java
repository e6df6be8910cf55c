/*
 * Turns an input data file into a CnxFile. convert builds a Spectrum adapter and a
 * ConversionFormat from the path and passes them to runConversion, which runs a fixed sequence of
 * stages on one SpectralAxis: read metadata, set the FID, size the frequency domain, fix the
 * initial vertical sweep, apply line broadening and imported effects, then the optional phase,
 * baseline and shim corrections, CSI calibration, water deletion and pH. Every stage records
 * problems in a shared failure set and checks ConversionFailure.isClean before it runs. Log output
 * is captured into a TextBuffer that becomes the stored conversion details. Each stage adds its
 * corrections through applyEffects, which extends the EffectHistory and recomputes frequency data.
 */
package bratenia.ccma.conversion;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.analysis.io.cnx.CnxDetails;
import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.conversion.view.Spectrum;
import bratenia.ccma.convert.Fid;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.baseline.Autophaser;
import bratenia.ccma.baseline.BaselineCorrection;
import bratenia.ccma.baseline.BaselineEstimator;
import bratenia.ccma.baseline.PhFinder;
import bratenia.ccma.baseline.SignalBounds;
import bratenia.ccma.shimcorrection.ShimCorrectionReference;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.effect.LineBroadening;
import bratenia.ccma.effect.Phasing;
import bratenia.ccma.effect.RegionDeletion;
import bratenia.ccma.effect.ShimCorrection;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.log.TextBuffer;
import bratenia.utils.math.ArrayStats;
import bratenia.utils.math.DataPoint;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NmrConverter {
	/**
	 * Built once when the class loads; it is logged at the start of each run and stored in the
	 * CnxDetails of each successful result.
	 */
	private static final String versionInfo = BuildInfo.getFullDescription() + ", build: " + BuildInfo.getBuildNumber();

	/**
	 * A null adapter or format is passed on as is, so runConversion records the failure and still
	 * returns a ConversionResult instead of throwing.
	 */
	public static final ConversionResult convert(Path input, ConversionSettings config) {
		Preconditions.checkNotNull(config);
		Preconditions.checkNotNull(input);

		// Nothing in this class turns FxThreads back on after the conversion.
		FxThreads.setEnabled(false);

		Log.log("Trying to create NMRData adapter class...");
		Spectrum adapter = Spectrum.create(input, config);
		ConversionFormat format = ConversionFormat.fromPath(input);

		if (adapter != null && format != null) {
			Log.log("...success! " + format.getName() + " data is now available for conversion.");
		} else {
			Log.log("...failed. Couldn't create adapter for " + input);
		}

		return runConversion(input, config, adapter, format);
	}

	/**
	 * Each stage runs only while no fatal failure has been recorded; the first one skips all later
	 * stages, and the result file is built only on a clean run.
	 */
	final static ConversionResult runConversion(Path input, ConversionSettings config, Spectrum adapter, ConversionFormat format) {
		// Holds ConversionFailure and ConversionError values. Stages ask isClean rather than
		// testing for emptiness, and the water and pH stages still look for AUTO_CSI_FAILED in it.
		final Set failures = new HashSet();

		// Capacity of 1024*256 = 262144 for the run's captured log text.
		final TextBuffer buffer = new TextBuffer(1024*256);
		final SpectralAxis data = new SpectralAxis();

		// verify that we have enough stuff to actually convert
		if (input == null || config == null || adapter == null || format == null) {
			// Uses the adapter's recorded load error when there is one, so the result reports why
			// loading failed; otherwise it reports UNEXPECTED_FAILURE.
			ConversionError loadError = Spectrum.getLastError();
			failures.add((loadError == null ? ConversionFailure.UNEXPECTED_FAILURE : loadError));
			Log.log("Aborting Conversion: missing required data");
			// we still need to enter the try block to ensure proper resource cleanup
		}

		try {
			long time = System.currentTimeMillis();
			// The conversion date is set even when the run has already failed.
			data.setConversionDate(time);

			if (ConversionFailure.isClean(failures)) {
				Log.blankLine();
				// The recorder is added only on a clean start, but the finally block removes it in
				// every case.
				Log.addRecorder(buffer);
				Log.log(StringUtils2.banner("Starting Conversion", '='));
				Log.log(versionInfo);
				Log.log("Conversion began at: " + new Date(time));
				Log.log("======= Conversion Settings =======");
				Log.log("Source File: " + input);
				Log.log("Source File Type:          " + format.getName());
				Log.log("Shape Indicator (CSI):     " + config.getShape().getValue() + " mM of " + config.getNucleus().getName());
				Log.log("pH:                        " + (config.getPh() == null ? "auto" : config.getPh().getValue() + " (manual)"));
				Log.log("pH Uncertainty:            " + config.getPhUncertainty());
				// Zero or negative targets are shown as "auto", which matches the fallback in the
				// frequency sizing stage.
				Log.log("Zero-Fill Target:          " + (config.getZeroFillTarget() <= 0 ? "auto" : Integer.toString(config.getZeroFillTarget())));
				double lb = config.getLineBroadening();
				Log.log("Line Broadening:           " + (lb == 0 ? "none" : lb + " Hz"));
				Log.log("Auto Baseline Correction:  " + config.getBaselineCorrection().getType().toString().toLowerCase());
				if (!config.getBaselineCorrection().getOptions().isEmpty()) {
					Log.log("   Auto BC Settings:       " + config.getBaselineCorrection().getOptions().toString());
				}
				Log.log("Auto Phase Correction:     " + config.isPhaseCorrection());

				double shimWidth = config.getShimWidth();
				// Negative means off, zero means automatic width, and a positive value is a fixed
				// width in Hz.
				Log.log("Auto Shim Correction:      " + (shimWidth < 0 ? "false" : (shimWidth == 0 ? "true (width: auto)" : "true (width: " + shimWidth + " Hz)")));

				Log.log("Water Deletion:            " + config.isDeleteWater());
			}

			// Read in our data to the SpectralAxis
			// =========================================================================
			if (ConversionFailure.isClean(failures)) {
				Log.log("======= Reading 3rd-party data from Source =======");
				assert adapter != null: "assertion 2"; // no failure recorded means the adapter was created
				if (!readSource(data, adapter)) {
					failures.add(ConversionFailure.UNEXPECTED_FAILURE);
				}
			}

			// Set the FID
			if (ConversionFailure.isClean(failures)) {
				// A missing FID or one with 128 or fewer points stops the conversion.
				DataPoint[] tdPoints = adapter.getTimeDomainPoints();
				if (tdPoints != null && tdPoints.length > 128) {
					Fid fid = Fid.fromPoints(tdPoints);
					data.setReadOnlyFid(fid);
					Log.log("Time Domain Size:          " + fid.getSize() + " complex points");
				} else {
					Log.log("ERROR: NMRData provided an invalid fid.");
					failures.add(ConversionFailure.UNEXPECTED_FAILURE);
				}
			}

			// Set our Freq domain
			if (ConversionFailure.isClean(failures)) {
				final DataPoint[] tdPoints = adapter.getTimeDomainPoints();
				// Example: with 3000 time points and no target, freqSize becomes 6000, then 8192
				// if the FFT needs a power of two; with 4096 points and a target of 16384, it
				// stays 16384.
				final int timeSize = tdPoints.length;
				assert tdPoints.length == data.getReadOnlyFid().getSize();
				int freqSize;
				if (adapter.isZeroFillAllowed()) {
					// A zero-fill target that is unset or smaller than the time domain falls back to doubling it
					int reqSize = config.getZeroFillTarget();
					if (reqSize <= 0 || reqSize < timeSize) {
						freqSize = timeSize * 2;
					} else {
						freqSize = reqSize;
						assert ArrayStats.isPowerOfTwo(freqSize);
					}
				} else {
					freqSize = timeSize;
				}

				 if (!ArrayStats.isPowerOfTwo(freqSize) && ComplexArrays.requiresPowerOfTwo(tdPoints)) {
					// if input size is not a power of 2 we bump it up to the next power of 2
					// so we can use the FFT
					freqSize = ArrayStats.nextPowerOfTwo(freqSize);
				}

				// This size is counted in real points, while the FID size is counted in complex
				// points.
				data.setFreqDomainSize(freqSize);
				Log.log("Frequency Domain Size:     " + freqSize + " real points");
				assert data.getReadOnlyFid().getSize() <= data.getFreqDomainSize();
			}

			// Initial vertical scale set must occur after TD is known
			// and must occur before effects are applied
			if (ConversionFailure.isClean(failures)) {
				// Computes frequency data from the untouched FID so the vertical sweep reflects
				// the raw spectrum before any effect changes it.
				data.updateDataArrays(true, true);
				final Range vs = data.getVerticalSweep();
				Log.logFormat("Vertical Sweep (initial):  %.4f to %.4f\n", vs.getStart(), vs.getEnd());

				// With frequency data cleared, the next applyEffects call rebuilds the full effect
				// history from the time domain.
				data.setFreqData((double[])null); // clear the freq domain data once we're done w/ it
			}

			// Apply initial effects; this requires the time domain to be set
			if (ConversionFailure.isClean(failures)) {
				assert data.getEffectHistory().size() == 0;
				// Line broadening goes first and the imported effects follow, all in one
				// applyEffects call. That call runs even when the list is empty, and it still
				// rebuilds the frequency data that later stages read.
				final List effects = Lists.newLinkedList();

				final double lb = config.getLineBroadening();
				if (lb != 0) {
					final LineBroadening lineBroadening = new LineBroadening(lb, data.getSpectralWidth());
					effects.add(lineBroadening);
				}

				// Import any corrections that were settable in the source data
				final List importedEffects = adapter.getEffects();
				if (importedEffects != null && !importedEffects.isEmpty()) {
					for (Correction imported : (List<Correction>) importedEffects) {
						effects.add(imported);
						Log.log("Imported effect:           " + imported.getDescription());
					}
				}

				applyEffects(data, (Correction[]) effects.toArray(new Correction[0]));
			}

			// Phase Correcting
			if (ConversionFailure.isClean(failures)) {
				if (config.isPhaseCorrection()) {
					// A null phasing result is only logged and does not add a failure, so the run
					// continues unphased.
					Phasing cntf = Autophaser.autophase(data, true);
					if (cntf != null) {
						applyEffects(data, cntf);
					} else {
						Log.log("Auto Phasing failed!");
					}
				}
			}

			// =========================================================================

			// Baseline Correction
			ConversionSettings.BaselineSettings baselineSettings = config.getBaselineCorrection();
			ConversionSettings.BaselineType baselineType = baselineSettings.getType();
			// The NONE type skips this stage; a null or empty correction leaves the data
			// untouched.
			if (ConversionFailure.isClean(failures) && baselineType != ConversionSettings.BaselineType.NONE) {
				// Fully qualified because the imported baseline.BaselineCorrection class has the
				// same simple name.
				bratenia.ccma.effect.BaselineCorrection baselineCorrection = BaselineCorrection.createBaseline(baselineSettings, data);
				if (baselineCorrection != null && !baselineCorrection.isEmpty()) {
					applyEffects(data, baselineCorrection);
				}
			}

			// Shim correction
			final double shimWidthInConfig = config.getShimWidth();
			final boolean doShimCorrection = (shimWidthInConfig >= 0.0); // set to < 0 to indicate no shim correction
			// Shim correction needs an absolute CSI position, so the CSI is calibrated here with
			// logging off and its success flag ignored; the logged calibration happens in the CSI
			// stage below.
			if (ConversionFailure.isClean(failures) && doShimCorrection) {
				Log.log("======= Performing Shim Correction =======");

				// Shim Correction must have an absolute point to use, not a relative one,
				// so the CSI is determined first

				calibrateCsi(data, config, adapter, true);

				ShimCorrection sc = ShimCorrectionReference.createReference(data, true);

				if (sc == null) {
					Log.log("Automatic shim correction aborted.");
					failures.add(ConversionFailure.AUTO_SHIM_FAILED);
				} else {
					// If the user specified a forced width for the reference with this, then we truncate it
					if (shimWidthInConfig > 0.0) {
						// The configured width is converted from Hz to points before truncating
						// the reference.
						sc = sc.truncate(data.convertWidth(Unit.HZ, Unit.PTS, shimWidthInConfig));
					}

					applyEffects(data, sc);
					// Truncates to two decimals, so a width of 1.2379 Hz prints as 1.23Hz.
					Log.log("Applied shim correction: " + (int)(data.convertWidth(Unit.PTS, Unit.HZ, sc.getWidth()) * 100) / 100D + "Hz");
				}
			}

			// Calibrate the CSI
			if (ConversionFailure.isClean(failures)) {
				SpectralAxis dummyData = new SpectralAxis(data);
				dummyData.updateDataArrays(true, true);
				Log.log("======= Calibrating CSI =======");
				// A failed fit still leaves an approximated peak in place; imaginary nuclei are
				// allowed to use it without recording AUTO_CSI_FAILED.
				if (!calibrateCsi(data, config, adapter, false)) {
					if (!config.getNucleus().isImaginary()) {
						failures.add(ConversionFailure.AUTO_CSI_FAILED);
					}
				}
			}

			// Water delete
			if (ConversionFailure.isClean(failures) && config.isDeleteWater()) {
				Log.log("======= Deleting Water Region =======");
				// Without a fitted CSI (a failed one or an imaginary nucleus) the water is taken to
				// be in the center.
				final boolean assumeCentered = failures.contains(ConversionFailure.AUTO_CSI_FAILED) || config.getNucleus().isImaginary();
				if (assumeCentered) {
					Log.log("No csi; assuming water is in the spectrum center");
				}
				// The second argument is true only when a fitted CSI is available to place the
				// water signal.
				final Range waterRegion = SignalBounds.findSignalBounds(data, !assumeCentered);
				final RegionDeletion cntf = new RegionDeletion(waterRegion);
				// Bounds are truncated to int for the log only; the full Range is what gets
				// deleted.
				Log.logFormat("Deleted water on range %d to %d\n", waterRegion.getStart().intValue(),
											 waterRegion.getEnd().intValue());
				applyEffects(data, cntf);
			}

			// =========================================================================
			// Determine the pH
			if (ConversionFailure.isClean(failures)) {
				Log.log("======= Finding spectrum pH =======");

				PH optPh = config.getPh();
				// A null pH in the settings means it has to be detected here.
				if (optPh == null) {
					// A failed CSI is not fatal, so the run reaches here and the pH is left unknown.
					if (failures.contains(ConversionFailure.AUTO_CSI_FAILED)) {
						Log.log("Can't find pH when CSI couldn't be found");
						// PH.UNKNOWN keeps the stored pH non-null even when detection is
						// impossible.
						optPh = PH.UNKNOWN;
						failures.add(ConversionFailure.AUTO_PH_FAILED);
					} else {
						optPh = PhFinder.detectPh(data);

						if (optPh == null) {
							failures.add(ConversionFailure.AUTO_PH_FAILED);
							optPh = PH.UNKNOWN;
						}
					}
				} else {
					Log.log("User manually set pH: " + optPh.getValue());
				}

				assert optPh != null;
				data.setPh(optPh);

				// The uncertainty is taken from the settings whether the pH was set by hand,
				// detected or unknown.
				double phUncertainty = config.getPhUncertainty();
				Log.log("pH Uncertainty set to: \u00b1 " + phUncertainty);
				data.setPhUncertainty(phUncertainty);
			}

			// =========================================================================
		} catch (Throwable t) {
			// Any Throwable, including assertion errors, becomes UNEXPECTED_FAILURE, and it skips
			// every stage that had not yet run.
			Log.logWithCause("Unexpected error while doing conversion!", t);
			failures.add(ConversionFailure.UNEXPECTED_FAILURE);
		} finally {
			// Once the recorder is removed, nothing more is captured, so the closing banner has to
			// be appended to the buffer directly.
			Log.removeRecorder(buffer);
		}

		CnxDetails details = null;

		// Details are built only on a clean run, from the captured log plus the closing banner.
		if (ConversionFailure.isClean(failures)) {
			buffer.append(StringUtils2.banner("Finished conversion", '='));
			String conversionDetails = buffer.getText();
			details = new CnxDetails(
																7,
																versionInfo,
																new Date().getTime(),
																format,
																conversionDetails);
		}

		// Logged after the recorder was removed, so this success or failure banner is not part of
		// the stored details.
		Log.log(StringUtils2.banner("Finished conversion" + (ConversionFailure.isClean(failures) ? " (SUCCESS)" : " (Failure)"), '='));
		Log.blankLine();

		CnxFile result = null;
		// On failure the result file stays null; ConversionResult still carries the settings and
		// the failure set.
		if (ConversionFailure.isClean(failures)) {
			result = new CnxFile(
																		 details,
																		 data,
																		 null);
		}

		return new ConversionResult(config, failures, result);
	}

	/**
	 * Copies metadata from the adapter into data, treating -1 or lower as missing. A missing
	 * spectral width or magnet frequency makes the method return false and skips all later fields;
	 * the other fields get marker values and never fail.
	 */
	final private static boolean readSource(SpectralAxis data, Spectrum adapter) {
		boolean success = true;
		if (data == null) {
			throw new IllegalArgumentException();
		}
		// spectral width
		if (success) {
			double spectralWidth = adapter.getSpectralWidth();
			if (spectralWidth <= -1) {
				success = false;
				Log.log("ERROR: couldn't obtain Spectral Width.");
			} else {
				data.setSpectralWidth(spectralWidth);
				Log.log("Spectral Width:            " + spectralWidth);
			}
		}

		// magnet frequency
		if (success) {
			double magnetFrequency = adapter.getFrequency();
			if (magnetFrequency <= -1) {
				success = false;
				Log.log("ERROR: couldn't obtain Magnet Frequency.");
			} else {
				data.setMagnetFreq(magnetFrequency);
				Log.log("Magnet Frequency:          " + magnetFrequency);
			}
		}

		// acquisition date
		if (success) {
			long acDate = adapter.getTimestamp();
			// Only exactly -1 counts as missing for the timestamp, unlike the <= -1 test used for
			// the other fields.
			if (acDate == -1) {
				acDate = -5005L; // missing-value marker
				Log.log("Acquisition Date:          NOT FOUND");
			} else {
				Log.log("Acquisition Date:          " + new Date(acDate));
			}

			data.setAcquisitionDate(acDate);
		}

		// pulse sequence
		if (success) {
			String pSeq = adapter.getName();
			// The adapter's STRING_NOT_FOUND constant is stored as an empty pulse-sequence name.
			if (pSeq == Spectrum.STRING_NOT_FOUND) {
				pSeq = "";
				Log.log("Pulse Sequence:            NOT FOUND");
			} else {
				Log.log("Pulse Sequence:            " + pSeq);
			}

			data.setPulseSequence(pSeq);
		}


		// transients
		if (success) {
			int ts = adapter.getTransients();
			if (ts <= -1) {
				ts = -5001; // missing-value marker
				Log.log("# of Transients:           NOT FOUND");
			} else {
				Log.log("# of Transients:           " + ts);
			}

			data.setNumTransients(ts);
		}

		// Temperature
		if (success) {
			double acTemp = adapter.getTemperature();
			if (acTemp <= -1) {
				acTemp = -5003.0; // missing-value marker
				Log.log("Acquisition Temp:          NOT FOUND");
			} else {
				Log.log("Acquisition Temp:          " + acTemp);
			}

			data.setTemperature(acTemp);
		}

		// first delay
		if (success) {
			double fDelay = adapter.getFirstDelay();
			if (fDelay <= -1) {
				fDelay = -5004.0; // missing-value marker
				Log.log("First delay:               NOT FOUND");
			} else {
				Log.log("First delay:               " + fDelay);
			}

			data.setFirstDelay(fDelay);
		}

		// comment
		if (success) {
			String comment = adapter.getComment();
			// A null comment is stored as an empty string.
			data.setComment(comment == null ? "" : comment);
		}

		return success;
	}

	/**
	 * Sets the concentration and calibration on the peak, then tries to fit [amplitude, center,
	 * width] with computeBaseline. When the fit returns null, it uses an approximated peak, may
	 * force the imaginary height, and centers the peak from zeroHzRatio if one exists. Returns
	 * true only when the fit succeeded.
	 */
	final private static boolean calibrateCsi(SpectralAxis data, ConversionSettings cs, Spectrum nmrData, boolean suppressLog) {
		final Calibration cal = cs.getNucleus();
		data.setCalibPeak(data.getCalibPeak().withConcentration(cs.getShape()).withCalibration(cal));

		// Verify that we have a zeroHzRatio to provide to internal baseline calculations
		final double zeroHzRatio = nmrData.getZeroHzRatio();
		// Double.MAX_VALUE means the adapter has no ratio and gives NaN; otherwise, for example, a
		// ratio of 0.5 with 16384 frequency points gives channel 8192.
		final double zeroHzChannel = (zeroHzRatio == Double.MAX_VALUE ? Double.NaN : zeroHzRatio * data.getFreqDomainSize());

		double[] bcv = BaselineEstimator.computeBaseline(data, zeroHzChannel);
		final boolean peakAutoFitSuccessful = (bcv != null);
		if (!suppressLog) {
			Log.log("Obtained " + cal.getName() + " peak shape via " + (peakAutoFitSuccessful ? "AUTOFIT" : "APPROXIMATION"));
		}

		if (!peakAutoFitSuccessful) {
			// couldn't find CSI, so we give it a generic CSI instead
			bcv = BaselineEstimator.approximateBaseline(data, cal.isImaginary());
			forceImaginaryCsiHeight(bcv, cs);
			if (zeroHzRatio != Double.MAX_VALUE) {
				// Places the center the nucleus shift at the current pH away from the zero-Hz
				// channel; for example, channel 8192 with a shift of 300 points gives 7892.
				bcv[1] = zeroHzChannel - data.convertWidth(Unit.PPM, Unit.PTS, cal.getShift(data.getPh()));
				if (!suppressLog) {
					// Prints the ratio as a truncated percentage, so 0.4567 logs as 45%.
					Log.log("Used zeroHzRatio (" + (int)(zeroHzRatio * 100) + "%) to determine CSI peak center.");
				}
			}
		}
		if (!suppressLog) Log.logFormat("Set CSI peak center: A = %f, C = %.1f,  W = %.2f\n", bcv[0], bcv[1], bcv[2]);
		// Index 0 is the amplitude, 1 the center and 2 the width, whichever path produced them.
		data.setCalibPeak(data.getCalibPeak().withAmplitude(bcv[0]).withCenter(bcv[1]).withWidth(bcv[2]));

		return peakAutoFitSuccessful;
	}

	/**
	 * If the height in csiParams lies within a factor of the imaginary CSI height given in the
	 * settings' extras, then set it to that value.
	 */
	private static void forceImaginaryCsiHeight(double[] csiParams, ConversionSettings cs) {
		// The target comes from the extras entry as a string; a value that does not parse is
		// rethrown as a RuntimeException, and an entry present for a nucleus that is not imaginary
		// fails checkArgument.
		Preconditions.checkNotNull(cs);

		final boolean hasTargetHeight = csiParams != null
															 && csiParams[0] > 0
															 && cs != null
																&& cs.getExtras().containsKey("bratenia.imaginary.csi.height.pts");

		if (hasTargetHeight) {
			Preconditions.checkArgument(cs.getNucleus().isImaginary());
			double targetHeight = -1.0;
			try {
				targetHeight = Double.parseDouble((String) cs.getExtras().get("bratenia.imaginary.csi.height.pts"));
			} catch (NumberFormatException nfe) {
				throw new RuntimeException(nfe);
			}
			assert targetHeight > 0;

			final double threshold = 100.1;
			final Range hr = new Range(targetHeight * threshold, targetHeight / threshold);
			final boolean nearTarget = hr.contains(csiParams[0]);

			// Changes csiParams in place, so the caller's array gets the forced height that it
			// then stores in the peak.
			if (nearTarget && csiParams[0] != targetHeight) {
				csiParams[0] = targetHeight;
				Log.log("Imaginary CSI Height was FORCED to: " + targetHeight);
			}
		}
	}

	/**
	 * Appends the given effects to the effect history and reapplies the result.
	 */
	private static void applyEffects(SpectralAxis data, Correction... effects) {
		// The time domain is required because a call without frequency data rebuilds everything
		// from it.
		if (data == null ||effects == null) {
			throw new IllegalArgumentException();
		} else if (data.getTimeData() == null) {
			throw new IllegalArgumentException("Time domain must be set!");
		}

		final EffectHistory old = data.getEffectHistory();
		EffectHistory newEh = old;
		// Effects are appended in argument order; with no effects the history is unchanged, but
		// the frequency data is still recomputed below.
		for (Correction e : effects) {
			newEh = EffectHistory.append(newEh, e);
		}

		final double[] fdPoints = data.getFreqData();
		final double[] reapplied;
		if (fdPoints == null) {
			// Without frequency domain data, all effects are applied to the time domain
			final DataPoint[] tdPoints = data.getTimeData();
			assert tdPoints != null;
			// Applies the whole history from scratch to the time-domain points.
			reapplied = newEh.apply(tdPoints);
		} else {
			assert newEh.startsWith(old);
			// Applies only the entries after the old history to the current frequency data, which
			// relies on newEh extending old.
			reapplied = newEh.applyRemaining(old, fdPoints);
		}

		// History and frequency data are replaced together, so the stored history matches the data
		// it produced.
		data.setEffectHistory(newEh);
		data.setFreqData(reapplied);
	}
}
