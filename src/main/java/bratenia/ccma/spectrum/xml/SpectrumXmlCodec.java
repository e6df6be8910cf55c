/*
 * Reads and writes a spectrum as namespaced XML, with one rule set for loading and static writers
 * for saving. For loading, addRuleInstances registers Apache Commons Digester rules keyed by
 * element paths under "spectrum". Scalar elements call setters on whatever object the caller has
 * placed on the digester stack, while each effect or reference element creates a builder that is
 * handed to that object once its element closes. For saving, writeSpectrum walks a Spectrum
 * through an XmlWriter in a fixed order: header fields, chemical shift indicator, each history
 * effect through a private helper, then the FID as Base64 CDATA. Element and attribute names in
 * both halves must match for a saved file to load back.
 */
package bratenia.ccma.spectrum.xml;

import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.model.CsiReferenceTypes;
import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.parse.effect.BaselineBuilder;
import bratenia.ccma.parse.effect.BroadeningBuilder;
import bratenia.ccma.parse.effect.PhaseBuilder;
import bratenia.ccma.parse.effect.RefCsiBuilder;
import bratenia.ccma.parse.effect.RegionDeletionBuilder;
import bratenia.ccma.parse.effect.ReverseSpectrumEffect;
import bratenia.ccma.parse.effect.SolventSuppressionBuilder;
import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.convert.Fid;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.effect.BaselineCorrection;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effect.EffectHistory;
import bratenia.ccma.effect.LineBroadening;
import bratenia.ccma.effect.Phasing;
import bratenia.ccma.effect.RegionDeletion;
import bratenia.ccma.effect.ReverseSpectrum;
import bratenia.ccma.effect.ShimCorrection;
import bratenia.utils.export.XmlWriter;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import net.iharder.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import javafx.geometry.Point2D;

import lombok.SneakyThrows;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Contains functionality to load/save an XML Spectrum file
 */
public class SpectrumXmlCodec extends RuleSetBase {
    // -------------------------------------------------------------------------
    // UNMARSHALING RULES. These determine how XML elements map to calls on the builder objects for playback.

