package com.mg.smplan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.mg.smplan.db.DbHelper;
import com.qb.ad.sdk.R;

public class AppContProvider extends ContentProvider {
    public final static Uri BASE_URI = Uri.parse("content://com.mg.smplan.contentprovider/simpletodo_db");
    /**
     * SBD_URI is a sibling path of BASE_URI, not a child of it, and its query cursor gets no
     * notification URI.
     */
    public final static Uri SBD_URI = Uri.parse("content://com.mg.smplan.contentprovider/simpletodo_dbSBD");

    public final static Uri TASK_SYNC_URI = Uri.parse("content://com.mg.smplan.contentprovider/simpletodo_db/TASK_SYNC");
    /**
     * The trailing slash lets callers append a filter number, e.g. ".../Cat/TimeCat/2", which
     * matches the Cat/TimeCat/# pattern.
     */
    public final static Uri TIME_CAT_URI = Uri.withAppendedPath(BASE_URI, "Cat/TimeCat/");

    public final static Uri REAL_CAT_URI = Uri.withAppendedPath(BASE_URI, "Cat/Real");
    public final static Uri CAT_URI = Uri.withAppendedPath(BASE_URI, "Cat");
    public final static Uri DEL_TASK_LOG_URI = Uri.withAppendedPath(BASE_URI, "del_t_log");
    public final static Uri DEL_LIST_LOG_URI = Uri.withAppendedPath(BASE_URI, "del_l_log");
    public final static Uri LIST_SYNC_URI = Uri.withAppendedPath(BASE_URI, "Cat/LIST_SYNC");
    public final static Uri SEARCH_URI = Uri.withAppendedPath(BASE_URI, "search");

    public final static Uri FILTERS_URI = Uri.parse("content://com.mg.smplan.contentprovider/filters");

    public final static Uri UPD_TAG_URI = Uri.parse("content://com.mg.smplan.contentprovider/upd_tag");

    public static final Uri T_WI_URI = Uri.parse("content://com.mg.smplan.contentprovider/simpletodo_db/t_wi");

    /**
     * Match codes from URI_MATCHER; every switch below tells URIs apart by these values alone, so
     * they must stay distinct.
     */
    private static final int TIME_CAT = 120;
    private static final int REAL_CAT = 150;
    private static final int COUNTERS = 140;
    private static final int SINGLE_CAT = 130;
    private static final int DEL_TASK_LOG = 160;
    private static final int DEL_LIST_LOG = 170;
    private static final int LIST_SYNC = 180;
    private static final int TASK_SYNC = 190;
    private static final int ALL_TASKS = 100;
    private static final int SINGLE_TASK = 20;
    private static final int SINGLE_TASK_SYNC = 201;
    private static final int DELETE_TASK_LOG_BY_ID = 200;
    private static final int ALL_PENDING_TASKS = 110;
    private static final int POS_ALL_TASKS = 10;
    private static final int POS_ALL = 40;
    private static final int POS_OVERDUE = 50;
    private static final int POS_TODAY = 60;
    private static final int POS_LATER = 70;
    private static final int POS_NO_TIME = 80;
    private static final int POS_DONE = 90;
    private static final int POS_DASHBOARD_INFO = 202;
    private static final int UP_TIMESTAMP = 204;


    private static final int TASK_COUNTERS = 30;
    private static final int POS_SYNC_DETAILS = 203;
    private static final int POS_TOMORROW = 205;
    private static final int T_WI = 206;
    private static final int DELETE_LIST_LOG_BY_ID = 207;

