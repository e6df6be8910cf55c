/*
 * Holds the batch wizard's choices: the selected paths, the ordered processing steps and one
 * setting per step in a map keyed by Step. Each package-private setter hands a task to
 * FxThreads.runOnFxThread that compares the new value with the current one and, only when they
 * differ, stores it and calls notifyChanged with that setter's own ChangeKind, so listeners can
 * follow one kind of change. Value getters cast each map entry back to the type its setter stored,
 * and describe renders the whole state as labeled lines.
 */
package bratenia.ccma.batch.wizard.summary;

import bratenia.ccma.common.IconLoader;
import bratenia.ccma.conversion.ConversionSettings.BaselineSettings;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.ui.step.BaseSettings;
import bratenia.ccma.ui.widgets.Describable;
import bratenia.ccma.processor.EffectType;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.FxThreads;
import bratenia.utils.range.Range;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.image.Image;

/**
 *	Summary object for batch processing options.
 *
 */
public final class BatchSettings extends BaseSettings
{
	/**
	 * Each constant is passed to notifyChanged by exactly one setter.
	 */
	public enum ChangeKind
	{
		CHOSEN_FILES,
		CNX_FILES,
		PROCESSING_STEPS,
		CLEAR_EFFECT,
		CSI_SETTINGS,
		PH_SETTINGS,
		LB_CONSTANT,
		AUTO_SPLINE_BC,
		SC_LINEWIDTH,
		RD_RANGE;
	}

	/**
	 * Never modified in place; the setter stores a clone and the getter returns one.
	 */
	private Path[] chosenFiles;
	/**
	 * Starts as an empty set and is only replaced by an ImmutableSet copy, so the getter can
	 * return it directly.
	 */
	private Set<Path> cnxFiles;
	/**
	 * This one list instance is kept for the object's life; setSteps refills it in place.
	 */
	private List<Step> steps;
	/**
	 * CLEAR maps to an EffectType, CHANGE_CSI to CsiSettings, CHANGE_PH to PhSettings,
	 * LINE_BROADENING and AUTO_SHIM_CORRECTION to Double, AUTO_BASELINE to BaselineSettings and
	 * REGION_DELETION to Range; no setter stores AUTO_PHASING or REVERSE_SPECTRUM, and setSteps
	 * never removes entries.
	 */
	private Map<Step, Object> values;

	/**
	 * Until their setters run, getLineBroadening and getAutoBaseline throw IllegalStateException
	 * and the other value getters return null.
	 */
	BatchSettings()
	{
		super();

		// Initialize the collections.
		this.chosenFiles = new Path[0];
		this.cnxFiles = Collections.<Path> emptySet();
		this.steps = new ArrayList<>();
		this.values = new HashMap<>();

		return;
	}

	////////
	//	Overridden Base Settings Methods
	////

	@Override
	public String describe()
	{
		final String cnxFilesLabel						= "   CNXFiles:            ";
		final String stepsLabel							= "      Steps:            ";
		final String clearLabel							= "      Clear:            ";
		final String csiLabel							= "        CSI:            ";
		final String phLabel							= "         pH:            ";
		final String lbLabel							= "         LB:            ";
		final String bcLabel							= "         BC:            ";
		final String scLabel							= "         SC:            ";
		final String rdLabel							= "         RD:            ";

		final String CLEAR_LABEL						= "ALL";

		// One slot per optional step in a fixed order, independent of the order of steps; null
		// marks an unlisted step and is dropped by skipNulls.
		List<String> descriptions = new ArrayList<String>();

		descriptions.add(steps.contains(BatchSettings.Step.CLEAR) ?
			clearLabel + (getClearEffect() == null ? CLEAR_LABEL : getClearEffect().name()) : null);

		descriptions.add(steps.contains(BatchSettings.Step.CHANGE_CSI) ?
			csiLabel + getCsiSettings().toString() : null);

		descriptions.add(steps.contains(BatchSettings.Step.CHANGE_PH) ?
			phLabel + getPhSettings().toString() : null);

		// getLineBroadening throws when no width was stored, so a listed LINE_BROADENING needs
		// setLineBroadening first; AUTO_BASELINE and getAutoBaseline below work the same way.
		descriptions.add(steps.contains(BatchSettings.Step.LINE_BROADENING) ?
			lbLabel + getLineBroadening() : null);

		descriptions.add(steps.contains(BatchSettings.Step.AUTO_BASELINE) ?
			bcLabel + getAutoBaseline().getType() : null);

		// A null linewidth prints as EXISTING, and a null region below as WATER_DELETION; a null
		// clear effect above prints as ALL.
		descriptions.add(steps.contains(BatchSettings.Step.AUTO_SHIM_CORRECTION) ?
			scLabel + "LW: " + (getShimCorrection() == null ? "EXISTING" : getShimCorrection()) : null);

		descriptions.add(steps.contains(BatchSettings.Step.REGION_DELETION) ?
			rdLabel + (getRegionDeletion() == null ? "WATER_DELETION" : getRegionDeletion()) : null);

		// Example: two CNX files and steps [CLEAR, LINE_BROADENING] with no clear effect and width
		// 1.5 give four lines: CNXFiles 2, the step list, Clear ALL and LB 1.5.
		return cnxFilesLabel + getCnxFiles().size() + "\n" +
			stepsLabel + this.getSteps().toString() + "\n" +
				Joiner.on("\n").skipNulls().join(descriptions);
	}

