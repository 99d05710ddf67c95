/*
 * Base for per-type comparison factories. The constructor fills a table from each of eight
 * CompareOperator values to a CompareObjects taken from template getters. Subclasses must supply
 * equal, less, greater and the two null tests; not-equal, greater-or-equal and less-or-equal
 * default to combinations of those. getCompare looks an operator up and returns null for one
 * without an entry.
 */
package com.pelvirex.collector.plugin.filter;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCompareTypeFactory<T> {

    private Map<CompareOperator, CompareObjects> compareFields;

    /**
     * Calls overridable getters from the superclass constructor, so overrides run before any
     * subclass field initialisers and must not depend on them.
     */
    public AbstractCompareTypeFactory() {
        compareFields = new HashMap<>();
        compareFields.put(CompareOperator.EQUAL, getEqual());
        compareFields.put(CompareOperator.NOT_EQUAL, getNotEqual());
        compareFields.put(CompareOperator.GREATER, getGreater());
        compareFields.put(CompareOperator.GREATER_OR_EQUAL, getGreaterOrEqual());
        compareFields.put(CompareOperator.LESS, getLess());
        compareFields.put(CompareOperator.LESS_OR_EQUAL, getLessOrEqual());
        compareFields.put(CompareOperator.IS_NULL, getIsNull());
        compareFields.put(CompareOperator.IS_NOT_NULL, getIsNotNull());
    }

    protected abstract CompareObjects getIsNull();

    protected abstract CompareObjects getIsNotNull();

    protected CompareObjects getLessOrEqual() {
        CompareObjects equalCompare = getEqual();
        CompareObjects lessCompare = getLess();
        return new CompareObjects() {

            @Override
            public boolean matchValue(Object a, Object b) {
                // Uses match rather than matchValue, so the type check applies in each part; for
                // example, less false and equal true gives true.
                return lessCompare.match(a, b) || equalCompare.match(a, b);
            }
        };
    }

    protected abstract CompareObjects getLess();

    protected CompareObjects getGreaterOrEqual() {
        CompareObjects equalCompare = getEqual();
        CompareObjects greaterCompare = getGreater();
        return new CompareObjects() {

            @Override
            public boolean matchValue(Object a, Object b) {
                return greaterCompare.match(a, b) || equalCompare.match(a, b);
            }
        };
    }

    protected abstract CompareObjects getGreater();

    protected CompareObjects getNotEqual() {
        final CompareObjects equalCompare = getEqual();
        return new CompareObjects() {

            @Override
            public boolean matchValue(Object a, Object b) {
                // Negates equal.match, so mismatched types make matchValue true here. The outer
                // match still runs its own type check first and returns false for them.
                return !equalCompare.match(a, b);
            }
        };
    }

    protected abstract CompareObjects getEqual();

    public CompareObjects getCompare(CompareOperator compareOperator) {
        return compareFields.get(compareOperator);
    }

}
