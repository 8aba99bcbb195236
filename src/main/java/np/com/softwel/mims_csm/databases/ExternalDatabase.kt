/*
 * Keeps field records in a local SQLite database with four tables (initial details, construction
 * observations, general details and files) and turns their rows into model objects. Each read
 * method opens the readable database, runs one query, copies each row column by column into a new
 * model, and closes the cursor and the database before it returns. Write methods take a table name
 * and report success as an id or row count greater than zero. onCreate builds the version 3
 * schema; onUpgrade adds columns to version 1 and 2 databases and rebuilds the tables in every
 * other case. File rows are found by form_id, which getGeneralFile fills with a uuid.
 */
package np.com.softwel.mims_csm.databases

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import np.com.softwel.mims_csm.models.FileModel
import np.com.softwel.mims_csm.models.GeneralModel
import np.com.softwel.mims_csm.models.InitialDetailModel
import np.com.softwel.mims_csm.models.ObservationsModel

/**
 * Each method opens its own connection through readableDatabase or writableDatabase and closes it
 * before it returns, so no handle stays open between calls. The name and version come from the
 * companion constants, and a higher version sends existing databases through onUpgrade on their
 * next open.
 */
class ExternalDatabase(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, KEY_DATABASE_VERSION) {

    //Initial Table
    fun getInitialDetails(db_name: String): ArrayList<InitialDetailModel> {
        val initialDetailModelList = ArrayList<InitialDetailModel>()
        val db = readableDatabase
        // Newest first: ini_id grows with each insert under AUTOINCREMENT, so DESC puts the latest
        // saved record at index 0 of the returned list.
        val sql =
            "SELECT * FROM $TBL_INITIAL_DETAILS WHERE db_name=? ORDER BY ini_id DESC"
        // db_name is a bound parameter, so a call returns only the records saved under that exact
        // name.
        val c = db.rawQuery(sql, arrayOf(db_name))

        // An empty result skips the loop, and the method returns an empty list, not null.
        if (c.count != 0 && c.moveToFirst()) {
            do {
                // Columns are looked up by name, so their order in CREATE TABLE does not matter,
                // but each name here must match a column in the current schema.
                val initialDetailModel = InitialDetailModel()
                initialDetailModel.ini_id = c.getInt(c.getColumnIndex("ini_id"))
                initialDetailModel.uuid = c.getString(c.getColumnIndex("uuid"))
                initialDetailModel.db_name = c.getString(c.getColumnIndex("db_name"))
                initialDetailModel.username =
                    c.getString(c.getColumnIndex("username"))
                initialDetailModel.project_id =
                    c.getString(c.getColumnIndex("project_id"))
                initialDetailModel.project_name =
                    c.getString(c.getColumnIndex("project_name"))
                initialDetailModel.project_type =
                    c.getString(c.getColumnIndex("project_type"))
                initialDetailModel.visit_date =
                    c.getString(c.getColumnIndex("visit_date"))
                initialDetailModel.nep_visit_date =
                    c.getString(c.getColumnIndex("nep_visit_date"))
                // Rows from before the upgrade that added fiscal_year hold NULL there.
                initialDetailModel.fiscal_year =
                    c.getString(c.getColumnIndex("fiscal_year")) ?: ""
                initialDetailModelList.add(initialDetailModel)
            } while (c.moveToNext())
        }
        c.close()
        db.close()
        return initialDetailModelList
    }

    //Observation Table