	////////
	//	Properties and Accessors
	////

	//----  ChosenFiles  ----//
	public Path[] getChosenFiles()
	{
		return this.chosenFiles.clone();
	}
	void setChosenFiles(Path[] chosenFiles)
	{
		// Null becomes an empty array; cloning on the caller's thread means later edits to the
		// caller's array cannot change what the task stores.
		Path[] copy = (chosenFiles == null) ? new Path[0] : chosenFiles.clone();

		FxThreads.runOnFxThread(() ->
		{
			// Arrays.equals compares contents, so an equal array fires no event.
			if (!Arrays.equals(copy, this.chosenFiles))
			{
				this.chosenFiles = copy;
				notifyChanged(BatchSettings.ChangeKind.CHOSEN_FILES);
			}
		});

		return;
	}

	//----  CnxFiles  ----//
	public Set<Path> getCnxFiles()
	{
		return this.cnxFiles;
	}
	void setCnxFiles(Set<Path> cnxFiles)
	{
		Set<Path> source = (cnxFiles == null) ? new HashSet<>() : cnxFiles;
		// Null input becomes an empty set; ImmutableSet.copyOf throws NullPointerException on a
		// null element.
		final Set<Path> copy = ImmutableSet.copyOf(source);

		FxThreads.runOnFxThread(() ->
		{
			// Set equality ignores order, so the same paths in another order fire nothing.
			if (!copy.equals(this.cnxFiles))
			{
				this.cnxFiles = copy;
				notifyChanged(BatchSettings.ChangeKind.CNX_FILES);
			}
		});

		return;
	}

	//----  Steps  ----//
	void setSteps(List<Step> steps)
	{
		// Not copied here; its contents are copied into this.steps inside the task.
		final List<BatchSettings.Step> newSteps = (steps == null) ? new ArrayList<>() : steps;

		FxThreads.runOnFxThread(() -> {
			// List equality is order-sensitive, so reordering the same steps fires
			// PROCESSING_STEPS.
			if(!newSteps.equals(this.steps))
			{
				this.steps.clear();
				this.steps.addAll(newSteps);
				notifyChanged(BatchSettings.ChangeKind.PROCESSING_STEPS);
			}
		});
	}
	public List<Step> getSteps()
	{
		// A copy, so callers can change it without touching the stored steps.
		return new ArrayList<BatchSettings.Step>(this.steps);
	}

	//----  ClearEffect  ----//
	void setClearEffect(EffectType marker)
	{
		FxThreads.runOnFxThread(() -> {
			if(!ObjectUtils.equal(marker, this.values.get(BatchSettings.Step.CLEAR))) 
			{
				this.values.put(BatchSettings.Step.CLEAR, marker);
				notifyChanged(BatchSettings.ChangeKind.CLEAR_EFFECT);
			}
		});
	}
	public EffectType getClearEffect()
	{
		EffectType result = (EffectType)this.values.get(BatchSettings.Step.CLEAR);

		return result;
	}

