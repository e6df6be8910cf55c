/*
 * Reads a Spectrum from XML by passing a fresh SpectrumBuilder and a SpectrumXmlCodec to
 * ParsingAgent.parse, then building the spectrum from that builder on success. Writing goes
 * straight to SpectrumXmlCodec.writeSpectrum. write and convert adapt these two operations to
 * ParsingAgent's generic object interface.
 */
package bratenia.ccma.parse.effect;

import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.spectrum.xml.SpectrumXmlCodec;
import bratenia.utils.export.ParsingAgent;
import bratenia.utils.export.XmlWriter;

public final class SpectrumCodec extends ParsingAgent {
    public Spectrum readSpectrum(Object xmlFile) {
        if (xmlFile == null) {
            throw new IllegalArgumentException();
        }
        final SpectrumXmlCodec spectrumReader = new SpectrumXmlCodec();
        final SpectrumBuilder spectrumBuilder = new SpectrumBuilder();
        Spectrum spectrum = null;
        // null is returned both when parsing fails and when the parsed data do not validate.
        if (parse(xmlFile, spectrumBuilder, spectrumReader)) {
            spectrum = spectrumBuilder.buildSpectrum();
        }
        return spectrum;
    }

    public void writeSpectrum(XmlWriter writeTarget, Spectrum spectrum) {
        if (writeTarget == null || spectrum == null) {
            throw new IllegalArgumentException();
        }
        SpectrumXmlCodec.writeSpectrum(writeTarget, spectrum);
    }

    @Override
    public void write(XmlWriter target, Object object) {
        // An object that is not a Spectrum fails here with a ClassCastException.
        writeSpectrum(target, (Spectrum) object);
    }

    @Override
    public Object convert(Object source) {
        return readSpectrum(source);
    }
}