    fun getObservationList(): ArrayList<ObservationsModel> {
        val observationModelList = ArrayList<ObservationsModel>()
        val db = readableDatabase
        // The whole table comes back in insertion order, but only the identifying and category
        // columns are read. Implementation, location, quantity, ratings, dates and coordinates
        // keep whatever values a new ObservationsModel starts with.
        val sql = "SELECT * FROM $TBL_CONSTRUCTION_OBSERVATION ORDER BY cons_id ASC"
        val c = db.rawQuery(sql, null)

        if (c.count != 0 && c.moveToFirst()) {
            do {
                val observationsModel = ObservationsModel()
                observationsModel.cons_id = c.getInt(c.getColumnIndex("cons_id"))
                observationsModel.uuid = c.getString(c.getColumnIndex("uuid"))
                observationsModel.form_id = c.getString(c.getColumnIndex("form_id"))
                observationsModel.project_id = c.getString(c.getColumnIndex("project_id"))
                observationsModel.component =
                    c.getString(c.getColumnIndex("component"))
                observationsModel.main_category =
                    c.getString(c.getColumnIndex("main_category"))
                observationsModel.items =
                    c.getString(c.getColumnIndex("items"))
                observationsModel.sub_items =
                    c.getString(c.getColumnIndex("sub_items"))
                observationsModel.other_sub_items =
                    c.getString(c.getColumnIndex("other_sub_items"))
                observationModelList.add(observationsModel)
            } while (c.moveToNext())
        }
        c.close()
        db.close()
        return observationModelList
    }

    fun getAllObservationValues(form_id: String): ArrayList<ObservationsModel> {
        val observationModelList = ArrayList<ObservationsModel>()
        val db = readableDatabase
        val sql =
            "SELECT * FROM $TBL_CONSTRUCTION_OBSERVATION WHERE form_id=? ORDER BY cons_id ASC"
        val c = db.rawQuery(sql, arrayOf(form_id))

        if (c.count != 0 && c.moveToFirst()) {
            do {
                val observationsModel = ObservationsModel()
                observationsModel.cons_id =
                    c.getInt(c.getColumnIndex("cons_id"))
                observationsModel.uuid = c.getString(c.getColumnIndex("uuid"))
                observationsModel.form_id =
                    c.getString(c.getColumnIndex("form_id"))
                observationsModel.project_id =
                    c.getString(c.getColumnIndex("project_id"))
                observationsModel.component =
                    c.getString(c.getColumnIndex("component"))
                observationsModel.main_category =
                    c.getString(c.getColumnIndex("main_category"))
                observationsModel.items =
                    c.getString(c.getColumnIndex("items"))
                observationsModel.sub_items =
                    c.getString(c.getColumnIndex("sub_items"))
                observationsModel.other_sub_items =
                    c.getString(c.getColumnIndex("other_sub_items"))
                observationsModel.implementation =
                    c.getString(c.getColumnIndex("implementation"))
                observationsModel.location =
                    c.getString(c.getColumnIndex("location"))
                observationsModel.type = c.getString(c.getColumnIndex("type"))
                // quantity is a text column with a default of 0, so a row saved without it reads
                // back as the string "0" rather than null.
                observationsModel.quantity =
                    c.getString(c.getColumnIndex("quantity"))
                observationsModel.unit = c.getString(c.getColumnIndex("unit"))
                observationsModel.observation_rating =
                    c.getString(c.getColumnIndex("observation_rating"))
                observationsModel.observation_notes =
                    c.getString(c.getColumnIndex("observation_notes"))
                observationsModel.completion =
                    c.getString(c.getColumnIndex("completion"))
                observationsModel.completion_target =
                    c.getString(c.getColumnIndex("completion_target"))
                // latitude, longitude and altitude are NOT NULL DEFAULT 0, so rows inserted
                // without coordinates hold 0 and read back as 0.0.
                observationsModel.latitude =
                    c.getDouble(c.getColumnIndex("latitude"))
                observationsModel.longitude =
                    c.getDouble(c.getColumnIndex("longitude"))
                observationsModel.altitude =
                    c.getDouble(c.getColumnIndex("altitude"))
                observationsModel.cons_date =
                    c.getString(c.getColumnIndex("cons_date"))
                observationsModel.nep_cons_date =
                    c.getString(c.getColumnIndex("nep_cons_date"))
                observationModelList.add(observationsModel)
            } while (c.moveToNext())
        }
        c.close()
        db.close()
        return observationModelList
    }

