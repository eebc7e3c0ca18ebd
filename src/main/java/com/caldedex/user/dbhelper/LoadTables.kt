/*
 * Creates and reads the app's local user tables. Each instance stores a dbhelper in the
 * companion's shared db, which getCount and every companion reader use, so an instance must be
 * constructed before any of them runs. Each table is built by filling the shared fields map with
 * its columns and then creating the table from that map. The getters read the first user row by
 * column position and return 0 or an empty string when there is no row.
 */
package com.caldedex.user.dbhelper

import android.annotation.SuppressLint
import android.content.Context
import android.database.SQLException
import com.caldedex.user.extra.Keys

class LoadTables(context: Context) {
    /**
     * Set only by loadAllTables; the constructor's context goes to dbhelper and is not kept here.
     */
    lateinit var context: Context
    init {
        // Each new instance replaces the shared db, so the context most recently passed here or to
        // loadAllTables is the one every reader uses.
        db = dbhelper.getInstance(context)
    }
    fun loadAllTables(context: Context) {
        db = dbhelper.getInstance(context)
        this.context = context
        init()
    }
    fun init() {
        // The user table is made first; an SQLException there is printed and also skips creating
        // the login type table.
        try {
            initUser()
            loginTypeTable()
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    private fun initUser() {
        // loginUser refills the shared fields map that createTable reads next; reversing these two
        // calls would build the table from the previous column set.
        loginUser()
        createTable(Keys.tbl_user,"")
    }
    private fun loginTypeTable()
    {
        loginType()
        createTable(Keys.login_type_tbl,"")
    }
    private fun createTable(tableName:String,primarykey:String)
    {
        // dbhelper.createTable builds SQL text from the name, the shared column map and the key,
        // and executeSql runs that text.
        dbhelper.executeSql(dbhelper.createTable(tableName, fields, primarykey));
    }

    fun insertData(tableName:String,primaryKey:String,values:List<String>,fields:LinkedHashMap<String,String>)
    {
        // Takes the caller's own column map, so it does not depend on what loginUser or loginType
        // left in the shared one.
        dbhelper.insertTable(tableName, fields, primaryKey, values);
    }
    fun deleteTable(tableName:String)
    {
        // Removes every row but keeps the table; tableName is placed straight into the SQL text.
        dbhelper.executeSql("delete from $tableName");
    }
    fun execSql(qry:String)
    {
        dbhelper.executeSql(qry);
    }
    fun getCount(tableName: String,where:String,paraWhere:String):Int{
        // The !! throws NullPointerException when no instance has set db yet; every companion
        // reader behaves the same way.
        return db!!.getCount(tableName, where, paraWhere);
    }
    fun getCount(tableName: String):Int{
        return db!!.getCount(tableName);
    }



    companion object {
        /**
         * Silences the lint warning about keeping this helper in a static field.
         */
        @SuppressLint("StaticFieldLeak")
        private var db: dbhelper?=null
        /**
         * One map shared by both column builders: each clears it, refills it and returns this same
         * object, so a map returned earlier changes on the next call.
         */
        internal val fields = LinkedHashMap<String,String>()

        fun loginUser():LinkedHashMap<String,String>
        {
            // Insertion order is kept, giving id 0, email 1, firstName 2, lastName 3, mobileNumber
            // 5 and loginType 12, which are the positions the getters below read.
            fields.clear()
            fields["id"] = "INTEGER";
            fields["email"] = "TEXT";
            fields["firstName"] = "TEXT";
            fields["lastName"] = "TEXT";
            fields["countryCode"] = "TEXT";
            fields["mobileNumber"] = "TEXT";
            fields["googleId"] = "TEXT";
            fields["facebookId"] = "TEXT";
            fields["city"] = "TEXT";
            fields["deviceId"] = "TEXT";
            fields["isMobileVerified"] = "TEXT";
            fields["token"] = "TEXT";
            fields["loginType"] = "TEXT";
            return fields

        }

        fun loginType():LinkedHashMap<String, String> {
            fields.clear()
            fields["loginType"] = "TEXT";
            return fields
        }
        fun getData(tableName: String):ArrayList<Array<String>>{
            return db!!.getData(tableName);
        }
        fun getDatabyqry(qry:String):ArrayList<Array<String>>
        {
            return db!!.getDatabyqry(qry);
        }
        //Check if userId exists
        fun getUserId(): Int {
            // Reads only the first row; the cursor is closed on both paths before returning.
            val cursor = db!!.makeQuery("select * from " + Keys.tbl_user)
            if (cursor.moveToNext()) {
                val userId = cursor.getInt(0)
                cursor.close()
                return userId
            } else {
                cursor.close()
                return 0
            }
        }

        //Get first name of logged in user
        fun getFirstName(): String {
            val cursor = db!!.makeQuery("select * from " + Keys.tbl_user)
            if (cursor.moveToNext()) {
                val FirstName = cursor.getString(2)
                cursor.close()
                return FirstName
            } else {
                cursor.close()
                return ""
            }
        }

        //Get last name of logged in user
        fun getLastName(): String {
            val cursor = db!!.makeQuery("select * from " + Keys.tbl_user)
            if (cursor.moveToNext()) {
                val LastName = cursor.getString(3)
                cursor.close()
                return LastName
            } else {
                cursor.close()
                return ""
            }
        }

        //Get email id of logged in user
        fun getEmail(): String {
            val cursor = db!!.makeQuery("select * from " + Keys.tbl_user)
            if (cursor.moveToNext()) {
                val Email = cursor.getString(1)
                cursor.close()
                return Email
            } else {
                cursor.close()
                return ""
            }
        }

        //Get mobile number of logged in user
        fun getMobileNumber(): String {
            val cursor = db!!.makeQuery("select * from " + Keys.tbl_user)
            if (cursor.moveToNext()) {
                val MobileNumber = cursor.getString(5)
                cursor.close()
                // A row stored without a number reads as none, as when no row exists.
                return MobileNumber ?: ""
            } else {
                cursor.close()
                return ""
            }
        }

        // Property forms of the getters (LoadTables.userId etc.); renamed on the JVM so both forms exist.
        val userId: Int @JvmName("userIdProp") get() = getUserId()
        val firstName: String @JvmName("firstNameProp") get() = getFirstName()
        val lastName: String @JvmName("lastNameProp") get() = getLastName()
        val email: String @JvmName("emailProp") get() = getEmail()
        val mobileNumber: String @JvmName("mobileNumberProp") get() = getMobileNumber()
        val loginType: String @JvmName("loginTypeProp") get() = getLoginType()

        fun getLoginType(): String {
            val cursor = db!!.makeQuery("select * from " + Keys.tbl_user)
            if (cursor.moveToNext()) {
                val LoginType = cursor.getString(12);
                cursor.close()
                return LoginType;
            } else {
                cursor.close()
                return ""
            }
        }
    }


}
