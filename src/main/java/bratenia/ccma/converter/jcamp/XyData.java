package bratenia.ccma.converter.jcamp;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One "(X++(Y..Y))" table of a JCAMP-DX file. Lines are appended as read; each line starts with
 * an abscissa value followed by ordinates in plain (AFFN) or compressed (SQZ, DIF, DUP) form.
 * The abscissa places the line's values, so lines may come in any order.
 */
final class XyData {
    private final int numPoints;
    private final double firstX;
    private final double deltaX;
    private final double xFactor;
    private final double yFactor;
    private final double[] values;

    XyData(int numPoints, double firstX, double lastX, double xFactor, double yFactor) {
        Preconditions.checkArgument(numPoints > 0);
        this.numPoints = numPoints;
        this.firstX = firstX;
        this.deltaX = numPoints > 1 ? (lastX - firstX) / (numPoints - 1) : 1.0;
        this.xFactor = xFactor;
        this.yFactor = yFactor;
        this.values = new double[numPoints];
    }

    /** Parses one data line. */
    void append(String line) {
        if (line == null) {
            return;
        }
        final int comment = line.indexOf("$$");
        final List<double[]> tokens = tokenize(comment < 0 ? line : line.substring(0, comment));
        if (tokens.isEmpty()) {
            return;
        }
        final double x = tokens.get(0)[0] * xFactor;
        int index = (int) Math.round((x - firstX) / deltaX);
        double y = 0.0;
        // A DIF line's first ordinate repeats the previous line's last one (the Y check); as the
        // abscissa places it on the same point, it is simply written again.
        for (int i = 1; i < tokens.size(); i++) {
            final double[] t = tokens.get(i);
            y = t[1] != 0 ? y + t[0] : t[0];
            if (index >= 0 && index < numPoints) {
                values[index] = y;
            }
            index++;
        }
    }

    /** @return the ordinates scaled by the Y factor, one per point */
    double[] getValues() {
        final double[] result = Arrays.copyOf(values, numPoints);
        for (int i = 0; i < result.length; i++) {
            result[i] *= yFactor;
        }
        return result;
    }

    /** Splits a line into {value, isDif} pairs, expanding DUP counts. */
    private static List<double[]> tokenize(String line) {
        final List<double[]> tokens = new ArrayList<>();
        int i = 0;
        final int n = line.length();
        while (i < n) {
            final char c = line.charAt(i);
            if (Character.isWhitespace(c) || c == ',' || c == ';') {
                i++;
            } else if (c == '+' || c == '-' || c == '.' || Character.isDigit(c)) {
                int j = i + 1;
                while (j < n && (Character.isDigit(line.charAt(j)) || line.charAt(j) == '.'
                        || ((line.charAt(j) == 'E' || line.charAt(j) == 'e') && j + 1 < n
                            && (line.charAt(j + 1) == '+' || line.charAt(j + 1) == '-'))
                        || ((line.charAt(j) == '+' || line.charAt(j) == '-') && (line.charAt(j - 1) == 'E' || line.charAt(j - 1) == 'e')))) {
                    j++;
                }
                tokens.add(new double[] {Double.parseDouble(line.substring(i, j)), 0});
                i = j;
            } else if (sqzDigit(c) != null || difDigit(c) != null) {
                final boolean dif = difDigit(c) != null;
                final int lead = dif ? difDigit(c) : sqzDigit(c);
                int j = i + 1;
                final StringBuilder digits = new StringBuilder().append(Math.abs(lead));
                while (j < n && (Character.isDigit(line.charAt(j)) || line.charAt(j) == '.')) {
                    digits.append(line.charAt(j++));
                }
                final double magnitude = Double.parseDouble(digits.toString());
                tokens.add(new double[] {isNegative(c) ? -magnitude : magnitude, dif ? 1 : 0});
                i = j;
            } else if (dupCount(c) > 0) {
                int j = i + 1;
                final StringBuilder digits = new StringBuilder().append(dupCount(c));
                while (j < n && Character.isDigit(line.charAt(j))) {
                    digits.append(line.charAt(j++));
                }
                final int count = Integer.parseInt(digits.toString());
                if (!tokens.isEmpty()) {
                    final double[] last = tokens.get(tokens.size() - 1);
                    for (int k = 1; k < count; k++) {
                        tokens.add(last.clone());
                    }
                }
                i = j;
            } else {
                throw new IllegalArgumentException("Unexpected character in JCAMP-DX data: " + c);
            }
        }
        return tokens;
    }

    /** SQZ: '@'=0, 'A'..'I'=1..9, 'a'..'i'=-1..-9 (sign handled by caller). */
    private static Integer sqzDigit(char c) {
        if (c == '@') {
            return 0;
        } else if (c >= 'A' && c <= 'I') {
            return c - 'A' + 1;
        } else if (c >= 'a' && c <= 'i') {
            return c - 'a' + 1;
        }
        return null;
    }

    /** DIF: '%'=0, 'J'..'R'=1..9, 'j'..'r'=-1..-9 (sign handled by caller). */
    private static Integer difDigit(char c) {
        if (c == '%') {
            return 0;
        } else if (c >= 'J' && c <= 'R') {
            return c - 'J' + 1;
        } else if (c >= 'j' && c <= 'r') {
            return c - 'j' + 1;
        }
        return null;
    }

    private static boolean isNegative(char c) {
        return (c >= 'a' && c <= 'i') || (c >= 'j' && c <= 'r');
    }

    /** DUP: 'S'..'Z'=1..8, 's'=9; 0 if not a DUP character. */
    private static int dupCount(char c) {
        if (c >= 'S' && c <= 'Z') {
            return c - 'S' + 1;
        } else if (c == 's') {
            return 9;
        }
        return 0;
    }
}
