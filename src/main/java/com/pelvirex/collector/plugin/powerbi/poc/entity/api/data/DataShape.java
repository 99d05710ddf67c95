/*
 * Turns a response's primary and secondary hierarchies into a table of string rows, in the column
 * order the caller's selects ask for. getData requires a primary hierarchy that holds one of the
 * requested keys and accepts an optional secondary one. It joins their rows, reorders the columns
 * by id, then adjusts values per select: datetime literals are rewritten and text values lose
 * their quotes. Source columns run primary ids first, then secondary ids, matching how combine
 * concatenates values. A missing primary hierarchy, a missing key or a row-count mismatch raises
 * MIRuntimeException.
 */
package com.pelvirex.collector.plugin.powerbi.poc.entity.api.data;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataShape {
    private static final Logger log = LoggerFactory.getLogger(DataShape.class);
    private String id;
    private DataHierarchy mainHierarchy;
    private List<DataHierarchy> primaryHierarchies = new ArrayList<>();
    private List<DataHierarchy> secondaryHierarchies = new ArrayList<>();

    public DataShape(String id,
                     List<DataHierarchy> primaryHierarchies,
                     List<DataHierarchy> secondaryHierarchies) {
        this.id = id;
        this.primaryHierarchies = primaryHierarchies;
        this.secondaryHierarchies = secondaryHierarchies;
    }

    private int size() {
        if (primaryHierarchies.isEmpty()) {
            throw new MIRuntimeException("No hierarchies? Should never happen");
        }

        mainHierarchy = primaryHierarchies.get(0);

        if (primaryHierarchies.size() > 1) {
            log.warn("primaryHierarchies size: {}", primaryHierarchies.size());
        }

        int res = 1;
        for (DataHierarchy hierarchy : primaryHierarchies) {
            int size = hierarchy.getSize();
            log.warn("hierarchies size: {} - {}", hierarchy.getId(), size);
        }

        return res;
    }

    /**
     * Returns the first primary hierarchy whose first-row ids contain any select's value key, so
     * list order decides when several match. Throws when none match, including when selects is
     * empty.
     */
    public DataHierarchy getPrimaryHierarchieBySelection(List<DescriptorSelect> selects) {
        for (DataHierarchy hierarchy : primaryHierarchies) {
            List<String> ids = hierarchy.getIds();
            for (DescriptorSelect select : selects) {
                if (ids.contains(select.getValueKey())) {
                    return hierarchy;
                }
            }
        }
        throw new MIRuntimeException("Primary hierarchy not found");
    }


    /**
     * Runs the same search over the secondary hierarchies, but a miss is allowed and returns null,
     * which getData treats as a primary-only result.
     */
    public DataHierarchy getSecondaryHierarchieBySelection(List<DescriptorSelect> selects) {
        for (DataHierarchy hierarchy : secondaryHierarchies) {
            List<String> ids = hierarchy.getIds();
            for (DescriptorSelect select : selects) {
                if (ids.contains(select.getValueKey())) {
                    return hierarchy;
                }
            }
        }
        log.warn("Secondary hierarchy not found");
        return null;
    }

    public List<List<String>> getData(List<DescriptorSelect> selects) {
        final DataHierarchy p = getPrimaryHierarchieBySelection(selects);
        final DataHierarchy s = getSecondaryHierarchieBySelection(selects);

        List<List<String>> res = new ArrayList<>();

        // With no secondary hierarchy, the primary's flat data is used as is; otherwise each
        // primary row's expanded rows are paired by index with the secondary rows.
        if (s == null) {
            res = p.getSecondaryData();
        } else {
            List<List<List<String>>> pData = p.getPrimaryData();
            List<List<String>> sData = s.getSecondaryData();
            res = combine(pData, sData);
        }

        List<String> reqOrder = new ArrayList<>();
        for (DescriptorSelect select : selects) {
            reqOrder.add(select.getValueKey());
        }
        // Source column order must match combine's concatenation: primary values first, then
        // secondary values.
        List<String> order = new ArrayList<>(p.getIds());

        if (s != null) {
            order.addAll(s.getIds());
        }

        // Reordering must come first, because checkTypes reads column i against selects.get(i).
        res = orderColumns(res, order, reqOrder);
        res = checkTypes(res, selects);

        return res;
    }

    /**
     * Relies on column i lining up with select i; null values pass through unchanged.
     */
    private static List<List<String>> checkTypes(List<List<String>> data, List<DescriptorSelect> selects) {
        List<List<String>> res = new ArrayList<>();
        for (List<String> row : data) {
            List<String> newRow = new ArrayList<>();
            for (int i = 0; i < selects.size(); i++) {
                final DescriptorSelect select = selects.get(i);
                String val = row.get(i);

                if (val == null) {
                    newRow.add(null);

                } else if (select.ifGFormat()) {
                    // With format G, every non-null value must start with "datetime", or the whole
                    // call throws.
                    if (!val.startsWith("datetime")) {
                        String msg = String.format("Invalid format type. Value: %s", val);
                        throw new MIRuntimeException(msg);
                    }
                    // datetime'yyyy-MM-ddTHH:mm:ss' -> yyyy-MM-dd HH:mm:ss
                    val = val.replace("datetime", "")
                            .replace("'", "")
                            .replace("T", " ");
                    newRow.add(val);

                } else if (select.isText()) {
                    // Text-kind values have their quotes removed by StringUtils.stripQuotes.
                    val = StringUtils.stripQuotes(val, true);
                    newRow.add(val);

                } else {
                    newRow.add(val);
                }
            }
            res.add(newRow);
        }

        return res;
    }


    /**
     * Each required id is checked against order first, so a missing column fails with a clear
     * message rather than a null index. Each id is mapped to its position (for a duplicate id the
     * later position wins), and each row is rebuilt by picking those positions. Example: order
     * [a,b,c] and required [c,a] turn row [1,2,3] into [3,1]; required ids may repeat or leave
     * columns out.
     */
    private static List<List<String>> orderColumns(List<List<String>> data,
                                                   List<String> order,
                                                   List<String> required) {
        log.debug("Changing rows order: {} - {}", order, required);
        for (String requiredField : required) {
            if (!order.contains(requiredField)) {
                String msg = String.format("Malformed response. Data for selector %s not found", requiredField);
                log.error(msg);
                throw new MIRuntimeException(msg);
            }
        }

        final Map<String, Integer> idIndexes = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            idIndexes.put(order.get(i), i);
        }

        List<List<String>> res = new ArrayList<>();
        for (List<String> row : data) {
            List<String> newRow = new ArrayList<>();
            for (String s : required) {
                final Integer index = idIndexes.get(s);
                newRow.add(row.get(index));
            }
            res.add(newRow);
        }
        return res;
    }

    /**
     * Every primary row must have exactly as many expanded rows as sData has rows. Output row i is
     * pRow's i-th list with sData's i-th list appended, so 2 primary rows each with 3 expanded
     * rows, against 3 secondary rows, give 6 output rows. Rows are built as new lists, so the
     * input lists are not modified.
     */
    private static List<List<String>> combine(List<List<List<String>>> pData, List<List<String>> sData) {
        List<List<String>> res = new ArrayList<>();
        for (List<List<String>> pRow : pData) {
            if (pRow.size() != sData.size()) {
                throw new MIRuntimeException("Primary and Secondary data size mismatch");
            }
            for (int i = 0; i < sData.size(); i++) {
                List<String> row = new ArrayList<>(pRow.get(i));
                row.addAll(sData.get(i));
                res.add(row);
            }
        }
        return res;
    }

    /**
     * Checks mainHierarchy first, which only size() assigns, then each primary hierarchy at row
     * rowI, then each secondary hierarchy across all its rows. The first non-empty result wins; if
     * nothing is found the call throws.
     */
    private List<String> getValuesById(DescriptorSelect select, int rowI) {
        final String id = select.getValueKey();
        List<String> res = mainHierarchy.getValuesById(id, rowI);
        if (!res.isEmpty()) {
            return res;
        }
        for (DataHierarchy primaryHierarchy : primaryHierarchies) {
            res = primaryHierarchy.getValuesById(id, rowI);

            if (!res.isEmpty()) {
                return res;
            }
        }

        for (DataHierarchy secondaryHierarchy : secondaryHierarchies) {
            res = secondaryHierarchy.getAllValuesById(id);
            if (!res.isEmpty()) {
                return res;
            }
        }
        String msg = String.format("Cannot parse data. Value for key '%s' not found", id);
        log.error(msg);
        throw new MIRuntimeException(msg);

    }

    // Picks the first alternative index where no multi-valued option is null
    public List<String> selectNotNull(List<List<String>> options) {
        // Options with one value are fixed; every longer option must have the same length, which
        // becomes the number of alternatives, or the call throws. Example: [["x"], ["1", null],
        // ["a","b"]] gives 2 alternatives, index 1 is dropped for its null, and the result is
        // ["x","1","a"].
        int alts = 1;
        for (List<String> option : options) {
            int optSize = option.size();

            if (optSize == 1) {
                continue;
            }

            if (alts == 1) {
                alts = optSize;
            } else if (alts != optSize) {
                String msg = String.format("Options size mismatch. %s vs %s", alts, optSize);
                throw new MIRuntimeException(msg);
            }
        }
        log.debug("Opts size: {}", alts);
        // Starts with every alternative index as a candidate and removes any index where a
        // multi-valued option holds null; with a single alternative nothing is removed.
        Set<Integer> notNullRows = new HashSet<>();
        for (int i = 0; i < alts; i++) {
            notNullRows.add(i);
        }

        if (notNullRows.size() > 1) {
            for (List<String> option : options) {
                if (option.size() == 1) {
                    continue;
                }
                for (int i = 0; i < option.size(); i++) {
                    if (option.get(i) == null) {
                        notNullRows.remove(i);
                        log.debug("Found null at row {}", i);
                    }
                }
            }
        }
        log.error("Not null rows {}", notNullRows);

        // If every alternative held a null somewhere, falls back to index 0.
        if (notNullRows.isEmpty()) {
            notNullRows.add(0);
        }

        // Takes one surviving index from the set and uses it for every multi-valued option.
        final int notNullI = notNullRows.iterator().next();
        List<String> res = new ArrayList<>();
        for (List<String> option : options) {
            if (option.size() == 1) {
                res.add(option.get(0));
            } else {
                res.add(option.get(notNullI));
            }
        }

        return res;
    }
}
