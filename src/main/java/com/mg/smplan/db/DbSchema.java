package com.mg.smplan.db;

import android.database.sqlite.SQLiteDatabase;

final public class DbSchema {

    public static final class TodoTable {

        /**
         * The IFNULL aliases return 0 for a missing parent or no-time value. _dt becomes epoch
         * seconds from strftime, times 1000, which gives milliseconds, and it keeps its column
         * name for cursor lookups.
         */
        public static final String[] columns = {
                "_id",
                "category",
                "summary",
                "_st",
                "_alarm",
                "_ton",
                "_alrm_t",
                "_rept",
                "IFNULL(_prnt,0) as _prnt",
                "IFNULL(_is_ntime,0) as _is_ntime",
                "_upd_dt",
                "_sync_id",
                "_sn_pr",
                "_sn_cnt",
                "_sn_tacked",
                "strftime('%s',_dt)*1000 as _dt",
                "description"
        };

        /**
         * The IGNORE rule skips, without error, an insert whose _sync_id already exists. Rows with
         * a null sync id never clash, since SQLite treats nulls as distinct.
         */
        public static void createTable(SQLiteDatabase db){
            // A declared type of long gives NUMERIC affinity, so the CURRENT_TIMESTAMP default
            // stays date-time text, which the strftime projection reads.
            db.execSQL("create table todo("+ // start table
                    "_id integer primary key autoincrement, "+
                    "category int not null, "+
                    "summary text not null,"+
                    "description text , "+
                    "_dt long not null DEFAULT CURRENT_TIMESTAMP, "+
                    "_st integer not null default 0, "+
                    "_alarm integer not null default 0, "+
                    "_ton text, "+
                    "_alrm_t long not null DEFAULT 0,"+
                    "_rept text," +
                    "_is_ntime integer not null DEFAULT 0," +
                    "_prnt int,"+
                    "_upd_dt long not null DEFAULT CURRENT_TIMESTAMP, "+
                    "_sync_id text,"+
                    "_sn_pr integer not null default 0,"+
                    "_sn_cnt  integer not null default 0,"+
                    "_sn_tacked integer not null default 0,"+
                    "UNIQUE(_sync_id  ) ON CONFLICT IGNORE"+
                    ");" // end table
            );
        }
    }

    public static final class CategoryTable {

        public static void createTable(SQLiteDatabase db){
            // _n is unique with IGNORE, so a second category with the same name is dropped
            // silently.
            db.execSQL("create table Cat("+ // start table
                    "_id integer primary key autoincrement, "+
                    "_n text not null, "+ // category name
                    "_cd long not null DEFAULT CURRENT_TIMESTAMP,"+
                    "_c_upd_dt long not null DEFAULT CURRENT_TIMESTAMP, "+
                    "_c_sync_id text,"+
                    "_c_clr text,"+
                    "_c_ord integer,"+
                    "_c_min_upd text,"+
                    "UNIQUE(_n  ) ON CONFLICT IGNORE"+
                    ");" // end table
            );
        }

        public static void insertCategory(SQLiteDatabase db, int id, String name){
            // The int id goes into the SQL text and the name is bound as an argument. A duplicate
            // name makes this a no-op. A duplicate id fails with a constraint error, because the
            // primary key keeps the default abort rule.
            db.execSQL("INSERT INTO  Cat(_id,_n) "+
                            "VALUES("+id+",?);",
                    new Object[]{name}
            );
        }

        public static void dropTable(SQLiteDatabase db) {
            // All rows are lost, default categories included; migrate writes those back after
            // calling this.
            db.execSQL("DROP TABLE IF EXISTS Cat");
            createTable(db);
        }
    }

    public static final class DeletedListTable {
        public static void createTable(SQLiteDatabase db){
            // A repeated _ls_id is ignored, so the first row and its timestamp stay.
            db.execSQL("create table del_l_log(_ll_id integer not null, "
                    +"_ls_id text not null, "
                    +"_ld_dt long not null DEFAULT CURRENT_TIMESTAMP,"
                    +"UNIQUE(_ls_id  ) ON CONFLICT IGNORE"
                    +");"
            );
        }

        public static void dropTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS del_l_log");
            createTable(db);
        }
    }

    public static final class DeletedTaskTable {
        public static void createTable(SQLiteDatabase db){
            // Same shape as del_l_log, with _ts_id as the unique key whose repeats are ignored.
            db.execSQL("create table del_t_log(_tl_id integer not null, "
                    +"_ts_id text not null, "
                    +"_td_dt long not null DEFAULT CURRENT_TIMESTAMP,"
                    +"UNIQUE(_ts_id  ) ON CONFLICT IGNORE"
                    +");"
            );
        }

        public static void dropTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS del_t_log");
            createTable(db);
        }
    }

    public static final class TaskWakeTable {
        /**
         * _w_tm and _t_tm have no default, so each insert must supply both.
         */
        public static void createTable(SQLiteDatabase db){
            // A new row with an existing _w_id replaces the old one, so each task id holds
            // exactly one row.
            db.execSQL("create table t_wi(_w_id integer not null UNIQUE ON CONFLICT REPLACE, "
                    +"_w_tm long not null ,"
                    +"_t_tm long not null "
                    +");"
            );
        }

        public static void dropTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS t_wi");
            createTable(db);
        }
    }

}