	//----  CsiSettings  ----//
	void setCsiSettings(CsiSettings csiSettings)
	{
		// Null is rejected on the caller's thread; an empty CSI choice is a CsiSettings with null
		// fields instead.
		Preconditions.checkNotNull(csiSettings);

		FxThreads.runOnFxThread(() -> {
			if(!ObjectUtils.equal(csiSettings, this.values.get(BatchSettings.Step.CHANGE_CSI))) 
			{
				this.values.put(BatchSettings.Step.CHANGE_CSI, csiSettings);
				notifyChanged(BatchSettings.ChangeKind.CSI_SETTINGS);
			}
		});
	}
	public CsiSettings getCsiSettings()
	{
		CsiSettings result = (CsiSettings)this.values.get(BatchSettings.Step.CHANGE_CSI);

		return result;
	}

	//----  PH Settings  ----//
	void setPhSettings(PhSettings phSettings)
	{
		Preconditions.checkNotNull(phSettings);

		FxThreads.runOnFxThread(() -> {
			// phSettings is non-null here, so its own equals is called directly; an absent entry
			// compares unequal and gets stored.
			if(!phSettings.equals(this.values.get(BatchSettings.Step.CHANGE_PH))) 
			{
				this.values.put(BatchSettings.Step.CHANGE_PH, phSettings);
				notifyChanged(BatchSettings.ChangeKind.PH_SETTINGS);
			}
		});
	}
	public PhSettings getPhSettings()
	{
		PhSettings result = (PhSettings)this.values.get(BatchSettings.Step.CHANGE_PH);

		return result;
	}

	//----  LineBroadening  ----//
	void setLineBroadening(double width)
	{
		FxThreads.runOnFxThread(() -> {
			if(!ObjectUtils.equal(width, this.values.get(BatchSettings.Step.LINE_BROADENING))) 
			{
				this.values.put(BatchSettings.Step.LINE_BROADENING, width);
				notifyChanged(BatchSettings.ChangeKind.LB_CONSTANT);
			}
		});
	}
	public double getLineBroadening()
	{
		Double result = (Double)this.values.get(BatchSettings.Step.LINE_BROADENING);

		// Unboxes the stored Double after checking it exists.
		Preconditions.checkState(result != null);

		return result;
	}

	//----  AutoBaseline  ----//
	void setAutoBaseline(BaselineSettings autoBase)
	{
		FxThreads.runOnFxThread(() -> {
			if(!ObjectUtils.equal(autoBase, this.values.get(BatchSettings.Step.AUTO_BASELINE))) 
			{
				this.values.put(BatchSettings.Step.AUTO_BASELINE, autoBase);
				notifyChanged(BatchSettings.ChangeKind.AUTO_SPLINE_BC);
			}
		});
	}
	public BaselineSettings getAutoBaseline()
	{
		BaselineSettings result = (BaselineSettings)this.values.get(BatchSettings.Step.AUTO_BASELINE);

		// Also fails after setAutoBaseline(null), since that stores null.
		Preconditions.checkState(result != null);

		return result;
	}

	//----  Shim Correction  ----//
	void setShimCorrection(Double linewidth)
	{
		FxThreads.runOnFxThread(() -> {
			if(!ObjectUtils.equal(linewidth, this.values.get(BatchSettings.Step.AUTO_SHIM_CORRECTION))) 
			{
				this.values.put(BatchSettings.Step.AUTO_SHIM_CORRECTION, linewidth);
				notifyChanged(BatchSettings.ChangeKind.SC_LINEWIDTH);
			}
		});
	}
	public Double getShimCorrection()
	{
		Double result = (Double)this.values.get(BatchSettings.Step.AUTO_SHIM_CORRECTION);

		// Don't validate in the case of null.
		return result;
	}

	//----  Region Deletion  ----//
	void setRegionDeletion(Range region)
	{
		FxThreads.runOnFxThread(() -> {
			if(!ObjectUtils.equal(region, this.values.get(BatchSettings.Step.REGION_DELETION))) 
			{
				this.values.put(BatchSettings.Step.REGION_DELETION, region);
				notifyChanged(BatchSettings.ChangeKind.RD_RANGE);
			}
		});
	}
	public Range getRegionDeletion()
	{
		Range result = (Range)this.values.get(BatchSettings.Step.REGION_DELETION);

		// Don't validate in the case of null.

		return result;
	}

