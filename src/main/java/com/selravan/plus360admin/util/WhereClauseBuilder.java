/*
 * Builds a SQL WHERE clause with ? placeholders together with an ordered list of argument strings
 * for them. Each append method adds one condition, joined to earlier ones by AND, and pushes its
 * value, so placeholders and arguments always stay in the same order. getWhereClause and
 * getWhereParams read the result and may be called at any point.
 */
package com.selravan.plus360admin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WhereClauseBuilder {

    private StringBuilder sb;
    private List<String> params;

    public WhereClauseBuilder() {
        sb = new StringBuilder();
        params = new ArrayList<String>();
    }

    public String getWhereClause() {
        return sb.toString();
    }

    public String[] getWhereParams() {
        String[] ret = new String[params.size()];
        for (int i = 0; i < params.size(); i++) {
            ret[i] = params.get(i);
        }
        return ret;
    }

    public void appendEquals(String key, int value) {
        appendEquals(key, String.valueOf(value));
    }

    public void appendEquals(String key, String value) {
        // AND is added only after the first condition; appendEquals("a", 1) then appendEquals("b",
        // "x") gives " a = ? AND b = ?" with params ["1", "x"].
        if (sb.length() > 0) {
            sb.append(" AND");
        }
        sb.append(" ").append(key).append(" = ?");
        params.add(value);
    }

    public void appendCaseInsensitiveTrailingWilcard(String key, String value) {
        if (sb.length() > 0) {
            sb.append(" AND");
        }
        sb.append(" upper(").append(key).append(") LIKE ?");
        // Upper-casing with Locale.US matches upper() on the column; "sm" becomes "SM%", which
        // matches values starting with SM.
        params.add(value.toUpperCase(Locale.US) + "%");
    }

    public void appendCaseInsensitiveLeadingWilcard(String key, String value) {
        if (sb.length() > 0) {
            sb.append(" AND");
        }
        sb.append(" upper(").append(key).append(") LIKE ?");
        // The leading % matches values that end with the given text.
        params.add("%" + value.toUpperCase(Locale.US));
    }

    public void appendCaseInsensitiveFullWilcard(String key, String value) {
        if (sb.length() > 0) {
            sb.append(" AND");
        }
        sb.append(" upper(").append(key).append(") LIKE ?");
        params.add("%" + value.toUpperCase(Locale.US) + "%");
    }

}
