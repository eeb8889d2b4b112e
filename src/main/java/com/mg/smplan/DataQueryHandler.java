package com.mg.smplan;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.mg.smplan.model.Reminder;

/**
 * Custom Query handler class
 */
class DataQueryHandler extends AsyncQueryHandler {

    /**
     * Each constructor sets at most one of these listeners. Completions of the other kind are then
     * silently dropped.
     */
    private ResultListener resultListener;
    private QueryListener queryListener;

    /**
     * Interface for listening the result from insert, update or delete operation
     */
    public interface ResultListener {
        void onResult(int result);
    }

    /**
     * Interface for listening the result from query operation
     */
    public interface QueryListener {
        void onCursorLoaded(Cursor cursor);
    }

    /**
     * Create a query handler.
     * @param cr Context used to obtain the ContentResolver
     * @param listener ResultListener that will get the query result
     */
    public DataQueryHandler(Context cr,
                            ResultListener listener) {
        super(cr.getContentResolver());
        this.resultListener = listener;
    }

    /**
     * Create a query handler.
     * @param cr Context used to obtain the ContentResolver
     * @param listener QueryListener that will get the query result as Cursor
     */
    public DataQueryHandler(Context cr,
                            QueryListener listener) {
        super(cr.getContentResolver());
        this.queryListener = listener;
    }

    /**
     * With no listener, every result is discarded.
     */
    public DataQueryHandler(Context cr) {
        super(cr.getContentResolver());
    }


    /**
     * Each operation uses a fixed token: query 1, update 2, delete 3, insert 4. The cookie is
     * always null, and the callbacks ignore both.
     */
    public final void insert(Uri uri, ContentValues initialValues) {
        super.startInsert(4, null, uri, initialValues);
    }

    public final void update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        super.startUpdate(2, null, uri, values, selection, selectionArgs);
    }

    public final void delete(Uri uri, String selection, String[] selectionArgs) {
        super.startDelete(3, null, uri, selection, selectionArgs);
    }

    public final void query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super.startQuery(1, null, uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Insert reminder using Async Query Handler
     * @param reminder Reminder object
     */
    public final void insertRecord(Reminder reminder){
        insert(AppContProvider.BASE_URI, TaskAlarms.toContentValues(reminder));
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        if (resultListener != null) resultListener.onResult(result);
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        // The new row id comes from the last path segment of the returned URI. A null URI reports
        // 0, and a non-numeric segment throws NumberFormatException.
        if (resultListener != null) resultListener.onResult(uri != null ? Integer.valueOf(uri.getLastPathSegment()) : 0);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // The cursor is handed over as is. This handler never closes it.
        if (queryListener != null) queryListener.onCursorLoaded(cursor);
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        if (resultListener != null) resultListener.onResult(result);
    }
}
