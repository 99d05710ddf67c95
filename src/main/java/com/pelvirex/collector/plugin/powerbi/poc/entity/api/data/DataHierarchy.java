/*
 * Groups row instances under an id and reads their calculated values as string lists. Primary data
 * keeps one nested list of expanded rows per row instance, while secondary data is flat: one list
 * per row, or the expanded rows of all instances when any row has members. Ids and size come from
 * the first row, so those calls need at least one row.
 */
package com.pelvirex.collector.plugin.powerbi.poc.entity.api.data;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataHierarchy {
    public static final Logger log = LoggerFactory.getLogger(DataHierarchy.class);

    private String id;
    private List<RowInstance> rows = new ArrayList<>();


    public DataHierarchy(String id, List<RowInstance> rows) {
        this.id = id;
        this.rows = rows;
    }

    public String getId() {
        return id;
    }

    public List<RowInstance> getRows() {
        return rows;
    }

    /**
     * Collects every calculation value whose id matches, across all rows in row order; the result
     * is empty when nothing matches.
     */
    public List<String> getAllValuesById(String id) {
        List<String> res = new ArrayList<>();
        for (RowInstance row : rows) {
            for (RowInstance.RowInstanceCalculation calc : row.getCalculations()) {
                if (calc.id.equals(id)) {
                    res.add(calc.value);
                }
            }
        }
        return res;
    }

    /**
     * Searches only row rowI. An index past the end throws IndexOutOfBoundsException unless there
     * is exactly one row, so rowI 3 with one row reads row 0.
     */
    public List<String> getValuesById(String id, int rowI) {
        // A single-row hierarchy applies to every requested row
        if (rowI > 0 && rows.size() == 1) {
            return getValuesById(id, 0);
        }

        final RowInstance row = rows.get(rowI);
        List<String> res = new ArrayList<>();

        for (RowInstance.RowInstanceCalculation calc : row.getCalculations()) {
            if (calc.id.equals(id)) {
                res.add(calc.value);
            }
        }

        return res;
    }

    public List<List<List<String>>> getPrimaryData() {
        List<List<List<String>>> res = new ArrayList<>();
        for (RowInstance row : rows) {
            res.add(row.getIntersectionData());
        }
        return res;
    }

    /**
     * If even one row has members, every row is expanded through getIntersectionData and the
     * results are appended into one flat list.
     */
    public List<List<String>> getSecondaryData() {
        if (hasMembers()) {
            log.debug("DataHierarchy contains members");
            return getDataWithMembers();
        }
        List<List<String>> res = new ArrayList<>();
        for (RowInstance row : rows) {
            res.add(row.getCalculationData());
        }
        return res;
    }

    private boolean hasMembers() {
        for (RowInstance row : rows) {
            if (row.hasMembers()) {
                return true;
            }
        }
        return false;
    }

    private List<List<String>> getDataWithMembers() {
        List<List<String>> res = new ArrayList<>();
        for (RowInstance row : rows) {
            res.addAll(row.getIntersectionData());
        }
        return res;
    }

    /**
     * Treats every row as the same size as the first: a first row of size 3 across 4 rows gives
     * 12. An empty row list throws.
     */
    public int getSize() {
        return rows.get(0).getSize() * rows.size();
    }

    /**
     * Column ids are read from the first row only.
     */
    public List<String> getIds() {
        return rows.get(0).getIds();
    }

}
