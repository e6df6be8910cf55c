package bratenia.ccma.a.g.a.a.bruker1r;

import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.effect.Phasing;
import bratenia.utils.math.ArrayStats;
import bratenia.utils.math.DataPoint;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Provides support for Bruker digital filter group delay correction.
 *
 */

@SuppressWarnings ("boxing")
public class BrukerDigitalFilter
{
  /**
   * Don't allow instances of this class
   */

  private BrukerDigitalFilter()
  {
    throw new UnsupportedOperationException();
  }

  /*
   * API
   */

  /**
   * Apply any digital filter correction needed to the given data points.
   *
   * @param dataPoints
   *          the data points (modified)
   * @param processMode
   * @param useFilter
   * @param filterLeft
   * @param preDefinedGroupDelay
   * @param numPointsBrukerOnly
   * @param purgePoints
   *
   * @return true if correction was applied, else false
   */
  public static boolean applyDigitalFilterCorrection(
      DataPoint[] dataPoints,
      Double processMode,
      Double useFilter,
      Double filterLeft,
      Double preDefinedGroupDelay,
      Double numPointsBrukerOnly,
      Double purgePoints )
  {
    // No-op unless useFilter is specified and it's ft mode (states 1,3)
    if ((processMode != null && (1.0 == processMode || 3.0 == processMode)) && useFilter != null && useFilter.doubleValue() != 0.0) {
      // Correction applies only in process modes 1 or 3 and when the filter flag is nonzero.
      Double preDefinedShift = computeFilterShift( processMode, filterLeft, preDefinedGroupDelay, numPointsBrukerOnly, purgePoints );

      // Good lookup, apply the shift
      if (preDefinedShift != null) {
        shiftSpectrum( dataPoints, preDefinedShift.doubleValue() );
        return true;
      }
    }

    return false;
  }

  /**
   * Compute the filter shift for use with Bruker digital filter group delay correction
   *
   * @param processMode
   * @param filterLeft
   * @param preDefinedGDelay
   * @param numPointsIgnored
   * @param purgePoints
   *
   * @return the filter shift (response can be null on failure)
   */

  public static Double computeFilterShift(
      Double processMode,
      Double filterLeft,
      Double preDefinedGDelay,
      Double numPointsIgnored,
      Double purgePoints )
  {
    Double result = null;

    // Use the predefined group delay when given
    if (preDefinedGDelay != null && preDefinedGDelay.doubleValue() > 0) {
      result = preDefinedGDelay;
    }
    // Try to dig up the fallback option
    else if (purgePoints != null && numPointsIgnored != null) {
      // The outer key is DSPFVS and the inner key DECIM, both truncated to int.
      Map<Integer, Double> digitalFilterFirmwareTable = filterShiftTable.get( purgePoints.intValue() );

      if (digitalFilterFirmwareTable != null) {
        result = digitalFilterFirmwareTable.get( numPointsIgnored.intValue() );
        if (result == null) {
          Log.log( "WARNING: bad DECIM (" + numPointsIgnored + "), DSPFVS(" + purgePoints + ")" );
        }
      }
      else {
        Log.log( "WARNING: unrecognized DSPFVS (" + purgePoints + ")" );
      }
    }

    // Handle the filter-was-on-the-left case
    if (result != null && filterLeft != null && filterLeft.doubleValue() == 1 && processMode != null && processMode.doubleValue() == 3) {
      result *= -1;
    }

    Log.log( "Using Bruker digital filter shift: " + result );
    return result;
  }

