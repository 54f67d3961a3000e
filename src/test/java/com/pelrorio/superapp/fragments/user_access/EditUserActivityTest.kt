/*
 * Exercises EditUserActivity against a local backend. Each test starts with the public key
 * fetched, a session for one mobile number, terminal info from the seed file loaded into
 * LocationFilterUtils, and a merchant name stored. Helpers read the user back from the server
 * through UserDetailViewModel, turn its tidList into a tid-to-"role status" map, and build the
 * UserAccessModel the screen opens with. Backend calls are counted from the ApiClient log tag, so
 * serverUser clears the log after its own fetch, and waitFor waits until a path is logged and its
 * answer handled.
 */
package com.pelrorio.superapp.fragments.user_access

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import backend.BackendServer
import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.basemodule.filter.model.user.TerminalRoleModel
import com.pelrorio.basemodule.filter.model.user.UserAccessModel
import com.pelrorio.basemodule.utils.LocationFilterUtils
import com.pelrorio.superapp.R
import com.pelrorio.superapp.await
import com.pelrorio.superapp.base.PublicKeyViewModel
import com.pelrorio.superapp.data.remote.viewmodel.UserDetailViewModel
import com.pelrorio.superapp.dialogs.RoleOptionsSheet
import com.pelrorio.superapp.dialogs.RoleSelectionSheet
import com.pelrorio.superapp.fragments.user_access.location.sheet.LocationSelectionSheet
import com.pelrorio.superapp.idleUntil
import com.pelrorio.superapp.startBackend
import com.pelrorio.superapp.utils.AppPreferences
import com.pelrorio.superapp.utils.Constants
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditUserActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer

    @Before
    fun signIn() {
        server = startBackend()
        // The key fetch is awaited before a session is made or any screen is opened.
        PublicKeyViewModel().fetchKey(app).await()
        ApiConfig.sessionId = server.newSession("9876543210")
        // The seed's terminals object becomes the single element of terminalInfo in an S101
        // answer, so the screen's location counts come from the same terminals the server holds.
        val terminals = JSONObject(File("stubs/server/seed.json").readText()).getJSONObject("terminals")
        LocationFilterUtils.terminalInfoResponse = """{"statusCode":"S101","terminalInfo":[$terminals]}"""
        AppPreferences().putString(app, "merchantname", "Sunrise Stores")
    }

    @After
    fun stop() = server.stop()

    /** The user as the server holds it; the test's own call is left out of the calls logged. */
    private fun serverUser(mobile: String) =
        JSONObject(UserDetailViewModel().getUserRoles(app).await()).getJSONObject("user_role").getJSONObject(mobile)
            .also { ShadowLog.clear() }

    /** tid to "role status", as the server holds them. */
    private fun serverRoles(mobile: String) = roles(serverUser(mobile))

    /**
     * Example: a tidList of T1001 with roleName cashier and roleStatus Active gives T1001 to
     * "cashier Active".
     */
    private fun roles(user: JSONObject): Map<String, String> {
        val tids = user.getJSONObject("tidList")
        return tids.keys().asSequence().associateWith {
            tids.getJSONObject(it).getString("roleName") + " " + tids.getJSONObject(it).getString("roleStatus")
        }
    }

    private fun model(mobile: String, roles: Map<String, String>) = UserAccessModel().apply {
        this.mobile = mobile
        userName = "Ravi Shah"
        email = "ravi@sunrise.example"
        // Splits each value at its first space back into role name and status, the inverse of
        // roles, so role names here must not contain a space.
        tidList = roles.map { (tid, role) ->
            TerminalRoleModel().apply { this.tid = tid; roleName = role.substringBefore(" "); roleStatus = role.substringAfter(" ") }
        }
    }

    /** Opens the screen as the user list does, with the user as the server holds it. */
    private fun open(model: UserAccessModel): EditUserActivity = Robolectric.buildActivity(
        EditUserActivity::class.java, Intent(app, EditUserActivity::class.java).putExtra(Constants.EXTRA_USER_MODEL, model)
    ).setup().get()

    private fun openFromServer(mobile: String): EditUserActivity {
        val user = serverUser(mobile)
        // Name and email also come from the server, so the form opens unchanged, which in the
        // first test keeps submit disabled until something is edited.
        return open(model(mobile, roles(user)).apply {
            userName = user.getString("userName")
            email = user.getString("userEmail")
        })
    }

    /**
     * Each ApiClient log message is cut at its first colon, and the tests treat what is left as
     * the API path.
     */
    private fun calls() = ShadowLog.getLogsForTag("ApiClient").map { it.msg.substringBefore(":") }

    /** Waits until the path has been answered and the answer handled; gives the paths called. */
    private fun waitFor(path: String): List<String> {
        idleUntil { path in calls() }
        // A logged path means the call was made, not that its answer reached the UI; three short
        // sleeps, each followed by a main-looper idle, give the background answer time to be
        // posted and run.
        repeat(3) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        return calls()
    }

    private inline fun <reified T : Fragment> sheet(activity: EditUserActivity): View {
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails the test unless there is exactly one such fragment, so a sheet left over
        // from an earlier step is caught.
        return activity.supportFragmentManager.fragments.filterIsInstance<T>().single().requireView()
    }

    /** In the open location sheet, ticks or clears the terminals and confirms. */
    private fun choose(activity: EditUserActivity, ticks: Map<String, Boolean>) {
        val locations = sheet<LocationSelectionSheet>(activity)
        // Each checkbox carries its tid as its view tag.
        ticks.forEach { (tid, ticked) -> locations.findViewWithTag<CheckBox>(tid).isChecked = ticked }
        locations.findViewById<View>(R.id.locationConfirm).performClick()
    }

    private fun cashierCounts(activity: EditUserActivity) = with(activity.binding) {
        // Location, city, DBA and CID values shown on the cashier card, in that order; in these
        // tests the last one is the CID C100 itself rather than a count.
        listOf(tvLocationsL3, tvCitiesL3, tvDBAsL3, tvCIDsL3).map { it.text.toString() }
    }

    @Test
    fun opensWithTheFieldsAndTheActiveRolesCards() {
        // Pending terminals count and deactivated ones do not: T1001, T1003 and T1004 give 3
        // cashier locations, and the only manager1 role is deactivated, so its card stays hidden.
        val activity = open(model("9123456780", mapOf("T1001" to "cashier Active", "T1003" to "cashier Pending",
            "T1004" to "cashier Active", "T1002" to "manager1 Deactivate")))
        with(activity.binding) {
            assertEquals(listOf("Ravi Shah", "9123456780", "ravi@sunrise.example"),
                listOf(etUserName, etMobileNumber, etEmailId).map { it.text.toString() })
            assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE),
                listOf(cvRoleAddedL1, cvRoleAddedL2, cvRoleAddedL3).map { it.visibility })
            assertEquals(listOf("3", "2", "2", "C100"), cashierCounts(activity))
            assertEquals(View.VISIBLE, tvAddMoreRoles.visibility)
            // Starts disabled because nothing has changed; any edit, here the email, enables it.
            assertFalse(btnSubmit.isEnabled)
            etEmailId.setText("ravi.shah@sunrise.example")
            assertTrue(btnSubmit.isEnabled)
        }
    }

    @Test
    fun savesChangedDetailsAndPutsEachErrorOnItsField() {
        val activity = openFromServer("9123456780")
        with(activity.binding) {
            etUserName.setText("Ravi K Shah")
            etEmailId.setText("ravi.k@sunrise.example")
            btnSubmit.performClick()
            waitFor("modifyUser")
            assertEquals(app.getString(R.string.saved), btnSubmit.text.toString())
            val user = serverUser("9123456780")
            assertEquals("Ravi K Shah ravi.k@sunrise.example", user.getString("userName") + " " + user.getString("userEmail"))

            val fields = listOf(etMobileNumber, etUserName, etEmailId)
            // Each bad value is tried alone: all errors are cleared first and the good text is put
            // back afterwards, so exactly that one field must carry an error.
            for ((field, bad) in listOf(etMobileNumber to "5876543210", etUserName to "   ", etEmailId to "ravi@")) {
                fields.forEach { it.error = null }
                val good = field.text.toString()
                field.setText(bad)
                btnSubmit.performClick()
                assertEquals(listOf<EditText>(field), fields.filter { it.error != null })
                field.setText(good)
            }
        }
    }

    @Test
    fun addsARoleOnTheChosenTerminals() {
        // With the stored ROLE set to manager1, the options sheet hides manager1 and offers
        // manager2 and cashier.
        AppPreferences().putString(app, "ROLE", "manager1")
        val activity = openFromServer("9012345678")
        activity.binding.cvAddRole.performClick()
        val options = sheet<RoleOptionsSheet>(activity)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE),
            listOf(R.id.roleManager1, R.id.roleManager2, R.id.roleCashier).map { options.findViewById<View>(it).visibility })
        options.findViewById<View>(R.id.roleCashier).performClick()
        // Ticking T1001 and T1004 leaves exactly those two as active cashier roles on the server,
        // and the card shows 2 locations.
        choose(activity, mapOf("T1001" to true, "T1004" to true))

        waitFor("userRoles")
        assertEquals(mapOf("T1001" to "cashier Active", "T1004" to "cashier Active"), serverRoles("9012345678"))
        assertEquals(View.VISIBLE, activity.binding.cvRoleAddedL3.visibility)
        assertEquals(listOf("2", "2", "2", "C100"), cashierCounts(activity))
    }

    @Test
    fun changingLocationsDeactivatesAddsAndModifiesThenFetchesOnce() {
        val activity = openFromServer("9123456780")
        activity.binding.cashierLocationRow.performClick()
        val locations = sheet<LocationSelectionSheet>(activity)
        // The sheet opens with T1001 to T1003 ticked and T1004 clear.
        assertEquals(listOf(true, true, true, false),
            listOf("T1001", "T1002", "T1003", "T1004").map { locations.findViewWithTag<CheckBox>(it).isChecked })
        choose(activity, mapOf("T1001" to false, "T1004" to true))

        val calls = waitFor("userRoles")
        // Everything but the final call is sorted, so the addRole and the two modifyRole calls may
        // run in any order, but the single userRoles refresh must come last.
        assertEquals(listOf("addRole", "modifyRole", "modifyRole"), calls.dropLast(1).sorted())
        assertEquals("userRoles", calls.last())
        assertEquals(mapOf("T1001" to "cashier Deactivate", "T1002" to "cashier Active", "T1003" to "cashier Active",
            "T1004" to "cashier Active"), serverRoles("9123456780"))
        assertEquals(View.GONE, activity.binding.cvRoleAddedL1.visibility)
        // After the change the active cashier terminals are T1002, T1003 and T1004, giving 3.
        assertEquals(listOf("3", "2", "2", "C100"), cashierCounts(activity))
    }

    @Test
    fun aSyncWhoseAddRoleGetsNoJsonStillRefreshesTheRoles() {
        val activity = openFromServer("9123456780")
        activity.binding.cashierLocationRow.performClick()
        // Stopped after the sheet opens, so the role updates get no JSON back; the refresh is
        // still requested.
        server.stop()
        choose(activity, mapOf("T1001" to false, "T1004" to true))
        assertEquals(listOf("addRole", "modifyRole", "modifyRole", "userRoles"), waitFor("userRoles").sorted())
    }

    @Test
    fun removesARoleAndThenEveryRole() {
        val activity = openFromServer("9123456780")
        activity.binding.manager1RoleRow.performClick()
        sheet<RoleSelectionSheet>(activity).findViewById<View>(R.id.removeConfirm).performClick()
        waitFor("userRoles")
        // Only the manager1 terminal becomes Deactivate; the cashier terminals are untouched.
        assertEquals(mapOf("T1001" to "cashier Active", "T1002" to "cashier Active", "T1003" to "manager1 Deactivate"),
            serverRoles("9123456780"))
        assertEquals(View.GONE, activity.binding.cvRoleAddedL1.visibility)
        assertEquals(View.VISIBLE, activity.binding.cvRoleAddedL3.visibility)

        // The toolbar delete asks to remove every role; after confirming, all statuses on the
        // server are Deactivate and the activity's roleStatus follows.
        activity.binding.includeToolbar.ivDelete.performClick()
        val confirm = sheet<RoleSelectionSheet>(activity)
        assertEquals(app.getString(R.string.remove_all_roles), confirm.findViewById<TextView>(R.id.removeMessage).text)
        confirm.findViewById<View>(R.id.removeConfirm).performClick()
        waitFor("userRoles")
        assertEquals(setOf("Deactivate"), serverRoles("9123456780").values.map { it.substringAfter(" ") }.toSet())
        assertEquals(Constants.USER_STATUS_DEACTIVATE, activity.roleStatus)
        assertEquals(View.GONE, activity.binding.cvRoleAddedL3.visibility)
        assertEquals(View.VISIBLE, activity.binding.cvAddRole.visibility)
    }

    @Test
    fun sharesTheInvitationWithItsTokensReplaced() {
        val activity = openFromServer("9123456780")
        activity.binding.includeToolbar.imageShare.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Sunrise Stores") && text.contains("Manager/Cashier") && text.contains("CID"))
        // A remaining "(" is how the test detects a token that was not replaced.
        assertFalse(text, text.contains("("))
    }

    @Test
    fun userStatusFollowsTheRoleStatuses() {
        // Two terminals per case: any Active gives Active, all Deactivate gives Deactivate, all
        // Pending gives Pending, and Deactivate mixed with Pending gives an empty status.
        for ((statuses, expected) in listOf(listOf("Deactivate", "Active") to "Active",
            listOf("Deactivate", "Deactivate") to "Deactivate", listOf("Pending", "Pending") to "Pending",
            listOf("Deactivate", "Pending") to "")) {
            val activity = open(model("9123456780", mapOf("T1001" to "cashier " + statuses[0], "T1002" to "cashier " + statuses[1])))
            assertEquals(statuses.toString(), expected, activity.roleStatus)
        }
    }
}
