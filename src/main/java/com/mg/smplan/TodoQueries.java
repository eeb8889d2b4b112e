package com.mg.smplan;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.qb.ad.sdk.R;

/**
 * Stateless SQL fragment builders for todo list queries.
 */
class TodoQueries {

    /**
     * Counts rows matching the given WHERE clause against AppContProvider.BASE_URI.
     */
    static int countTodos(Context c, String where) {
        // count(*) is passed as the projection, so the single result column holds the count. A
        // null or empty cursor yields 0, and the finally block closes the cursor even if getInt
        // throws.
        ContentResolver cr = c.getContentResolver();
        String[] args = {"count(*)"};
        Cursor cursor = cr.query(AppContProvider.BASE_URI, args, where, null, null);
        int rowCount = 0;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                rowCount = cursor.getInt(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return rowCount;
    }

    private static String buildWhereClause(int queryType, String status, String paramWhere) {
        final long todayEnd = CalendarUtils.endOfDay(System.currentTimeMillis());
        final long tomorrowEnd = CalendarUtils.nextDay(todayEnd);
        boolean searchMode = paramWhere != null && paramWhere.contains(" LIKE '%");
        String statusClause = (searchMode && TextUtils.equals("1", status))
                ? "_st=0 "
                : "_st=" + status + " ";
        String timeClause;
        switch (queryType) {
            case 1:
                timeClause = statusClause + " and _alrm_t != 0 and _alrm_t < " + System.currentTimeMillis();
                break;
            case 2:
                timeClause = statusClause + " and _alrm_t >= " + System.currentTimeMillis() + " and _alrm_t <= " + todayEnd;
                break;
            case 3:
                timeClause = statusClause + " and _alrm_t > " + todayEnd + " and _alrm_t <= " + tomorrowEnd;
                break;
            case 4:
                timeClause = statusClause + " and _alrm_t > " + tomorrowEnd;
                break;
            case 5:
                timeClause = statusClause + " and _alrm_t =0 ";
                break;
            case 6:
                timeClause = "_st=1 ";
                break;
            default:
                timeClause = " 1=1 ";
                break;
        }
        String where = " WHERE todo.category=Cat._id AND " + timeClause;
        // searchMode already implies a non-empty paramWhere, so the extra filter is added exactly
        // when paramWhere is non-null and non-empty. It is parenthesized so that its ORs cannot
        // escape the AND chain.
        if (searchMode || (paramWhere != null && !paramWhere.isEmpty()))
            where += " and (" + paramWhere + ")";
        return where;
    }

    /**
     * Returns localized section title for a section type.
     */
    static String getSectionTitle(Context context, int type) {
        // Section codes 1–13, 15 and 16 have their own labels. Code 14 and any unknown code get
        // R.string._3. If a lookup throws, the empty string is returned.
        String tt = "";
        try {
            switch (type) {
                case 1:
                    return context.getString(R.string._4);

                case 2:
                    return context.getString(R.string.lbl_this_wk);

                case 3:
                    return context.getString(R.string.lbl_nxt_wk);

                case 4:
                    return context.getString(R.string.lbl_past_wk);

                case 5:
                    return context.getString(R.string.lbl_this_month);

                case 6:
                    return context.getString(R.string.lbl_nxt_month);

                case 7:
                    return context.getString(R.string.lbl_past_month);

                case 8:
                    return context.getString(R.string.lbl_this_year) + " : " + context.getString(R.string.in_past);

                case 9:
                    return context.getString(R.string.lbl_this_year) + " : " + context.getString(R.string._3);

                case 10:
                    return context.getString(R.string.lbl_this_year);

                case 11:
                    return context.getString(R.string.lbl_past_year);

                case 12:
                    return context.getString(R.string.lbl_nxt_year);

                case 13:
                    return context.getString(R.string.in_past);

                case 15:
                    return context.getString(R.string._2);

                case 16:
                    return context.getString(R.string.lbl_tomorrow);
            }
            tt = context.getString(R.string._3);
        } catch (Exception e) {
        }
        return tt;
    }

    private static String buildSummarySelect(Context context, int type, String status, String whereClause) {

        final StringBuilder summarySelect = new StringBuilder("SELECT " + type + " AS type");

        // The inner select supplies only _alrm_t, _id, _upd_dt, _dt and summary. Only those get
        // aggregates, and every other column gets a constant or null so the row still lines up
        // with the list rows.
        for (String taskColumn : AppSettings.taskColumns) {
            if (TextUtils.equals("todo._id AS _id", taskColumn)) {
                // Produces a negative id. For example, with type 6 and a group whose max _id is
                // 41, the result is -1*abs(6+41) = -47.
                summarySelect.append(",-1*abs(" + type + "+max(_id))").append(" AS ").append("_id");
            }
            else if (TextUtils.equals("summary", taskColumn)) {
                summarySelect.append(",").append(taskColumn);
            }
            else if (TextUtils.equals("G", taskColumn)) {
                summarySelect.append(", count(*)||'_'  AS ").append(taskColumn);
            } else if (TextUtils.equals("H_COUNT", taskColumn)) {
                summarySelect.append(",count(*) AS ").append(taskColumn);
            } else if (TextUtils.equals("_alrm_t", taskColumn)) {
                // For type 6 the value is one above the group's latest alarm. Otherwise it is one
                // below the earliest, for example min 1000 gives abs(999) = 999.
                summarySelect.append(",").append(type == 6
                        ? "max(" + taskColumn + ")+1" : "abs(min(" + taskColumn + ")-1)");

                summarySelect.append(" AS ").append(taskColumn);

            } else if (TextUtils.equals("_st", taskColumn)) {
                summarySelect.append(",").append(status).append(" ").append(" AS ").append(taskColumn);
            } else if (TextUtils.equals("_alarm", taskColumn)
                    || TextUtils.equals("_is_ntime", taskColumn)) {
                summarySelect.append(",0  AS ").append(taskColumn);
            } else if (TextUtils.equals("_upd_dt", taskColumn)
                    || TextUtils.equals("_dt", taskColumn)) {
                summarySelect.append(",").append(aggregateExpr(taskColumn, 0)).append(" AS ").append(taskColumn);
            } else if (TextUtils.equals("_sn_cnt", taskColumn)
                    || TextUtils.equals("_sn_pr", taskColumn)
                    || TextUtils.equals("_sn_tacked", taskColumn)
                    || TextUtils.equals("SNZ_TIME", taskColumn)) {
                summarySelect.append(",0").append(" AS ").append(taskColumn);
            } else {
                summarySelect.append(",null").append(" AS ").append(taskColumn);
            }
        }
        summarySelect.append(",null AS cat_name,'0' AS _c_clr");

        final String selectSql = summarySelect.append(" FROM ")
                .append("(")
                .append("SELECT ")
                .append("_alrm_t")
                .append(",").append("_id").append(", ")
                .append("_upd_dt").append(", ")
                .append("_dt")
                .append(",").append(buildCaseLabels(context, type == 6))
                .append(" AS ").append("summary").append(" FROM ")
                .append("todo").append(whereClause).append(") group by ").append("summary")
                .toString();
        return selectSql;
    }

    /**
     * Same query with addOverdue false.
     */
    static String buildListQuery(Context context, int type, String status, String whereClause, boolean header) {
        return buildListQuery(context, type, status, whereClause, header, false);
    }

    static String buildListQuery(Context context, int type, String status, String whereClause, boolean header, boolean addOverdue) {
        StringBuilder select = new StringBuilder("SELECT " + type + " AS type");
        for (String taskColumn : AppSettings.taskColumns) {
            String prefix = ",";
            // G and H_COUNT are constants on item rows. The header builders fill the same
            // positions with counts.
            if (TextUtils.equals("G", taskColumn)) {
                prefix = " , '0' AS ";
            }
            else if (TextUtils.equals("H_COUNT", taskColumn)) {
                prefix = " , 0 AS ";
            }
            else if (TextUtils.equals("SNZ_TIME", taskColumn)) {
                // The CASE keywords come from string resources, the same as in buildCaseLabels.
                String caseWhen = context.getString(R.string.cmnd_case_when) + " ";
                String caseThen = " " + context.getString(R.string.cmnd_case_then) + " ";
                String endCase = " " + context.getString(R.string.cmnd_end_case) + " ";
                String caseElse = " " + context.getString(R.string.cmnd_case_else) + " ";
                // snooze time of a due alarm that still has snoozes left, else 0
                prefix = " ,"
                        + caseWhen + "_alarm=1 AND "
                        + "_st=0 AND "
                        + "_is_ntime!=1 AND "
                        + "_alrm_t!=0 AND "
                        + "_sn_pr!=0 AND "
                        + "_sn_cnt-_sn_tacked>0 AND "
                        + "_alrm_t<" + System.currentTimeMillis()
                        + caseThen + "(_alrm_t+(_sn_pr*(_sn_tacked+1)*60000))"
                        + caseElse + "0 " + endCase + " AS ";
            }

            select.append(prefix)
                    .append(taskColumn);
        }
        // Only the categorized branch reads the Cat name and color. A null color becomes '0'.
        String select2 = select.toString() + ",Cat._n AS cat_name, IFNULL(_c_clr,'0') AS _c_clr";

        // For type 0 a blank or whitespace-only whereClause is skipped, so the clause becomes the
        // join plus _st=status. Other types delegate to buildWhereClause.
        String where = type == 0
                ? " WHERE todo.category=Cat._id AND " +
                (whereClause == null || whereClause.trim().isEmpty() ? "" : whereClause + " AND ") + "_st" + "=" + status
                : buildWhereClause(type, status, whereClause);

        String unionSelect = select2+" FROM todo,Cat"+where;
        unionSelect+= " UNION ALL " + select + ",null AS cat_name,'" + AppSettings.defaultListColor + "' AS _c_clr"+" FROM todo";
        unionSelect+=where.replace("todo.category=Cat._id AND ", "IFNULL(category,0)=0 AND ");

        // Checked in order. addOverdue returns the two item branches with no header. header
        // prepends one grouped row. Otherwise types 1, 4 and 0 get per-section summary rows, and
        // type 0 builds them as type 6.
        if (addOverdue) {
            return unionSelect;
        } else if (header) {
            String h1Query = buildGroupedSelect(type, status, where.replace("todo.category=Cat._id AND ", ""));
            unionSelect=h1Query+" UNION ALL "+unionSelect;
        } else if (type == 1
                || type == 4
                || type == 0
        ) {
            String h2Query = buildSummarySelect(context, type == 0 ? 6 : type, status, where.replace("todo.category=Cat._id AND ", ""));
            unionSelect=h2Query+" UNION ALL "+unionSelect;
        }

        return unionSelect;
    }

    /**
     * Builds a CASE expression that classifies each task into a section code
     * used to build header rows in the list.
     */
    private static String buildCaseLabels(Context context, boolean displayLater) {
        // currTime is read once, so every comparison in the expression uses the same moment.
        long currTime = System.currentTimeMillis();
        String caseWhen = " " + context.getString(R.string.cmnd_case_when) + " ";
        String endCase = " " + context.getString(R.string.cmnd_end_case) + " ";
        String caseThen = " " + context.getString(R.string.cmnd_case_then) + " ";
        String caseElse = " " + context.getString(R.string.cmnd_case_else) + " ";
        String strftime = " " + context.getString(R.string.cmnd_strftime) + " ";
        String nowTimeCond = "";


        String laterQry = "";
        // Later mode checks codes 14 (after the nextDay bound), 15 (today) and 16 (tomorrow)
        // first. It then limits the remaining week, month and year codes to alarms at or before
        // the current time. Today and tomorrow compare local dates, like the bounds; the week,
        // month and year dates compare in UTC because they use no 'localtime' modifier.
        if (displayLater) {
            nowTimeCond = "_alrm_t<=" + currTime + " and ";
            // This is the same bound as tomorrowEnd in buildWhereClause, so code 14 starts where
            // type 3's window ends.
            long tomorrowTimestamp = CalendarUtils.endOfDay(currTime);
            tomorrowTimestamp = CalendarUtils.nextDay(tomorrowTimestamp);
            laterQry = caseWhen + "_alrm_t > " + tomorrowTimestamp + caseThen + "'14'"
                    + caseElse + caseWhen
                    + "date(_alrm_t/1000,'unixepoch','localtime') = date('now','localtime')" + caseThen + "'15'"
                    + caseElse + caseWhen
                    + "date(_alrm_t/1000,'unixepoch','localtime') = date('now','localtime','+1 days')" + caseThen + "'16'"
                    + caseElse;
        }

        // Codes: 1 no alarm, 2 same %Y %W week as now. 3 means the alarm shifted back 7 days falls
        // in this week, i.e. next week. 4 means last week, 5 this month, 6 next month, 7 last
        // month, 10 this year, 11 last year, 12 next year, 13 past, 14 anything else. For example,
        // an alarm exactly 7 days ahead, shifted back 7 days, matches this week and gets '3'. Each
        // else-plus-when opens a nested CASE, so the closing count is eleven, plus three in later
        // mode.
        return laterQry +
                caseWhen + "_alrm_t = 0 "
                + caseThen + "'1'"
                + caseElse + caseWhen + nowTimeCond + strftime + "('%Y %W',datetime(_alrm_t"
                + "/1000,'unixepoch'))  ="
                + strftime + "('%Y %W','now') "
                + caseThen + " '2'\n"
                + caseElse + caseWhen + nowTimeCond + strftime + " ('%Y %W',datetime(_alrm_t/1000,'unixepoch','-" + 7 + " days'))  ="
                + strftime + "('%Y %W',datetime('now'))"
                + caseThen + " '3'\n"
                + caseElse + caseWhen + nowTimeCond + strftime + "('%Y %W',datetime(_alrm_t/1000,'unixepoch','+" + 7 + " days'))  ="
                + strftime + "('%Y %W',datetime('now')) "
                + caseThen + " '4'\n"
                + caseElse + caseWhen + nowTimeCond + strftime + "('%Y %m',datetime(_alrm_t/1000,'unixepoch'))  = "
                + strftime + "('%Y %m','now') "
                + caseThen + "'5'\n"
                + caseElse + caseWhen + nowTimeCond + strftime + "('%Y %m',datetime(_alrm_t/1000,'unixepoch','-1 months'))  = "
                + strftime + "('%Y %m','now') "
                + caseThen + "'6'\n"
                + caseElse + caseWhen + nowTimeCond + strftime + "('%Y %m',datetime(_alrm_t/1000,'unixepoch','+1 months'))  = "
                + strftime + "('%Y %m','now') "
                + caseThen + "'7'\n"
                + caseElse + caseWhen + nowTimeCond
                + (displayLater ? "_alrm_t<" + currTime + " and " : "")
                + strftime + "('%Y',date(_alrm_t/1000,'unixepoch'))  = "
                + strftime + "('%Y','now')"
                + caseThen + "'10' "
                + caseElse + caseWhen + nowTimeCond
                + strftime + "('%Y',date(_alrm_t/1000,'unixepoch','+1 years'))  = "
                + strftime + "('%Y','now') "
                + caseThen + "'11'\n"
                + caseElse + caseWhen + nowTimeCond
                + strftime + "('%Y',date(_alrm_t/1000,'unixepoch','-1 years'))  = "
                + strftime + "('%Y','now') "
                + caseThen + "'12'\n"

                + caseElse + caseWhen + nowTimeCond + currTime + "-_alrm_t>0 " + caseThen + "'13'"
                + caseElse + "'14'"
                + (displayLater ? endCase + endCase + endCase : "")
                + endCase + endCase + endCase + endCase + endCase + endCase + endCase + endCase + endCase + endCase + endCase;
    }

    /**
     * With sortOrder 0 it takes min, and a delta gives abs(min-delta), e.g. min 5000 and delta
     * 1000 give 4000. Any other sortOrder gives max+delta. Either way the value lands delta beyond
     * the group's extreme in the sort direction.
     */
    private static String aggregateExpr(String field, int delta) {
        return AppSettings.sortOrder == 0
                ? (delta == 0 ? "min(" + field + ")" : " abs(min(" + field + ")" + "-" + delta + ")")
                : "max(" + field + ")" + (delta == 0 ? "" : ("+" + delta));
    }

    /**
     * Builds SQL for grouped header rows.
     */
    private static String buildGroupedSelect(int type, String status, String where) {

        final StringBuilder summarySelect = new StringBuilder("SELECT " + type + " AS type");

        for (String taskColumn : AppSettings.taskColumns) {
            String alias = taskColumn;
            if (TextUtils.equals("todo._id AS _id", taskColumn)) {
                alias = "_id";
                summarySelect.append(",").append(type * -1).append(" AS ");
            } else {
                String col;
                if (TextUtils.equals("summary", taskColumn)) {
                    col = "," + aggregateExpr(taskColumn, 0) + " AS ";
                } else if (TextUtils.equals("G", taskColumn)) {
                    col = ", count(*)||''  AS ";
                } else if (TextUtils.equals("H_COUNT", taskColumn)) {
                    col = ",count(*) AS ";
                } else if (TextUtils.equals("_alrm_t", taskColumn)) {
                    col = ",min(" + taskColumn + ")-10000 AS ";
                } else if (TextUtils.equals("_st", taskColumn)) {
                    col = "," + status + "  AS ";
                } else if (TextUtils.equals("_alarm", taskColumn)
                        || TextUtils.equals("_is_ntime", taskColumn)) {
                    col = ",0  AS ";
                } else if (TextUtils.equals("_upd_dt", taskColumn)
                        || TextUtils.equals("_dt", taskColumn)) {
                    col = "," + aggregateExpr(taskColumn, 1000) + " AS ";
                } else if (TextUtils.equals("_sn_cnt", taskColumn)
                        || TextUtils.equals("_sn_pr", taskColumn)
                        || TextUtils.equals("_sn_tacked", taskColumn)
                        || TextUtils.equals("SNZ_TIME", taskColumn)) {
                    col = ",0 AS ";
                } else {
                    col = ",null AS ";
                }

                summarySelect.append(col);
            }
            summarySelect.append(alias);
        }
        summarySelect.append(",null AS cat_name");
        summarySelect.append(",'0' AS _c_clr");

        final String selectSql = summarySelect.append(" FROM ").append("todo")
                .append(where).toString();

        return selectSql;
    }

    /**
     * Localized label used in per-day section headers.
     */
    static String getDayLabel(Context context, int key) {
        // Keys 1–6 have their own labels, and any other key gets R.string._0. If a lookup throws,
        // the empty string is returned.
        String dayTitle = "";
        try {
            switch (key) {
                case 1:
                    return context.getString(R.string._1);

                case 2:
                    return context.getString(R.string._2);

                case 3:
                    return context.getString(R.string.lbl_tomorrow);

                case 4:
                    return context.getString(R.string._3);

                case 5:
                    return context.getString(R.string._4);

                case 6:
                    return context.getString(R.string._5);
            }
            dayTitle = context.getString(R.string._0);
        } catch (Exception e) {
        }
        return dayTitle;
    }

}