    /**
     * An unregistered URI matches -1, which every switch in this class sends to its default
     * branch, throwing IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db", POS_ALL_TASKS);
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_dbSBD", POS_DASHBOARD_INFO);

        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/TASK_SYNC", TASK_SYNC);
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/t_wi", T_WI);
        // A "#" pattern matches one segment of digits, so the last segment that withIdFilter later
        // splices into SQL is numeric.
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/TASK_SYNC/#", SINGLE_TASK_SYNC);
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/del_t_log", DEL_TASK_LOG);

        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/del_t_log/#", DELETE_TASK_LOG_BY_ID);
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/del_l_log", DEL_LIST_LOG);

        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/del_t_log/#", DELETE_TASK_LOG_BY_ID);
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/del_l_log/#", DELETE_LIST_LOG_BY_ID);
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db", POS_ALL_TASKS);
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/pos/0", POS_ALL);
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/pos/1", POS_OVERDUE);
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/pos/2", POS_TODAY);
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/pos/3", POS_TOMORROW);

        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/pos/4", POS_LATER);
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/pos/5", POS_NO_TIME);
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/pos/6", POS_DONE);

        // pos/77 is a literal segment; any pos/N other than 0 to 6 and 77 matches nothing and
        // query throws.
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/pos/77", POS_SYNC_DETAILS);

        // Both search paths are handled the same way in query, and neither is accepted by insert,
        // update or delete.
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/search", ALL_TASKS);
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/search/", ALL_PENDING_TASKS);

        // filters/N asks for N filter counts; see countTasks.
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "filters/#", TASK_COUNTERS);

        // Only query handles UP_TIMESTAMP, so this URI is read-only.
        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "upd_tag", UP_TIMESTAMP);


        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/#", SINGLE_TASK);

        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/Cat/Real", REAL_CAT);

        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/Cat", COUNTERS);

        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/Cat/#", SINGLE_CAT);

        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/Cat/LIST_SYNC", LIST_SYNC);

        URI_MATCHER.addURI("com.mg.smplan.contentprovider",
                "simpletodo_db/Cat/TimeCat/#", TIME_CAT);
    }

    private SQLiteOpenHelper dbHelper;

    /**
     * Replaces any _upd_dt the caller set with the current time in ms, changing and returning the
     * caller's own ContentValues; only update's SINGLE_TASK branch uses it.
     */
    private ContentValues stampUpdateTime(ContentValues values) {
        if (values.containsKey("_upd_dt")) {
            values.remove("_upd_dt");
        }
        values.put("_upd_dt", System.currentTimeMillis());
        return values;
    }