    /*********************************************************************
    * Description: Adds the digester rules for reading a spectrum
    * @param digester The digester
    *********************************************************************/
    @Override
    public void addRuleInstances( final Digester digester ) {

        // Add the description
        digester.addCallMethod( "spectrum/description", "setComment", 0 ); //$NON-NLS-1$ //$NON-NLS-2$

        // Set the freq domain size
        digester.addCallMethod( "spectrum/freqDomainSize", "setFreqDomainSize", 0 ); //$NON-NLS-1$ //$NON-NLS-2$

        // Set the remaining common spectrum references
        digester.addCallMethod( "spectrum/spectralWidthHz", "setSpectralWidthHz", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
        // Each rule with a parameter count of zero passes the element's body text as a single
        // String argument when the element closes, so the root object must accept textual values
        // such as "500.13" here.
        digester.addCallMethod( "spectrum/magnetFreqMHz", "setMagnetFreqMHz", 0 ); //$NON-NLS-1$ //$NON-NLS-2$

        // The writer stores these dates as plain millisecond digits in the body, for example "0"
        // for the epoch. When the acquisition date is unknown, the writer leaves the element out
        // entirely, so setAcquisitionDate is simply never called.
        digester.addCallMethod( "spectrum/acquisitionDateMs", "setAcquisitionDate", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/conversionDateMs", "setConversionDate", 0 ); //$NON-NLS-1$ //$NON-NLS-2$

        // The writer emits ph from the numeric value inside the spectrum's pH object, so the
        // setter receives a bare number string, not a formatted quantity.
        digester.addCallMethod( "spectrum/ph", "setPh", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/phUncertainty", "setPhUncertainty", 0 ); //$NON-NLS-1$ //$NON-NLS-2$

        // These four elements may be replaced by "Skipping unknown" XML comments on save. The
        // matching setter then never fires, and the root object's own default must stand for the
        // unknown value.
        digester.addCallMethod( "spectrum/pulseSequence", "setPulseSequence", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/numberOfTransients", "setNumberOfTransients", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/temperatureKelvin", "setTempKelvin", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/firstDelayS", "setFirstDelayS", 0 ); //$NON-NLS-1$ //$NON-NLS-2$

        // Set the CSI Reference rules
        digester.addObjectCreate( "spectrum/chemicalShiftIndicator/referenceCSI", RefCsiBuilder.class ); //$NON-NLS-1$
        // When referenceCSI closes, the RefCsiBuilder that was pushed at its start is passed to
        // setCSI on the object beneath it on the stack. The child rules below have already run by
        // then.
        digester.addSetNext( "spectrum/chemicalShiftIndicator/referenceCSI", "setCSI", RefCsiBuilder.class.getName() ); //$NON-NLS-1$ //$NON-NLS-2$

        // Add the calls to build the reference CSI
        digester.addCallMethod( "spectrum/chemicalShiftIndicator/referenceCSI/refName", "setName", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
        // While referenceCSI is open, the created RefCsiBuilder is on top of the stack, so these
        // child elements call setters on the builder, not on the root object.
        digester.addCallMethod( "spectrum/chemicalShiftIndicator/referenceCSI/definingConcMM", "setDefiningConcentrationMM", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/chemicalShiftIndicator/referenceCSI/mainLocationPpm", "setMainPeakPPMLocation", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/chemicalShiftIndicator/referenceCSI/mainHeightSi", "setMainPeakHeightSi", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/chemicalShiftIndicator/referenceCSI/mainWidthSw", "setMainPeakWidthSw", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
        // With no parameter count, Digester calls setImaginary with no arguments. The element's
        // mere presence sets the flag, and the writer emits it, empty, only when the reference is
        // imaginary.
        digester.addCallMethod( "spectrum/chemicalShiftIndicator/referenceCSI/imaginary", "setImaginary" ); //$NON-NLS-1$ //$NON-NLS-2$

        // Add CSI location settings
        digester.addCallMethod( "spectrum/chemicalShiftIndicator/pixelLocation", "setCSILocationPts", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
        // These location fields sit directly under chemicalShiftIndicator, outside referenceCSI,
        // so they target the root object rather than the reference builder.
        digester.addCallMethod( "spectrum/chemicalShiftIndicator/heightPts", "setCSIHeightPts", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/chemicalShiftIndicator/widthPts", "setCSIWidthPts", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/chemicalShiftIndicator/concentrationMM", "setCSIConcMM", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/chemicalShiftIndicator/preserveArea", "setCSIPreserveArea", 0 ); //$NON-NLS-1$ //$NON-NLS-2$

        // Add the line broadening element
        digester.addObjectCreate( "spectrum/effectHistory/exponentialFidWeighting", BroadeningBuilder.class ); //$NON-NLS-1$
        // Every effect element ends with addEffect on the root object. Effects therefore
        // accumulate in document order, which is the order the writer iterated the effect history.
        digester.addSetNext( "spectrum/effectHistory/exponentialFidWeighting", "addEffect", BroadeningBuilder.class.getName() ); //$NON-NLS-1$ //$NON-NLS-2$
        // The broadening constant comes from the broadeningHz attribute, not the body text.
        // addCallParam with an attribute name copies that attribute into parameter slot 0 of the
        // call registered just before it.
        digester.addCallMethod( "spectrum/effectHistory/exponentialFidWeighting", "setBroadeningConstantHz", 1 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallParam( "spectrum/effectHistory/exponentialFidWeighting", 0, "broadeningHz" ); //$NON-NLS-1$ //$NON-NLS-2$

        // Add the phase correction element
        digester.addObjectCreate( "spectrum/effectHistory/phasing", PhaseBuilder.class ); //$NON-NLS-1$
        // Phasing values, unlike most effects, are child elements, so the two setters below fire
        // on the PhaseBuilder as each child element closes.
        digester.addSetNext( "spectrum/effectHistory/phasing", "addEffect", PhaseBuilder.class.getName() ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/effectHistory/phasing/zeroPhaseRad", "setZeroPhaseRad", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/effectHistory/phasing/firstPhaseRad", "setFirstPhaseRad", 0 ); //$NON-NLS-1$ //$NON-NLS-2$

        // Add the water delete element
        digester.addObjectCreate( "spectrum/effectHistory/waterDeletion", RegionDeletionBuilder.class ); //$NON-NLS-1$
        digester.addSetNext( "spectrum/effectHistory/waterDeletion", "addEffect", RegionDeletionBuilder.class.getName() ); //$NON-NLS-1$ //$NON-NLS-2$
        // setRangePts takes two parameters, filled from the fromPt and toPt attributes, so an
        // element such as fromPt="10.0" toPt="20.0" yields one call with ("10.0", "20.0").
        digester.addCallMethod( "spectrum/effectHistory/waterDeletion", "setRangePts", 2 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallParam( "spectrum/effectHistory/waterDeletion", 0, "fromPt" ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallParam( "spectrum/effectHistory/waterDeletion", 1, "toPt" ); //$NON-NLS-1$ //$NON-NLS-2$

        // Add the solvent suppression element
        digester.addObjectCreate( "spectrum/effectHistory/refDeconvolution", SolventSuppressionBuilder.class ); //$NON-NLS-1$
        digester.addSetNext( "spectrum/effectHistory/refDeconvolution", "addEffect", SolventSuppressionBuilder.class.getName() ); //$NON-NLS-1$ //$NON-NLS-2$
        // Each addCallMethod here is immediately followed by its own addCallParam. A param rule
        // fills the parameter array pushed by the most recent call rule, so reordering these pairs
        // would route attributes to the wrong setters.
        digester.addCallMethod( "spectrum/effectHistory/refDeconvolution", "setVersion", 1 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallParam( "spectrum/effectHistory/refDeconvolution", 0, "version" ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/effectHistory/refDeconvolution", "setCenterPts", 1 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallParam( "spectrum/effectHistory/refDeconvolution", 0, "centerPts" ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/effectHistory/refDeconvolution", "setRegionOffsetPts", 1 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallParam( "spectrum/effectHistory/refDeconvolution", 0, "regionOffsetPts" ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/effectHistory/refDeconvolution", "setHeightPts", 1 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallParam( "spectrum/effectHistory/refDeconvolution", 0, "heightPts" ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/effectHistory/refDeconvolution", "setWidthPts", 1 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallParam( "spectrum/effectHistory/refDeconvolution", 0, "widthPts" ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/effectHistory/refDeconvolution", "setUseSatellites", 1 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallParam( "spectrum/effectHistory/refDeconvolution", 0, "useSatellites" ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/effectHistory/refDeconvolution", "setSatelliteOffsetPts", 1 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallParam( "spectrum/effectHistory/refDeconvolution", 0, "satelliteOffsetPts" ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallMethod( "spectrum/effectHistory/refDeconvolution", "setSatelliteHeightRatio", 1 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallParam( "spectrum/effectHistory/refDeconvolution", 0, "satelliteHeightRatio" ); //$NON-NLS-1$ //$NON-NLS-2$

        // Add the Baseline correction element
        digester.addObjectCreate( "spectrum/effectHistory/baselineCorrection", BaselineBuilder.class ); //$NON-NLS-1$
        digester.addSetNext( "spectrum/effectHistory/baselineCorrection", "addEffect", BaselineBuilder.class.getName() ); //$NON-NLS-1$ //$NON-NLS-2$
        // The baseline type name and the parameter string both come from attributes of the opening
        // tag, matching the bcType and bcSettings attributes the writer sets.
        digester.addCallMethod( "spectrum/effectHistory/baselineCorrection", "setBCHints", 2 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallParam( "spectrum/effectHistory/baselineCorrection", 0, "bcType" ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallParam( "spectrum/effectHistory/baselineCorrection", 1, "bcSettings" ); //$NON-NLS-1$ //$NON-NLS-2$

        // Each knot child calls addKnot on the BaselineBuilder with its xPts and yPts attributes.
        // All knots close before their parent, so every knot is added before the builder is handed
        // to addEffect.
        digester.addCallMethod( "spectrum/effectHistory/baselineCorrection/knot", "addKnot", 2 ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallParam( "spectrum/effectHistory/baselineCorrection/knot", 0, "xPts" ); //$NON-NLS-1$ //$NON-NLS-2$
        digester.addCallParam( "spectrum/effectHistory/baselineCorrection/knot", 1, "yPts" ); //$NON-NLS-1$ //$NON-NLS-2$

        // Add the reverse spectrum element
        digester.addObjectCreate( "spectrum/effectHistory/reverseSpectrum", ReverseSpectrumEffect.class ); //$NON-NLS-1$
        // Reverse spectrum carries no data, so its effect object is created and attached with no
        // setter calls.
        digester.addSetNext( "spectrum/effectHistory/reverseSpectrum", "addEffect", ReverseSpectrumEffect.class.getName() ); //$NON-NLS-1$ //$NON-NLS-2$

        // Build the FID
        digester.addCallMethod( "spectrum/readOnlyFID", "setReadOnlyFID", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /*********************************************************************
    * Description: Gets the namespace of this rule set
    *
    * @return The namespace of the xml rule set.
    *********************************************************************/
    @Override
    public String getNamespaceURI() {
        // The same string is written as the xmlns attribute of the root element in writeSpectrum,
        // so saved files declare the namespace these rules are registered under.
        return "bratenia:oddjob:spectrum:1";
    }

    // -------------------------------------------------------------------------
    // MARSHALING. These determine how to write data as XML

    @SneakyThrows
    public static final void writeSpectrum( final XmlWriter		writer,
                                            final Spectrum		spectrum) {
        // Prefix for the XML comments that stand in for fields whose value is blank or equal to a
        // sentinel.
        final String UNKNOWN_PREFIX = "Skipping unknown: "; //$NON-NLS-1$

        // Both arguments are required. A null for either skips all output and throws
        // IllegalArgumentException at the end of the method. @SneakyThrows lets checked
        // IOExceptions from this method and encodeFid escape without a throws clause.
        if (   writer != null
            && spectrum != null) {
            writer.startDocument();

            // Setup the intial temp attr
            Map< String, String > attrs = Maps.newHashMap();
            // The default-namespace declaration makes every element in the document fall under the
            // namespace that getNamespaceURI reports.
            attrs.put( "xmlns", "bratenia:oddjob:spectrum:1" );

            writer.startElement( "spectrum", attrs );
            attrs.clear(); // Shared instance, so clear for reuse

            // Write common elements
            if ("".equals(spectrum.getComment().trim())) {
                // A comment that is empty or whitespace-only is written as a skip comment, so on
                // reload setComment is not called and the root object keeps its default.
                writer.writeComment( UNKNOWN_PREFIX + "description");
            } else {
                writer.writeElement( "description", null, spectrum.getComment() );
            }

            // Write the freq domain size
            writer.writeElement("freqDomainSize"		, null, Integer.toString(spectrum.getFreqDomainSize()));

            // Write the remaining spectrum references
            writer.writeElement("spectralWidthHz"		, null, Double.toString(spectrum.getSpectralWidth()));
            writer.writeElement("magnetFreqMHz"			, null, Double.toString(spectrum.getMagnetFreq()));

            // Write acquisition date (-5005 marks an unknown date)
            long acquisitionDate = spectrum.getAcquisitionDate();
            if (acquisitionDate != -5005L){
                // The fourth argument carries a readable Date.toString rendering, in the JVM's
                // default time zone, alongside the millisecond value. Only the millisecond text is
                // the element's body.
                String acquitionDateString = new Date(acquisitionDate).toString();
                writer.writeElement("acquisitionDateMs"		, null	, Long.toString(spectrum.getAcquisitionDate()), acquitionDateString);
            } else 
                writer.writeComment(UNKNOWN_PREFIX + "acquisitionDateMs");

            // Write conversion date
            long conversionDate = spectrum.getConversionDate();
            // Unlike the acquisition date, the conversion date has no sentinel check and is always
            // written.
            String conversionDateString = new Date(conversionDate).toString();
            writer.writeElement("conversionDateMs"		, null	, Long.toString(conversionDate), conversionDateString);

            writer.writeElement("ph"					, null, Double.toString(spectrum.getPh().getValue()));
            writer.writeElement("phUncertainty"			, null, Double.toString(spectrum.getPhUncertainty()));

            // Now write optional fields that may have unknowns.
            if (!"".equals(spectrum.getPulseSequence().trim())) {
                // The untrimmed pulse sequence is written. The trim is used only to decide whether
                // the value counts as blank.
                writer.writeElement("pulseSequence", null, spectrum.getPulseSequence());

            } else 
                writer.writeComment(UNKNOWN_PREFIX + "pulseSequence");

            // A transient count equal to -5001 is written as a skip comment. Any other value,
            // including zero or negatives, is written as digits.
            if (spectrum.getNumTransients() != -5001)
                writer.writeElement("numberOfTransients", null, Integer.toString(spectrum.getNumTransients()));
            else 
                writer.writeComment(UNKNOWN_PREFIX + "numberOfTransients");

            // Exact double comparison is used here. The sentinel is only recognised when the
            // stored temperature is exactly -5003.0.
            if (spectrum.getTemperature() != -5003.0)
                writer.writeElement("temperatureKelvin"		, null, Double.toString(spectrum.getTemperature()));
            else 
                writer.writeComment(UNKNOWN_PREFIX + "temperatureKelvin");

            double firstDelay = spectrum.getFirstDelay();
            // Same exact-match sentinel scheme as the temperature, with -5004.0 triggering the
            // skip comment for the first delay.
            if (firstDelay != -5004.0)
                writer.writeElement("firstDelayS", null, Double.toString(firstDelay));
            else 
                writer.writeComment(UNKNOWN_PREFIX + "firstDelayS");

            // Begin the chemical shift indicator
            writer.startElement( "chemicalShiftIndicator" );

            // The calibration editor supplies both the reference definition written inside
            // referenceCSI and the fitted location, height, width and concentration written after
            // it.
            final CalibrationEditor calib = spectrum.getCalibPeak();
            final Calibration csReference = calib.getReference();

            writer.startElement("referenceCSI");

            // refUID is chosen by equality with the two known reference constants, giving "210" or
            // "190". Any other reference, including a custom one, gets "31337".
            if (csReference.equals(CsiReferenceTypes.TYPE_210)) {
                writer.writeElement("refUID", null, "210");
            } else if (csReference.equals(CsiReferenceTypes.TYPE_190)) {
                writer.writeElement("refUID", null, "190");
            } else {
                writer.writeElement("refUID", null, "31337");
            }


            // The reference format version is always written as the constant "1".
            writer.writeElement("refVersion"			, null, "1");
            writer.writeElement("refName"				, null, csReference.getName());
            writer.writeElement("definingConcMM"		, null, Double.toString(csReference.getDefiningConcentration().getValue()));
            // Location, height and width are written with their getText renderings, not
            // Double.toString, so they keep whatever text form those values produce.
            writer.writeElement("mainLocationPpm"		, null, csReference.getMainLocation().getText());
            writer.writeElement("mainHeightSi"			, null, csReference.getMainHeight().getText());
            writer.writeElement("mainWidthSw"			, null, csReference.getMainWidth().getText());

            // The empty imaginary element is written only when the flag is true, so a reader that
            // sees no such element leaves the builder's default in place.
            if (csReference.isImaginary())
                writer.writeElement("imaginary"			, null, null);

            writer.endElement("referenceCSI");

            // pixelLocation is fed back through setCSILocationPts on load; the other four values
            // map to the setters of the same names in addRuleInstances.
            writer.writeElement("pixelLocation"			, null, Double.toString(calib.getLocationPts()));
            writer.writeElement("heightPts"				, null, Double.toString(calib.getHeightPts()));
            writer.writeElement("widthPts"				, null, Double.toString(calib.getWidthPts()));
            writer.writeElement("concentrationMM"		, null, Double.toString(calib.getConcentration().getValue()));
            writer.writeElement("preserveArea"			, null, Boolean.toString(calib.isPreserveArea()));

            writer.endElement( "chemicalShiftIndicator" );

            // Begin the effect history element
            writer.startElement( "effectHistory" );

            // Effects are written by index from 0 to size-1, so the saved order matches the
            // history order, and the reader's addEffect calls rebuild them in that same order.
            EffectHistory effectHistory = spectrum.getEffectHistory();
            final int     size          = effectHistory.size();
            for (int i = 0; i < size; i++) {
                Correction effect = effectHistory.getEffect(i);
                if (effect instanceof LineBroadening) {
                    writeExponentialWeighting( writer, (LineBroadening)effect );
                } else if (effect instanceof Phasing) {
                    writePhasing( writer, (Phasing)effect );
                } else if (effect instanceof ShimCorrection) {
                    writeRefDeconvolution( writer, (ShimCorrection)effect );
                } else if (effect instanceof RegionDeletion) {
                    writeWaterDeletion( writer, (RegionDeletion)effect );
                } else if (effect instanceof BaselineCorrection) {
                    writeBaselineCorrection( writer, (BaselineCorrection)effect );
                } else if (effect instanceof ReverseSpectrum) {
                    writer.writeElement( "reverseSpectrum", null, null );
                } else {
                    // An effect type with no writer aborts the save with an IOException. Elements
                    // already emitted stay in the writer, and the document is left without its
                    // closing tags.
                    throw new IOException( "Unknown effect: " + effect );
                }
            }

            // End the effect history
            writer.endElement( "effectHistory" );

            writer.startElement( "readOnlyFID");
            // encodeFid throws if the spectrum has no FID. The leading newline puts the Base64
            // text on its own line inside the CDATA section.
            String encodedFID = SpectrumXmlCodec.encodeFid( spectrum.getReadOnlyFid());
            String data = XmlWriter.NEWLINE + encodedFID;
            writer.writeCData( data );
            writer.endElement( "readOnlyFID");


            // End the spectrum tag. 
            writer.endElement( "spectrum" );
        } else {
            throw new IllegalArgumentException("recieved null params!");
        }
    }

    /************************************************************************************
     * Description: Encodes the fid to a base64 string.
     *
     ************************************************************************************/
    @SneakyThrows
    private static String encodeFid( Fid fid) {

        // A null FID is rejected before any stream is opened.
        if (fid == null) 
            throw new IllegalArgumentException("recieved null FID");

        // Encode the data as binary and write directly to output
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Bytes written to b64os are Base64-encoded into baos. The option value is passed through
        // to the library unchanged.
        Base64.OutputStream b64os  = new Base64.OutputStream( baos, 9 ); // Base64 option flags
        // ComplexArrays.write signals failure by returning false rather than throwing, so the
        // result decides between returning text and raising an IOException.
        final boolean 		okay   = ComplexArrays.write( b64os, fid.getData());

        if (okay) {
            // Closing flushes the final partial group of up to two bytes, with its padding, into
            // baos. Reading baos before this would drop the tail, for example a trailing byte that
            // becomes four characters ending in "==".
            b64os.close();
            return baos.toString( StandardCharsets.UTF_8.name());
        } else {
            b64os.close();
            throw new IOException("ERROR: could not serialize FID");
        }
    }

    /************************************************************************************
     * Description: Writes exponential weighting information of the spectrum
     *
     ************************************************************************************/ 
    private static final void writeExponentialWeighting( final XmlWriter			writer,
                                                         final LineBroadening		effect) {
        // Guava's checkNotNull throws NullPointerException for a null writer or effect.
        Preconditions.checkNotNull( writer );
        Preconditions.checkNotNull( effect );

        Map< String, String > attrs = Maps.newTreeMap();
        // The width is stored as an attribute on an empty element. On load it arrives through the
        // broadeningHz parameter of setBroadeningConstantHz.
        attrs.put( "broadeningHz", "" + effect.getWidth());

        writer.writeElement( "exponentialFidWeighting", attrs, null );
    }

    /************************************************************************************
     * Description: Writes phasing information 
     *
     ************************************************************************************/
    private static final void writePhasing(final XmlWriter	writer,
                                           final Phasing	effect){

        // Check object boundaries
        Preconditions.checkNotNull( writer );
        Preconditions.checkNotNull( effect );

        // Open the phasing tag for this effect
        writer.startElement( "phasing" );

        // Write the Radian values of the phase
        writer.writeElement( "zeroPhaseRad"			, null, Double.toString( effect.getZeroOrderPhase()));
        writer.writeElement( "firstPhaseRad"		, null, Double.toString( effect.getFirstOrderPhase()));

        // End the correction set
        writer.endElement( "phasing" );
    }

    /************************************************************************************
     * Description: Writes the refdeconvolution information for the spectrum
     *
     ************************************************************************************/
    private static final void writeRefDeconvolution( final XmlWriter			writer,
                                                     final ShimCorrection		correction) {
        // Check the boundaries
        Preconditions.checkNotNull( writer );
        Preconditions.checkNotNull( correction );

        if (correction != null) {
            // A TreeMap iterates its keys alphabetically. The reader matches attributes by name,
            // so attribute order has no effect on loading.
            Map< String, String > attrs = Maps.newTreeMap();
            // The field names differ from the attribute names: mode becomes version, range becomes
            // regionOffsetPts, amplitude becomes heightPts, hasSidebands becomes useSatellites,
            // offset becomes satelliteOffsetPts and side ratio becomes satelliteHeightRatio.
            attrs.put( "version"				, Integer.toString( correction.getMode()));
            attrs.put( "centerPts"				, Double.toString( correction.getCenter()));
            attrs.put( "regionOffsetPts"		, Double.toString( correction.getRange()));
            attrs.put( "heightPts"				, Double.toString( correction.getAmplitude()));
            attrs.put( "widthPts"				, Double.toString( correction.getPeakWidth()));
            attrs.put( "useSatellites"			, Boolean.toString( correction.hasSidebands()));
            attrs.put( "satelliteOffsetPts"		, Double.toString( correction.getOffset()));
            attrs.put( "satelliteHeightRatio"	, Double.toString( correction.getSideRatio()));

            writer.writeElement( "refDeconvolution", attrs, null );
        }
    }

    /************************************************************************************
     * Description: Writes the waterdeletion information to XML for the spectrum
     *
     ************************************************************************************/
    private static final void writeWaterDeletion( final XmlWriter			writer,
                                                  final RegionDeletion		correction) {
        // Check the boundaries
        Preconditions.checkNotNull( writer );
        Preconditions.checkNotNull( correction );

        // Attempt to write the data
        Range region = correction.getRegion();

        // Check for region null
        if (region != null){
            // A deletion with no region writes nothing, so that effect is absent from the file and
            // the reloaded history has one fewer entry.
            Map< String, String > attrs = Maps.newTreeMap();
            // Region bounds are written as doubles, so integer bounds such as 10 and 20 appear as
            // "10.0" and "20.0".
            attrs.put( "fromPt", Double.toString( region.getStart().doubleValue()));
            attrs.put( "toPt", Double.toString( region.getEnd().doubleValue()));

            writer.writeElement( "waterDeletion", attrs, null );
        }
    }

    /************************************************************************************
     * Description: Writes the baseline correction information for the spectrum.
     *
     ************************************************************************************/
    private static final void writeBaselineCorrection( final XmlWriter			writer,
                                                       final BaselineCorrection	correction) {
        // Check the boundaries
        Preconditions.checkNotNull( writer );
        Preconditions.checkNotNull( correction );

        // A LinkedHashMap keeps insertion order, so bcType is presented to the writer before
        // bcSettings.
        Map< String, String > attrs = Maps.newLinkedHashMap();
        ConversionSettings.BaselineSettings baselineSettings = correction.getInterpolation();

        // Set the baseline hint type and settings
        attrs.put( "bcType"				, baselineSettings.getType().getName());
        // The fully qualified name is needed because the imported BaselineCorrection is the effect
        // class. toParamString turns the interpolation options into the single string the reader
        // passes to setBCHints.
        attrs.put( "bcSettings"			, bratenia.ccma.baseline.BaselineCorrection.toParamString( baselineSettings.getOptions()));

        // Write element headers
        writer.startElement("baselineCorrection", attrs);
        // Cleared after the opening tag so the same map can carry each knot's two attributes
        // without the baseline attributes.
        attrs.clear();

        // write out knots
        for (Point2D knot : correction) {
            // The same two keys are overwritten on every iteration, so each knot element carries
            // exactly xPts and yPts for its own point, iterated in the correction's own order.
            attrs.put( "xPts" , Double.toString( knot.getX()));
            attrs.put( "yPts" , Double.toString( knot.getY()));

            writer.writeElement( "knot", attrs, null );
        }

        // End the baseline correction tag
        writer.endElement( "baselineCorrection" );
    }
}
