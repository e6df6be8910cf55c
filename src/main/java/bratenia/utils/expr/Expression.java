package bratenia.utils.expr;

import bratenia.utils.expression.EvaluationException;
import bratenia.utils.expression.IncompatibleUnitException;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A numeric expression as the user typed it: numbers, named variables, + - * / ^, parentheses and
 * the functions sqrt, exp, ln, log, abs, sin, cos, tan and the pH curves phcurve and phbound. Text
 * in single quotes is a comment.
 * Immutable; a constant expression knows its value.
 */
public final class Expression
{
    /** no expression */
    public static final Expression EMPTY = new Expression("", null);

    /** the default peak amplitude */
    public static final Expression DEFAULT = of(1.0);

    /** the open lower end of a range; also the value a cleared lower bound is reset to */
    public static final Expression MINIMUM = new Expression("-inf", vars -> Double.NEGATIVE_INFINITY);
    public static final Expression LOWER_LIMIT = MINIMUM;
    public static final Expression CLEAR_LOW = MINIMUM;
    public static final Expression CLEARED_FROM = MINIMUM;

    /** the open upper end of a range; also the value a cleared upper bound is reset to */
    public static final Expression MAXIMUM = new Expression("inf", vars -> Double.POSITIVE_INFINITY);
    public static final Expression UPPER_LIMIT = MAXIMUM;
    public static final Expression CLEAR_HIGH = MAXIMUM;
    public static final Expression CLEARED_TO = MAXIMUM;

    private interface Node
    {
        double eval(Map<?, ?> vars) throws EvaluationException;
    }

    private final String text;
    private final Node root;
    private final boolean variables;

    private Expression(final String text, final Node root)
    {
        this(text, root, false);
    }

    private Expression(final String text, final Node root, final boolean variables)
    {
        this.text = text;
        this.root = root;
        this.variables = variables;
    }

    // ---- creation ------------------------------------------------------------------------------

    /** @return the parsed expression, or null if the text is null or not a valid expression */
    public static Expression parse(final String text)
    {
        if (text == null)
            return null;
        try
        {
            final Parser p = new Parser(text);
            if (p.atEnd())
                return new Expression(text, null);
            final Node n = p.sum();
            if (!p.atEnd())
                return null;
            return new Expression(text, n, p.hasVariables);
        }
        catch (IllegalArgumentException ex)
        {
            return null;
        }
    }

    /** @throws IllegalArgumentException if the text is not a valid expression */
    public static Expression of(final String text)
    {
        final Expression e = parse(text);
        if (e == null)
            throw new IllegalArgumentException("not an expression: " + text);
        return e;
    }

    public static Expression of(final Number value)
    {
        return of(value.doubleValue());
    }

    public static Expression of(final double value)
    {
        final String text = Double.isNaN(value) ? "NaN" : Double.isInfinite(value) ? (value > 0 ? "inf" : "-inf")
            : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        return new Expression(text, vars -> value);
    }

    public static Expression valueOf(final double value)
    {
        return of(value);
    }

    public static Expression fromValue(final double value)
    {
        return of(value);
    }

    // ---- queries -------------------------------------------------------------------------------

    public String getText()
    {
        return text;
    }

    /** @return the text, as files store it */
    public String getValueString()
    {
        return text;
    }

    public boolean isEmpty()
    {
        return root == null;
    }

    /** @return true if the expression uses the named variable */
    public boolean usesVariable(final String name)
    {
        if (root == null || !variables)
            return false;
        final Parser p = new Parser(text);
        p.sum();
        return p.names.contains(name);
    }

    public boolean hasVariables()
    {
        return variables;
    }

    public boolean isConstant()
    {
        return root != null && !variables;
    }

    /** @return the value of a constant expression; NaN if it is empty or has variables */
    public double getValue()
    {
        if (!isConstant())
            return Double.NaN;
        try
        {
            return root.eval(Collections.emptyMap());
        }
        catch (EvaluationException ex)
        {
            return Double.NaN;
        }
    }

    /** @return true if the expression has no known value: it is empty, uses variables or is not a number */
    public boolean isUnknown()
    {
        return Double.isNaN(getValue());
    }

    /** @return true if the expression is not empty and, when constant, is a number */
    public boolean isDefined()
    {
        return root != null && !(isConstant() && Double.isNaN(getValue()));
    }