	////////
	//	Inner Class Definitions
	////

	/**
	 *	Processing step choices.
	 */
	public enum Step implements Describable
	{
		/**
		 * The first three steps load icons from resource paths, the rest reuse the icon of the
		 * matching EffectType; all load when the enum class initializes.
		 */
		CLEAR(ProcessorMessages.batchProcessWizClearStep$,
				IconLoader.load("/graphics/icons/processor/24x24/clear.effect.png")),
		CHANGE_CSI(ProcessorMessages.batchProcessWizCSIStep$,
				IconLoader.load("/graphics/icons/processor/24x24/calibrate.csi.png")),
		CHANGE_PH(ProcessorMessages.batchProcessWizPHStep$,
				IconLoader.load("/graphics/icons/processor/24x24/calibrate.ph.png")),
		LINE_BROADENING(ProcessorMessages.batchProcessWizLBStep$,
				EffectType.LINE_BROADENING.getIcon()),
		AUTO_PHASING(ProcessorMessages.batchProcessWizPhasingStep$,
				EffectType.PHASING.getIcon()),
		AUTO_BASELINE(ProcessorMessages.batchProcessWizBaselineStep$,
				EffectType.BASELINE_CORRECTION.getIcon()),
		AUTO_SHIM_CORRECTION(ProcessorMessages.batchProcessWizSCStep$,
				EffectType.SHIM_CORRECTION.getIcon()),
		REGION_DELETION(ProcessorMessages.batchProcessWizRDStep$,
				EffectType.REGION_DELETION.getIcon()),
		REVERSE_SPECTRUM(ProcessorMessages.batchProcessWizReverseStep$,
				EffectType.REVERSE.getIcon());

		private final String stepName;
		private final Image icon;

		@SuppressWarnings("hiding")
		private Step(String stepName, Image icon)
		{
			this.stepName = stepName;
			this.icon = icon;
		}

		@Override
		public String getStepName()
		{
			return this.stepName;
		}
		
		Image getIcon()
		{
			return this.icon;
		}
	}

	/**
	 * Immutable CSI change: optional model and concentration, an adjustment mode that is null for
	 * none, true for automatic and false for manual, manual low, high and width values, and a flag
	 * that CsiStepPane fills from its area option.
	 */
	public static final class CsiSettings
	{
		public final Calibration model;
		public final Double concentration;
		public final Boolean automatic;
		public final Double low;
		public final Double high;
		public final Double width;
		public final boolean flag;

		CsiSettings(
			Calibration model,
			Double concentration,
			Boolean automatic,
			Double low,
			Double high,
			Double width,
			boolean flag)
		{
			// Location, height and width may only be given for a manual adjustment.
			Preconditions.checkArgument(((automatic == null || automatic == true) && low == null && high == null && width == null) || automatic == false);
			// The flag cannot be set together with both height and width, unless no adjustment is chosen.
			Preconditions.checkArgument(!flag || high == null || width == null || automatic == null);
			// Example: automatic false, high 1.2, width null and flag true passes every check;
			// adding width 3.0 fails the flag check, and width 0 fails this one.
			Preconditions.checkArgument(width == null || width > 0);
			Preconditions.checkArgument(high == null || high >= 0);
			Preconditions.checkArgument(concentration == null || concentration > 0);

			this.model = model;
			this.concentration = concentration;
			this.automatic = automatic;
			this.low = low;
			this.high = high;
			this.width = width;
			this.flag = flag;

			return;
		}

		/**
		 * 	Checks whether these settings request no CSI change.
		 */
		boolean isDefault()
		{
			// True when no model, concentration or mode is chosen, or when manual mode has none of
			// low, high or width, whatever the model and concentration.
			return (this.model == null && this.concentration == null && this.automatic == null)
				|| ((this.automatic != null && !this.automatic) && this.low == null && this.high == null && this.width == null);
		}

