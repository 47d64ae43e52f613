// Stand-in for the platform type: a query condition, evaluated by the store stand-in on each candidate row.
// and/or change the receiver: A.and(B).or(C) means ((A and B) or C).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QFilter {
    /** An operand of an expression parsed by {@link #of}: a field path. */
    private static final class Path {
        final String name;

        Path(String name) {
            this.name = name;
        }
    }

    private final Object left;
    private final String cp;
    private final Object right;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(new Path(property), cp, value);
    }

    private QFilter(Object left, String cp, Object right) {
        this.left = left;
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.right = right;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every field path this filter reads. */
    public List<String> getPaths() {
        List<String> paths = new ArrayList<>();
        for (Object o : new Object[]{left, right}) {
            if (o instanceof Path) {
                paths.add(((Path) o).name);
            }
        }
        for (Object[] n : nests) {
            paths.addAll(((QFilter) n[1]).getPaths());
        }
        return paths;
    }

    /** Whether a row, whose field values the resolver gives, matches. */
    public boolean test(Function<String, Object> resolver) {
        // The filter is evaluated here in Java on each row, unlike the platform, where the filter
        // becomes SQL that the database runs.
        boolean result = compare(operand(left, resolver), cp, operand(right, resolver));
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(resolver);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private static Object operand(Object o, Function<String, Object> resolver) {
        return o instanceof Path ? resolver.apply(((Path) o).name) : o;
    }

    // ------------------------------------------------------------ comparison

    static boolean compare(Object v, String cp, Object value) {
        switch (cp) {
            case "=":
                return value != null && eq(v, value);
            case "!=":
            case "<>":
                return value != null && v != null && !eq(v, value);
            case "in":
                return values(value).stream().anyMatch(x -> eq(v, x));
            case "not in":
                // A null field value passes not in here unless the list holds a null, whereas an
                // SQL NOT IN never matches a null column.
                return values(value).stream().noneMatch(x -> eq(v, x));
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return !(v == null || "".equals(v));
            case "like":
            case "not like":
                boolean like = v != null && String.valueOf(v).matches(
                        Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
                return "like".equals(cp) == like;
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (v == null || value == null) {
                    return false;
                }
                int c = order(v, value);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
            default:
                throw new IllegalArgumentException("unsupported operator " + cp);
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character) {
            return String.valueOf(v);
        }
        return v;
    }

    private static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (isNumber(a) && isNumber(b)) {
            return number(a).compareTo(number(b)) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            return order(a, b) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static int order(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof Date || b instanceof Date) {
            return DynamicProperty.toDate(a).compareTo(DynamicProperty.toDate(b));
        }
        if (isNumber(a) && isNumber(b)) {
            return number(a).compareTo(number(b));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean isNumber(Object o) {
        return o instanceof Number || (o instanceof String && ((String) o).trim().matches("-?\\d+(\\.\\d+)?"));
    }

    private static BigDecimal number(Object o) {
        return new BigDecimal(String.valueOf(o).trim());
    }

    // ------------------------------------------------------------ expressions

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\(|\\)|,|'(?:[^']|'')*'|<>|!=|>=|<=|=|>|<|\\?|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*)");

    /** Parses "a op b [and|or c op d]…", operands being field paths, numbers, 'texts' or ? parameters. */
    public static QFilter of(String expression, Object... params) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(expression);
        int pos = 0;
        while (pos < expression.length() && m.find(pos) && m.start() == pos) {
            tokens.add(m.group(1));
            pos = m.end();
        }
        if (!expression.substring(pos).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot parse filter: " + expression);
        }
        int[] at = {0};
        int[] param = {0};
        QFilter f = parseOr(tokens, at, params, param);
        if (at[0] != tokens.size()) {
            throw new IllegalArgumentException("cannot parse filter: " + expression);
        }
        return f;
    }

    private static QFilter parseOr(List<String> t, int[] at, Object[] params, int[] param) {
        QFilter f = parseTerm(t, at, params, param);
        while (at[0] < t.size() && ("and".equalsIgnoreCase(t.get(at[0])) || "or".equalsIgnoreCase(t.get(at[0])))) {
            String op = t.get(at[0]++).toLowerCase(Locale.ROOT);
            QFilter next = parseTerm(t, at, params, param);
            QFilter group = new QFilter(Boolean.TRUE, "=", Boolean.TRUE).and(f);
            f = "and".equals(op) ? group.and(next) : group.or(next);
        }
        return f;
    }

    private static QFilter parseTerm(List<String> t, int[] at, Object[] params, int[] param) {
        if ("(".equals(t.get(at[0]))) {
            at[0]++;
            QFilter inner = parseOr(t, at, params, param);
            expect(t, at, ")");
            return inner;
        }
        Object left = operand(t.get(at[0]++), params, param);
        StringBuilder cp = new StringBuilder(t.get(at[0]++));
        while (at[0] < t.size() && cp.toString().matches("(?i)not|is|is not")) {
            cp.append(' ').append(t.get(at[0]++));
        }
        String op = cp.toString().toLowerCase(Locale.ROOT);
        if (op.startsWith("is")) {
            return new QFilter(left, op, null);
        }
        if (op.endsWith("in")) {
            expect(t, at, "(");
            List<Object> list = new ArrayList<>();
            while (!")".equals(t.get(at[0]))) {
                Object v = operand(t.get(at[0]++), params, param);
                list.addAll(values(v));
                if (",".equals(t.get(at[0]))) {
                    at[0]++;
                }
            }
            at[0]++;
            return new QFilter(left, op, list);
        }
        return new QFilter(left, op, operand(t.get(at[0]++), params, param));
    }

    private static void expect(List<String> t, int[] at, String token) {
        if (at[0] >= t.size() || !token.equals(t.get(at[0]))) {
            throw new IllegalArgumentException("expected " + token);
        }
        at[0]++;
    }

    private static Object operand(String token, Object[] params, int[] param) {
        if ("?".equals(token)) {
            return params[param[0]++];
        }
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        if (token.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(token);
        }
        if (token.matches("(?i)true|false|null")) {
            return "null".equalsIgnoreCase(token) ? null : Boolean.valueOf(token);
        }
        return new Path(token);
    }
}