    /**
     * Evaluates the expression with the given variable values (Number, Expression or expression
     * text, by name) and checks the result against the kinds of values the caller accepts.
     * @throws EvaluationException if a variable is unknown, the expression is empty or the result
     *             is of a kind not allowed
     */
    public double evaluate(final Map<?, ?> vars, final boolean allowNaN, final boolean allowInfinite,
        final boolean allowNegative, final boolean allowPositive, final boolean allowZero) throws EvaluationException
    {
        if (root == null)
            throw new EvaluationException("empty expression");
        final double v = root.eval(vars == null ? Collections.emptyMap() : vars);
        if ((Double.isNaN(v) && !allowNaN) || (Double.isInfinite(v) && !allowInfinite)
            || (v < 0 && !allowNegative) || (v > 0 && !allowPositive) || (v == 0 && !allowZero))
            throw new EvaluationException("value not allowed: " + v + " of " + text);
        return v;
    }

    /** Evaluates with the given variable values; the result must be a finite number. */
    public double evaluate(final Map<?, ?> vars) throws EvaluationException
    {
        return evaluate(vars, false, false, true, true, true);
    }

    /**
     * @param units the size of each unit name the expression may use (such as "ppm" and "hz")
     * @return the value in the unit that has size 1
     * @throws IncompatibleUnitException if the expression uses a unit that is not given
     */
    public double getValueIn(final Map<String, ? extends Number> units) throws IncompatibleUnitException
    {
        try
        {
            return evaluate(units, true, true, true, true, true);
        }
        catch (EvaluationException ex)
        {
            throw new IncompatibleUnitException("a unit of " + text + " is not known: " + ex.getMessage());
        }
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof Expression && text.equals(((Expression) o).text);
    }

    @Override
    public int hashCode()
    {
        return text.hashCode();
    }

    @Override
    public String toString()
    {
        return text;
    }

    // ---- parsing -------------------------------------------------------------------------------

    private static final class Parser
    {
        private final String s;
        private int pos;
        boolean hasVariables;
        final java.util.Set<String> names = new java.util.HashSet<>();

        Parser(final String s)
        {
            this.s = s;
        }

        private void skip()
        {
            while (pos < s.length())
            {
                final char c = s.charAt(pos);
                if (Character.isWhitespace(c))
                    pos++;
                else if (c == '\'')
                {
                    final int end = s.indexOf('\'', pos + 1);
                    if (end < 0)
                        throw new IllegalArgumentException("unclosed comment");
                    pos = end + 1;
                }
                else
                    break;
            }
        }

        boolean atEnd()
        {
            skip();
            return pos >= s.length();
        }

        private boolean eat(final char c)
        {
            skip();
            if (pos < s.length() && s.charAt(pos) == c)
            {
                pos++;
                return true;
            }
            return false;
        }

        Node sum()
        {
            Node left = product();
            while (true)
            {
                final Node l = left;
                if (eat('+'))
                {
                    final Node r = product();
                    left = v -> l.eval(v) + r.eval(v);
                }
                else if (eat('-'))
                {
                    final Node r = product();
                    left = v -> l.eval(v) - r.eval(v);
                }
                else
                    return left;
            }
        }

        private Node product()
        {
            Node left = unary();
            while (true)
            {
                final Node l = left;
                if (eat('*'))
                {
                    final Node r = unary();
                    left = v -> l.eval(v) * r.eval(v);
                }
                else if (eat('/'))
                {
                    final Node r = unary();
                    left = v -> l.eval(v) / r.eval(v);
                }
                else
                    return left;
            }
        }

        private Node unary()
        {
            if (eat('-'))
            {
                final Node n = unary();
                return v -> -n.eval(v);
            }
            if (eat('+'))
                return unary();
            final Node base = atom();
            if (eat('^'))
            {
                final Node exp = unary();
                return v -> Math.pow(base.eval(v), exp.eval(v));
            }
            return base;
        }