    //General Table
    fun getGeneralDetails(uuid: String): ArrayList<GeneralModel> {
        val tdceModelList = ArrayList<GeneralModel>()
        val db = readableDatabase
        // Several general-detail rows can share one uuid. They come back with the newest g_id
        // first, so the latest entry is element 0.
        val sql =
            "SELECT * FROM $TBL_GENERAL_DETAILS WHERE uuid=? ORDER BY g_id DESC"
        val c = db.rawQuery(sql, arrayOf(uuid))

        if (c.count != 0 && c.moveToFirst()) {
            do {
                val generalModel = GeneralModel()
                generalModel.g_id = c.getInt(c.getColumnIndex("g_id"))
                generalModel.uuid = c.getString(c.getColumnIndex("uuid"))
                generalModel.project_id =
                    c.getString(c.getColumnIndex("project_id"))
                generalModel.project_name =
                    c.getString(c.getColumnIndex("project_name"))
                generalModel.latitude =
                    c.getDouble(c.getColumnIndex("latitude"))
                generalModel.longitude =
                    c.getDouble(c.getColumnIndex("longitude"))
                generalModel.altitude =
                    c.getDouble(c.getColumnIndex("altitude"))
                generalModel.visit_date =
                    c.getString(c.getColumnIndex("visit_date"))
                generalModel.nep_visit_date =
                    c.getString(c.getColumnIndex("nep_visit_date"))
                generalModel.monitoring_committee =
                    c.getString(c.getColumnIndex("monitoring_committee"))
                generalModel.extended_date =
                    c.getString(c.getColumnIndex("extended_date"))
                generalModel.contact_person_name =
                    c.getString(c.getColumnIndex("contact_person_name"))
                generalModel.contact_person_number =
                    c.getString(c.getColumnIndex("contact_person_number"))
                generalModel.hoarding_board_in_public_place =
                    c.getString(c.getColumnIndex("hoarding_board_in_public_place"))
                generalModel.public_hearing_status =
                    c.getString(c.getColumnIndex("public_hearing_status"))
                generalModel.no_public_hearing_reason =
                    c.getString(c.getColumnIndex("no_public_hearing_reason"))
                generalModel.social_test_status =
                    c.getString(c.getColumnIndex("social_test_status"))
                generalModel.no_social_test_reason =
                    c.getString(c.getColumnIndex("no_social_test_reason"))
                generalModel.committee_formed_status =
                    c.getString(c.getColumnIndex("committee_formed_status"))
                generalModel.no_committee_formed_reason =
                    c.getString(c.getColumnIndex("no_committee_formed_reason"))
                generalModel.regular_local_monitoring_status =
                    c.getString(c.getColumnIndex("regular_local_monitoring_status"))
                generalModel.no_regular_local_monitoring_reason =
                    c.getString(c.getColumnIndex("no_regular_local_monitoring_reason"))
                // benefited_population, benefited_household and contact_person_number are text
                // columns that default to 0, so unset values read back as "0", not null.
                generalModel.benefited_population =
                    c.getString(c.getColumnIndex("benefited_population"))
                generalModel.benefited_women_n_disadvantaged_hh_status =
                    c.getString(c.getColumnIndex("benefited_women_n_disadvantaged_hh_status"))
                generalModel.benefited_household =
                    c.getString(c.getColumnIndex("benefited_household"))
                generalModel.no_benefited_women_n_disadvantaged_hh_reason =
                    c.getString(c.getColumnIndex("no_benefited_women_n_disadvantaged_hh_reason"))
                generalModel.payment_recommendation =
                    c.getString(c.getColumnIndex("payment_recommendation"))
                // Rows from before the upgrade that added general_file hold NULL there.
                generalModel.general_file =
                    c.getString(c.getColumnIndex("general_file")) ?: ""
                tdceModelList.add(generalModel)
            } while (c.moveToNext())
        }
        c.close()
        db.close()
        return tdceModelList
    }

