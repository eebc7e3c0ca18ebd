/*
 * Writes one tbl_user row through LoadTables and reads it back through its static getters and
 * getData. storeUser sets up the tables, empties tbl_user and inserts the given values, so each
 * test starts from that single row.
 */
package com.caldedex.user.dbhelper

import com.caldedex.user.extra.Keys
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoadTablesTest {
    /**
     * Index 0 id, 1 e-mail, 2 first name, 3 last name, 5 mobile, 11 token, 12 login type, as the
     * asserts read them.
     */
    private val row = listOf("7", "asha@example.com", "Asha", "Rao", "91", "9876543210", "", "", "Pune", "dev", "true", "tok-1", "1")

    private fun storeUser(values: List<String>): LoadTables {
        val ctx = RuntimeEnvironment.getApplication()
        val lt = LoadTables(ctx)
        lt.loadAllTables(ctx)
        lt.deleteTable(Keys.tbl_user)
        lt.insertData(Keys.tbl_user, "null", values, LoadTables.loginUser())
        return lt
    }

    @Test
    fun userRowWrittenIsTheRowReadBack() {
        storeUser(row)
        // loadAllTables runs again on every start: the table and its row stay.
        LoadTables(RuntimeEnvironment.getApplication()).loadAllTables(RuntimeEnvironment.getApplication())
        assertEquals(7, LoadTables.getUserId())
        assertEquals("Asha", LoadTables.getFirstName())
        assertEquals("Rao", LoadTables.getLastName())
        assertEquals("asha@example.com", LoadTables.getEmail())
        assertEquals("9876543210", LoadTables.getMobileNumber())
        assertEquals("1", LoadTables.getLoginType())
        assertEquals("tok-1", LoadTables.getData(Keys.tbl_user)[0][11])
    }

    @Test
    fun deletedUserLeavesNoRider() {
        storeUser(row).deleteTable(Keys.tbl_user)
        // With the row gone the id reads 0 and the first name an empty string.
        assertEquals(0, LoadTables.getUserId())
        assertEquals("", LoadTables.getFirstName())
    }

    @Test
    fun shorterRowFillsTheFirstColumns() {
        // Twelve values: everything up to the token still reads back.
        storeUser(row.subList(0, 12))
        assertEquals(7, LoadTables.getUserId())
        assertEquals("tok-1", LoadTables.getData(Keys.tbl_user)[0][11])
    }

    @Test
    fun rowWithoutAMobileNumberReadsAsNone() {
        // Five values stop before the mobile at index 5.
        storeUser(row.subList(0, 5))
        assertEquals("", LoadTables.getMobileNumber())
    }
}
