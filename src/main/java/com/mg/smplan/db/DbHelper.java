/*
 * Opens the app's SQLite database at schema version 8. A fresh install gets every table from
 * DbSchema plus four default categories. An older file is stepped forward by migrate, which runs
 * each step whose condition matches the stored version. Several steps rebuild tables through
 * recreateTodoTable or DbSchema's dropTable helpers, and those helpers leave a table empty. A
 * downgrade leaves the file as it is.
 */
package com.mg.smplan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qb.ad.sdk.R;

public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "simpletodo_db.db";
    private static final int DB_VERSION = 8;

    private final Context context;

    public DbHelper(Context context) {
        super(context,DB_NAME,null,DB_VERSION);
        this.context = context;
    }

    /**
     * Cat must exist first, so onCreate and migrate call this only after creating or recreating
     * that table.
     */
    private void insertDefaultCategories(SQLiteDatabase db){
        DbSchema.CategoryTable.insertCategory(db,1,context.getString(R.string.name_family_list));
        DbSchema.CategoryTable.insertCategory(db,2,context.getString(R.string.name_personal_list));
        DbSchema.CategoryTable.insertCategory(db,3,context.getString(R.string.name_work_list));
        DbSchema.CategoryTable.insertCategory(db,4,context.getString(R.string.name_wish_list));
    }

    private void migrate(SQLiteDatabase db, int oldVersion){
        if (oldVersion<2){
            db.beginTransaction();
            db.execSQL(" alter table "+"todo"+" add "+"_prnt"+" "+"int"+" ;");
            db.execSQL(" alter table "+"todo"+" add "+"_is_ntime"+" "+"int"+" "+"not null"+" "+"default 0"+";");
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        if (oldVersion<3){
            String columns = "_id,category,summary,description,_dt,_st,_alarm,_ton,_alrm_t,_rept";
            if (oldVersion>1){
                columns+=",_prnt,_is_ntime";
            }
            // _is_ntime is NOT NULL in the new table, so IFNULL turns old nulls into 0 instead of
            // failing the copy. From version 1 the two newer columns are left out of the list, and
            // the copied rows take the table's defaults for them.
            recreateTodoTable(db,
                    columns.replace("_is_ntime","IFNULL(_is_ntime,0) AS _is_ntime"),
                    columns
            );

            // Each dropTable recreates its table empty, so both deleted logs and the categories
            // restart, and the default categories are written back just after.
            db.beginTransaction();
            DbSchema.DeletedListTable.dropTable(db);
            DbSchema.DeletedTaskTable.dropTable(db);
            DbSchema.CategoryTable.dropTable(db);
            db.setTransactionSuccessful();
            db.endTransaction();
            insertDefaultCategories(db);

            db.beginTransaction();
            db.execSQL("UPDATE todo SET _sn_pr=0 where _sn_cnt is null");
            db.execSQL("UPDATE todo SET _sn_cnt=0 where _sn_pr is null");
            db.execSQL("UPDATE todo SET _sn_tacked=0 where _sn_tacked is null");
            db.execSQL("UPDATE todo SET _is_ntime=0 where _is_ntime is null");
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        if (oldVersion==3){
            db.execSQL(" alter table "+"Cat"+" add "+"_c_clr"+" "+"text"+";");
        }

        if (oldVersion==4){
            recreateTodoTable(db, null, null);
        }

        // The lower bound is needed: below version 3 Cat was just recreated with this column, and
        // SQLite rejects adding a column that already exists.
        if (oldVersion<6 && oldVersion>=3){
            db.execSQL(" alter table "+"Cat"+" add "+"_c_ord"+" "+"integer"+";");
        }

        if (oldVersion<7 && oldVersion>=3){
            db.execSQL(" alter table "+"Cat"+" add "+"_c_min_upd"+" "+"text"+";");
        }

        if (oldVersion<8){
            // Recreates t_wi empty, which also creates it for files that never had it.
            DbSchema.TaskWakeTable.dropTable(db);
        }

    }

    private void recreateTodoTable(SQLiteDatabase db, String newCols, String oldCols){
        newCols = newCols==null ? "*" : newCols;
        oldCols = oldCols==null ? "" : "("+oldCols+")";
        db.beginTransaction();
        db.execSQL("ALTER TABLE todo RENAME TO _temp_table;");
        DbSchema.TodoTable.createTable(db);
        db.execSQL("INSERT INTO todo"+oldCols+" SELECT "+newCols+" FROM _temp_table");
        db.execSQL("DROP TABLE _temp_table");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.setVersion(DB_VERSION);
        DbSchema.TodoTable.createTable(db);
        DbSchema.CategoryTable.createTable(db);
        DbSchema.DeletedListTable.createTable(db);
        DbSchema.DeletedTaskTable.createTable(db);
        DbSchema.TaskWakeTable.createTable(db);
        insertDefaultCategories(db);
    }

    /**
     * The base helper throws when the version goes down; this empty override keeps the schema and
     * data unchanged instead.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion>oldVersion){
            migrate(db,oldVersion);
        }
    }
}