    //File Table
    fun getFile(form_id: String, file_type: String): ArrayList<FileModel> {
        val fileModelList = ArrayList<FileModel>()
        val db = readableDatabase
        // Both filters are bound parameters and are compared with SQLite's default case-sensitive
        // text equality, so "image" does not match "Image". Results come newest file_id first.
        val sql =
            "SELECT * FROM $TBL_FILE WHERE form_id=? AND file_type=? ORDER BY file_id DESC"
        val c = db.rawQuery(sql, arrayOf(form_id, file_type))

        if (c.count != 0 && c.moveToFirst()) {
            do {
                val fileModel = FileModel()
                fileModel.file_id = c.getInt(c.getColumnIndex("file_id"))
                fileModel.form_id = c.getString(c.getColumnIndex("form_id"))
                fileModel.file_name = c.getString(c.getColumnIndex("file_name"))
                fileModel.file_note = c.getString(c.getColumnIndex("file_note"))
                fileModel.file_type = c.getString(c.getColumnIndex("file_type"))
                // file_b holds the file's bytes as a BLOB, so each model in the list carries the
                // whole file content in memory.
                fileModel.file_b = c.getBlob(c.getColumnIndex("file_b"))
                fileModelList.add(fileModel)
            } while (c.moveToNext())
        }
        c.close()
        db.close()
        return fileModelList
    }

    fun getGeneralFile(uuid: String): FileModel {
        // The model is created before the query and returned even when no row matches, so the
        // caller then gets an unfilled FileModel, not null.
        val fileModel = FileModel()
        val db = readableDatabase
        val sql =
            "SELECT * FROM $TBL_FILE WHERE form_id=? AND file_type='Image' ORDER BY file_id DESC"
        val c = db.rawQuery(sql, arrayOf(uuid))

        if (c.count != 0 && c.moveToFirst()) {
            // Each matching row overwrites the same model, and rows arrive in descending file_id
            // order. After the loop the model therefore holds the row with the smallest file_id:
            // with ids 7, 5 and 2 it ends on 2.
            do {
                fileModel.file_id = c.getInt(c.getColumnIndex("file_id"))
                fileModel.form_id = c.getString(c.getColumnIndex("form_id"))
                fileModel.file_name = c.getString(c.getColumnIndex("file_name"))
                fileModel.file_note = c.getString(c.getColumnIndex("file_note"))
                fileModel.file_type = c.getString(c.getColumnIndex("file_type"))
                fileModel.file_b = c.getBlob(c.getColumnIndex("file_b"))
            } while (c.moveToNext())
        }
        c.close()
        db.close()
        return fileModel
    }

    //Observation Table
    fun fetchLastId(table_name: String, uuid: String): Int {
        var id = 0
        val db = readableDatabase
        // table_name must name a table with form_id, uuid and cons_id columns. Of the tables
        // created here, only the construction observation table has all three. The form_id comes
        // from the row with the highest cons_id for that uuid.
        val c =
            db.rawQuery("SELECT form_id from $table_name WHERE uuid=? order by cons_id DESC limit 1",
                arrayOf(uuid))
        // When no row matches, id stays 0.
        if (c != null && c.moveToFirst()) {
            val value = c.getString(0)
            // form_id has the form "<prefix>_<number>"
            val res = value.split("_".toRegex()).toTypedArray()
            // For example, "F_12" splits into ["F", "12"] and gives 12, and "A_3_9" gives 3
            // because only the second piece is read. A value with no underscore makes res[1]
            // throw, and a second piece that is not a number makes toInt throw. Neither exception
            // is caught here.
            id = res[1].toInt()
        }
        c?.close()
        db.close()
        return id
    }

