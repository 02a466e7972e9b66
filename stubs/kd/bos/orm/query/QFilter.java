/*
 * Stand-in for the host platform's QFilter: conditions joined by and, tested against in-memory rows.
 * Values compare as text, so "12" finds 12; "skill.id" reads the id held in "skill".
 */
package kd.bos.orm.query;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private QFilter and;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        if (and != null) {
            and.and(property, cp, value);
        } else {
            and = new QFilter(property, cp, value);
        }
        return this;
    }

    public boolean test(DynamicObject row) {
        int dot = property.indexOf('.');
        String actual = String.valueOf(row.get(dot < 0 ? property : property.substring(0, dot)));
        boolean hit = QCP.in.equals(cp)
                ? ((Collection<?>) value).stream().map(String::valueOf).anyMatch(actual::equals)
                : String.valueOf(value).equals(actual);
        return hit && (and == null || and.test(row));
    }
}
