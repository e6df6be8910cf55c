/*
 * Checks how many decimals NumberFormatter shows as the resolution and step change, kept between
 * the limits of 1 and 4 given to the constructor.
 */
package bratenia.ccma.app.ui.markup.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NumberFormatterTest {

    @Test
    void decimalsFollowTheResolutionWithinTheLimits() {
        NumberFormatter f = new NumberFormatter(1, 4);
        f.setResolution(0.05);
        assertEquals("1.23", f.format(1.2345));
        f.setStep(10);
        assertEquals("1.2", f.format(1.2345));
        // A resolution of 1e-9 would need nine decimals, but the upper limit caps them at 4, so
        // 1.23456 rounds to 1.2346.
        f.setResolution(1e-9);
        assertEquals("1.2346", f.format(1.23456));
        f.setResolution(0.5);
        // -0.01 rounds to zero at one decimal and shows no minus sign.
        assertEquals("0.0", f.format(-0.01));
    }
}