    //Whole Data
    fun emptyTable(table_name: String) {
        // Any failure, such as an unknown table name, is printed and swallowed, so the caller gets
        // no sign that the table was not emptied.
        try {
            val db = writableDatabase
            db.execSQL("delete from $table_name")
            // Removing the table's sqlite_sequence entry resets its AUTOINCREMENT counter, so the
            // next insert gets id 1 instead of continuing from the old maximum.
            db.execSQL("delete from sqlite_sequence where name=?", arrayOf<Any>(table_name))
            // The connection is closed only when both statements succeed. If either throws,
            // control jumps to the catch and this close is skipped.
            db.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        // All four CREATE statements share one try. If one throws, the statements after it are
        // skipped and the error is only printed, which leaves a partial schema behind.
        try {
            // fiscal_year is part of the fresh schema, so new installs at version 3 already have
            // the column that onUpgrade adds to older databases.
            db!!.execSQL(
                """CREATE TABLE $TBL_INITIAL_DETAILS 
    (
    ini_id         INTEGER PRIMARY KEY AUTOINCREMENT,    
    uuid           VARCHAR,    
    db_name        VARCHAR,    
    username       VARCHAR,    
    project_id     VARCHAR,    
    project_name   VARCHAR,    
    project_type   VARCHAR,    
    visit_date     VARCHAR,    
    nep_visit_date VARCHAR, 
    fiscal_year   VARCHAR
    );"""
            )

            db.execSQL(
                """CREATE TABLE $TBL_CONSTRUCTION_OBSERVATION 
    (
    cons_id            INTEGER PRIMARY KEY AUTOINCREMENT,    
    uuid               VARCHAR,    
    form_id            VARCHAR,    
    project_id         VARCHAR,    
    component          VARCHAR,    
    main_category      VARCHAR,    
    items              VARCHAR,    
    sub_items          VARCHAR,    
    other_sub_items    VARCHAR,    
    implementation     VARCHAR,    
    location           VARCHAR,    
    type               VARCHAR,    
    quantity           VARCHAR NOT NULL DEFAULT 0,    
    unit               VARCHAR,    
    observation_rating VARCHAR,    
    observation_notes  VARCHAR,    
    completion         VARCHAR,    
    completion_target  VARCHAR,    
    latitude           REAL NOT NULL DEFAULT 0,    
    longitude          REAL NOT NULL DEFAULT 0,    
    altitude           REAL NOT NULL DEFAULT 0,    
    cons_date          VARCHAR,    
    nep_cons_date      VARCHAR
    );"""
            )

            db.execSQL(
                """CREATE TABLE $TBL_FILE 
    (
    file_id     INTEGER PRIMARY KEY AUTOINCREMENT,    
    form_id     VARCHAR,    
    file_name   VARCHAR,    
    file_note   VARCHAR,    
    file_type   VARCHAR,    
    file_b      BLOB
    );"""
            )

            // general_file is likewise created directly here, matching the column that version 1
            // databases gain in onUpgrade.
            db.execSQL(
                """CREATE TABLE $TBL_GENERAL_DETAILS 
    (
    g_id                                         INTEGER PRIMARY KEY AUTOINCREMENT,    
    uuid                                         VARCHAR,    
    project_id                                   VARCHAR,    
    project_name                                 VARCHAR,    
    latitude                                     REAL NOT NULL DEFAULT 0,    
    longitude                                    REAL NOT NULL DEFAULT 0,    
    altitude                                     REAL NOT NULL DEFAULT 0,    
    visit_date                                   VARCHAR,    
    nep_visit_date                               VARCHAR,    
    monitoring_committee                         VARCHAR,  
    extended_date                                VARCHAR,   
    contact_person_name                          VARCHAR,  
    contact_person_number                        VARCHAR NOT NULL DEFAULT 0, 
    hoarding_board_in_public_place               VARCHAR,    
    public_hearing_status                        VARCHAR,
    no_public_hearing_reason                     VARCHAR, 
    social_test_status                           VARCHAR, 
    no_social_test_reason                        VARCHAR,    
    committee_formed_status                      VARCHAR, 
    no_committee_formed_reason                   VARCHAR, 
    regular_local_monitoring_status              VARCHAR,    
    no_regular_local_monitoring_reason           VARCHAR, 
    benefited_population                         VARCHAR NOT NULL DEFAULT 0,    
    benefited_women_n_disadvantaged_hh_status    VARCHAR, 
    benefited_household                          VARCHAR NOT NULL DEFAULT 0,  
    no_benefited_women_n_disadvantaged_hh_reason VARCHAR,
    payment_recommendation                       VARCHAR,
    general_file                                 VARCHAR
    );"""
            )

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // On API 28 and above, each open turns off write-ahead logging, so writes go through
        // SQLite's rollback journal. Below 28 the journal mode is left as the platform sets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            db.disableWriteAheadLogging()
        }
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // db.version still holds the old version while onUpgrade runs, because the helper stores
        // the new version only after this method returns. Version 1 takes both ALTERs, version 2
        // the second.
        when (db?.version) {
            1 -> {
                db!!.execSQL("ALTER TABLE $TBL_GENERAL_DETAILS ADD COLUMN general_file VARCHAR;")
                db.execSQL("ALTER TABLE $TBL_INITIAL_DETAILS ADD COLUMN fiscal_year VARCHAR;")
            }
            2 -> {
                // A version 2 database already has general_file, so only fiscal_year is added
                // here. Repeating the general_file ALTER would fail with a duplicate column error.
                db!!.execSQL("ALTER TABLE $TBL_INITIAL_DETAILS ADD COLUMN fiscal_year VARCHAR;")
            }
            else -> {
                // Any other starting version drops all four tables and rebuilds them through
                // onCreate, which discards every stored row. If KEY_DATABASE_VERSION goes past 3
                // without a new branch here, version 3 databases land in this branch too.
                db?.execSQL("DROP TABLE IF EXISTS $TBL_INITIAL_DETAILS;")
                db?.execSQL("DROP TABLE IF EXISTS $TBL_CONSTRUCTION_OBSERVATION;")
                db?.execSQL("DROP TABLE IF EXISTS $TBL_FILE;")
                db?.execSQL("DROP TABLE IF EXISTS $TBL_GENERAL_DETAILS;")
                onCreate(db)
            }
        }
    }

    fun insertDataInTable(cv: ContentValues?, table_name: String?): Boolean {
        val db = this.writableDatabase
        // insert returns the new rowid, or -1 when the insert fails, so true means a row was
        // stored. With AUTOINCREMENT, ids start at 1, so a generated id is never 0.
        val insertId = db.insert(table_name, null, cv)
        db.close()
        return insertId > 0
    }

    fun deleteData(where_column: String, where_val: String, table_name: String): Boolean {
        var deleteId: Long = 0
        try {
            // where_column is written into the clause text while where_val is bound, so
            // where_column must be a real column name. The result is the number of deleted rows;
            // if the delete throws, it stays 0 and the method returns false.
            deleteId = this.writableDatabase.delete(table_name, "$where_column=?", arrayOf(where_val)).toLong()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This fetches the helper's connection again only to close it, and it also runs when the
        // delete above threw.
        this.writableDatabase.close()
        return deleteId > 0
    }

    fun getRowCountWhere(table_name: String, where_condn: String): Boolean {
        val db = this.readableDatabase
        // where_condn is appended unchanged after the table name, so it must include its own WHERE
        // keyword, e.g. "WHERE uuid='a1'". An empty string counts the whole table. Only whether at
        // least one row matched is returned.
        val count =
            DatabaseUtils.longForQuery(db, "SELECT COUNT (*) FROM $table_name $where_condn", arrayOf())
        db.close()

        return count > 0
    }

    fun updateDataTableWhere(cv: ContentValues?, wher_condn: String, table_name: String): Boolean {
        val db = this.writableDatabase
        // Unlike getRowCountWhere, wher_condn goes to update without the WHERE keyword, which
        // update adds itself. No bind arguments are passed, so any values must be written into the
        // text. An empty condition updates every row. True means at least one row changed.
        val id = db.update(table_name, cv, wher_condn, null).toLong()
        db.close()
        return id > 0
    }

    companion object {
        /**
         * Raising this number makes the helper call onUpgrade on the next open, passing the stored
         * version, so each increase needs a matching branch there.
         */
        private const val KEY_DATABASE_VERSION = 3

        /**
         * This is the file name the helper opens in the app's database directory. A different name
         * would open a separate, empty database.
         */
        const val DATABASE_NAME = "mims_ex.db"

        /**
         * These table names are used by the DDL in onCreate and onUpgrade and by every query, so
         * changing one changes it throughout this class. Tables already on disk keep their old
         * names unless onUpgrade renames them.
         */
        const val TBL_INITIAL_DETAILS = "initial_details"
        const val TBL_CONSTRUCTION_OBSERVATION = "construction_observation_detail"
        const val TBL_GENERAL_DETAILS = "general_details"
        const val TBL_FILE = "file"
    }
}