		@Override
		public boolean equals(Object obj)
		{
			return
				obj instanceof BatchSettings.CsiSettings ?
					ObjectUtils.equal(this.model, ((BatchSettings.CsiSettings)obj).model) &&
					ObjectUtils.equal(this.concentration, ((BatchSettings.CsiSettings)obj).concentration) &&
					ObjectUtils.equal(this.automatic, ((BatchSettings.CsiSettings)obj).automatic) &&
					ObjectUtils.equal(this.low, ((BatchSettings.CsiSettings)obj).low) &&
					ObjectUtils.equal(this.high, ((BatchSettings.CsiSettings)obj).high) &&
					ObjectUtils.equal(this.width, ((BatchSettings.CsiSettings)obj).width) &&
					ObjectUtils.equal(this.flag, ((BatchSettings.CsiSettings)obj).flag) :
					false;
		}

		@Override
		public int hashCode()
		{
			// Sums per-field hashes with a distinct constant per null field, so equal settings
			// hash alike.
			return 
				(this.model == null ? 1 : this.model.hashCode()) +
				(this.concentration == null ? 3 : this.concentration.hashCode()) +
				(this.automatic == null ? 7 : this.automatic.hashCode()) +
				(this.low == null ? 11 : this.low.hashCode()) +
				(this.high == null ? 13 : this.high.hashCode()) +
				(this.width == null ? 17 : this.width.hashCode()) +
				(this.flag ? 19 : 23);
		}

		@Override
		public String toString()
		{
			String mod = model == null ? null : model.toString();
			String conc = concentration == null ? null : "[conc: " + concentration + "]";
			// Manual values print only in manual mode; P shows the flag only when exactly one of
			// high and width is set.
			String values = (automatic == null || automatic == true) ? "" :
				Joiner.on(", ").skipNulls().join(
					low == null ? null : "L:" + low,
					high == null ? null : "H:" + high,
					width == null ? null : "W:" + width,
					(high != null && width != null) || (high == null && width == null) ? null : "P:" + flag
				);
			String adjust = automatic == null ? "" : (automatic == true ? "[CALIB AUTO]" : "[MANUAL: " + values + "]");

			// Example: concentration 2.0, manual mode, high 1.2 and flag true, nothing else, print
			// [ [conc: 2.0], [MANUAL: H:1.2, P:true] ].
			String csi =  "[ " + Joiner.on(", ").skipNulls().join(mod, conc, adjust).toString() + " ]";

			return csi;
		}
	}

	/**
	 * Immutable pH choice: an automatic switch, an optional target pH that must pass
	 * PH.PropertyValidator, and an optional tolerance that is not range-checked.
	 */
	public static final class PhSettings
	{
		public final boolean auto;
		public final Double ph;
		public final Double phTolerance;

		PhSettings(
			boolean auto,
			Double ph,
			Double phTolerance)
		{
			Preconditions.checkArgument(ph == null || PH.PropertyValidator.isValid(ph));

			this.auto = auto;
			this.ph = ph;
			this.phTolerance = phTolerance;

			return;
		}

		boolean isDefault()
		{
			return this.auto == false && this.ph == null && this.phTolerance == null;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			return
				obj instanceof BatchSettings.PhSettings ?
					auto == ((BatchSettings.PhSettings)obj).auto &&
					ObjectUtils.equal(ph, ((BatchSettings.PhSettings)obj).ph) &&
					ObjectUtils.equal(phTolerance, ((BatchSettings.PhSettings)obj).phTolerance) :
					false;
		}

		@Override
		public int hashCode()
		{
			// intValue truncates, so pH 7.2 and 7.9 both add 7; equal settings still hash alike.
			return 
				(this.auto ? 1 : 0) +
				(this.ph == null ? 3 : this.ph.intValue()) +
				(this.phTolerance == null ? 7 : this.phTolerance.intValue());
		}

		@Override
		public String toString()
		{
			// Example: auto on, pH 7.4 and no tolerance print [ AUTO_PH, [pH: 7.4] ].
			String next = "[ " + Joiner.on(", ").skipNulls().join(this.auto ? "AUTO_PH" : null,
															ph == null ? null : "[pH: " + ph + "]",
															phTolerance == null ? null : "[pH+-: " + phTolerance + "]");
			return next + " ]";
		}
	}
}
