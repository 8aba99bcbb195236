/*
 * Keeps a local SQLite store of project records, a checklist of components, main categories, items
 * and sub-items, province, district and municipality lookups, and general visit details, and
 * answers the app's list and detail queries from it. SQLiteOpenHelper calls onCreate for a new
 * file, onUpgrade when the stored version is below KEY_DATABASE_VERSION, and onOpen each time the
 * file is opened. Bulk loads go through insertData in one transaction and single rows through
 * insertDataInTable, while emptyTable clears a table and its id counter. Each read method takes
 * the helper's shared connection, walks a cursor into a list or a string, then closes the cursor
 * and the connection. Checklist rows whose component is 'All' are shared: they are hidden from
 * component lists but returned when filtering by any component.
 */
package np.com.softwel.mims_csm.databases

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build

import np.com.softwel.mims_csm.models.DistrictsModel
import np.com.softwel.mims_csm.models.GeneralModel
import np.com.softwel.mims_csm.models.MunicipalityModel
import np.com.softwel.mims_csm.models.ProvinceModel

/**
 * The base helper compares the file's stored version with KEY_DATABASE_VERSION and runs onCreate
 * or onUpgrade before onOpen.
 */
class InternalDatabase(context: Context?) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, KEY_DATABASE_VERSION) {
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // From Android P (API 28) on, write-ahead logging is turned off on every open, so the
        // database uses a rollback journal and commits go into the main file rather than a
        // separate -wal file; older versions keep whatever mode the platform sets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            db.disableWriteAheadLogging()
        }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        // All six tables are created inside one try, so if a statement throws, the tables after it
        // are not created and the error is only printed; onCreate still returns normally, so the
        // helper records the new version anyway.
        try {
            // Amounts, ward and contact numbers are VARCHAR with DEFAULT 0, so a row inserted
            // without them reads back as the text "0".
            if (db != null) {
                //projects table
                db.execSQL("CREATE TABLE IF NOT EXISTS tbl_projects(p_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "project_id VARCHAR, "
                        + "contract_code VARCHAR, "
                        + "project_name VARCHAR, "
                        + "project_type VARCHAR, "
                        + "ward VARCHAR NOT NULL DEFAULT 0, "
                        + "chairperson_name VARCHAR, "
                        + "chairperson_contact VARCHAR NOT NULL DEFAULT 0, "
                        + "women_participation_in_consumer_committee VARCHAR, "
                        + "scheme_agreement_date VARCHAR, "
                        + "scheme_completion_date VARCHAR, "
                        + "agreement_amount VARCHAR NOT NULL DEFAULT 0, "
                        + "cost_sharing_status VARCHAR, "
                        + "cost_sharing_percentage VARCHAR NOT NULL DEFAULT 0, "
                        + "municipality_amount VARCHAR NOT NULL DEFAULT 0, "
                        + "consumer_committee_amount VARCHAR NOT NULL DEFAULT 0, "
                        + "government_amount VARCHAR NOT NULL DEFAULT 0, "
                        + "other_organizations_amount VARCHAR NOT NULL DEFAULT 0, "
                        + "total_scheme_amount VARCHAR NOT NULL DEFAULT 0, "
                        + "general_status VARCHAR NOT NULL DEFAULT 0, "
                        + "fiscal_year VARCHAR)"
                )
            }
            // One row per component, main_category, items and sub_items path; the getters below
            // read this table one level at a time.
            if (db != null) {
                //observation items table
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS tbl_observation_items(oi_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "component VARCHAR, "
                            + "main_category VARCHAR, "
                            + "items VARCHAR, "
                            + "sub_items VARCHAR)"
                )
            }
            // province, districts and municipality are linked only through the province_code and
            // district_code text columns, with no foreign keys, so the lookups rely on the loaded
            // codes matching exactly.
            if (db != null) {
                //provinces
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS province ("
                            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "province_name VARCHAR, "
                            + "province_code VARCHAR) "
                            + ""
                )
            }
            if (db != null) {
                //districts
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS districts ("
                            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "district_code VARCHAR, "
                            + "district_name VARCHAR, "
                            + "province_code VARCHAR)"
                )
            }
            if (db != null) {
                //municipality table
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS municipality ("
                            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "mun_name VARCHAR, "
                            + "mun_code VARCHAR, "
                            + "province_code VARCHAR, "
                            + "district_code VARCHAR)"
                )
            }

            // Unlike the tables above, this statement has no IF NOT EXISTS, so an existing
            // general_details table makes it throw into the catch below. latitude, longitude and
            // altitude are REAL with default 0.
            if (db != null) {
                //general details
                db.execSQL(
                    "CREATE TABLE general_details ("
                            + "    g_id                                         INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "    uuid                                         VARCHAR,"
                            + "    project_id                                   VARCHAR,"
                            + "    project_name                                 VARCHAR,"
                            + "    latitude                                     REAL NOT NULL DEFAULT 0,"
                            + "    longitude                                    REAL NOT NULL DEFAULT 0,"
                            + "    altitude                                     REAL NOT NULL DEFAULT 0,"
                            + "    visit_date                                   VARCHAR,"
                            + "    nep_visit_date                               VARCHAR,"
                            + "    monitoring_committee                         VARCHAR,"
                            + "    extended_date                                VARCHAR,"
                            + "    contact_person_name                          VARCHAR,"
                            + "    contact_person_number                        VARCHAR NOT NULL DEFAULT 0,"
                            + "    hoarding_board_in_public_place               VARCHAR,"
                            + "    public_hearing_status                        VARCHAR,"
                            + "    no_public_hearing_reason                     VARCHAR,"
                            + "    social_test_status                           VARCHAR,"
                            + "    no_social_test_reason                        VARCHAR,"
                            + "    committee_formed_status                      VARCHAR,"
                            + "    no_committee_formed_reason                   VARCHAR,"
                            + "    regular_local_monitoring_status              VARCHAR,"
                            + "    no_regular_local_monitoring_reason           VARCHAR,"
                            + "    benefited_population                         VARCHAR NOT NULL DEFAULT 0,"
                            + "    benefited_women_n_disadvantaged_hh_status    VARCHAR,"
                            + "    benefited_household                          VARCHAR NOT NULL DEFAULT 0,"
                            + "    no_benefited_women_n_disadvantaged_hh_reason VARCHAR,"
                            + "    payment_recommendation                       VARCHAR,"
                            + "    general_file                                 VARCHAR"
                            + ");"
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs inside the helper's transaction, and the stored version becomes newVersion only if this
     * method returns without throwing.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

        // Inside onUpgrade the stored version has not been updated yet, so this equals oldVersion.
        // Version 1 takes its own steps and then those of version 2.
        val version = db?.version

        // A version 1 file lacks general_status and the three location tables, which this block
        // adds; because 1 also matches the next condition, fiscal_year and general_details follow.
        if (version != null && version == 1) {
            // SQLite only allows ADD COLUMN with NOT NULL when a default is given; DEFAULT 0 fills
            // every existing project row with 0.
            db?.execSQL(
                "ALTER TABLE tbl_projects ADD COLUMN general_status VARCHAR NOT NULL DEFAULT 0"
            )
            // IF NOT EXISTS lets these statements run even when the tables are already present.
            db?.execSQL(
                "CREATE TABLE IF NOT EXISTS province ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "province_name VARCHAR, "
                        + "province_code VARCHAR) "
                        + ""
            )
            db?.execSQL(
                "CREATE TABLE IF NOT EXISTS districts ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "district_code VARCHAR, "
                        + "district_name VARCHAR, "
                        + "province_code VARCHAR)"
            )
            db?.execSQL(
                "CREATE TABLE IF NOT EXISTS municipality ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "mun_name VARCHAR, "
                        + "mun_code VARCHAR, "
                        + "province_code VARCHAR, "
                        + "district_code VARCHAR)"
            )
        }
        // Example: oldVersion 1 runs both blocks, oldVersion 2 runs only this one, and any other
        // stored version, or a null db, takes the else branch.
        if (version != null && (version == 1 || version == 2)) {
            db?.execSQL(
                "ALTER TABLE tbl_projects ADD COLUMN fiscal_year VARCHAR NOT NULL DEFAULT 0"
            )
            // No IF NOT EXISTS here either; if general_details already exists this throws out of
            // onUpgrade, the helper's transaction is not marked successful, and the stored version
            // stays unchanged.
            db?.execSQL(
                "CREATE TABLE general_details ("
                        + "    g_id                                         INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "    uuid                                         VARCHAR,"
                        + "    project_id                                   VARCHAR,"
                        + "    project_name                                 VARCHAR,"
                        + "    latitude                                     REAL NOT NULL DEFAULT 0,"
                        + "    longitude                                    REAL NOT NULL DEFAULT 0,"
                        + "    altitude                                     REAL NOT NULL DEFAULT 0,"
                        + "    visit_date                                   VARCHAR,"
                        + "    nep_visit_date                               VARCHAR,"
                        + "    monitoring_committee                         VARCHAR,"
                        + "    extended_date                                VARCHAR,"
                        + "    contact_person_name                          VARCHAR,"
                        + "    contact_person_number                        VARCHAR NOT NULL DEFAULT 0,"
                        + "    hoarding_board_in_public_place               VARCHAR,"
                        + "    public_hearing_status                        VARCHAR,"
                        + "    no_public_hearing_reason                     VARCHAR,"
                        + "    social_test_status                           VARCHAR,"
                        + "    no_social_test_reason                        VARCHAR,"
                        + "    committee_formed_status                      VARCHAR,"
                        + "    no_committee_formed_reason                   VARCHAR,"
                        + "    regular_local_monitoring_status              VARCHAR,"
                        + "    no_regular_local_monitoring_reason           VARCHAR,"
                        + "    benefited_population                         VARCHAR NOT NULL DEFAULT 0,"
                        + "    benefited_women_n_disadvantaged_hh_status    VARCHAR,"
                        + "    benefited_household                          VARCHAR NOT NULL DEFAULT 0,"
                        + "    no_benefited_women_n_disadvantaged_hh_reason VARCHAR,"
                        + "    payment_recommendation                       VARCHAR,"
                        + "    general_file                                 VARCHAR,"
                        + "    fiscal_year                                  VARCHAR"
                        + ");"
            )
        } else {

            // Drops all six tables and rebuilds them empty through onCreate, so every stored row
            // is lost. With a null db each drop is skipped and onCreate does nothing.
            if (db != null) {
                db.execSQL("DROP TABLE IF EXISTS province")
            }
            if (db != null) {
                db.execSQL("DROP TABLE IF EXISTS districts")
            }
            if (db != null) {
                db.execSQL("DROP TABLE IF EXISTS municipality")
            }
            if (db != null) {
                db.execSQL("DROP TABLE IF EXISTS tbl_projects")
            }
            if (db != null) {
                db.execSQL("DROP TABLE IF EXISTS tbl_observation_items")
            }
            if (db != null) {
                db.execSQL("DROP TABLE IF EXISTS general_details")
            }
            onCreate(db)
        }

    }

    /**
     * All rows go in one transaction. If any bind or execute throws, setTransactionSuccessful is
     * never reached and none of the rows are kept. Each entry of modelArray must name a column of
     * table_name, because InsertHelper.getColumnIndex throws for an unknown column. Every column
     * listed is bound, so its NOT NULL DEFAULT never applies. Unlike the other methods, this one
     * leaves the database open; the InsertHelper is closed.
     */
    fun insertData(
        largeContentValues: Array<ContentValues?>,
        table_name: String?,
        modelArray: Array<String>
    ) {
        val DB = this.writableDatabase
        // InsertHelper compiles one INSERT for table_name and reuses it for every row;
        // getColumnIndex maps each name in modelArray to its position in that statement.
        val helper = DatabaseUtils.InsertHelper(DB, table_name)
        try {
            DB.beginTransaction()
            for (values in largeContentValues) {
                // Clears the bindings left by the previous row, so no value carries over into the
                // next one.
                helper.prepareForInsert()
                for (model_element in modelArray) {
                    // missing rows or values are bound as the text "null"
                    helper.bind(helper.getColumnIndex(model_element), values?.get(model_element).toString())
                }
                helper.execute()
            }
            DB.setTransactionSuccessful()
        } finally {
            DB.endTransaction()
            helper.close()
        }
    }

    /**
     * Each distinct component except 'All', trimmed. DISTINCT and ORDER BY work on the stored text
     * before trimming, so 'Road' and 'Road ' both come back as 'Road', and a value with a leading
     * space sorts ahead of the rest. Being a getter-only property, it runs the query on every
     * access.
     */
    val projectType: ArrayList<String>
        get() {
            val projectType_arrayList = ArrayList<String>()
            val DB = this.readableDatabase
            val cursor  = DB.rawQuery(
                "SELECT DISTINCT component FROM tbl_observation_items ORDER BY component ASC",
                null
            )
            // An empty result skips the loop and returns an empty list; every reader below walks
            // its cursor the same way.
            if (cursor.count != 0) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        val p_type =
                            cursor.getString(cursor.getColumnIndex("component")).trim()
                        // Compared after trimming, so ' All ' is dropped too.
                        if (p_type != "All") {
                            projectType_arrayList.add(p_type)
                        }
                        cursor.moveToNext()
                    }
                }
            }
            cursor.close()
            // This closes the helper's shared connection; the next readableDatabase or
            // writableDatabase call opens it again.
            DB.close()
            return projectType_arrayList
        }

    /**
     * Main categories for the given component plus those of rows whose component is 'All', sorted.
     * Example: with rows (Road, Safety) and (All, Signage), getMainCategory("Road") gives [Safety,
     * Signage]. The component is passed as a bound parameter.
     */
    fun getMainCategory(component: String): ArrayList<String> {
        val mainCategory_arrayList = ArrayList<String>()
        val DB = this.readableDatabase
        val cursor  =
            DB.rawQuery("SELECT DISTINCT main_category FROM tbl_observation_items WHERE (component=? OR component='All') ORDER BY main_category ASC",
                arrayOf(component) )
        if (cursor.count != 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    mainCategory_arrayList.add(cursor.getString(cursor.getColumnIndex("main_category")))
                    cursor.moveToNext()
                }
            }
        }
        cursor.close()
        DB.close()
        return mainCategory_arrayList
    }

    /**
     * where_condition is pasted into the SQL as it is, so it must be empty or a complete clause
     * such as "WHERE ward='3'", with its values already quoted. DISTINCT covers id and name
     * together, so a project_id stored with two names appears twice; only the trimmed id is
     * returned.
     */
    fun getProjectsOnly(where_condition: String): ArrayList<String> {
        val projects_arrayList = ArrayList<String>()
        val DB = this.readableDatabase
        val query =
            "SELECT DISTINCT project_id, project_name FROM tbl_projects $where_condition ORDER BY project_id ASC"
        val cursor  = DB.rawQuery(query, null)
        if (cursor.count != 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val project_id = cursor.getString(cursor.getColumnIndex("project_id")).trim()
                    projects_arrayList.add(project_id)
                    cursor.moveToNext()
                }
            }
        }
        cursor.close()
        DB.close()
        return projects_arrayList
    }

    /**
     * Builds labels of the form name--id: project_name ' Bridge ' and project_id 'P1 ' give
     * 'Bridge--P1'. Both columns are trimmed, so a null in either one throws.
     */
    fun getProjects(where_condition: String): ArrayList<String> {
        val projects_arrayList = ArrayList<String>()
        val DB = this.readableDatabase
        val query =
            "SELECT DISTINCT project_id, project_name FROM tbl_projects $where_condition ORDER BY project_id ASC"
        val cursor  = DB.rawQuery(query, null)
        if (cursor.count != 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val project_id = cursor.getString(cursor.getColumnIndex("project_id")).trim()
                    val project_name = cursor.getString(cursor.getColumnIndex("project_name"))
                    projects_arrayList.add(project_name.trim() + "--" + project_id)
                    cursor.moveToNext()
                }
            }
        }
        cursor.close()
        DB.close()
        return projects_arrayList
    }

    /**
     * Same 'All' rule as getMainCategory, narrowed to one main_category, which must match the
     * stored text exactly because nothing is trimmed.
     */
    fun getItemsFromCategory(component: String, main_category: String): ArrayList<String> {
        val items_arrayList = ArrayList<String>()
        val DB = this.readableDatabase
        val query =
            "SELECT DISTINCT items FROM tbl_observation_items WHERE (component=? OR component='All') AND main_category=? ORDER BY items ASC"
        val cursor  = DB.rawQuery(query, arrayOf(component, main_category))
        if (cursor.count != 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    items_arrayList.add(cursor.getString(cursor.getColumnIndex("items")))
                    cursor.moveToNext()
                }
            }
        }
        cursor.close()
        DB.close()
        return items_arrayList
    }

    /**
     * Deepest level of the checklist. Rows whose sub_items is the empty string are skipped, so an
     * item with no sub-items yields an empty list.
     */
    fun getSubItemsFromCategory(
        component: String,
        main_category: String,
        items: String
    ): ArrayList<String> {
        val sub_items_arrayList = ArrayList<String>()
        val DB = this.readableDatabase
        val query =
            "SELECT DISTINCT sub_items FROM tbl_observation_items WHERE (component=? OR component='All') AND main_category=? AND items=? ORDER BY sub_items ASC"
        val cursor  = DB.rawQuery(query, arrayOf(component, main_category, items))
        if (cursor.count != 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val sub_items = cursor.getString(cursor.getColumnIndex("sub_items"))
                    if (sub_items != "") {
                        sub_items_arrayList.add(sub_items)
                    }
                    cursor.moveToNext()
                }
            }
        }
        cursor.close()
        DB.close()
        return sub_items_arrayList
    }

    /**
     * insert returns the new row id, or -1 when the row is rejected (for example, null given for a
     * NOT NULL column), so the result is true only for a stored row. Columns missing from cv get
     * their declared defaults.
     */
    fun insertDataInTable(cv: ContentValues?, table_name: String?): Boolean {
        val DB = this.writableDatabase
        val insert = DB.insert(table_name, null, cv)
        DB.close()
        return insert > 0
    }

    /**
     * Same list as projectType, but 'All' is filtered in SQL on the exact stored text and the
     * values are not trimmed, so ' All' would still appear here.
     */
    val component: ArrayList<String>
        get() {
            val myFosComponentArray = ArrayList<String>()

            val DB = this.readableDatabase

            val query = "SELECT DISTINCT component FROM $TBL_OBSERVATION_ITEMS WHERE component!='All' ORDER BY component ASC"

            val cursor  = DB.rawQuery(query, null)
            if (cursor.count != 0) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        myFosComponentArray.add(cursor.getString(cursor.getColumnIndex("component")))
                        cursor.moveToNext()
                    }
                }
            }
            cursor.close()
            DB.close()
            return myFosComponentArray
        }

    /**
     * Every general_details row for project_id, newest g_id first. Each field is found by column
     * name, so a renamed column must be renamed here as well, or getColumnIndex returns -1, which
     * is not a valid position to read.
     */
    fun getGeneralDetails(project_id: String): ArrayList<GeneralModel> {
        val generalModels = ArrayList<GeneralModel>()
        val DB = this.readableDatabase

        var g_cursor: Cursor? = null
        val query = "SELECT * FROM $TBL_GENERAL_DETAILS WHERE project_id=? ORDER BY g_id DESC"
        g_cursor = DB.rawQuery(query, arrayOf(project_id))
        if (g_cursor.count != 0) {
            if (g_cursor.moveToFirst()) {
                while (!g_cursor.isAfterLast) {
                    val generalModel = GeneralModel()
                    generalModel.g_id = g_cursor.getInt(g_cursor.getColumnIndex("g_id"))
                    generalModel.uuid = g_cursor.getString(g_cursor.getColumnIndex("uuid"))
                    generalModel.project_id = g_cursor.getString(g_cursor.getColumnIndex("project_id"))
                    generalModel.project_name =
                        g_cursor.getString(g_cursor.getColumnIndex("project_name"))
                    // These are REAL with default 0, so a visit saved without coordinates reads
                    // back as 0.0 rather than null.
                    generalModel.latitude = g_cursor.getDouble(g_cursor.getColumnIndex("latitude"))
                    generalModel.longitude = g_cursor.getDouble(g_cursor.getColumnIndex("longitude"))
                    generalModel.altitude = g_cursor.getDouble(g_cursor.getColumnIndex("altitude"))
                    generalModel.visit_date =
                        g_cursor.getString(g_cursor.getColumnIndex("visit_date"))
                    generalModel.nep_visit_date =
                        g_cursor.getString(g_cursor.getColumnIndex("nep_visit_date"))
                    generalModel.monitoring_committee =
                        g_cursor.getString(g_cursor.getColumnIndex("monitoring_committee"))
                    generalModel.extended_date =
                        g_cursor.getString(g_cursor.getColumnIndex("extended_date"))
                    generalModel.contact_person_name =
                        g_cursor.getString(g_cursor.getColumnIndex("contact_person_name"))
                    generalModel.hoarding_board_in_public_place =
                        g_cursor.getString(g_cursor.getColumnIndex("hoarding_board_in_public_place"))
                    generalModel.public_hearing_status =
                        g_cursor.getString(g_cursor.getColumnIndex("public_hearing_status"))
                    generalModel.no_public_hearing_reason =
                        g_cursor.getString(g_cursor.getColumnIndex("no_public_hearing_reason"))
                    generalModel.social_test_status =
                        g_cursor.getString(g_cursor.getColumnIndex("social_test_status"))
                    generalModel.no_social_test_reason =
                        g_cursor.getString(g_cursor.getColumnIndex("no_social_test_reason"))
                    generalModel.committee_formed_status =
                        g_cursor.getString(g_cursor.getColumnIndex("committee_formed_status"))
                    generalModel.no_committee_formed_reason =
                        g_cursor.getString(g_cursor.getColumnIndex("no_committee_formed_reason"))
                    generalModel.regular_local_monitoring_status =
                        g_cursor.getString(g_cursor.getColumnIndex("regular_local_monitoring_status"))
                    generalModel.no_regular_local_monitoring_reason =
                        g_cursor.getString(g_cursor.getColumnIndex("no_regular_local_monitoring_reason"))
                    generalModel.benefited_population =
                        g_cursor.getString(g_cursor.getColumnIndex("benefited_population"))
                    generalModel.benefited_women_n_disadvantaged_hh_status =
                        g_cursor.getString(g_cursor.getColumnIndex("benefited_women_n_disadvantaged_hh_status"))
                    generalModel.benefited_household =
                        g_cursor.getString(g_cursor.getColumnIndex("benefited_household"))
                    generalModel.no_benefited_women_n_disadvantaged_hh_reason =
                        g_cursor.getString(g_cursor.getColumnIndex("no_benefited_women_n_disadvantaged_hh_reason"))
                    generalModel.payment_recommendation =
                        g_cursor.getString(g_cursor.getColumnIndex("payment_recommendation"))
                    generalModel.general_file =
                        g_cursor.getString(g_cursor.getColumnIndex("general_file"))

                    generalModels.add(generalModel)
                    g_cursor.moveToNext()
                }
            }
        }
        g_cursor.close()
        DB.close()
        return generalModels
    }

    /**
     * Reads one column by one equality match. Table and column names are pasted into the SQL and
     * only where_value is bound. When several rows match, the loop keeps overwriting, so the last
     * row the cursor returns wins; with no match the result is the empty string.
     */
    fun getValueWhere(table_name: String, where_column: String, where_value: String, return_column: String): String {
        var to_return = ""
        val DB = this.readableDatabase
        val query =
            "SELECT $return_column FROM $table_name WHERE $where_column=?"
        val cursor  = DB.rawQuery(query, arrayOf(where_value))
        if (cursor.count != 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    to_return = cursor.getString(cursor.getColumnIndex(return_column))
                    cursor.moveToNext()
                }
            }
        }
        cursor.close()
        DB.close()
        return to_return
    }

    /**
     * Like getValueWhere, but the caller writes the whole clause, such as "WHERE district_code=?
     * AND province_code=?", and where_value_array supplies one value per ?, in order; passing more
     * values than there are ? marks makes rawQuery throw.
     */
    fun getValueWhereCondn(table_name: String, where_condition: String, where_value_array: Array<String>, return_column: String): String {
        var to_return = ""
        val DB = this.readableDatabase
        val query =
            "SELECT $return_column FROM $table_name $where_condition"
        val cursor  = DB.rawQuery(query, where_value_array)
        if (cursor.count != 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    to_return = cursor.getString(cursor.getColumnIndex(return_column))
                    cursor.moveToNext()
                }
            }
        }
        cursor.close()
        DB.close()
        return to_return
    }

    /**
     * Distinct sorted values of one tbl_projects column; for example, returnColumn fiscal_year
     * with where_condition "WHERE ward=?" and value_array ["3"]. value_array may be null when the
     * clause has no ? marks. returnColumn is pasted in twice and looked up by getColumnIndex, so
     * it must match the result column's name.
     */
    fun getDataWhere(
        returnColumn: String,
        where_condition: String,
        value_array: Array<String?>?
    ): ArrayList<String> {
        val myArray = ArrayList<String>()

        val DB = this.readableDatabase

        val query =
            "SELECT DISTINCT $returnColumn FROM $TBL_PROJECTS $where_condition ORDER BY $returnColumn ASC"
        val cursor  = DB.rawQuery(query, value_array)
        if (cursor.count != 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    myArray.add(cursor.getString(cursor.getColumnIndex(returnColumn)))
                    cursor.moveToNext()
                }
            }
        }
        cursor.close()
        DB.close()
        return myArray
    }

    /**
     * Deletes every row, then removes the table's sqlite_sequence entry so AUTOINCREMENT ids start
     * over. For example, after emptying tbl_projects whose last p_id was 57, the next insert gets
     * p_id 1. Any error is printed and swallowed, and the connection is then left open.
     */
    fun emptyTable(table_name: String) {
        try {
            val DB = this.writableDatabase
            DB.execSQL("delete from $table_name")
            DB.execSQL("delete from sqlite_sequence where name='$table_name'")
            DB.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every province row with no ORDER BY, so the order is whatever SQLite returns; each access
     * runs the query again.
     */
    val provinces: ArrayList<ProvinceModel> get() {
            val provinceModels = ArrayList<ProvinceModel>()

            val DB = this.readableDatabase

            val query = "SELECT * FROM $TABLE_PROVINCE"

            val cursor  = DB.rawQuery(query, null)
            if (cursor.count != 0) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        val provinceModel = ProvinceModel()
                        provinceModel.id = cursor.getInt(cursor.getColumnIndex("id"))
                        provinceModel.province_name =
                            cursor.getString(cursor.getColumnIndex("province_name"))
                        provinceModel.province_code =
                            cursor.getString(cursor.getColumnIndex("province_code"))

                        provinceModels.add(provinceModel)
                        cursor.moveToNext()
                    }
                }
            }
            cursor.close()
            DB.close()
            return provinceModels
        }

    /**
     * Only the district names for one province_code, unsorted; the DistrictsModel built for each
     * row just carries the name into the list.
     */
    fun getDistrictFromProvince(value: String): ArrayList<String> {
        val districtsArray = ArrayList<String>()

        val DB = this.readableDatabase

        val query =
            String.format("SELECT * FROM %s WHERE province_code=?", TABLE_DISTRICTS)

        val cursor  = DB.rawQuery(query, arrayOf(value))
        if (cursor.count != 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val districtsModel = DistrictsModel()
                    districtsModel.id = cursor.getInt(cursor.getColumnIndex("id"))
                    districtsModel.district_name =
                            cursor.getString(cursor.getColumnIndex("district_name"))

                    districtsArray.add(districtsModel.district_name)
                    cursor.moveToNext()
                }
            }
        }
        cursor.close()
        DB.close()
        return districtsArray
    }

    /**
     * Both codes must match, and DISTINCT over name and code drops duplicate rows. The return type
     * allows null, but the method returns a list in every case, empty when nothing matches.
     */
    fun getMunicipalityFromDistrictCode(d_code: String, p_code: String): ArrayList<MunicipalityModel>? {
        val municipalityModels = ArrayList<MunicipalityModel>()

        val DB = this.readableDatabase
        val query = String.format(
            "SELECT DISTINCT mun_name, mun_code FROM %s WHERE district_code=? AND province_code=?",
            TABLE_MUNICIPALITY
        )

        val cursor = DB.rawQuery(query, arrayOf(d_code, p_code))
        if (cursor.count != 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val municipalityModel = MunicipalityModel()
                    municipalityModel.mun_name =
                            cursor.getString(cursor.getColumnIndex("mun_name"))
                    municipalityModel.mun_code =
                            cursor.getString(cursor.getColumnIndex("mun_code"))

                    municipalityModels.add(municipalityModel)
                    cursor.moveToNext()
                }
            }
        }
        cursor.close()
        DB.close()
        return municipalityModels
    }

    /**
     * Table names used by the query methods; the CREATE and DROP statements spell the same names
     * out directly.
     */
    companion object {
        const val DATABASE_NAME = "mims_in.db"
        /**
         * Drives onUpgrade: raising this to 4 without a matching branch sends a version 3 file
         * into the else branch, which drops all six tables and recreates them empty.
         */
        private const val KEY_DATABASE_VERSION = 3
        const val TBL_PROJECTS = "tbl_projects"
        const val TBL_OBSERVATION_ITEMS = "tbl_observation_items"
        const val TBL_GENERAL_DETAILS = "general_details"
        const val TABLE_PROVINCE = "province"
        const val TABLE_DISTRICTS = "districts"
        const val TABLE_MUNICIPALITY = "municipality"
    }
}