        private Node atom()
        {
            skip();
            if (eat('('))
            {
                final Node n = sum();
                if (!eat(')'))
                    throw new IllegalArgumentException("missing )");
                return n;
            }
            final int start = pos;
            if (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.'))
            {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.'))
                    pos++;
                if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E'))
                {
                    int p = pos + 1;
                    if (p < s.length() && (s.charAt(p) == '+' || s.charAt(p) == '-'))
                        p++;
                    if (p < s.length() && Character.isDigit(s.charAt(p)))
                    {
                        pos = p;
                        while (pos < s.length() && Character.isDigit(s.charAt(pos)))
                            pos++;
                    }
                }
                final double d = Double.parseDouble(s.substring(start, pos));
                return v -> d;
            }
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_'))
                pos++;
            if (start == pos)
                throw new IllegalArgumentException("unexpected text at " + pos);
            final String name = s.substring(start, pos);
            if (name.equals("inf") || name.equals("Infinity"))
                return v -> Double.POSITIVE_INFINITY;
            if (name.equals("NaN"))
                return v -> Double.NaN;
            if (eat('('))
            {
                final java.util.List<Node> args = new java.util.ArrayList<>();
                do
                    args.add(sum());
                while (eat(','));
                if (!eat(')'))
                    throw new IllegalArgumentException("missing )");
                return args.size() == 1 && !name.startsWith("ph") ? function(name, args.get(0)) : titration(name, args);
            }
            hasVariables = true;
            names.add(name);
            return v -> variable(v, name);
        }

        private static Node function(final String name, final Node a)
        {
            switch (name)
            {
                case "sqrt": return v -> Math.sqrt(a.eval(v));
                case "exp": return v -> Math.exp(a.eval(v));
                case "ln": return v -> Math.log(a.eval(v));
                case "log": return v -> Math.log10(a.eval(v));
                case "abs": return v -> Math.abs(a.eval(v));
                case "sin": return v -> Math.sin(a.eval(v));
                case "cos": return v -> Math.cos(a.eval(v));
                case "tan": return v -> Math.tan(a.eval(v));
                default: throw new IllegalArgumentException("unknown function " + name);
            }
        }

        /**
         * The pH titration curves of fitted clusters: the shift of a nucleus with n pKa values, each
         * protonation state weighted by its fraction (Henderson-Hasselbalch), at a pH held inside the
         * fitted range.
         * phcurve(min, max, ph, n, pKa 1..n, shift 0..n) is the shift at the pH;
         * phbound(min, max, ph, n, pKa 1..n, shift 0..n, lower, phdelta, minxform, m, extremum pH 1..m)
         * is the upper (lower = 0) or lower (lower = 1) edge of the shifts over ph +- phdelta, found
         * at the interval's ends and the extrema inside it, at least minxform away from the shift at ph.
         */
        private static Node titration(final String name, final java.util.List<Node> args)
        {
            final boolean bound = name.equals("phbound");
            if (!bound && !name.equals("phcurve"))
                throw new IllegalArgumentException("unknown function " + name + " of " + args.size() + " arguments");
            if (args.size() < (bound ? 11 : 7))
                throw new IllegalArgumentException("too few arguments of " + name);
            return v -> {
                final double[] a = new double[args.size()];
                for (int i = 0; i < a.length; i++)
                    a[i] = args.get(i).eval(v);
                final int n = (int) a[3];
                final int rest = bound ? 4 + 2 * n + 1 + 4 : 4 + 2 * n + 1;
                if (n < 1 || a.length < rest || (!bound && a.length != rest))
                    throw new EvaluationException(name + " has " + a.length + " arguments for " + n + " pKa values");
                final double center = shift(a, n, a[2]);
                if (!bound)
                    return center;
                final boolean lower = a[rest - 4] != 0;
                final double delta = a[rest - 3];
                final double min = a[rest - 2];
                final int tops = (int) a[rest - 1];
                if (a.length != rest + tops)
                    throw new EvaluationException(name + " has " + a.length + " arguments for " + tops + " extrema");
                final double from = clampPh(a, a[2] - delta);
                final double to = clampPh(a, a[2] + delta);
                double edge = lower ? Math.min(shift(a, n, from), shift(a, n, to)) : Math.max(shift(a, n, from), shift(a, n, to));
                for (int i = rest; i < a.length; i++)
                    if (a[i] >= from && a[i] <= to)
                        edge = lower ? Math.min(edge, shift(a, n, a[i])) : Math.max(edge, shift(a, n, a[i]));
                return lower ? Math.min(edge, center - min) : Math.max(edge, center + min);
            };
        }

        private static double clampPh(final double[] a, final double ph)
        {
            return Math.max(Math.min(a[0], a[1]), Math.min(Math.max(a[0], a[1]), ph));
        }

        private static double shift(final double[] a, final int n, final double rawPh)
        {
            final double ph = clampPh(a, rawPh);
            final double[] logs = new double[n + 1];
            double max = 0.0;
            for (int j = 1; j <= n; j++)
            {
                logs[j] = logs[j - 1] + ph - a[3 + j];
                max = Math.max(max, logs[j]);
            }
            double weighted = 0.0, total = 0.0;
            for (int j = 0; j <= n; j++)
            {
                final double population = Math.pow(10.0, logs[j] - max);
                weighted += population * a[4 + n + j];
                total += population;
            }
            return weighted / total;
        }

        private static double variable(final Map<?, ?> vars, final String name) throws EvaluationException
        {
            final Object value = vars.get(name);
            if (value instanceof Number)
                return ((Number) value).doubleValue();
            // Its value is evaluated without it, so variables that refer to each other end unknown
            final Map<Object, Object> others = new HashMap<>(vars);
            others.remove(name);
            if (value instanceof Expression && !Objects.equals(((Expression) value).text, name))
                return ((Expression) value).evaluate(others, true, true, true, true, true);
            if (value instanceof String)
            {
                final Expression e = parse((String) value);
                if (e != null)
                    return e.evaluate(others, true, true, true, true, true);
            }
            throw new EvaluationException("unknown variable " + name);
        }
    }
}
