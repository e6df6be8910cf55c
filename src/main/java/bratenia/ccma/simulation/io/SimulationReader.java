package bratenia.ccma.simulation.io;

import bratenia.ccma.core.units.Unit;
import bratenia.ccma.core.common.peaks.PeakSet;
import bratenia.ccma.compound.Compound;
import bratenia.utils.range.Range;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulation.io.xml.SimulationXmlHandler;
import bratenia.ccma.workload.AcwrValue;
import bratenia.utils.expr.Expression;
import bratenia.utils.export.ObjectPersister;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Reads simulation files into compounds.
 */
public final class SimulationReader
    extends ObjectPersister
{
    /**
     * Orders packed peaks by decreasing chronic value, then increasing threshold, then increasing
     * acute, so equal chronic and threshold pairs end up next to each other for the merge pass.
     */
    private static final class PeakComparator
        implements Comparator
    {
        public int comparePeaks(
            final AcwrValue pk1,
            final AcwrValue pk2 )
        {
            if ( pk1.center > pk2.center )
            {
                return -1;
            }
            else if ( pk1.center < pk2.center )
            {
                return 1;
            }
            else if ( pk1.width < pk2.width )
            {
                return -1;
            }
            else if ( pk1.width > pk2.width )
            {
                return 1;
            }
            else if ( pk1.amplitude < pk2.amplitude )
            {
                return -1;
            }
            else if ( pk1.amplitude > pk2.amplitude )
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }

        /**
         * Raw Comparator bridge; every element must be an AcwrValue or the cast throws
         * ClassCastException.
         */
        @Override
        public int compare(
            final Object o1,
            final Object o2 )
        {
            return comparePeaks( (AcwrValue) o1, (AcwrValue) o2 );
        }
    }

    public SimulationReader()
    {
        super( SimulationXmlHandler.class );
        setKeyed( true );
    }

    /**
     * Returns null when the file yields no simulation or when any merged group's size differs from
     * its spin definition's peak group count; throws on a null path.
     */
    public final Compound readSimulation(
        final Path simulationFile,
        final SpectralAxis axis )
    {
        if ( simulationFile == null )
        {
            throw new IllegalArgumentException();
        }
        Compound cpd = null;
        final Simulation sim = (Simulation) readFile( simulationFile );
        if ( sim != null )
        {
            // Read out the full spin system data
            final int numSubSystems = sim.getSubSystemCount();
            // Per subsystem, the number of peak groups in each spin definition
            final List siDataCounts = Lists.newArrayList();
            // Per subsystem, a list of sorted peak arrays (one per spin
            // definition)
            final List spinDataSetsAll = Lists.newArrayList();
            for ( int ss = 0;
                ss < numSubSystems;
                ss++ )
            {
                final PeakSet allPeaks = sim.getPeakSet( ss, axis );
                final int numSds = sim.getSpinDefinitionCount( ss );
                // The number of peak groups in each spin definition
                final int[] sdDataCounts = new int[ numSds ];
                siDataCounts.add( sdDataCounts );
                // One sorted peak array per spin definition within this
                // subsystem
                final List spinDataSetsOne = Lists.newArrayList();
                for ( int sd = 0;
                    sd < numSds;
                    sd++ )
                {
                    // This is the list of AcwrValues indexed from each spin
                    // data set
                    final List spinDataSetOne = Lists.newArrayList();
                    // Get the peak indexes from this spin definition
                    final int[] peakInds = sim.getPeakIndices( ss, new int[] { sd } );
                    // Each peak group is expected to add one copy of every shared peak, so this
                    // count is the expected size of every merged group.
                    sdDataCounts[ sd ] = peakInds.length;
                    for ( final int peakInd : peakInds )
                    {
                        // Get the number of peaks in this spin data set
                        final int numPeaksInSds = allPeaks.getPeakCount( peakInd );
                        // Get the common peak width for all these peaks
                        final double commonWidth = allPeaks.getPeakWidth( peakInd );
                        for ( int psd = 0;
                            psd < numPeaksInSds;
                            psd++ )
                        {
                            // Pack the amplitude, position and width together
                            final AcwrValue peak = AcwrValue.of(
                                allPeaks.getPeakAmplitude( peakInd, psd ),
                                allPeaks.getPeakPosition( peakInd, psd ),
                                commonWidth );
                            spinDataSetOne.add( peak );
                        }
                    }
                    final AcwrValue[] peaks = (AcwrValue[]) spinDataSetOne.toArray( new AcwrValue[ 0 ] );
                    // Sort the peaks by decreasing position, then by
                    // increasing width and amplitude
                    Arrays.sort( peaks, new PeakComparator() );
                    spinDataSetsOne.add( peaks );
                }
                spinDataSetsAll.add( spinDataSetsOne );
            }
            // Merge the peaks in each spin definition that have the same
            // position and width, and check that every merged peak combines
            // as many peaks as the spin definition has peak groups
            boolean noOverlaps = true;
            for ( int ss = 0;
                ss < spinDataSetsAll.size() && noOverlaps;
                ss++ )
            {
                final List one = (List) spinDataSetsAll.get( ss );
                final int numSds = one.size();
                for ( int sd = 0;
                    sd < numSds && noOverlaps;
                    sd++ )
                {
                    // Expected number of peaks in every merged group of this spin definition, for
                    // example 2 when the definition lists two peak groups.
                    final int divisor = ( (int[]) siDataCounts.get( ss ) )[ sd ];
                    final AcwrValue[] peaks = (AcwrValue[]) one.get( sd );
                    AcwrValue comparePeak = null;
                    int compareInd = -1;
                    int dupCount = 1;
                    for ( int pk = 0;
                        pk < peaks.length && noOverlaps;
                        pk++ )
                    {
                        final AcwrValue peak = peaks[ pk ];
                        // The first peak of a run starts a new group; it is also where merged
                        // results are written back.
                        if ( compareInd < 0 )
                        {
                            comparePeak = peak;
                            compareInd = pk;
                        }
                        else if ( ( comparePeak.center == peak.center ) && ( comparePeak.width == peak.width ) )
                        {
                            // We have peaks at the same position and
                            // with the same width. Merge them.
                            final AcwrValue newComparePeak =
                                AcwrValue.of( comparePeak.amplitude + peak.amplitude, comparePeak.center, comparePeak.width );
                            comparePeak = newComparePeak;
                            // Take the new peak out of the list
                            peaks[ pk ] = null;
                            // Replace the old peak with the
                            // combined peak
                            peaks[ compareInd ] = comparePeak;
                            dupCount++;
                        }
                        else
                        {
                            // A run just ended, so its size must equal the group count; for
                            // example 3 matching peaks with a divisor of 2 is reported.
                            if ( divisor != dupCount )
                            {
                                final String err = "Expected " + divisor +
                                                   " merged peaks but found " +
                                                   dupCount +
                                                   " in SD " +
                                                   sd +
                                                   " at " +
                                                   axis.convertAxisUnit(
                                                       Unit.PTS,
                                                       Unit.PPM,
                                                       comparePeak.center ) +
                                                   " ppm in SS " +
                                                   ss;
                                Log.log( err );
                                noOverlaps = false;
                            }
                            comparePeak = peak;
                            compareInd = pk;
                            dupCount = 1;
                        }
                    }
                    // Check the last group of merged peaks
                    if ( ( comparePeak != null ) && ( divisor != dupCount ) )
                    {
                        final String err = "Expected " + divisor +
                                           " merged peaks but found " +
                                           dupCount + " in SD " + sd +
                                           " at " +
                                           axis.convertAxisUnit(
                                               Unit.PTS,
                                               Unit.PPM,
                                               comparePeak.center ) +
                                           " ppm in SS " + ss;
                        Log.log( err );
                        noOverlaps = false;
                    }
                }
            }
            if ( !noOverlaps )
            {
                // The merged peak counts don't match
                return null;
            }
            else
            {
                // At this point, we've sorted through all the data and know
                // that we are able to unpack everything
                final Compound newCpd = new Compound();
                newCpd.setPhRange( new Range( axis.getPh().getValue(), axis.getPh().getValue() ) );
                newCpd.setAxis( axis );
                newCpd.setFrequency( axis.getFrequency() );
                // Add one spin per non-empty spin definition, with the peaks
                // scaled and converted to ppm
                for ( int ss = 0;
                    ss < spinDataSetsAll.size();
                    ss++ )
                {
                    final double scanning = sim.getScalingFactor( ss );
                    final List spinDefs = (List) spinDataSetsAll.get( ss );
                    for ( int sd = 0;
                        sd < spinDefs.size();
                        sd++ )
                    {
                        final AcwrValue[] peaks = (AcwrValue[]) spinDefs.get( sd );
                        // Spin definitions with no peaks add no spin, so spin indices in the
                        // compound can be fewer than spin definitions.
                        if ( peaks.length > 0 )
                        {
                            final int si = newCpd.getClusterCount();
                            newCpd.addCluster();
                            for ( final AcwrValue peak : peaks )
                            {
                                // Skips merged-away slots and drops peaks whose summed amplitude
                                // is zero or negative.
                                if ( ( peak != null ) && ( peak.amplitude > 0.0d ) )
                                {
                                    // Area is the merged amplitude times the subsystem scaling
                                    // factor.
                                    final double area = peak.amplitude * scanning;
                                    final double ppm =
                                        axis.convertAxisUnit(
                                            Unit.PTS,
                                            Unit.PPM,
                                            peak.center );
                                    // Width is divided by the axis Hz width before it is stored as
                                    // the third peak expression.
                                    final double hz = peak.width /
                                                      axis.getHzWidth();
                                    final Expression areaX =
                                        Expression.of( Double.toString( area ) );
                                    final Expression ppmX =
                                        Expression.of( Double.toString( ppm ) );
                                    final Expression hzX =
                                        Expression.of( Double.toString( hz ) );
                                    newCpd.addPeak( si, areaX, ppmX, hzX );
                                }
                            }
                        }
                    }
                }
                cpd = newCpd;
            }
        }
        return cpd;
    }

    /**
     * Reads a simulation file into the given simulation, replacing its spin systems.
     * @return false, leaving it as it was, when the file holds no simulation
     */
    public final boolean readSimulation(
        final Simulation target,
        final Path simulationFile )
    {
        final Object read = readFile( simulationFile );
        if ( !( read instanceof Simulation ) )
        {
            return false;
        }
        target.replaceWith( (Simulation) read );
        return true;
    }
}
