/*
 * Stand-in for the platform's QueryServiceHelper: a small in-memory ORM over JSON files.
 * An entity's bills are read from <entity>.json in the data folder (system property mds.data.dir,
 * default stubs/data): a JSON array of bill headers with plain fields, references as objects (id,
 * number, name and their own references) and entry collections as arrays of row objects. Integers
 * load as Long, decimals as BigDecimal, and yyyy-MM-dd[ HH:mm:ss] text as Date.
 * A query gives one row per header and row of the one entry collection its paths name (a header
 * without rows gives one row whose entry fields are null), keeps the rows every filter holds for,
 * keys each row by the select paths as written (a path ending at a reference gives its id) and
 * sorts by orderBy ("path asc|desc", comma-separated). An unknown entity throws.
 */
package kd.bos.servicehelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(DeserializationFeature.USE_LONG_FOR_INTS);

    private QueryServiceHelper() {
    }

    /** The data folder that the stand-ins read. */
    public static File dataDir() {
        return new File(System.getProperty("mds.data.dir", "stubs/data"));
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy) {
        List<Map<String, Object>> bills = load(entityName);
        List<String> paths = new ArrayList<>();
        for (String p : selectFields.split(",")) {
            if (!p.trim().isEmpty()) {
                paths.add(p.trim());
            }
        }
        List<String[]> orders = new ArrayList<>();
        if (orderBy != null) {
            for (String part : orderBy.split(",")) {
                if (!part.trim().isEmpty()) {
                    orders.add(part.trim().split("\\s+"));
                }
            }
        }
        Set<String> named = new LinkedHashSet<>(paths);
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            named.add(f.getProperty());
        }
        for (String[] o : orders) {
            named.add(o[0]);
        }
        String entry = entryName(bills, named);

        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> bill : bills) {
            List<?> entryRows = entry == null ? null : (List<?>) bill.get(entry);
            if (entryRows == null || entryRows.isEmpty()) {
                addIfKept(rows, bill, null, entry, filters);
            } else {
                for (Object e : entryRows) {
                    addIfKept(rows, bill, e, entry, filters);
                }
            }
        }
        for (int i = orders.size() - 1; i >= 0; i--) {
            String[] o = orders.get(i);
            Comparator<Object[]> cmp = Comparator.comparing(r -> resolve(r[0], r[1], entry, o[0]),
                    Comparator.nullsFirst(QFilter::compare));
            rows.sort(o.length > 1 && "desc".equalsIgnoreCase(o[1]) ? cmp.reversed() : cmp);
        }

        DynamicObjectCollection coll = new DynamicObjectCollection();
        for (Object[] r : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String p : paths) {
                values.put(p, resolve(r[0], r[1], entry, p));
            }
            coll.add(new DynamicObject(values));
        }
        return coll;
    }

    private static void addIfKept(List<Object[]> rows, Object bill, Object entryRow, String entry, QFilter[] filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (!f.test(p -> resolve(bill, entryRow, entry, p))) {
                return;
            }
        }
        rows.add(new Object[]{bill, entryRow});
    }

    /** The entry collection that the paths name; a query may name one at most. */
    private static String entryName(List<Map<String, Object>> bills, Set<String> paths) {
        String found = null;
        for (String p : paths) {
            int dot = p.indexOf('.');
            String first = dot < 0 ? p : p.substring(0, dot);
            for (Map<String, Object> bill : bills) {
                if (bill.get(first) instanceof List) {
                    if (found != null && !found.equals(first)) {
                        throw new IllegalArgumentException("a query may name one entry collection: " + found + ", " + first);
                    }
                    found = first;
                    break;
                }
            }
        }
        return found;
    }

    private static Object resolve(Object bill, Object entryRow, String entry, String path) {
        String[] segs = path.split("\\.");
        Object cur = bill;
        int i = 0;
        if (segs[0].equals(entry)) {
            cur = entryRow;
            i = 1;
        }
        for (; i < segs.length; i++) {
            if (!(cur instanceof Map)) {
                return null;
            }
            cur = ((Map<?, ?>) cur).get(segs[i]);
        }
        return cur instanceof Map ? ((Map<?, ?>) cur).get("id") : cur;
    }

    private static List<Map<String, Object>> load(String entityName) {
        File file = new File(dataDir(), entityName + ".json");
        if (!file.isFile()) {
            throw new IllegalArgumentException("entity not found: " + entityName);
        }
        try {
            List<Map<String, Object>> bills = MAPPER.readValue(file, new TypeReference<List<Map<String, Object>>>() { });
            for (Map<String, Object> bill : bills) {
                convertDates(bill);
            }
            return bills;
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void convertDates(Object node) {
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                Object v = e.getValue();
                if (v instanceof String) {
                    e.setValue(toDate((String) v));
                } else {
                    convertDates(v);
                }
            }
        } else if (node instanceof List) {
            for (Object o : (List<Object>) node) {
                convertDates(o);
            }
        }
    }

    private static Object toDate(String s) {
        String pattern = s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") ? "yyyy-MM-dd HH:mm:ss"
                : s.matches("\\d{4}-\\d{2}-\\d{2}") ? "yyyy-MM-dd" : null;
        if (pattern == null) {
            return s;
        }
        try {
            return new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException e) {
            return s;
        }
    }
}