    private Cursor countTasks(int countFlags, String where) {
        StringBuilder selectBuilder = new StringBuilder(
                "SELECT  count(*)  FROM  todo  WHERE ");
        // A null or empty where leaves only the filter after WHERE, with no dangling AND.
        if (where != null && !where.isEmpty())
            selectBuilder.append(where).append(" AND ");
        String starsel = selectBuilder.append(" ").toString();

        // one count row per alarm filter 0..countFlags-1
        String[] queries = new String[countFlags];
        for (int i = 0; i < countFlags; i++) {
            StringBuilder queryBuilder = new StringBuilder(starsel);
            queryBuilder.append(PlannerUtils.getAlarmQuery(i));

            queries[i] = queryBuilder.toString();
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String query = queryBuilder.buildUnionQuery(queries, null, null);
        // No arguments are bound, so where must already hold literal values.
        return db.rawQuery(query, null);
    }

    /**
     * Builds BASE_URI/pos/N, e.g. pos/2; query only accepts N of 0 to 6 or 77.
     */
    public static Uri positionUri(int pos) {
        return Uri.withAppendedPath(BASE_URI, "pos/" + pos);
    }

    @Override
    public final boolean onCreate() {
        // Every method asks this helper for a readable or writable database per call rather than
        // holding one.
        dbHelper = new DbHelper(getContext());
        return true;
    }

    /**
     * Orders by type, then alarm time, then the user's column; e.g. sortBy 1 and sortOrder 0 give
     * "type ASC,_alrm_t ASC,_dt ASC".
     */
    private String defaultOrder() {
        return withSortOrder("type ASC,_alrm_t ASC,");
    }

    /**
     * AppSettings.sortBy picks the column (1 is _dt, 0 is summary, anything else _upd_dt) and
     * AppSettings.sortOrder the direction (0 is ASC, anything else DESC). The prefix must end with a
     * comma.
     */
    private String withSortOrder(String prefix) {
        String col;
        switch (AppSettings.sortBy) {
            case 1:
                col = "_dt";
                break;
            case 0:
                col = "summary";
                break;
            default:
                col = "_upd_dt";
        }
        StringBuilder orderBuilder = new StringBuilder(prefix);
        orderBuilder.append(col);
        if (AppSettings.sortOrder == 0) {
            orderBuilder.append(" ASC");
        } else {
            orderBuilder.append(" DESC");
        }
        return orderBuilder.toString();
    }

    /**
     * Accepts only collection URIs; id URIs such as simpletodo_db/5 or Cat/5 throw. Several URIs
     * share a table, e.g. TIME_CAT, COUNTERS and LIST_SYNC all insert into Cat.
     */
    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        String tbl;
        switch (URI_MATCHER.match(uri)) {
            case TIME_CAT:
            case COUNTERS:
                tbl = "Cat";
                break;
            case POS_ALL_TASKS:
                tbl = "todo";
                break;
            case DEL_TASK_LOG:
                tbl = "del_t_log";
                break;
            case DEL_LIST_LOG:
                tbl = "del_l_log";
                break;
            case LIST_SYNC:
                tbl = "Cat";
                break;
            case TASK_SYNC:
                tbl = "todo";
                break;
            case T_WI:
                tbl = "t_wi";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and observers are
        // notified either way.
        long id = db.insert(tbl, null, values);
        SmPlanApp.getInstance().getApplicationContext().getContentResolver().notifyChange(uri, null);
        // The returned Uri is relative, path simpletodo_db/<row id> with no scheme or authority,
        // even for rows in Cat or a log table; e.g. row 12 in Cat gives "simpletodo_db/12", and a
        // failed insert gives "simpletodo_db/-1".
        return Uri.parse("simpletodo_db/" + id);
    }

    /**
     * Puts the URI's last segment in front as an _id test: .../simpletodo_db/42 with "_st=0" gives
     * "_id=42 and _st=0", and with a null or blank selection just "_id=42". The caller's selection
     * is appended as is, without parentheses.
     */
    private String withIdFilter(String selection, Uri uri) {
        StringBuilder builder = new StringBuilder();
        if (selection == null || selection.trim().length() <= 0) {
            builder.append("_id").append("=")
                    .append(uri.getLastPathSegment());
        } else {
            builder.append("_id").append("=")
                    .append(uri.getLastPathSegment()).append(" and ")
                    .append(selection);
        }
        return builder.toString();
    }

    private void touchCategories(String selection, String[] selectionArgs) {
        ContentValues values = new ContentValues();
        values.put("_c_upd_dt", System.currentTimeMillis());
        values.putNull("_c_min_upd");
        selection = "_id in (select distinct category FROM todo"
                + (selection != null ? " WHERE " + selection : "") + ")";
        update(LIST_SYNC_URI, values, selection, selectionArgs);
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = URI_MATCHER.match(uri);
        String tbl;
        switch (code) {
            case SINGLE_CAT:
                selection = withIdFilter(selection, uri);
                // fall through
            case TIME_CAT:
            case COUNTERS:
            case LIST_SYNC:
                tbl = "Cat";
                break;
            case SINGLE_TASK:
            case SINGLE_TASK_SYNC:
                selection = withIdFilter(selection, uri);
                tbl = "todo";
                break;
            case POS_ALL_TASKS:
            case TASK_SYNC:
                tbl = "todo";
                break;
            case DEL_TASK_LOG:
                tbl = "del_t_log";
                break;
            case DEL_LIST_LOG:
                tbl = "del_l_log";
                break;
            case T_WI:
                tbl = "t_wi";
                break;
            case DELETE_TASK_LOG_BY_ID:
                // The logs hold no _id column: their id is the logged task's or list's id.
                selection = "_tl" + withIdFilter(selection, uri);
                tbl = "del_t_log";
                break;
            case DELETE_LIST_LOG_BY_ID:
                // E.g. .../del_l_log/7 becomes "_ll_id=7".
                selection = "_ll" + withIdFilter(selection, uri);
                tbl = "del_l_log";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only plain task URIs stamp the lists; the sync, log and id-filtered list URIs do not.
        // The stamp comes first, while the subquery still finds the tasks.
        if (code == SINGLE_TASK || code == POS_ALL_TASKS) {
            touchCategories(selection, selectionArgs);
        }
        // The count is returned and observers are notified even when no row matched.
        int deletedCount = db.delete(tbl, selection, selectionArgs);
        SmPlanApp.getInstance().getApplicationContext().getContentResolver().notifyChange(uri, null);
        return deletedCount;
    }

    @Override
    public final String getType(Uri url) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("todo");
        Cursor c = null;
        int uriType = URI_MATCHER.match(uri);

        Context ctx = SmPlanApp.getInstance();
        switch (uriType) {
            // Four rows keyed by TT: 1 and 2 count tasks under alarm filters 1 and 2, 3 is the
            // earliest _alrm_t under filter 2, and 4 is the earliest _alrm_t of _st=0 tasks after
            // CalendarUtils.endOfDay of now. CNT holds counts for TT 1 and 2 and times for TT 3
            // and 4, NULL when min finds no row. Projection, selection and sortOrder are ignored.
            case POS_DASHBOARD_INFO: {
                String overdueWhere = PlannerUtils.getAlarmQuery(1);
                String todayWhere = PlannerUtils.getAlarmQuery(2);

                String pos1Sel = "SELECT  1  AS  TT , count(_id)  AS  CNT  FROM todo WHERE "
                        + overdueWhere;
                String pos2Sel = "SELECT  2  AS  TT , count(_id)  AS  CNT  FROM todo WHERE "
                        + todayWhere;

                String pos3Sel = "SELECT  3  AS  TT , min(_alrm_t) AS  CNT  FROM todo WHERE "
                        + todayWhere;

                String pos4Sel = "SELECT  4  AS  TT , min(_alrm_t) AS  CNT  FROM todo WHERE _st=0 and _alrm_t> " + CalendarUtils.endOfDay(System.currentTimeMillis());

                String dashboardsQueryDue = queryBuilder.buildUnionQuery(
                        new String[]{pos1Sel, pos2Sel, pos3Sel, pos4Sel}, null,
                        null);
                SQLiteDatabase dbDash = dbHelper.getReadableDatabase();
                // Returning here skips the setNotificationUri call at the end, so this cursor is
                // not registered for change notifications.
                return dbDash.rawQuery(dashboardsQueryDue, null);
            }
            case POS_SYNC_DETAILS:
            case POS_ALL:
                // pos/0 and pos/77 share getAllTasks; the match code tells it which flag to pass.
                c = getAllTasks(selection, queryBuilder, ctx, uriType);
                break;
            case UP_TIMESTAMP:
                // This cursor is also returned before the notification registration.
                return getUpTimeTask();
            case POS_TOMORROW:
            case POS_OVERDUE:
            case POS_TODAY:
            case POS_LATER:
            case POS_NO_TIME:
                c = getPosTasks(uri, selection, queryBuilder, ctx);
                break;
            case T_WI:
                queryBuilder.setTables("t_wi");
                break;
            case POS_ALL_TASKS:
                queryBuilder.setTables("todo");
                break;
            case SINGLE_TASK:
                if (Integer.valueOf(uri.getLastPathSegment()) != 0) {
                    queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                }
                break;
            case TASK_COUNTERS:
                // The segment is the number of filters to count; the caller's selection becomes
                // countTasks' where, and selectionArgs go unused.
                int counters = Integer.valueOf(uri.getLastPathSegment());
                c = countTasks(counters, selection);
                break;
            case POS_DONE:
                c = getDoneTasks(selection, queryBuilder, ctx);
                break;
            case ALL_TASKS:
            case ALL_PENDING_TASKS: {
                // Lists 1 to 6 with the same selection, merged and sorted once. The selection is
                // embedded as SQL text and selectionArgs are never bound, so it must carry literal
                // values.
                String sql = queryBuilder.buildUnionQuery(new String[]{
                        TodoQueries.buildListQuery(ctx, 1, "0", selection, true),
                        TodoQueries.buildListQuery(ctx, 2, "0", selection, true),
                        TodoQueries.buildListQuery(ctx, 3, "0", selection, true),
                        TodoQueries.buildListQuery(ctx, 4, "0", selection, true),
                        TodoQueries.buildListQuery(ctx, 5, "0", selection, true),
                        TodoQueries.buildListQuery(ctx, 6, "0", selection, true)},
                        defaultOrder(), null);
                c = dbHelper.getReadableDatabase().rawQuery(sql, null);
                break;
            }
            case TIME_CAT:
            case COUNTERS:
                c = getCountersOrTimeCategories(uri, queryBuilder, uriType);
                break;
            case SINGLE_CAT:
                queryBuilder.setTables("Cat");
                // Unlike SINGLE_TASK, only a positive id adds the filter; Cat/0 reads every list.
                if (Integer.valueOf(uri.getLastPathSegment()) > 0) {
                    queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                }
                break;
            case REAL_CAT:
                queryBuilder.setTables("Cat");
                break;
            case DEL_TASK_LOG:
                queryBuilder.setTables("del_t_log");
                break;
            case DEL_LIST_LOG:
                queryBuilder.setTables("del_l_log");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Only branches that set no cursor reach this generic query, the only path that uses
        // projection, selectionArgs and sortOrder.
        if (c == null) {
            c = queryBuilder.query(dbHelper.getReadableDatabase(), projection,
                    selection, selectionArgs, null, null, sortOrder);
        }
        // Every URI that insert, update or delete accepts is BASE_URI or lies below it.
        // setNotificationUri also watches descendant URIs, so any write through this provider
        // notifies these cursors, including the ones for filters/ and Cat URIs.
        c.setNotificationUri(ctx.getContentResolver(), BASE_URI);
        return c;
    }

    private Cursor getUpTimeTask() {
        SQLiteDatabase taskReadableDatabase = dbHelper.getReadableDatabase();

        String selectT = "SELECT  MAX(IFNULL(mx,0)) AS mx FROM (SELECT  MAX(_upd_dt) AS mx FROM todo  WHERE _sync_id IS NOT NULL ";
        String selectC = "SELECT  MAX(_c_upd_dt) AS mx FROM Cat  WHERE _c_sync_id IS NOT NULL ";

        String selectD = "SELECT  MAX(_td_dt) AS mx FROM del_t_log";

        String selectL = "SELECT  MAX(_ld_dt) AS mx  FROM del_l_log";

        StringBuilder maxSelectedBuilder = new StringBuilder(selectT);
        // selectT opens the derived table and the ")" appended last closes it, so selectT must
        // stay first.
        maxSelectedBuilder.append(" union ").append(selectC)
                .append(" union ").append(selectD).append(" union ")
                .append(selectL).append(")");

        return taskReadableDatabase.rawQuery(maxSelectedBuilder.toString(), null);
    }

    /**
     * Returns one row per list for alarm filter N, where N comes from Cat/TimeCat/N or is 0 for
     * COUNTERS. The default list appears as _id 0 with H=1, each Cat list with matching tasks is
     * grouped by _n with H=0, and lists without matching tasks get a count of 0.
     */
    private Cursor getCountersOrTimeCategories(Uri uri, SQLiteQueryBuilder queryBuilder, int uriType) {
        // The SQL below is written by hand and names its own tables; buildUnionQuery only joins
        // the pieces.
        queryBuilder.setTables("Cat,todo");
        String taskAlarmQ = PlannerUtils.getAlarmQuery(
                Integer.valueOf(uriType == TIME_CAT ? uri.getLastPathSegment() : "0"));
        String alarmQueryUnion = " WHERE todo.category=Cat._id AND " + taskAlarmQ;
        String alarmWhere = " WHERE " + taskAlarmQ;
        String defaultListName = SmPlanApp.getInstance().getString(R.string.name_default_list);
        String allListsName = SmPlanApp.getInstance().getString(R.string.name_all_lists);
        // lists that have no task matching the alarm filter
        String emptyCategories = "SELECT Cat._id AS  _id,_n,0 AS tasks_count,0 AS H,Cat._cd AS C, IFNULL(_c_clr,'0') AS _c_clr,_c_ord FROM Cat WHERE Cat._id not in (select distinct category FROM todo"
                + alarmWhere + ")";
        String categoriesUnion = queryBuilder.buildUnionQuery(new String[]{
                "SELECT 0 AS _id,'" + defaultListName
                        + "' AS  _n,count(*)  AS tasks_count,1  AS H,0 AS C,'"
                        + AppSettings.defaultListColor
                        + "' AS _c_clr,0 as _c_ord FROM todo" + alarmWhere
                        + (!alarmWhere.isEmpty() ? " AND category=0"
                        : " WHERE category=0 OR category is null"),
                "SELECT Cat._id AS  _id,_n,count(*)  AS tasks_count,0  AS H,Cat._cd AS C, IFNULL(_c_clr,'0') AS _c_clr,_c_ord FROM Cat,todo"
                        + alarmQueryUnion + " GROUP BY _n",
                emptyCategories}, null, null);
        String query;
        if (uriType == COUNTERS) {
            // second copy counts the _st=1 rows into cnt_dn instead of tasks_count
            String withDoneColumn = categoriesUnion.replace("SELECT ", "SELECT  0 as cnt_dn,");
            // The second copy drops the empty-lists member (matched in its already-prefixed form),
            // turns _st=0 into _st=1, zeroes every count(*), and then makes cnt_dn a count(*). The
            // zeroing must run before that last step or it would undo it. The outer GROUP BY sums
            // each list's rows: 3 in the first copy and 2 in the _st=1 copy give tasks_count 3 and
            // cnt_dn 2.
            query = "Select sum(cnt_dn)  as cnt_dn, _id,_n,sum(tasks_count) as tasks_count,H,C,_c_clr,_c_ord from("
                    + withDoneColumn + " union all "
                    + withDoneColumn.replace(" UNION ALL "
                    + emptyCategories.replace("SELECT ", "SELECT  0 as cnt_dn,"), "")
                    .replace("_st=0", "_st=1").replace("count(*)", "0")
                    .replace(" 0 as cnt_dn", " count(*) as cnt_dn")
                    + ") group by _id,_n,H,C,_c_ord,_c_clr";
        } else {
            query = "SELECT -1  AS  _id,''  AS  _n,-1 AS tasks_count,3  AS H,0 AS C,'0' AS _c_clr,0 as _c_ord Union All SELECT -2  AS  _id,'"
                    + allListsName
                    + "'  AS  _n,count(*)  AS tasks_count,2  AS H,0 AS C,'0' AS _c_clr,0 as _c_ord FROM todo"
                    + alarmWhere + " Union All " + categoriesUnion;
        }
        // The ORDER BY sorts the whole combined result; in the COUNTERS case it applies to the
        // grouped outer select.
        String sql = query + " ORDER BY H DESC,_c_ord ASC,C ASC,_n ASC";
        return dbHelper.getReadableDatabase().rawQuery(sql, null);
    }

    private Cursor getDoneTasks(String selection,
                                  SQLiteQueryBuilder queryBuilder, Context ctx) {
        // List 0 with "1" and the flag false, sorted by alarm time newest first, then type
        // descending, then the user's column.
        String doneTaskQuery = TodoQueries.buildListQuery(ctx, 0, "1",
                selection, false);
        String sql = queryBuilder.buildUnionQuery(new String[]{doneTaskQuery},
                withSortOrder("_alrm_t desc,type desc,"), null);
        return dbHelper.getReadableDatabase().rawQuery(sql, null);
    }

    private Cursor getPosTasks(Uri uri, String selection, SQLiteQueryBuilder queryBuilder, Context ctx) {
        // The last segment is the list number, e.g. pos/3 builds list 3; pos/6 never gets here
        // because it matches POS_DONE.
        String pos = uri.getLastPathSegment();
        String posElement = TodoQueries.buildListQuery(ctx,
                Integer.valueOf(pos), "0", selection, false);
        String sql = queryBuilder.buildUnionQuery(new String[]{posElement},
                defaultOrder(), null);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.rawQuery(sql, null);
    }

    /**
     * pos/0 and pos/77 union lists 1 to 5; the last flag is true only for pos/77.
     */
    private Cursor getAllTasks(String selection, SQLiteQueryBuilder queryBuilder,
                               Context ctx, int uriType) {
        String overdueQuery = TodoQueries.buildListQuery(ctx, 1, "0", selection, true,
                uriType == POS_SYNC_DETAILS);
        String todayQuery = TodoQueries.buildListQuery(ctx, 2, "0", selection, true,
                uriType == POS_SYNC_DETAILS);
        String tomorrowQuery = TodoQueries.buildListQuery(ctx, 3, "0", selection, true,
                uriType == POS_SYNC_DETAILS);
        String laterQuery = TodoQueries.buildListQuery(ctx, 4, "0", selection, true,
                uriType == POS_SYNC_DETAILS);
        String noTimeQuery = TodoQueries.buildListQuery(ctx, 5, "0", selection, true,
                uriType == POS_SYNC_DETAILS);

        // One ORDER BY covers the combined union, not each list on its own.
        String sql = queryBuilder.buildUnionQuery(new String[]{overdueQuery,
                todayQuery, tomorrowQuery, laterQuery, noTimeQuery},
                defaultOrder(), null);
        return dbHelper.getReadableDatabase().rawQuery(sql, null);
    }


    /**
     * Accepts the same collection URIs as insert, plus id URIs for tasks and lists; log id URIs
     * are accepted only by delete.
     */
    @Override
    public final int update(Uri uri, ContentValues values, String selection,
                            String[] selectionArgs) {
        int code = URI_MATCHER.match(uri);
        String tbl;
        switch (code) {
            case SINGLE_TASK:
                selection = withIdFilter(selection, uri);
                // Only SINGLE_TASK refreshes _upd_dt; POS_ALL_TASKS and both sync task URIs keep
                // whatever _upd_dt the caller passes.
                values = stampUpdateTime(values);
                tbl = "todo";
                break;
            case POS_ALL_TASKS:
                tbl = "todo";
                break;
            case SINGLE_CAT:
                selection = withIdFilter(selection, uri);
                // fall through
            case LIST_SYNC:
                tbl = "Cat";
                break;
            case DEL_TASK_LOG:
                tbl = "del_t_log";
                break;
            case TASK_SYNC:
                tbl = "todo";
                break;
            case DEL_LIST_LOG:
                tbl = "del_l_log";
                break;
            case TIME_CAT:
            case COUNTERS:
                tbl = "Cat";
                break;
            case T_WI:
                tbl = "t_wi";
                break;
            case SINGLE_TASK_SYNC:
                selection = withIdFilter(selection, uri);
                tbl = "todo";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int updatedCount = db.update(tbl, values, selection, selectionArgs);
        SmPlanApp.getInstance().getApplicationContext().getContentResolver().notifyChange(uri, null);
        // Lists are stamped after the write, so the subquery sees the new values: moving task 42
        // from list 3 to list 5 stamps list 5 only. When no row changed, nothing is stamped.
        if (updatedCount != 0 && (code == SINGLE_TASK || code == POS_ALL_TASKS)) {
            touchCategories(selection, selectionArgs);
        }
        return updatedCount;
    }
}
