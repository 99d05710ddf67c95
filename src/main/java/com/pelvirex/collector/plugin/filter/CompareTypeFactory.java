/*
 * Comparison factory that implements every operator directly on top of one compare method. It also
 * overrides the combined not-equal, greater-or-equal and less-or-equal versions from the base
 * class. The ordering operators call compare and test the sign of its result, while the null tests
 * look only at the first value.
 */
package com.pelvirex.collector.plugin.filter;

import com.pelvirex.util.StringUtils;

public class CompareTypeFactory<T> extends AbstractCompareTypeFactory<T> {

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private int compare(Object a, Object b) {
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (!(a instanceof Comparable && b instanceof Comparable)) {
            throw new CompareException(a, b);
        }
        try {
            Comparable first = (Comparable) a;
            T second = (T) b;
            return first.compareTo(second);
        } catch (ClassCastException cce) {
            throw new CompareException(a, b);
        }
    }

    @Override
    protected CompareObjects getEqual() {
        return new CompareObjects() {

            @Override
            public boolean matchValue(Object a, Object b) {
                // Two nulls give 0 and therefore true.
                int result = compare(a, b);
                return result == 0;
            }
        };
    }

    @Override
    protected CompareObjects getNotEqual() {
        return new CompareObjects() {

            @Override
            public boolean matchValue(Object a, Object b) {
                // Computes its own result from compare instead of negating equal.match.
                int result = compare(a, b);
                return result != 0;
            }
        };
    }

    @Override
    protected CompareObjects getGreater() {
        return new CompareObjects() {

            @Override
            public boolean matchValue(Object a, Object b) {
                int result = compare(a, b);
                return result > 0;
            }
        };
    }

    @Override
    protected CompareObjects getGreaterOrEqual() {
        return new CompareObjects() {

            @Override
            public boolean matchValue(Object a, Object b) {
                int result = compare(a, b);
                return result >= 0;
            }
        };
    }

    @Override
    protected CompareObjects getLess() {
        return new CompareObjects() {

            @Override
            public boolean matchValue(Object a, Object b) {
                int result = compare(a, b);
                return result < 0;
            }
        };
    }

    @Override
    protected CompareObjects getLessOrEqual() {
        return new CompareObjects() {

            @Override
            public boolean matchValue(Object a, Object b) {
                int result = compare(a, b);
                return result <= 0;
            }
        };
    }

    @Override
    protected CompareObjects getIsNull() {
        return new CompareObjects() {

            @Override
            public boolean matchValue(Object a, Object b) {
                // Non-null values are judged by StringUtils.isNullOrWhitespace on their string
                // form. b is ignored here but still takes part in the type check in match, so a
                // String against a Number never matches.
                return (a == null || StringUtils.isNullOrWhitespace(String.valueOf(a)));
            }

        };
    }

    @Override
    protected CompareObjects getIsNotNull() {
        return new CompareObjects() {

            @Override
            public boolean matchValue(Object a, Object b) {
                // Exact negation of the IS_NULL test for the same a.
                return (a != null && !StringUtils.isNullOrWhitespace(String.valueOf(a)));
            }
        };
    }

}