  /**
   * Shift a spectrum using phasing methods.
   *
   * @param spectrum
   *          The spectrum to be shifted
   * @param shift
   *          The value by which to shift the spectrum
   */
  public static void shiftSpectrum(
      DataPoint[] spectrum,
      double shift )
  {
    Preconditions.checkNotNull( spectrum );

    // 0-fill the spectrum to accommodate the shift
    Preconditions.checkArgument( spectrum.length > 0 );
    Preconditions.checkArgument( ArrayStats.isPowerOfTwo( spectrum.length ) );
    final int size2 = spectrum.length;
    // Padding goes to the next power of two strictly above the size, so the length always doubles.
    // Example: 1024 becomes 2048.
    final int padded2 = ArrayStats.ceilingPowerOfTwo( size2 + 1 );
    DataPoint[] tmpSpectrum2 = new DataPoint[padded2];

    for (int j = 0; j < padded2; j++) {
      if (j < size2) {
        tmpSpectrum2[j] = spectrum[j];
      }
      else {
        tmpSpectrum2[j] = DataPoint.EMPTY;
      }
    }

    // get average phase
    int iShift = (int) (shift + 0.5);
    double phases = 0.0;
    int count = 0;

    // Every second point is taken, from two below the shift down to just above half of it.
    for (int pos = iShift - 2; pos > iShift / 2; pos -= 2) {
      // Only include real-positive values from the last half
      // of the data to compute an average phase shift
      if (spectrum[pos].getReal() > 0.0) {
        phases += spectrum[pos].getImaginary();
        count++;
      }
    }

    // If no point has a positive real part, count is zero and the average phase stays zero.
    if (count > 0) {
      phases /= count;
    }

    // FFT points signal to time domain
    double real[] = new double[padded2];
    double imag[] = new double[padded2];
    ComplexArrays.fft( tmpSpectrum2, true, real, imag );

    // The linear phase term 2*pi*shift moves the signal by the shift in points, and the average
    // phase is removed at the same time.
    Phasing preOffsetCalculationPhasing = new Phasing( phases, 2.0 * shift * Math.PI );
    double magnitude[] = new double[padded2];
    ComplexArrays.applyPhase( preOffsetCalculationPhasing, real, imag, magnitude );
    tmpSpectrum2 = ComplexArrays.toDataPoints( magnitude );

    // FFT shifted spectrum back to frequency domain
    ComplexArrays.fft( tmpSpectrum2, true, real, imag );

    // The average phase is restored after the shift is applied.
    Phasing postOffsetCalculationPhasing = new Phasing( -phases, 0 );
    ComplexArrays.applyPhase( postOffsetCalculationPhasing, real, imag, magnitude );
    tmpSpectrum2 = ComplexArrays.toDataPoints( magnitude );

    // Replace original datapoints
    for (int i = 0; i < size2; i++) {
      spectrum[i] = tmpSpectrum2[i];
    }
  }

  /*
   * Internal API
   */

