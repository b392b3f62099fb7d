// Stand-in for the host platform's QFilter: conditions joined with and(), evaluated on records of the in-memory store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp.trim().toLowerCase(), value});
        return this;
    }

    /** Whether the record meets every condition; a property path may be dotted, such as billtype.number. */
    public boolean test(DynamicObject record) {
        for (Object[] condition : conditions) {
            Object actual = normalize(record.get((String) condition[0]));
            String cp = (String) condition[1];
            boolean matched;
            if (QCP.equals.equals(cp)) {
                matched = Objects.equals(actual, normalize(condition[2]));
            } else if (QCP.in.equals(cp) || QCP.not_in.equals(cp)) {
                matched = values(condition[2]).contains(actual) == QCP.in.equals(cp);
            } else {
                // Any operator other than =, in and not in throws here, while the platform's
                // QFilter also takes comparisons such as like.
                throw new UnsupportedOperationException("compare operator " + cp);
            }
            if (!matched) {
                return false;
            }
        }
        return true;
    }

    private static List<Object> values(Object value) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        return values.stream().map(QFilter::normalize).collect(Collectors.toList());
    }

    /** Numbers compare by value whatever their type, and a reference by its id. */
    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).getPkValue());
        }
        return value instanceof Number ? new BigDecimal(value.toString()).stripTrailingZeros() : value;
    }
}
