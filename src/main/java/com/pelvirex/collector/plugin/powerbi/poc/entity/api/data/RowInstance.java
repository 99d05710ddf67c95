/*
 * One row of a data hierarchy: its own calculations plus either intersections or nested member
 * rows. getIntersectionData expands the row into output rows, putting its own calculation values
 * in front of each intersection's values or of each member's recursively expanded rows. getIds
 * lists column ids in the same layout, but takes intersection and member ids from the first entry
 * only, so all intersections, and all members, are treated as sharing one id layout.
 */
package com.pelvirex.collector.plugin.powerbi.poc.entity.api.data;

import com.pelvirex.collector.exception.MIRuntimeException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class RowInstance {

    public static class RowInstanceCalculation {
        public String id;
        public String value;

        public RowInstanceCalculation(String id, String value) {
            this.id = id;
            this.value = value;
        }

        /**
         * An id that begins with an uppercase "A" marks an aggregation; the check is
         * case-sensitive.
         */
        public boolean isAggregation() {
            return id.startsWith("A");
        }
    }

    /**
     * A named group of calculations whose values become extra columns of one output row.
     */
    public static class RowInstanceIntersection {
        public String id;
        public List<RowInstanceCalculation> calculations;

        public RowInstanceIntersection(String id, List<RowInstanceCalculation> calculations) {
            this.id = id;
            this.calculations = calculations;
        }

    }

    private List<RowInstanceCalculation> calculations = new ArrayList<>();
    private List<RowInstanceIntersection> intersections = new ArrayList<>();
    private List<RowInstance> members = new ArrayList<>();


    public RowInstance(List<RowInstanceCalculation> calculations,
                       List<RowInstanceIntersection> intersections,
                       List<RowInstance> members) {

        this.calculations = calculations;
        this.intersections = intersections;
        this.members = members;
    }

    public List<String> getCalculationData() {
        List<String> res = new ArrayList<>();
        for (RowInstanceCalculation calculation : calculations) {
            res.add(calculation.value);
        }
        return res;
    }

    /**
     * Example: calculations [x] with intersections holding [1,2] and [3,4] give [[x,1,2],[x,3,4]];
     * a member that expands to [[m1],[m2]] gives [[x,m1],[x,m2]]. With neither, the single row [x]
     * is returned.
     */
    public List<List<String>> getIntersectionData() {
        List<List<String>> res = new ArrayList<>();

        List<String> calcData = new ArrayList<>();
        for (RowInstanceCalculation calculation : calculations) {
            calcData.add(calculation.value);
        }

        // A row that has both intersections and members is rejected, since there is no defined way
        // to combine them.
        if (!intersections.isEmpty() && !members.isEmpty()) {
            throw new MIRuntimeException("Cannot join Intersections and Members");
        }

        for (RowInstanceIntersection intersection : intersections) {
            List<RowInstanceCalculation> interCalcs = intersection.calculations;
            // Copies the prefix for each output row so the rows do not share one list.
            List<String> interData = new ArrayList<>(calcData);
            for (RowInstanceCalculation interCalc : interCalcs) {
                interData.add(interCalc.value);
            }
            res.add(interData);
        }

        for (RowInstance member : members) {
            final List<List<String>> membersData = member.getIntersectionData();

            for (List<String> memberRow : membersData) {
                List<String> resRow = new ArrayList<>(calcData);
                resRow.addAll(memberRow);
                res.add(resRow);
            }
        }

        // Ensures at least one row when there are no intersections or members.
        if (res.isEmpty()) {
            res.add(calcData);
        }

        return res;
    }

    public List<RowInstanceCalculation> getCalculations() {
        return calculations;
    }

    public List<RowInstanceIntersection> getIntersections() {
        return intersections;
    }

    /**
     * Without intersections the size is the calculation count (3 calculations give 3); with any
     * intersection it is 1, whatever the counts.
     */
    public int getSize() {
        if (CollectionUtils.isEmpty(intersections)) {
            return calculations.size();
        } else {
            return 1;
        }
    }

    /**
     * The order follows getIntersectionData's column layout: own calculation ids, then
     * intersection ids, then member ids. getCalculationIds returns a new list, so appending to it
     * is local.
     */
    public List<String> getIds() {
        final List<String> res = getCalculationIds();
        res.addAll(getIntersectionIds());
        res.addAll(getMemberIds());
        return res;
    }

    private List<String> getCalculationIds() {
        if (CollectionUtils.isEmpty(calculations)) {
            return new ArrayList<>();
        }
        List<String> res = new ArrayList<>();
        for (RowInstanceCalculation calculation : calculations) {
            res.add(calculation.id);
        }
        return res;
    }

    private List<String> getIntersectionIds() {
        if (CollectionUtils.isEmpty(intersections)) {
            return new ArrayList<>();
        }

        // Only the first intersection's calculation ids are read.
        final List<RowInstanceCalculation> calculations = intersections.get(0).calculations;
        List<String> res = new ArrayList<>();
        for (RowInstanceCalculation calculation : calculations) {
            res.add(calculation.id);
        }
        return res;
    }

    private List<String> getMemberIds() {
        if (CollectionUtils.isEmpty(members)) {
            return new ArrayList<>();
        }
        // Recurses into the first member only.
        final RowInstance member = members.get(0);
        return member.getIds();
    }

    public boolean hasMembers() {
        return !CollectionUtils.isEmpty(members);
    }

    /**
     * Checks only this row's own calculations, not its intersections or members.
     */
    public boolean isAggregation() {
        for (RowInstanceCalculation calculation : calculations) {
            if (calculation.isAggregation()) {
                return true;
            }
        }
        return false;
    }
}