  // Builds the DSPFVS -> (DECIM -> shift) lookup table
  private static final Map<Integer, Map<Integer, Double>> buildFilterShiftTable()
  {
    // The table is built once during static initialization and is immutable afterwards.
    assert filterShiftTable == null : "this method should only be called once";

    Map<Integer, Map<Integer, Double>> decimDspfvsShiftTable = Maps.newHashMap();

    Map<Integer, Double> firmwareVersion10Map = Maps.newHashMap();

    firmwareVersion10Map.put( 2, 44.75 );
    firmwareVersion10Map.put( 3, 33.5 );
    firmwareVersion10Map.put( 4, 66.625 );
    firmwareVersion10Map.put( 6, 59.0833 );
    firmwareVersion10Map.put( 8, 68.5625 );
    firmwareVersion10Map.put( 12, 60.375 );
    firmwareVersion10Map.put( 16, 69.5313 );
    firmwareVersion10Map.put( 24, 61.0208 );
    firmwareVersion10Map.put( 32, 70.0156 );
    firmwareVersion10Map.put( 48, 61.3438 );
    firmwareVersion10Map.put( 64, 70.2578 );
    firmwareVersion10Map.put( 96, 61.5052 );
    firmwareVersion10Map.put( 128, 70.3789 );
    firmwareVersion10Map.put( 192, 61.5859 );
    firmwareVersion10Map.put( 256, 70.4395 );
    firmwareVersion10Map.put( 384, 61.6263 );
    firmwareVersion10Map.put( 512, 70.4697 );
    firmwareVersion10Map.put( 768, 61.6465 );
    firmwareVersion10Map.put( 1024, 70.4849 );
    firmwareVersion10Map.put( 1536, 61.6566 );
    firmwareVersion10Map.put( 2048, 70.4924 );

    decimDspfvsShiftTable.put( 10, ImmutableMap.<Integer, Double> copyOf( firmwareVersion10Map ) );

    Map<Integer, Double> firmwareVersion11Map = Maps.newHashMap();

    firmwareVersion11Map.put( 2, 46.0 );
    firmwareVersion11Map.put( 3, 36.5 );
    firmwareVersion11Map.put( 4, 48.0 );
    firmwareVersion11Map.put( 6, 50.1667 );
    firmwareVersion11Map.put( 8, 53.25 );
    firmwareVersion11Map.put( 12, 69.5 );
    firmwareVersion11Map.put( 16, 72.25 );
    firmwareVersion11Map.put( 24, 70.1667 );
    firmwareVersion11Map.put( 32, 72.75 );
    firmwareVersion11Map.put( 48, 70.5 );
    firmwareVersion11Map.put( 64, 73.0 );
    firmwareVersion11Map.put( 96, 70.6667 );
    firmwareVersion11Map.put( 128, 72.5 );
    firmwareVersion11Map.put( 192, 71.3333 );
    firmwareVersion11Map.put( 256, 72.25 );
    firmwareVersion11Map.put( 384, 71.6667 );
    firmwareVersion11Map.put( 512, 72.125 );
    firmwareVersion11Map.put( 768, 71.8333 );
    firmwareVersion11Map.put( 1024, 72.0625 );
    firmwareVersion11Map.put( 1536, 71.9167 );
    firmwareVersion11Map.put( 2048, 72.0313 );

    decimDspfvsShiftTable.put( 11, ImmutableMap.<Integer, Double> copyOf( firmwareVersion11Map ) );

    Map<Integer, Double> dspfvsMap12 = Maps.newHashMap();

    dspfvsMap12.put( 2, 46.311 );
    dspfvsMap12.put( 3, 36.53 );
    dspfvsMap12.put( 4, 47.87 );
    dspfvsMap12.put( 6, 50.229 );
    dspfvsMap12.put( 8, 53.289 );
    dspfvsMap12.put( 12, 69.551 );
    dspfvsMap12.put( 16, 71.6 );
    dspfvsMap12.put( 24, 70.184 );
    dspfvsMap12.put( 32, 72.138 );
    dspfvsMap12.put( 48, 70.528 );
    dspfvsMap12.put( 64, 72.348 );
    dspfvsMap12.put( 96, 70.7 );
    dspfvsMap12.put( 128, 72.524 );
    dspfvsMap12.put( 192, 71.3333 );
    dspfvsMap12.put( 256, 72.25 );
    dspfvsMap12.put( 384, 71.6667 );
    dspfvsMap12.put( 512, 72.125 );
    dspfvsMap12.put( 768, 71.8333 );
    dspfvsMap12.put( 1024, 72.0625 );
    dspfvsMap12.put( 1536, 71.9167 );
    dspfvsMap12.put( 2048, 72.0313 );

    decimDspfvsShiftTable.put( 12, ImmutableMap.<Integer, Double> copyOf( dspfvsMap12 ) );

    Map<Integer, Double> dspfvsMap13 = Maps.newHashMap();

    dspfvsMap13.put( 2, 2.75 );
    dspfvsMap13.put( 3, 2.833 );
    dspfvsMap13.put( 4, 2.875 );
    dspfvsMap13.put( 6, 2.917 );
    dspfvsMap13.put( 8, 2.938 );
    dspfvsMap13.put( 12, 2.958 );
    dspfvsMap13.put( 16, 2.969 );
    dspfvsMap13.put( 24, 2.979 );
    dspfvsMap13.put( 32, 2.984 );
    dspfvsMap13.put( 48, 2.989 );
    dspfvsMap13.put( 64, 2.992 );
    dspfvsMap13.put( 96, 2.995 );

    decimDspfvsShiftTable.put( 13, ImmutableMap.<Integer, Double> copyOf( dspfvsMap13 ) );

    return ImmutableMap.copyOf( decimDspfvsShiftTable );
  }

  // To get digital filter correction factors
  private static final Map<Integer, Map<Integer, Double>> filterShiftTable = buildFilterShiftTable();
}
