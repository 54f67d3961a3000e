/*
 * Lets a user edit another user's name, email and per-terminal roles, where each role (manager1,
 * manager2, cashier) covers a set of terminal ids. onCreate reads a UserAccessModel from the
 * intent. It then runs computeRoleStatus, classifyTerminals, populateRoleLists, refreshRoleViews
 * and markSelectedTerminals to split the model's tidList into active and inactive lists per role,
 * show one summary card per role, and mark the location tree. Picking locations for a role runs
 * dispatchRoleLocations and a sync method that diffs the picked terminals against all known ones
 * and sends up to three batches: deactivate, add and modify. The pendingDeactivate, pendingAdd and
 * pendingModify flags make fetchUserRolesIfIdle wait until every batch has answered, then
 * fetchUserRoles reloads the model. Every request first makes sure ApiConfig.publicKey is set and
 * repeats itself on an "E105" answer.
 */
package com.pelrorio.superapp.fragments.user_access

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelrorio.superapp.R
import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.basemodule.filter.model.CidLevelModel
import com.pelrorio.basemodule.filter.model.CityLevelModel
import com.pelrorio.basemodule.filter.model.DbaLevelModel
import com.pelrorio.basemodule.filter.model.MidLevelModel
import com.pelrorio.basemodule.filter.model.TerminalLevelModel
import com.pelrorio.basemodule.filter.model.user.TerminalRoleModel
import com.pelrorio.basemodule.filter.model.user.UserAccessModel
import com.pelrorio.basemodule.interfaces.location.LocationSelectionListener
import com.pelrorio.basemodule.utils.LocationFilterUtils
import com.pelrorio.superapp.base.BaseActivity
import com.pelrorio.superapp.base.PublicKeyViewModel
import com.pelrorio.superapp.data.remote.response.model.FailedTidItem
import com.pelrorio.superapp.data.remote.response.model.RoleResponse
import com.pelrorio.superapp.data.remote.viewmodel.UserAccessViewModel
import com.pelrorio.superapp.data.remote.viewmodel.UserDetailViewModel
import com.pelrorio.superapp.databinding.ActivityEditUserBinding
import com.pelrorio.superapp.dialogs.RoleOptionsSheet
import com.pelrorio.superapp.dialogs.RoleSelectionSheet
import com.pelrorio.superapp.fragments.user_access.location.sheet.LocationSelectionSheet
import com.pelrorio.superapp.request.user_access.AddRoleItem
import com.pelrorio.superapp.request.user_access.AddRoleRequest
import com.pelrorio.superapp.request.user_access.ModifyRoleItem
import com.pelrorio.superapp.request.user_access.ModifyRoleRequest
import com.pelrorio.superapp.utils.AppLogger
import com.pelrorio.superapp.utils.AppPreferences
import com.pelrorio.superapp.utils.AppUtils
import com.pelrorio.superapp.utils.Constants
import org.json.JSONException
import org.json.JSONObject

/**
 * Activity whose state lives in the role lists below. The text of btnSubmit doubles as the
 * screen's save state: while it reads R.string.saved, a click finishes the activity instead of
 * submitting.
 */
class EditUserActivity : BaseActivity() {
    /**
     * User being edited. Set from the intent extra in onCreate and again in populateUser.
     * fetchUserRoles overwrites its userName, email and tidList in place from the server answer.
     */
    lateinit var model: UserAccessModel
    lateinit var binding: ActivityEditUserBinding
    lateinit var context: Context
    lateinit var activity: Activity
    private lateinit var roleViewModel: PublicKeyViewModel
    private lateinit var userAccessViewModel: UserAccessViewModel
    /**
     * Tree of CID → DBA → city → MID → terminal models. markSelectedTerminals marks the user's
     * terminals in it. showLocationChooser replaces it with a Gson copy of the tree the sheet
     * edited.
     */
    lateinit var userAccessCidLevel: ArrayList<CidLevelModel>
    private lateinit var userDetailViewModel: UserDetailViewModel
    /**
     * Set just before a sync method sends its deactivate batch, and cleared in modifyUserRole's
     * observer when fromFlag is "deactivate". pendingAdd and pendingModify follow the same pattern
     * for "added" and "modify", so fetchUserRolesIfIdle runs only after all sent batches have
     * answered.
     */
    var pendingDeactivate: Boolean = false
    var pendingAdd: Boolean = false
    var pendingModify: Boolean = false
    /**
     * True only while the cashier role's locations are being picked. It is handed to
     * LocationSelectionSheet.
     */
    private var showDba: Boolean = false
    val TAG: String = "EditUserActivity"
    /**
     * Active lists hold the TerminalRoleModel entries of model.tidList whose status is not
     * USER_STATUS_DEACTIVATE, one list per role, filled by classifyTerminals. populateUser swaps
     * all eight lists for fresh empty ones before reclassifying.
     */
    private var cidActiveList = ArrayList<TerminalRoleModel>()
    private var manager1ActiveList = ArrayList<TerminalRoleModel>()
    private var manager2ActiveList = ArrayList<TerminalRoleModel>()
    private var cashierActiveList = ArrayList<TerminalRoleModel>()
    /**
     * Inactive lists receive the deactivated entries. classifyTerminals appends to them without
     * clearing, so only new list objects from populateUser empty them.
     */
    private var cidInactiveList = ArrayList<TerminalRoleModel>()
    private var manager1InactiveList = ArrayList<TerminalRoleModel>()
    private var manager2InactiveList = ArrayList<TerminalRoleModel>()
    private var cashierInactiveList = ArrayList<TerminalRoleModel>()
    val gson = Gson()
    /**
     * TerminalLevelModel copies (role, tid, status) of the active entries, built by
     * populateRoleLists. The sync methods diff against them and replace their content. Removal in
     * showRoleChooser sets their status to deactivated in place.
     */
    private val manager1Terminals = ArrayList<TerminalLevelModel>()
    private val manager2Terminals = ArrayList<TerminalLevelModel>()
    private val cashierTerminals = ArrayList<TerminalLevelModel>()
    /**
     * Copies of the inactive entries. They take part in the diff so that a re-picked, deactivated
     * tid counts as existing rather than new.
     */
    private val manager1InactiveTerminals = ArrayList<TerminalLevelModel>()
    private val manager2InactiveTerminals = ArrayList<TerminalLevelModel>()
    private val cashierInactiveTerminals = ArrayList<TerminalLevelModel>()
    /**
     * Snapshot of the terminals sent by the latest addUserRole call. It is cleared at the start of
     * every such call.
     */
    private val newRoleTerminals = ArrayList<TerminalLevelModel>()
    /**
     * Scratch lists and sets shared by buildTerminalSummary and buildSummaryForTids. Each call
     * clears all eight first, so they only ever hold the result of the most recent summary.
     */
    private val cityNames = ArrayList<String>()
    private val dbaNames = ArrayList<String>()
    private val cidNames = ArrayList<String>()
    private val midNames = ArrayList<String>()
    private val uniqueCities = HashSet<String>()
    private val uniqueDbas = HashSet<String>()
    private val uniqueCids = HashSet<String>()
    private val uniqueMids = HashSet<String>()
    /**
     * Overall status from computeRoleStatus, sent as the status field by modifyUserDetails.
     * Deleting the whole user sets it to USER_STATUS_DEACTIVATE before the details are submitted.
     */
    var roleStatus = ""

    /**
     * Builds a plain-text message about the user and hands it to the system share chooser.
     */
    private fun shareUserInfo() {
        // A non-empty "merchantnameUA" preference wins over "merchantname". If it is empty, the
        // plain merchant name is used.
        var merchantName = AppPreferences().getValue(this, "merchantname")
        val merchantNameUA = AppPreferences().getValue(this, "merchantnameUA")
        if (merchantNameUA != "") {
            merchantName = merchantNameUA
        }
        // "Manager" is appended once even when both manager cards are visible, and "Cashier"
        // follows after a slash. For example, cards L2 and L3 visible gives "Manager/Cashier", and
        // only L3 gives "Cashier".
        val sb = StringBuilder()
        if (binding.cvRoleAddedL1.visibility == View.VISIBLE) {
            sb.append("Manager")
        } else if (binding.cvRoleAddedL2.visibility == View.VISIBLE) {
            sb.append("Manager")
        }
        if (binding.cvRoleAddedL3.visibility == View.VISIBLE) {
            if (sb.length > 0) {
                sb.append("/")
            }
            sb.append("Cashier")
        }
        // Fills the (merchant), (cid) and (manager) placeholders of R.string.send_user_info in
        // that order.
        val userInfoMessage =
            getString(R.string.send_user_info).replace("(merchant)", merchantName).replace("(cid)", "CID")
                .replace("(manager)", sb.toString())
        // ACTION_SEND with a text/plain body. The chooser lets the person pick any app that
        // accepts shared text.
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, userInfoMessage)
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, "Share Info"))
    }

    /**
     * Opens RoleSelectionSheet for one role, or "user" for the whole user. A null role gives a
     * null sheet, so nothing is shown. The listener removes the chosen role by marking all of its
     * terminals deactivated and sending them through modifyUserRole with an empty fromFlag. That
     * empty flag makes the response handler call fetchUserRoles directly rather than wait on the
     * pending flags.
     */
    private fun showRoleChooser(role: String?) {
        val roleSelectionSheet = role?.let {
            RoleSelectionSheet(this, it, object : RoleListener {
                override fun onRoleSelected(role: String) {
                    // The card is hidden and refreshRoleViews runs before the request, so the
                    // screen changes at once whatever the server answers. An S102 answer later
                    // clears manager1Terminals.
                    if (role == "manager1") {
                        binding.cvRoleAddedL1.visibility = View.GONE
                        if (manager1Terminals.size > 0) {
                            for (i in manager1Terminals.indices) {
                                manager1Terminals[i].status = Constants.USER_STATUS_DEACTIVATE
                            }
                        }
                        refreshRoleViews()
                        modifyUserRole(
                            binding.etMobileNumber.text.toString(), role, manager1Terminals, ""
                        )
                    }
                    if (role == "manager2") {
                        binding.cvRoleAddedL2.visibility = View.GONE
                        if (manager2Terminals.size > 0) {
                            for (i in manager2Terminals.indices) {
                                manager2Terminals[i].status = Constants.USER_STATUS_DEACTIVATE
                            }
                        }
                        refreshRoleViews()
                        modifyUserRole(
                            binding.etMobileNumber.text.toString(), role, manager2Terminals, ""
                        )
                    }
                    if (role == "cashier") {
                        binding.cvRoleAddedL3.visibility = View.GONE
                        if (cashierTerminals.size > 0) {
                            for (i in cashierTerminals.indices) {
                                cashierTerminals[i].status = Constants.USER_STATUS_DEACTIVATE
                            }
                        }
                        refreshRoleViews()
                        modifyUserRole(
                            binding.etMobileNumber.text.toString(), role, cashierTerminals, ""
                        )
                    }
                    // Deleting the user hides all three cards and deactivates the terminals of
                    // every role in one modify call with an empty role string. Since no
                    // role-specific branch in modifyUserRole's response handler matches "", no
                    // summary is updated and no list is cleared there.
                    if (role == "user") {
                        binding.cvRoleAddedL1.visibility = View.GONE
                        binding.cvRoleAddedL2.visibility = View.GONE
                        binding.cvRoleAddedL3.visibility = View.GONE
                        if (manager1Terminals.size > 0) {
                            for (i in manager1Terminals.indices) {
                                manager1Terminals[i].status = Constants.USER_STATUS_DEACTIVATE
                            }
                        }
                        if (manager2Terminals.size > 0) {
                            for (i in manager2Terminals.indices) {
                                manager2Terminals[i].status = Constants.USER_STATUS_DEACTIVATE
                            }
                        }
                        if (cashierTerminals.size > 0) {
                            for (i in cashierTerminals.indices) {
                                cashierTerminals[i].status = Constants.USER_STATUS_DEACTIVATE
                            }
                        }
                        refreshRoleViews()
                        // Stored before any request, so the submitUserDetails reached either
                        // directly below or through fetchUserRoles sends the deactivated status.
                        roleStatus = Constants.USER_STATUS_DEACTIVATE
                        val overallList = ArrayList<TerminalLevelModel>()
                        overallList.addAll(manager1Terminals)
                        overallList.addAll(manager2Terminals)
                        overallList.addAll(cashierTerminals)
                        // A user with no terminals in any role has nothing to deactivate. Only the
                        // details request is sent then.
                        if (overallList.isNotEmpty()) {
                            modifyUserRole(
                                binding.etMobileNumber.text.toString(), "", overallList, ""
                            )
                        } else {
                            submitUserDetails()
                        }
                    }
                }
            })
        }
        roleSelectionSheet?.show(supportFragmentManager, "")
    }

    /**
     * Converts the classified TerminalRoleModel lists into TerminalLevelModel lists and sets each
     * role card's visibility and summary counts. Inactive lists are rebuilt only when their source
     * is non-empty; otherwise their earlier content stays. The active role lists follow the same
     * rule, except that an empty source also hides the card and shows zeros.
     */
    private fun populateRoleLists() {
        // Each TerminalLevelModel takes role from roleName, tid from tid and status from
        // roleStatus. The sync methods later compare these role values with the Constants.ROLE_*
        // values.
        if (manager1InactiveList.size > 0) {
            manager1InactiveTerminals.clear()
            for (inactiveTerm in manager1InactiveList) {
                val inactiveTerminalLevelModel = TerminalLevelModel()
                inactiveTerminalLevelModel.role = inactiveTerm.roleName
                inactiveTerminalLevelModel.tid = inactiveTerm.tid
                inactiveTerminalLevelModel.status = inactiveTerm.roleStatus
                manager1InactiveTerminals.add(inactiveTerminalLevelModel)
            }
        }
        if (manager2InactiveList.size > 0) {
            manager2InactiveTerminals.clear()
            for (inactiveTerm in manager2InactiveList) {
                val inactiveTerminalLevelModel = TerminalLevelModel()
                inactiveTerminalLevelModel.role = inactiveTerm.roleName
                inactiveTerminalLevelModel.tid = inactiveTerm.tid
                inactiveTerminalLevelModel.status = inactiveTerm.roleStatus
                manager2InactiveTerminals.add(inactiveTerminalLevelModel)
            }
        }
        if (cashierInactiveList.size > 0) {
            cashierInactiveTerminals.clear()
            for (inactiveTerm in cashierInactiveList) {
                val inactiveTerminalLevelModel = TerminalLevelModel()
                inactiveTerminalLevelModel.role = inactiveTerm.roleName
                inactiveTerminalLevelModel.tid = inactiveTerm.tid
                inactiveTerminalLevelModel.status = inactiveTerm.roleStatus
                cashierInactiveTerminals.add(inactiveTerminalLevelModel)
            }
        }

        // A role with at least one non-deactivated terminal gets its card shown and its counts
        // computed from the location tree by buildTerminalSummary.
        if (manager1ActiveList.size > 0) { //active
            binding.cvRoleAddedL1.visibility = View.VISIBLE
            manager1Terminals.clear()
            for (activeTerm in manager1ActiveList) {
                val activeTerminalLevelModel = TerminalLevelModel()
                activeTerminalLevelModel.role = activeTerm.roleName
                activeTerminalLevelModel.tid = activeTerm.tid
                activeTerminalLevelModel.status = activeTerm.roleStatus
                manager1Terminals.add(activeTerminalLevelModel)
            }
            updateManager1Summary(manager1Terminals, true)
        } else {
            binding.cvRoleAddedL1.visibility = View.GONE
            updateManager1Summary(manager1Terminals, false)
        }
        if (manager2ActiveList.size > 0) { //active
            binding.cvRoleAddedL2.visibility = View.VISIBLE
            manager2Terminals.clear()
            for (activeTerm in manager2ActiveList) {
                val activeTerminalLevelModel = TerminalLevelModel()
                activeTerminalLevelModel.role = activeTerm.roleName
                activeTerminalLevelModel.tid = activeTerm.tid
                activeTerminalLevelModel.status = activeTerm.roleStatus
                manager2Terminals.add(activeTerminalLevelModel)
            }
            updateManager2Summary(manager2Terminals, true)
        } else {
            binding.cvRoleAddedL2.visibility = View.GONE
            updateManager2Summary(manager2Terminals, false)
        }
        if (cashierActiveList.size > 0) { //active
            binding.cvRoleAddedL3.visibility = View.VISIBLE
            cashierTerminals.clear()
            for (activeTerm in cashierActiveList) {
                val activeTerminalLevelModel = TerminalLevelModel()
                activeTerminalLevelModel.role = activeTerm.roleName
                activeTerminalLevelModel.tid = activeTerm.tid
                activeTerminalLevelModel.status = activeTerm.roleStatus
                cashierTerminals.add(activeTerminalLevelModel)
            }
            showCashierSummary(cashierTerminals, true)
        } else {
            binding.cvRoleAddedL3.visibility = View.GONE
            showCashierSummary(cashierTerminals, false)
        }
    }

    /**
     * Opens LocationSelectionSheet for a role. A null or empty role does nothing. The sheet works
     * on a Gson deep copy of userAccessCidLevel, so the activity's tree changes only when
     * onLocationSelected runs.
     */
    private fun showLocationChooser(role: String?) {
        if (!TextUtils.isEmpty(role)) {
            showDba = role == Constants.ROLE_CASHIER
            val gson = Gson()
            // Deep copy through Gson so the sheet works on its own list
            val strElement = gson.toJson(userAccessCidLevel)
            val typeT = object : TypeToken<ArrayList<CidLevelModel>>() {}.type
            val userAccessCidLevelTemp = gson.fromJson<ArrayList<CidLevelModel>>(strElement, typeT)
            // The sheet gets the copied tree, the listener, showDba and the level type from
            // roleToLevelType, so an unknown role is passed as level 0.
            val locationSheet = LocationSelectionSheet(userAccessCidLevelTemp, object : LocationSelectionListener {
                override fun onLocationSelected(
                    cidModel: CidLevelModel,
                    dbaModel: List<DbaLevelModel>,
                    cityModel: List<CityLevelModel>,
                    midModel: List<MidLevelModel>,
                    terminalModel: List<TerminalLevelModel>
                ) {
                    // The copy the sheet edited is serialized again and becomes the activity's
                    // tree. Later sheets then open with this selection already marked, and the
                    // sheet's own copy stays separate from the stored one.
                    val gson1 = Gson()
                    val strElement = gson1.toJson(userAccessCidLevelTemp)
                    val typeT = object : TypeToken<ArrayList<CidLevelModel>>() {}.type
                    userAccessCidLevel = gson1.fromJson<ArrayList<CidLevelModel>>(strElement, typeT)
                    // LinkedHashSet drops repeated terminals while keeping first-seen order. What
                    // counts as a repeat follows TerminalLevelModel's equals.
                    val hashSet = LinkedHashSet(terminalModel)
                    AppLogger.logDebug("allSelectedData: ", "hashSet : " + hashSet.size)
                    for (i in terminalModel.indices) {
                        AppLogger.logDebug(
                            "allSelectedData: ", "terminalModel : " + terminalModel[i].tid
                        )
                    }
                    val distinctTerminals = ArrayList(hashSet)
                    for (i in distinctTerminals.indices) {
                        AppLogger.logDebug(
                            "allSelectedData: ", "hashSet : " + distinctTerminals[i].tid
                        )
                    }
                    AppLogger.logDebug("allSelectedData: ", "Size of cid : " + cidModel.cidName)
                    AppLogger.logDebug("allSelectedData: ", "Size of dba : " + dbaModel.size)
                    AppLogger.logDebug("allSelectedData: ", "Size of city : " + cityModel.size)
                    AppLogger.logDebug("allSelectedData: ", "Size of mid : " + midModel.size)
                    AppLogger.logDebug(
                        "allSelectedData: ", "Size of terminal : " + terminalModel.size
                    )
                    AppLogger.logDebug(
                        "allSelectedData: ",
                        "Size of terminal after hashset: " + distinctTerminals.size
                    )
                    // The role's card is shown before syncing, so refreshRoleViews below enables
                    // submit and the add-more link reflects the new role.
                    if (role == "manager1") {
                        binding.cvRoleAddedL1.visibility = View.VISIBLE
                    }
                    if (role == "manager2") {
                        binding.cvRoleAddedL2.visibility = View.VISIBLE
                    }
                    if (role == "cashier") {
                        binding.cvRoleAddedL3.visibility = View.VISIBLE
                    }
                    refreshRoleViews()
                    // Hands over the de-duplicated terminals, not the raw terminalModel list, so a
                    // tid picked twice is diffed and sent once.
                    dispatchRoleLocations(role, cidModel, dbaModel, cityModel, midModel, distinctTerminals)
                }
            }, showDba, roleToLevelType(role))
            locationSheet.show(
                supportFragmentManager, "locationBottomSheet"
            )
        }
    }

    /**
     * Opens RoleOptionsSheet. Each flag says whether that role may be offered. Choosing a role
     * only opens the location chooser; nothing is sent until locations are confirmed there.
     */
    private fun showRoleOptions(
        manager1Allowed: Boolean, manager2Allowed: Boolean, cashierAllowed: Boolean
    ) {
        RoleOptionsSheet(this,
            object : RoleOptionsListener {
                override fun onRoleSelected(role: String) {
                    showLocationChooser(role)
                }
            },
            manager1Allowed,
            manager2Allowed,
            cashierAllowed
        ).show(supportFragmentManager, "")
    }

    /**
     * Marks, in userAccessCidLevel, every terminal the user holds a role on. It sets the selected
     * flags on the terminal, its MID and its city. For entries that are not deactivated, it also
     * sets the level and the per-role flag. Every terminal is compared against every tidList
     * entry, so the cost is terminals × entries.
     */
    private fun markSelectedTerminals() {
        for (i in userAccessCidLevel.indices) {
            val cidModel = userAccessCidLevel[i]
            for (j in cidModel.dbaLevelModels.indices) {
                val dbaModel = cidModel.dbaLevelModels[j]
                for (k in dbaModel.cityLevelList.indices) {
                    val cityModel = dbaModel.cityLevelList[k]
                    for (l in cityModel.midLevelModels.indices) {
                        val midModel = cityModel.midLevelModels[l]
                        for (n in midModel.terminalLevelModels.indices) {
                            val terminalLevelModel = midModel.terminalLevelModels[n]
                            val terminalTid = terminalLevelModel.tid
                            // Several entries can share one tid, one per role. Each match writes
                            // level, so the last matching entry wins while the role flags add up.
                            // Example: T1 as an active cashier, then as an active manager1, leaves
                            // level LEVEL_MANAGER1 with both cashierSelected and manager1Selected
                            // true.
                            for (i1 in model.tidList.indices) {
                                val listObject = model.tidList[i1]
                                // Entries whose status is "Deactivate", in any letter case, are
                                // skipped entirely, so a deactivated terminal is neither selected
                                // nor given a level.
                                if (listObject.roleStatus.equals("Deactivate", true)) {
                                    continue
                                }
                                val assignedTid = listObject.tid
                                if (terminalTid == assignedTid) {
                                    cityModel.selected = true
                                    midModel.selected = true
                                    terminalLevelModel.status = listObject.roleStatus
                                    terminalLevelModel.selected = true
                                    if (listObject.roleName
                                        == Constants.ROLE_CID
                                    ) {
                                        // A second check, case-sensitive against
                                        // Constants.USER_STATUS_DEACTIVATE, gates the level and
                                        // per-role flags. The selected flags and status above are
                                        // already set by then.
                                        if (!listObject.roleStatus.equals(Constants.USER_STATUS_DEACTIVATE)) {
                                            terminalLevelModel.level = Constants.LEVEL_CID
                                            midModel.level = Constants.LEVEL_CID
                                            midModel.cidSelected = true
                                            cityModel.cidSelected = true
                                        }
                                    }
                                    if (listObject.roleName
                                        == Constants.ROLE_MANAGER1
                                    ) {
                                        if (!listObject.roleStatus.equals(Constants.USER_STATUS_DEACTIVATE)) {
                                            terminalLevelModel.level = Constants.LEVEL_MANAGER1
                                            midModel.level = Constants.LEVEL_MANAGER1
                                            midModel.manager1Selected = true
                                            cityModel.manager1Selected = true
                                        }
                                    }
                                    if (listObject.roleName
                                        == Constants.ROLE_MANAGER2
                                    ) {
                                        if (!listObject.roleStatus.equals(Constants.USER_STATUS_DEACTIVATE)) {
                                            terminalLevelModel.level = Constants.LEVEL_MANAGER2
                                            midModel.level = Constants.LEVEL_MANAGER2
                                            midModel.manager2Selected = true
                                            cityModel.manager2Selected = true
                                        }
                                    }
                                    if (listObject.roleName
                                        == Constants.ROLE_CASHIER
                                    ) {
                                        if (!listObject.roleStatus.equals(Constants.USER_STATUS_DEACTIVATE)) {
                                            terminalLevelModel.level = Constants.LEVEL_CASHIER
                                            midModel.level = Constants.LEVEL_CASHIER
                                            midModel.cashierSelected = true
                                            cityModel.cashierSelected = true
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends an add-role request granting role on newTerminalList for the user whose mobile number
     * is merchantPerson. It then updates the card from the answer and, depending on fromFlag,
     * reloads roles now or once all pending batches finish. Only "manager1", "manager2" and
     * "cashier" produce items; any other role sends an empty item list.
     */
    private fun addUserRole(
        merchantPerson: String, role: String, newTerminalList: List<TerminalLevelModel>, fromFlag: String
    ) {
        // The no-network branch shows an alert and sends nothing. The caller's pendingAdd flag
        // stays set in that case.
        if (AppUtils.isNetworkAvailable(this)) {
            // Ensure public key is available before making the request
            if ( ApiConfig.publicKey == null ) {
                // Without a public key, the key is fetched first and this call is repeated only
                // when the answer equals ApiConfig.keyFetchedResponse. Any other answer ends the
                // flow silently.
                roleViewModel.fetchPublicKey(this)
                    .observe(this) { response: String? ->
                        if (response == ApiConfig.keyFetchedResponse) {
                            addUserRole(merchantPerson, role, newTerminalList, fromFlag)
                        }
                    }
            } else {
                try {
                    // The snapshot is cleared so items from a previous call are not sent again.
                    newRoleTerminals.clear()
                    val roleItems = ArrayList<AddRoleItem>()
                    if (role == "manager1") {
                        for (i in newTerminalList.indices) {
                            // The role is written into the caller's own list entries before they
                            // are copied. syncCashierTerminals and the manager sync methods keep
                            // those same objects in their role lists, so those lists carry the new
                            // role too.
                            newTerminalList[i].role = "manager1"
                            val terminalLevelModel = newTerminalList[i]
                            // Copies the six constructor fields into a new model, so later changes
                            // to the caller's entries cannot alter what this request sends.
                            val newTerminalLevelModel = TerminalLevelModel(
                                terminalLevelModel.id,
                                terminalLevelModel.role,
                                terminalLevelModel.tid,
                                terminalLevelModel.status,
                                terminalLevelModel.terminalName,
                                terminalLevelModel.type
                            )
                            newRoleTerminals.add(newTerminalLevelModel)
                            AppLogger.logDebug(
                                TAG, "ALL_TERMINALS:manager1:" + newTerminalLevelModel.role
                            )
                        }
                    }
                    if (role == "manager2") {
                        for (i in newTerminalList.indices) {
                            newTerminalList[i].role = "manager2"
                            val terminalLevelModel = newTerminalList[i]
                            val newTerminalLevelModel = TerminalLevelModel(
                                terminalLevelModel.id,
                                terminalLevelModel.role,
                                terminalLevelModel.tid,
                                terminalLevelModel.status,
                                terminalLevelModel.terminalName,
                                terminalLevelModel.type
                            )
                            newRoleTerminals.add(newTerminalLevelModel)
                            AppLogger.logDebug(
                                TAG, "ALL_TERMINALS:manager2:" + newTerminalLevelModel.role
                            )
                        }
                    }
                    if (role == "cashier") {
                        for (i in newTerminalList.indices) {
                            newTerminalList[i].role = "cashier"
                            val terminalLevelModel = newTerminalList[i]
                            val newTerminalLevelModel = TerminalLevelModel(
                                terminalLevelModel.id,
                                terminalLevelModel.role,
                                terminalLevelModel.tid,
                                terminalLevelModel.status,
                                terminalLevelModel.terminalName,
                                terminalLevelModel.type
                            )
                            newRoleTerminals.add(newTerminalLevelModel)
                            AppLogger.logDebug(
                                TAG, "ALL_TERMINALS:cashier:" + newTerminalLevelModel.role
                            )
                        }
                    }
                    for (i in newRoleTerminals.indices) {
                        val terminalLevelModel = newRoleTerminals[i]
                        AppLogger.logDebug(TAG, "ALL_TERMINALS_ALL::" + terminalLevelModel.role)
                        roleItems.add(AddRoleItem(terminalLevelModel.role, terminalLevelModel.tid))
                    }
                    // The request is turned into JSON through Gson and then parsed into a
                    // JSONObject, because addRole takes a JSONObject.
                    val request = AddRoleRequest(merchantPerson, roleItems)
                    val json = gson.toJson(request)
                    AppLogger.logDebug(TAG, "Modify_ROLE_REQUEST:json:$json")
                    val jsonObject = JSONObject(json)

                    // Each call, including every retry, adds a new observer on the LiveData that
                    // addRole returns.
                    userAccessViewModel.addRole(this, jsonObject)
                        .observe(this) { response: String ->
                            if (response == "SessionExpired") {
                                // "SessionExpired" ends the flow without clearing pendingAdd and
                                // without any refresh.
                                onSessionExpired()
                            } else if (response == "E105") {
                                // "E105" repeats the whole call with the same arguments,
                                // rebuilding the items. pendingAdd stays set until the repeat
                                // answers.
                                addUserRole(
                                    merchantPerson, role, newTerminalList, fromFlag
                                )
                            } else {
                                // Non-JSON bodies skip status handling but still reach the refresh
                                // step below.
                                if (AppUtils.isValidJsonResponse(response)) {
                                    try {
                                        val mainObj = JSONObject(response)
                                        val mainResponse = RoleResponse()
                                        val listSuccessTids = java.util.ArrayList<String>()

                                        // getString throws when a key is missing. The
                                        // JSONException is caught below, which skips the status
                                        // handling but not the refresh below.
                                        mainResponse.status = mainObj.getString("status")
                                        mainResponse.respMessage = mainObj.getString("respMessage")
                                        mainResponse.statusCode = mainObj.getString("statusCode")
                                        // "successtid" is an optional array of tid strings.
                                        // "failedtid" is an object whose keys are the failed tids;
                                        // its values are not read.
                                        if (mainObj.has("successtid")) {
                                            val jsonArray = mainObj.getJSONArray("successtid")
                                            val iSize = jsonArray.length()
                                            var i = 0
                                            while (i < iSize) {
                                                val item = jsonArray.getString(i)
                                                listSuccessTids.add(item)
                                                i += 1
                                            }
                                            mainResponse.successtid = listSuccessTids
                                        }
                                        if (mainObj.has("failedtid")) {
                                            val failedObj = mainObj.getJSONObject("failedtid")
                                            val keys = failedObj.keys()
                                            val failedList =
                                                java.util.ArrayList<FailedTidItem>()
                                            while (keys.hasNext()) {
                                                val key = keys.next()
                                                val failedTidItem = FailedTidItem()
                                                failedTidItem.tid = key
                                                failedList.add(failedTidItem)
                                            }
                                            mainResponse.failedTids = failedList
                                        }
                                        AppLogger.logInfo(
                                            "ADD_USER_ROLE--mainResponse", gson.toJson(mainResponse)
                                        )
                                        // S101 recounts the card from the tids that succeeded and
                                        // sets the button back to R.string.save, so the next click
                                        // submits details instead of finishing. S102 empties the
                                        // role's list. Every other status only shows respMessage.
                                        if (mainResponse.status == "S101") {
                                            updateRoleSummaries(role, mainResponse.successtid)
                                            binding.btnSubmit.text =
                                                getString(R.string.save)
                                        } else if (mainResponse.status == "S102") {
                                            // Unlike modifyUserRole's S102 branch, the card's
                                            // visibility is not changed here. refreshRoleViews
                                            // therefore sees the same card state as before.
                                            if (role == "manager1") {
                                                manager1Terminals.clear()
                                                refreshRoleViews()
                                            }
                                            if (role == "manager2") {
                                                manager2Terminals.clear()
                                                refreshRoleViews()
                                            }
                                            if (role == "cashier") {
                                                cashierTerminals.clear()
                                                refreshRoleViews()
                                            }
                                            AppUtils.showAlert(this, "", mainResponse.respMessage)
                                        } else if (mainResponse.status == "S111") {
                                            AppUtils.showAlert(this, "", mainResponse.respMessage)
                                        } else if (mainResponse.status == "E101") {
                                            AppUtils.showAlert(this, "", mainResponse.respMessage)
                                        } else {
                                            AppUtils.showAlert(this, "", mainResponse.respMessage)
                                        }
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                } else {
                                    // Non-JSON bodies are shown as they are in the error dialog.
                                    AppLogger.logDebug(TAG, "ADD_ROLE_REQUEST:response:$response")
                                    showErrorDialog(
                                        this,
                                        "",
                                        response
                                    )
                                }
                                // Whatever the answer, "added" clears pendingAdd and waits for the
                                // other batches to finish. Any other fromFlag refreshes right away.
                                if (fromFlag == "added") {
                                    // Cleared before the check, so the last batch to answer
                                    // triggers the reload whatever order the answers arrive in.
                                    pendingAdd = false
                                    fetchUserRolesIfIdle(true)
                                } else {
                                    fetchUserRoles()
                                }
                            }
                        }
                } catch (e: Exception) {
                    // Covers failures while building the request, such as Gson output JSONObject
                    // cannot parse. They are only logged, and no pending flag is cleared.
                    AppLogger.logDebug(TAG, "response:$e")
                }
            }
        } else {
            // Uses showAlert here, while modifyUserRole and modifyUserDetails use showErrorDialog
            // for the same case.
            AppUtils.showAlert(
                activity,
                "",
                getString(R.string.no_internet_connection_n_please_try_again_later)
            )
        }
    }

    /**
     * Sends a modify-role request with one (role, tid, status) item per terminal. The status comes
     * from each caller's model, for example USER_STATUS_DEACTIVATE for removals or the reactivated
     * status chosen by the sync methods. The answer updates the card and then clears the pending
     * flag named by fromFlag or reloads roles at once.
     */
    private fun modifyUserRole(
        merchantPerson: String, role: String, tidModel: List<TerminalLevelModel>, fromFlag: String
    ) {
        // Without a network only the error dialog is shown. A pending flag set by the caller is
        // left set.
        if (AppUtils.isNetworkAvailable(this)) {
            // Ensure public key is available before making the request
            if (ApiConfig.publicKey == null) {
                // Same key-first pattern as addUserRole: the call repeats once the key fetch
                // reports success, and is otherwise dropped.
                roleViewModel.fetchPublicKey(this).observe(this) { response: String? ->
                    if (response == ApiConfig.keyFetchedResponse) {
                        modifyUserRole(merchantPerson, role, tidModel, fromFlag)
                    }
                }
            } else {
                try {
                    // Items are built straight from the caller's models, with no copy. Unlike
                    // addUserRole, the role field is sent as it stands.
                    val roleItems: MutableList<ModifyRoleItem> = java.util.ArrayList()
                    for (i in tidModel.indices) {
                        val terminalLevelModel = tidModel[i]
                        roleItems.add(
                            ModifyRoleItem(
                                terminalLevelModel.role,
                                terminalLevelModel.tid,
                                terminalLevelModel.status
                            )
                        )
                    }
                    // ModifyRoleRequest goes through Gson to a JSONObject, the form that
                    // modifyRole accepts.
                    val roleRequest = ModifyRoleRequest(merchantPerson, roleItems)
                    val json = gson.toJson(roleRequest)
                    val jsonObject = JSONObject(json)
                    userAccessViewModel.modifyRole(this, jsonObject)
                        .observe(this) { response: String ->
                            AppLogger.logDebug(TAG, "modifyRole:response:$response")
                            // Set on every answer, including "E105" and "SessionExpired". Until
                            // something changes the text back, a click on submit finishes the
                            // screen.
                            binding.btnSubmit.text = getString(R.string.saved)
                            // The retry reuses tidModel as it is now. Any change made to those
                            // objects since the first send goes out in the retry.
                            if (response == "E105") {
                                modifyUserRole(
                                    merchantPerson, role, tidModel, fromFlag
                                )
                            } else if (response == "SessionExpired") {
                                onSessionExpired()
                            } else {
                                // A body that is not JSON is shown in an error dialog and still
                                // reaches the fromFlag step below.
                                if (AppUtils.isValidJsonResponse(response)) {
                                    try {
                                        val mainObj = JSONObject(response)
                                        val mainResponse = RoleResponse()
                                        val listSuccessTids = java.util.ArrayList<String>()
                                        mainResponse.status = mainObj.getString("status")
                                        mainResponse.respMessage = mainObj.getString("respMessage")
                                        mainResponse.statusCode = mainObj.getString("statusCode")
                                        if (mainObj.has("successtid")) {
                                            val jsonArray = mainObj.getJSONArray("successtid")
                                            val iSize = jsonArray.length()
                                            var i = 0
                                            while (i < iSize) {
                                                val item = jsonArray.getString(i)
                                                listSuccessTids.add(item)
                                                i += 1
                                            }
                                            mainResponse.successtid = listSuccessTids
                                        }
                                        if (mainObj.has("failedtid")) {
                                            val failedObj = mainObj.getJSONObject("failedtid")
                                            val keys = failedObj.keys()
                                            val failedList =
                                                java.util.ArrayList<FailedTidItem>()
                                            while (keys.hasNext()) {
                                                val key = keys.next()
                                                val failedTidItem = FailedTidItem()
                                                failedTidItem.tid = key
                                                failedList.add(failedTidItem)
                                            }
                                            mainResponse.failedTids = failedList
                                        }
                                        AppLogger.logInfo(
                                            "ADD_USER_ROLE--mainResponse", gson.toJson(mainResponse)
                                        )
                                        // S101 recounts from successful tids and enables submit.
                                        // S111 recounts from successful tids and shows
                                        // respMessage. S102 clears the role's list and hides its
                                        // card. E101 and other statuses only show respMessage.
                                        if (mainResponse.status == "S101") {
                                            updateRoleSummaries(role, mainResponse.successtid)
                                            binding.btnSubmit.text =
                                                getString(R.string.saved)
                                            setSubmitEnabled(true)
                                        } else if (mainResponse.status == "S102") {
                                            // Hiding the card before refreshRoleViews lets the
                                            // add-role card or add-more link come back for this
                                            // role.
                                            if (role == "manager1") {
                                                manager1Terminals.clear()
                                                binding.cvRoleAddedL1.visibility =
                                                    View.GONE
                                                refreshRoleViews()
                                            }
                                            if (role == "manager2") {
                                                manager2Terminals.clear()
                                                binding.cvRoleAddedL2.visibility =
                                                    View.GONE
                                                refreshRoleViews()
                                            }
                                            if (role == "cashier") {
                                                cashierTerminals.clear()
                                                binding.cvRoleAddedL3.visibility =
                                                    View.GONE
                                                refreshRoleViews()
                                            }
                                            AppUtils.showAlert(this, "", mainResponse.respMessage)
                                        } else if (mainResponse.status == "S111") {
                                            updateRoleSummaries(role, mainResponse.successtid)
                                            AppUtils.showAlert(this, "", mainResponse.respMessage)
                                        } else if (mainResponse.status == "E101") {
                                            AppUtils.showAlert(this, "", mainResponse.respMessage)
                                        } else {
                                            AppUtils.showAlert(this, "", mainResponse.respMessage)
                                        }
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                } else {
                                    showErrorDialog(
                                        this,
                                        "",
                                        response
                                    )
                                }
                                // This runs after every response but "SessionExpired" and "E105",
                                // whose repeat request is still in flight.
                                if (fromFlag == "deactivate") {
                                    // Only fromFlag values "deactivate" and "modify" clear a flag.
                                    // "" and any other value reload roles immediately without
                                    // looking at pending work.
                                    pendingDeactivate = false
                                    fetchUserRolesIfIdle(true)
                                } else if (fromFlag == "modify") {
                                    pendingModify = false
                                    fetchUserRolesIfIdle(true)
                                } else {
                                    fetchUserRoles()
                                }
                            }
                        }
                } catch (e: Exception) {
                    AppLogger.logDebug(TAG, "modifyRole:response:$e")
                }
            }
        } else {
            // The no-network path sends nothing and clears no flag.
            showErrorDialog(
                activity,
                "",
                getString(R.string.no_internet_connection_n_please_try_again_later)
            )
        }
    }

    /**
     * Sends the user's name, email and status for the given mobile number. On a JSON answer it
     * shows respMessage as a message, sets the button to R.string.saved and enables submit. A body
     * that is not JSON is logged and otherwise ignored. The answer's status field is read but not
     * acted on.
     */
    private fun modifyUserDetails(
        fullname: String, mobileNumber: String, email: String, status: String
    ) {
        if (AppUtils.isNetworkAvailable(this)) {
            // Ensure public key is available before making the request
            if ( ApiConfig.publicKey == null ) {
                // The call repeats once the key fetch reports success, and stops otherwise.
                roleViewModel.fetchPublicKey(this)
                    .observe(this) { response: String? ->
                        if (response == ApiConfig.keyFetchedResponse) {
                            modifyUserDetails(fullname, mobileNumber, email, status)
                        }
                    }
            } else {
                try {
                    // The arguments go to modifyUser in the order mobile, name, email, status,
                    // which differs from this method's parameter order.
                    userAccessViewModel.modifyUser(this, mobileNumber, fullname, email, status)
                        .observe(this) { response: String ->
                            AppLogger.logDebug(TAG, "callApiModifyUser:response:$response")
                            if (response == "SessionExpired") {
                                onSessionExpired()
                            } else if (response == "E105") {
                                modifyUserDetails(
                                    fullname, mobileNumber, email, status
                                )
                            } else {
                                // A missing "status", "respMessage" or "statusCode" throws
                                // JSONException, which is caught and printed. The button then
                                // keeps its text and state.
                                if (AppUtils.isValidJsonResponse(response)) {
                                    try {
                                        val mainObj = JSONObject(response)
                                        val mainResponse = RoleResponse()
                                        mainResponse.status = mainObj.getString("status")
                                        mainResponse.respMessage = mainObj.getString("respMessage")
                                        mainResponse.statusCode = mainObj.getString("statusCode")
                                        AppUtils.showMessage(this, mainResponse.respMessage)
                                        binding.btnSubmit.text =
                                            getString(R.string.saved)
                                        setSubmitEnabled(true)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                } catch (e: Exception) {
                    AppLogger.logDebug(TAG, "response:$e")
                }
            }
        } else {
            showErrorDialog(
                activity,
                "",
                getString(R.string.no_internet_connection_n_please_try_again_later)
            )
        }
    }

    /**
     * Changes only the enabled state, background and text colour. The caller sets the button text
     * separately, and the click handler in onCreate reads that text.
     */
    private fun setSubmitEnabled(enabled: Boolean) {
        if (enabled) {
            binding.btnSubmit.setEnabled(true)
            binding.btnSubmit.setBackgroundResource(R.drawable.button_active)
            binding.btnSubmit.setTextColor(getColor(R.color.white))
        } else {
            binding.btnSubmit.setEnabled(false)
            binding.btnSubmit.setBackgroundResource(R.drawable.button_inactive)
            binding.btnSubmit.setTextColor(getColor(R.color.white50))
        }
    }

    /**
     * Diffs the cashier terminals picked in the location sheet against every terminal the user
     * already has, in any role and active or not. It sends up to three requests: deactivate, add
     * and modify. Then it rebuilds cashierTerminals from those three groups. Example: cashier
     * holds T1 and T2, manager1 holds T3, and the pick is T2, T3, T4. The result is deactivate T1,
     * add T4, and modify T2 and T3.
     */
    private fun syncCashierTerminals(terminalData: List<TerminalLevelModel>) {
        val listDeactivated = ArrayList<TerminalLevelModel>()
        val listNewlyAdded = ArrayList<TerminalLevelModel>()
        val listRemaining = ArrayList<TerminalLevelModel>()
        // Union of all six role lists. A tid may appear more than once here, for example once as
        // active and once as inactive.
        val copyList = ArrayList<TerminalLevelModel>()
        copyList.addAll(manager1Terminals)
        copyList.addAll(manager2Terminals)
        copyList.addAll(cashierTerminals)
        copyList.addAll(manager1InactiveTerminals)
        copyList.addAll(manager2InactiveTerminals)
        copyList.addAll(cashierInactiveTerminals)
        AppLogger.logDebug("ARRAYLIST", " copyList :" + copyList.size)
        AppLogger.logDebug("ARRAYLIST", " tidModel:" + terminalData.size)

        for (item in copyList) {
            AppLogger.logInfo("ARRAYLIST", " copyList:" + item.tid + " " + item.role + " " + item.status)
        }

        for (check in terminalData) {
            AppLogger.logInfo("ARRAYLIST", " tidModel:" + check.tid + " " + check.role + " " + check.status)
        }



        // Only entries whose role equals Constants.ROLE_CASHIER can be deactivated here. A cashier
        // entry whose tid is absent from the pick counts as removed.
        if (copyList.size > 0) {
            for (item in copyList) {
                if (item.role == Constants.ROLE_CASHIER) {
                    var found = false
                    for (check in terminalData) {
                        found = (item.tid == check.tid)
                        if (found) {
                            break
                        }
                    }
                    // The inner loop stops at the first equal tid, so found is true exactly when
                    // some picked terminal has this tid.
                    if (!found) {
                        listDeactivated.add(item)
                    }
                }
            }
        }

        if (listDeactivated.size > 0) {
            for (i in listDeactivated.indices) {
                // Status is changed on the list's own objects. Since they come from the role
                // lists, those lists see the deactivated status too.
                listDeactivated[i].status = Constants.USER_STATUS_DEACTIVATE
                AppLogger.logDebug(
                    "ARRAYLIST",
                    " listExcludedFromCopy:" + listDeactivated[i].tid + "," + listDeactivated[i].status
                )
            }
            // The flag is set before the request, so a fast answer to another batch cannot trigger
            // the reload early.
            pendingDeactivate = true
            modifyUserRole(binding.etMobileNumber.text.toString(), "cashier", listDeactivated, "deactivate")
        }

        // A picked tid that appears nowhere in copyList, under any role, is new. A tid held under
        // another role is not new, so it goes to the modify batch below.
        if (terminalData.isNotEmpty()) {
            for (item in terminalData) {
                var exists = false
                for (check in copyList) {
                    exists = (item.tid == check.tid)
                    if (exists) {
                        break
                    }
                }
                if (!exists) {
                    listNewlyAdded.add(item)
                }
            }
            if (listNewlyAdded.isNotEmpty()) {
                for (i in listNewlyAdded.indices) {
                    listNewlyAdded[i].role = "cashier"
                    AppLogger.logDebug(
                        "ARRAYLIST",
                        " listNewlyAdded:" + listNewlyAdded[i].tid + "," + listNewlyAdded[i].status
                    )
                }
                // Sent with fromFlag "added", so addUserRole clears pendingAdd and waits for the
                // other batches.
                pendingAdd = true
                addUserRole(binding.etMobileNumber.text.toString(), "cashier", listNewlyAdded, "added")
            }
        }

        // Picked terminals whose tid already exists under any role form the modify batch. Together
        // with the new ones they account for every picked terminal.
        for (item in terminalData) {
            var exists = false
            for (check in copyList) {
                exists = (item.tid == check.tid)
                if (exists) {
                    break
                }
            }
            if (exists) {
                listRemaining.add(item)
            }
        }

        if (listRemaining.isNotEmpty()) {
            for (i in listRemaining.indices) {
                // Searches model.tidList for the first entry with the same tid. If no entry
                // matches, the picked terminal keeps the role and status it came with from the
                // sheet.
                val size: Int = model.tidList.size
                var j = 0
                while (j < size) {
                    if (listRemaining[i].tid != model.tidList[j].tid) {
                        j++
                        continue
                    }
                    AppLogger.logDebug(
                        "ARRAYLIST", " " + listRemaining[i].tid + "," + listRemaining[i].type
                    )
                    // Only a terminal whose type is LEVEL_CASHIER gets the cashier role here. A
                    // deactivated cashier entry becomes USER_STATUS_ACTIVE, so re-picking it
                    // reactivates it. Other types keep their role and take the entry's current
                    // status.
                    if (listRemaining[i].type == Constants.LEVEL_CASHIER) {
                        listRemaining[i].role = "cashier"
                        if (model.tidList[j].roleStatus == Constants.USER_STATUS_DEACTIVATE) {
                            listRemaining[i].status = Constants.USER_STATUS_ACTIVE
                        } else {
                            listRemaining[i].status = model.tidList[j].roleStatus
                        }
                    } else {
                        listRemaining[i].status = model.tidList[j].roleStatus
                    }
                    break
                }
                AppLogger.logDebug(
                    "ARRAYLIST",
                    " listRemaining:" + listRemaining[i].tid + "," + listRemaining[i].status
                )
            }
            // Sent with fromFlag "modify", so the reload waits for this batch as well.
            pendingModify = true
            modifyUserRole(binding.etMobileNumber.text.toString(), "cashier", listRemaining, "modify")
        }

        // The new cashier list is deactivated + new + remaining. Deactivated entries stay in the
        // list, and populateRoleLists decides later what the card shows.
        cashierTerminals.clear()
        cashierTerminals.addAll(listDeactivated)
        cashierTerminals.addAll(listNewlyAdded)
        cashierTerminals.addAll(listRemaining)
        if (cashierTerminals.isEmpty()) {
            cashierTerminals.addAll(terminalData)
        }
        // Marks the screen as saved right away. The request answers may change the text later.
        binding.btnSubmit.text = getString(R.string.saved)
    }

    /**
     * Same three-way diff as syncCashierTerminals, applied to manager1. Only entries whose role
     * equals Constants.ROLE_MANAGER1 can be deactivated, and picked terminals of type
     * LEVEL_MANAGER1 get the manager1 role and are reactivated if deactivated.
     */
    private fun syncManager1Terminals(terminalData: List<TerminalLevelModel>) {
        val listDeactivated = java.util.ArrayList<TerminalLevelModel>()
        val listNewlyAdded = java.util.ArrayList<TerminalLevelModel>()
        val listRemaining = java.util.ArrayList<TerminalLevelModel>()
        val copyList = java.util.ArrayList<TerminalLevelModel>()
        // Includes the other roles' lists, so a tid picked for manager1 that is already a cashier
        // is modified rather than added. Example: cashier holds T5 and the pick is T5. T5 goes to
        // the modify batch; unless its type is LEVEL_MANAGER1, it keeps its role and the cashier
        // entry's status.
        copyList.addAll(manager1Terminals)
        copyList.addAll(manager2Terminals)
        copyList.addAll(cashierTerminals)
        copyList.addAll(manager1InactiveTerminals)
        copyList.addAll(manager2InactiveTerminals)
        copyList.addAll(cashierInactiveTerminals)
        AppLogger.logDebug("ARRAYLIST", " copyList:" + copyList.size)
        AppLogger.logDebug("ARRAYLIST", " tidModel:" + terminalData.size)

        for (item in copyList) {
            AppLogger.logInfo("ARRAYLIST", " copyList:" + item.tid + " " + item.role + " " + item.status)
        }

        for (check in terminalData) {
            AppLogger.logInfo("ARRAYLIST", " tidModel:" + check.tid + " " + check.role + " " + check.status)
        }



        // Example: manager1 holds T1 and T2 and the pick is T2. T1 has no match in the pick, gets
        // USER_STATUS_DEACTIVATE and is sent alone with fromFlag "deactivate".
        if (copyList.size > 0) {
            for (item in copyList) {
                if (item.role == Constants.ROLE_MANAGER1) {
                    var found = false
                    for (check in terminalData) {
                        AppLogger.logDebug(
                            "ARRAYLIST", "item.tid" + item.tid + "  check.tid:" + check.tid
                        )
                        found = (item.tid == check.tid)
                        if (found) {
                            break
                        }
                    }
                    if (!found) {
                        AppLogger.logDebug(
                            "ARRAYLIST", "item.tid" + item.tid + " added in listExcludedFromCopy"
                        )
                        listDeactivated.add(item)
                    }
                }
            }
        }

        if (listDeactivated.size > 0) {
            for (i in listDeactivated.indices) {
                listDeactivated[i].status = Constants.USER_STATUS_DEACTIVATE
                AppLogger.logDebug(
                    "ARRAYLIST",
                    " listExcludedFromCopy:" + listDeactivated[i].tid + "," + listDeactivated[i].status
                )
            }
            pendingDeactivate = true
            modifyUserRole(binding.etMobileNumber.text.toString(), "manager1", listDeactivated, "deactivate")
        }

        // Any picked tid not found in copyList is added with role "manager1" through addUserRole,
        // and pendingAdd is set first.
        if (terminalData.isNotEmpty()) {
            for (item in terminalData) {
                var exists = false
                for (check in copyList) {
                    exists = (item.tid == check.tid)
                    if (exists) {
                        break
                    }
                }
                if (!exists) {
                    AppLogger.logDebug(
                        "checkManager1Data", "item.tid" + item.tid + " added in listNewlyAdded"
                    )
                    listNewlyAdded.add(item)
                }
            }
            if (listNewlyAdded.isNotEmpty()) {
                for (i in listNewlyAdded.indices) {
                    listNewlyAdded[i].role = "manager1"
                    AppLogger.logDebug(
                        "ARRAYLIST",
                        " listNewlyAdded:" + listNewlyAdded[i].tid + "," + listNewlyAdded[i].status
                    )
                }
                pendingAdd = true
                addUserRole(binding.etMobileNumber.text.toString(), "manager1", listNewlyAdded, "added")
            }
        }

        // Picked tids already present anywhere form the modify batch. Their status is taken from
        // the first matching tidList entry below.
        for (item in terminalData) {
            var exists = false
            for (check in copyList) {
                exists = (item.tid == check.tid)
                if (exists) {
                    break
                }
            }
            if (exists) {
                listRemaining.add(item)
            }
        }

        if (listRemaining.isNotEmpty()) {
            for (i in listRemaining.indices) {
                val size: Int = model.tidList.size
                // Stops at the first tidList entry with the same tid. If there is none, the
                // sheet's values are kept.
                for (j in 0 until size) {
                    if (listRemaining[i].tid != model.tidList[j].tid) {
                        continue
                    }
                    AppLogger.logDebug(
                        "ARRAYLIST", " " + listRemaining[i].tid + "," + listRemaining[i].type
                    )
                    // A deactivated manager1 entry becomes USER_STATUS_ACTIVE when re-picked. An
                    // active or pending one keeps its current status.
                    if (listRemaining[i].type == Constants.LEVEL_MANAGER1) {
                        listRemaining[i].role = "manager1"
                        if (model.tidList[j].roleStatus == Constants.USER_STATUS_DEACTIVATE) {
                            listRemaining[i].status = Constants.USER_STATUS_ACTIVE
                        } else {
                            listRemaining[i].status = model.tidList[j].roleStatus
                        }
                    } else {
                        listRemaining[i].status = model.tidList[j].roleStatus
                    }
                    break
                }
                AppLogger.logDebug(
                    "ARRAYLIST",
                    " listRemaining:" + listRemaining[i].tid + "," + listRemaining[i].status
                )
            }
            pendingModify = true
            modifyUserRole(binding.etMobileNumber.text.toString(), "manager1", listRemaining, "modify")
        }

        // manager1Terminals now holds the deactivated, new and remaining terminals in that order.
        manager1Terminals.clear()
        manager1Terminals.addAll(listDeactivated)
        manager1Terminals.addAll(listNewlyAdded)
        manager1Terminals.addAll(listRemaining)
        if (manager1Terminals.isEmpty()) {
            manager1Terminals.addAll(terminalData)
        }
        binding.btnSubmit.text = getString(R.string.saved)
    }

    /**
     * Same three-way diff as the cashier and manager1 methods, for manager2. Deactivation is
     * limited to entries whose role equals Constants.ROLE_MANAGER2, and reactivation to picked
     * terminals of type LEVEL_MANAGER2.
     */
    private fun syncManager2Terminals(terminalData: List<TerminalLevelModel>) {
        val listDeactivated = java.util.ArrayList<TerminalLevelModel>()
        val listNewlyAdded = java.util.ArrayList<TerminalLevelModel>()
        val listRemaining = java.util.ArrayList<TerminalLevelModel>()
        val copyList = java.util.ArrayList<TerminalLevelModel>()
        // Built from all six lists, so a tid held by any role counts as existing.
        copyList.addAll(manager1Terminals)
        copyList.addAll(manager2Terminals)
        copyList.addAll(cashierTerminals)
        copyList.addAll(manager1InactiveTerminals)
        copyList.addAll(manager2InactiveTerminals)
        copyList.addAll(cashierInactiveTerminals)
        AppLogger.logDebug("ARRAYLIST", " copyList :" + copyList.size)
        AppLogger.logDebug("ARRAYLIST", " tidModel:" + terminalData.size)
        for (item in copyList) {
            AppLogger.logInfo("ARRAYLIST", " copyList:" + item.tid + " " + item.role + " " + item.status)
        }

        for (check in terminalData) {
            AppLogger.logInfo("ARRAYLIST", " tidModel:" + check.tid + " " + check.role + " " + check.status)
        }



        // Each manager2 entry is checked against the whole pick. If its tid is absent from the
        // pick, the entry is deactivated.
        if (copyList.size > 0) {
            for (item in copyList) {
                if (item.role == Constants.ROLE_MANAGER2) {
                    AppLogger.logDebug("ARRAYLIST", " copyList:" + item.tid + "," + item.status)
                    var found = false
                    for (check in terminalData) {
                        AppLogger.logDebug("ARRAYLIST", " check:" + item.tid + "," + check.tid)
                        found = (item.tid == check.tid)
                        if (found) {
                            break
                        }
                    }
                    if (!found) {
                        listDeactivated.add(item)
                    }
                }
            }
        }

        // The deactivate batch goes first, with pendingDeactivate set, and fromFlag "deactivate"
        // clears the flag on answer.
        if (listDeactivated.size > 0) {
            for (i in listDeactivated.indices) {
                listDeactivated[i].status = Constants.USER_STATUS_DEACTIVATE
                AppLogger.logDebug(
                    "ARRAYLIST",
                    " listExcludedFromCopy:" + listDeactivated[i].tid + "," + listDeactivated[i].status
                )
            }
            pendingDeactivate = true
            modifyUserRole(binding.etMobileNumber.text.toString(), "manager2", listDeactivated, "deactivate")
        }

        // New tids get the "manager2" role and are sent with fromFlag "added" after pendingAdd is
        // set.
        if (terminalData.isNotEmpty()) {
            for (item in terminalData) {
                var exists = false
                for (check in copyList) {
                    exists = (item.tid == check.tid)
                    if (exists) {
                        break
                    }
                }
                if (!exists) {
                    listNewlyAdded.add(item)
                }
            }
            if (listNewlyAdded.isNotEmpty()) {
                for (i in listNewlyAdded.indices) {
                    listNewlyAdded[i].role = "manager2"
                    AppLogger.logDebug(
                        "ARRAYLIST",
                        " listNewlyAdded:" + listNewlyAdded[i].tid + "," + listNewlyAdded[i].status
                    )
                }
                pendingAdd = true
                addUserRole(binding.etMobileNumber.text.toString(), "manager2", listNewlyAdded, "added")
            }
        }

        // Tids that already exist are modified and keep or regain a status from model.tidList.
        for (item in terminalData) {
            var exists = false
            for (check in copyList) {
                exists = (item.tid == check.tid)
                if (exists) {
                    break
                }
            }
            if (exists) {
                listRemaining.add(item)
            }
        }

        if (listRemaining.isNotEmpty()) {
            for (i in listRemaining.indices) {
                val size: Int = model.tidList.size
                for (j in 0 until size) {
                    if (listRemaining[i].tid != model.tidList[j].tid) {
                        continue
                    }
                    AppLogger.logDebug(
                        "ARRAYLIST", " " + listRemaining[i].tid + "," + listRemaining[i].type
                    )
                    // Only type LEVEL_MANAGER2 switches the role to manager2. Other types keep
                    // their role, with the entry's status.
                    if (listRemaining[i].type == Constants.LEVEL_MANAGER2) {
                        listRemaining[i].role = "manager2"
                        if (model.tidList[j].roleStatus == Constants.USER_STATUS_DEACTIVATE) {
                            listRemaining[i].status = Constants.USER_STATUS_ACTIVE
                        } else {
                            listRemaining[i].status = model.tidList[j].roleStatus
                        }
                    } else {
                        listRemaining[i].status = model.tidList[j].roleStatus
                    }
                    break
                }
                AppLogger.logDebug(
                    "ARRAYLIST",
                    " listRemaining:" + listRemaining[i].tid + "," + listRemaining[i].status
                )
            }
            // The modify batch is sent last. Whichever answer clears the last pending flag
            // triggers fetchUserRoles.
            pendingModify = true
            modifyUserRole(binding.etMobileNumber.text.toString(), "manager2", listRemaining, "modify")
        }

        // The list keeps deactivated entries too, so it mirrors every terminal touched by this
        // sync.
        manager2Terminals.clear()
        manager2Terminals.addAll(listDeactivated)
        manager2Terminals.addAll(listNewlyAdded)
        manager2Terminals.addAll(listRemaining)
        if (manager2Terminals.isEmpty()) {
            manager2Terminals.addAll(terminalData)
        }
        binding.btnSubmit.text = getString(R.string.saved)
    }

    /**
     * Checks the form and, if it is valid, sends name, mobile, email and roleStatus through
     * modifyUserDetails. Checks run in this order: mobile, name, email. Only the first failing
     * field gets an error and focus.
     */
    private fun submitUserDetails() {
        val fullName = binding.etUserName.text.toString().trim()
        val mobileNumber = binding.etMobileNumber.text.toString().trim()
        val emailId = binding.etEmailId.text.toString().trim()
        // A mobile must have at least 10 characters and start with 6, 7, 8 or 9. For example,
        // "5123456789" fails and "9123456789" passes. There is no upper length limit and no
        // digit-only check.
        if (mobileNumber.isNotEmpty() && mobileNumber.length >= 10 && isValidMobile(mobileNumber)) {
            // Values are trimmed, so a name of spaces only counts as empty.
            if (fullName.isEmpty()) {
                binding.etUserName.error = "Enter Full Name"
                binding.etUserName.requestFocus()
            } else if (emailId.isEmpty() || !isValidEmail(emailId)) {
                binding.etEmailId.error = "Enter Valid Email ID"
                binding.etEmailId.requestFocus()
            } else {
                // Sends roleStatus, not a value from the form. After a user delete this is
                // USER_STATUS_DEACTIVATE.
                modifyUserDetails(fullName, mobileNumber, emailId, roleStatus)
            }
        } else {
            binding.etMobileNumber.error = "Enter Valid Mobile Number"
            binding.etMobileNumber.requestFocus()
        }
    }

    /**
     * Returns four strings for a role card: the count of distinct MID names, of distinct city
     * names, of distinct DBA names, and the CID names. Each comes from the location tree entries
     * whose terminal tid matches one of tidModel. Counting is by name, so two cities with the same
     * name count once. Example: T1 in city X under M1 and T2 in city X under M2 gives "2", "1".
     */
    private fun buildTerminalSummary(tidModel: List<TerminalLevelModel>): ArrayList<String> {
        cityNames.clear()
        cidNames.clear()
        dbaNames.clear()
        midNames.clear()
        uniqueCities.clear()
        uniqueCids.clear()
        uniqueDbas.clear()
        uniqueMids.clear()
        // If the shared tree is null or empty, getUserAccessCIDList is called and its return value
        // ignored. The tree is then read from LocationFilterUtils.userAccessCidLevel below.
        if (LocationFilterUtils.userAccessCidLevel.isNullOrEmpty()) {
            LocationFilterUtils.getUserAccessCIDList()
        }
        // A tree that is still null, or empty, produces counts of "0" and an empty CID string.
        val cidLevels = LocationFilterUtils.userAccessCidLevel
        if (cidLevels != null) {
            if (cidLevels.size > 0) {
                for (cidLevel in cidLevels) {
                    for (dbaLevel in cidLevel.dbaLevelModels) {
                        for (cityLevel in dbaLevel.cityLevelList) {
                            for (midLevel in cityLevel.midLevelModels) {
                                for (tidlevel in midLevel.terminalLevelModels) {
                                    // A terminal matched by several list entries adds its names
                                    // several times. The sets below remove those repeats.
                                    for (tm in tidModel) {
                                        if (tm.tid == tidlevel.tid) {
                                            cityNames.add(cityLevel.cityName)
                                            dbaNames.add(dbaLevel.dbaName)
                                            cidNames.add(cidLevel.cidName)
                                            midNames.add(midLevel.midName)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The HashSets remove duplicates. The lists refilled from them follow set iteration order,
        // not tree order.
        uniqueCities.addAll(cityNames)
        cityNames.clear()
        cityNames.addAll(uniqueCities)
        uniqueDbas.addAll(dbaNames)
        dbaNames.clear()
        dbaNames.addAll(uniqueDbas)
        uniqueMids.addAll(midNames)
        midNames.clear()
        midNames.addAll(uniqueMids)
        uniqueCids.addAll(cidNames)
        cidNames.clear()
        cidNames.addAll(uniqueCids)
        val sb = StringBuilder()
        // A single CID is shown alone. Two or more are each followed by a comma, so ["A", "B"]
        // gives "A,B," in set order.
        if (cidNames.size > 1) {
            for (i in cidNames.indices) {
                sb.append(cidNames[i]).append(",")
            }
        } else if (cidNames.size > 0) {
            sb.append(cidNames[0])
        }
        // Result order is MIDs, cities, DBAs, CIDs, and callers read it by index 0 to 3.
        val result = ArrayList<String>()
        result.add(uniqueMids.size.toString())
        result.add(uniqueCities.size.toString())
        result.add(uniqueDbas.size.toString())
        result.add(sb.toString())
        AppLogger.logDebug(
            "DETAIL_DATA",
            result[0] + "," + result[1] + "," + result[2] + "," + result[3]
        )
        return result
    }

    /**
     * Same counting as buildTerminalSummary, but it matches raw tid strings such as the server's
     * successtid list. It does not log the result.
     */
    private fun buildSummaryForTids(tidList: List<String?>): ArrayList<String> {
        cityNames.clear()
        cidNames.clear()
        dbaNames.clear()
        midNames.clear()
        uniqueCities.clear()
        uniqueCids.clear()
        uniqueDbas.clear()
        uniqueMids.clear()
        // Reloads the shared tree only when it is null or empty, as in buildTerminalSummary.
        if (LocationFilterUtils.userAccessCidLevel.isNullOrEmpty()) {
            LocationFilterUtils.getUserAccessCIDList()
        }
        val cidLevels = LocationFilterUtils.userAccessCidLevel
        if (cidLevels != null) {
            if (cidLevels.size > 0) {
                for (cidLevel in cidLevels) {
                    for (dbaLevel in cidLevel.dbaLevelModels) {
                        for (cityLevel in dbaLevel.cityLevelList) {
                            for (midLevel in cityLevel.midLevelModels) {
                                for (tidlevel in midLevel.terminalLevelModels) {
                                    // A null entry in tidList never equals a terminal's tid unless
                                    // that tid is null too.
                                    for (t in tidList) {
                                        if (t == tidlevel.tid) {
                                            cityNames.add(cityLevel.cityName)
                                            dbaNames.add(dbaLevel.dbaName)
                                            cidNames.add(cidLevel.cidName)
                                            midNames.add(midLevel.midName)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        uniqueCities.addAll(cityNames)
        cityNames.clear()
        cityNames.addAll(uniqueCities)
        uniqueDbas.addAll(dbaNames)
        dbaNames.clear()
        dbaNames.addAll(uniqueDbas)
        uniqueMids.addAll(midNames)
        midNames.clear()
        midNames.addAll(uniqueMids)
        uniqueCids.addAll(cidNames)
        cidNames.clear()
        cidNames.addAll(uniqueCids)
        // CID text rules match buildTerminalSummary: one name alone, several names each followed
        // by a comma.
        val sb = StringBuilder()
        if (cidNames.size > 1) {
            for (i in cidNames.indices) {
                sb.append(cidNames[i]).append(",")
            }
        } else if (cidNames.size > 0) {
            sb.append(cidNames[0])
        }
        val result = arrayListOf<String>()
        result.add("" + uniqueMids.size)
        result.add("" + uniqueCities.size)
        result.add("" + uniqueDbas.size)
        result.add("" + sb.toString())
        return result
    }

    /**
     * Maps a role name to the level constant the location sheet expects. Any other value, null
     * included, gives 0.
     */
    private fun roleToLevelType(role: String?): Int {
        if (role == "manager1") return Constants.LEVEL_MANAGER1
        if (role == "manager2") return Constants.LEVEL_MANAGER2
        return if (role == "cashier") Constants.LEVEL_CASHIER else 0
    }

    /**
     * Reloads the user's roles from the server and decides what comes next. If the server's name
     * and email equal the text fields, the screen is rebuilt with populateUser. Otherwise the form
     * is submitted with submitUserDetails, which is how edited details go out after role changes.
     */
    private fun fetchUserRoles() {
        // Ensure public key is available before making the request
        if (ApiConfig.publicKey == null) {
            roleViewModel.fetchPublicKey(this)
                .observe(this) { response: String? ->
                    if (response == ApiConfig.keyFetchedResponse) {
                        fetchUserRoles()
                    }
                }
        } else {
            // Each call adds a new observer. "E105" repeats the call, and "SessionExpired" stops
            // here.
            userDetailViewModel.getUserRoles(this).observe(this) { response: String ->
                AppLogger.logDebug(TAG, "response:$response")
                if (response == "SessionExpired") {
                    onSessionExpired()
                } else if (response == "E105") {
                    fetchUserRoles()
                } else {
                    try {
                        val jsonObject = JSONObject(response)
                        // A missing "user_role" object, or a malformed entry, throws
                        // JSONException. It is logged, and neither populateUser nor
                        // submitUserDetails runs.
                        val userRoleObject = jsonObject.getJSONObject("user_role")
                        AppLogger.logInfo("user_role", userRoleObject.toString())
                        // "user_role" is keyed by mobile number. Only the key equal to
                        // model.mobile is read, and every other user's entry is skipped.
                        val userRoleKeys = userRoleObject.keys()
                        while (userRoleKeys.hasNext()) {
                            val userRoleKey = userRoleKeys.next()
                            val tidList = ArrayList<TerminalRoleModel>()
                            if (userRoleKey == model.mobile) {
                                val userRoleData = userRoleObject.getJSONObject(userRoleKey)
                                model.mobile = userRoleKey
                                model.userName = userRoleData.getString("userName")
                                model.email = userRoleData.getString("userEmail")
                                // "tidList" is an object keyed by tid, with "roleName" and
                                // "roleStatus" for each. Without "tidList" the model keeps its
                                // previous tidList.
                                if (userRoleData.has("tidList")) {
                                    val tidListData = userRoleData.getJSONObject("tidList")
                                    val tidKeys = tidListData.keys()
                                    while (tidKeys.hasNext()) {
                                        val tidModel = TerminalRoleModel()
                                        val tidKey = tidKeys.next()
                                        val tidData = tidListData.getJSONObject(tidKey)
                                        tidModel.tid = tidKey
                                        tidModel.roleName = tidData.getString("roleName")
                                        tidModel.roleStatus = tidData.getString("roleStatus")
                                        tidList.add(tidModel)
                                    }
                                    model.tidList = tidList
                                }
                            }
                        }
                        // Compares the server's values, just copied into model, with the text
                        // fields. An unchanged form rebuilds the screen. An edited form sends the
                        // edits instead.
                        if (model.email == binding.etEmailId.text.toString() &&
                            model.userName == binding.etUserName.text.toString()
                        ) {
                            populateUser(model)
                        } else {
                            submitUserDetails()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        AppLogger.logInfo("user_role--mainResponse", e.toString())
                    }
                }
            }
        }
    }

    /**
     * Returns "Active" if any entry's status is exactly "Active", "Deactivate" if every entry is
     * "Deactivate", and "Pending" if every entry is "Pending". Anything else, including mixes such
     * as [Pending, Deactivate], unknown statuses, and a null or empty list, gives "". Matching is
     * case-sensitive.
     */
    private fun computeRoleStatus(model: UserAccessModel): String {
        var result = ""
        val deactivateList = java.util.ArrayList<String>()
        val pendingList = java.util.ArrayList<String>()
        var isActiveFound = false
        if (model.tidList != null && model.tidList.size > 0) {
            AppLogger.logDebug(
                "USER_LIST_ADAPTER", "setRoleStatus:" + model.tidList[0].roleStatus
            )
            val tidRoleModels = model.tidList
            // The loop stops at the first "Active", since that result wins regardless of the rest.
            for (i in tidRoleModels.indices) {
                if (model.tidList[i].roleStatus == "Active") {
                    isActiveFound = true
                    break
                } else if (model.tidList[i].roleStatus == "Deactivate") {
                    deactivateList.add("Deactivate")
                } else if (model.tidList[i].roleStatus == "Pending") {
                    pendingList.add("Pending")
                }
            }
            if (isActiveFound) {
                result = "Active"
            } else if (deactivateList.size == model.tidList.size) {
                result = "Deactivate"
            } else if (pendingList.size == model.tidList.size) {
                result = "Pending"
            }
        } else {
            AppLogger.logDebug("USER_LIST_ADAPTER", "setRoleStatus:")
        }
        return result
    }

    /**
     * Splits model.tidList by role into active and inactive lists. Any status other than
     * USER_STATUS_DEACTIVATE, such as pending, counts as active. Entries whose roleName matches
     * none of the four role constants are dropped.
     */
    private fun classifyTerminals() {
        // Only the four active lists are cleared here. The inactive lists are emptied only by
        // populateUser replacing them.
        cashierActiveList.clear()
        cidActiveList.clear()
        manager1ActiveList.clear()
        manager2ActiveList.clear()
        if (model.tidList != null && model.tidList.size > 0) {
            for (listObject in model.tidList) {
                AppLogger.logDebug(
                    "ARRAYLIST",
                    "tid:" + listObject.tid + "," + listObject.roleStatus + "," + listObject.roleName
                )
                if (listObject.roleName == Constants.ROLE_CID) {
                    // An entry lands in at most one list per role. The role checks are separate
                    // ifs, but one entry has one roleName.
                    if (listObject.roleStatus != Constants.USER_STATUS_DEACTIVATE) {
                        cidActiveList.add(listObject)
                    } else {
                        cidInactiveList.add(listObject)
                    }
                }
                if (listObject.roleName == Constants.ROLE_MANAGER1) {
                    if (listObject.roleStatus != Constants.USER_STATUS_DEACTIVATE) {
                        manager1ActiveList.add(listObject)
                    } else {
                        manager1InactiveList.add(listObject)
                    }
                }
                if (listObject.roleName == Constants.ROLE_MANAGER2) {
                    if (listObject.roleStatus != Constants.USER_STATUS_DEACTIVATE) {
                        manager2ActiveList.add(listObject)
                    } else {
                        manager2InactiveList.add(listObject)
                    }
                }
                if (listObject.roleName == Constants.ROLE_CASHIER) {
                    if (listObject.roleStatus != Constants.USER_STATUS_DEACTIVATE) {
                        cashierActiveList.add(listObject)
                    } else {
                        cashierInactiveList.add(listObject)
                    }
                }
            }
        }
    }

    /**
     * Derives the add-role controls, the share icon and the submit state from which role cards are
     * visible. All three visible hides both add controls. One or two visible shows the add-more
     * link. None visible shows the add-role card, hides share and disables submit.
     */
    private fun refreshRoleViews() {
        if (binding.cvRoleAddedL1.visibility == View.VISIBLE && binding.cvRoleAddedL2.visibility == View.VISIBLE && binding.cvRoleAddedL3.visibility == View.VISIBLE) {
            binding.cvAddRole.visibility = View.GONE
            binding.tvAddMoreRoles.visibility = View.GONE
            binding.includeToolbar.imageShare.visibility = View.VISIBLE
            updateToolbarIcons()
            setSubmitEnabled(true)
        } else if (binding.cvRoleAddedL1.visibility == View.VISIBLE || binding.cvRoleAddedL2.visibility == View.VISIBLE || binding.cvRoleAddedL3.visibility == View.VISIBLE) {
            // Any visible card enables submit, even if nothing has changed yet. onCreate and
            // populateUser call setSubmitEnabled(false) afterwards to undo this on load.
            binding.cvAddRole.visibility = View.GONE
            binding.tvAddMoreRoles.visibility = View.VISIBLE
            binding.includeToolbar.imageShare.visibility = View.VISIBLE
            updateToolbarIcons()
            setSubmitEnabled(true)
        } else {
            // With no roles, the share icon is hidden because shareUserInfo would have no role to
            // describe.
            binding.cvAddRole.visibility = View.VISIBLE
            binding.tvAddMoreRoles.visibility = View.GONE
            binding.includeToolbar.imageShare.visibility = View.GONE
            updateToolbarIcons()
            setSubmitEnabled(false)
        }
    }

    /**
     * Uses Android's Patterns.EMAIL_ADDRESS. An empty string is false.
     */
    private fun isValidEmail(email: String): Boolean {
        return !(email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches())
    }

    /**
     * Checks only the first digit. submitUserDetails checks emptiness and minimum length before
     * calling this.
     */
    private fun isValidMobile(mobile: String): Boolean {
        return mobile.startsWith("6") || mobile.startsWith("7") || mobile.startsWith("8") || mobile.startsWith(
            "9"
        )
    }

    /**
     * Rebuilds the whole screen from a freshly loaded model after fetchUserRoles. It runs the same
     * load sequence as onCreate, on brand-new empty role lists, so entries from before the reload
     * cannot remain.
     */
    private fun populateUser(userAccessModel: UserAccessModel) {
        cidActiveList = java.util.ArrayList<TerminalRoleModel>()
        manager1ActiveList = java.util.ArrayList<TerminalRoleModel>()
        manager2ActiveList = java.util.ArrayList<TerminalRoleModel>()
        cashierActiveList = java.util.ArrayList<TerminalRoleModel>()
        cidInactiveList = java.util.ArrayList<TerminalRoleModel>()
        manager1InactiveList = java.util.ArrayList<TerminalRoleModel>()
        manager2InactiveList = java.util.ArrayList<TerminalRoleModel>()
        cashierInactiveList = java.util.ArrayList<TerminalRoleModel>()
        // The tree is reloaded so markSelectedTerminals below marks fresh models, not the copy the
        // location sheet edited.
        userAccessCidLevel = LocationFilterUtils.getUserAccessCIDList()
        // The mobile number is the user's key in fetchUserRoles, so the field stays read-only.
        binding.etMobileNumber.isEnabled = false
        binding.etMobileNumber.setTextColor(getColor(R.color.inactive))
        binding.etMobileNumber.clearFocus()
        if (LocationFilterUtils.userAccessCidLevel.isNullOrEmpty()) {
            LocationFilterUtils.getUserAccessCIDList()
        }

        binding.includeToolbar.imageBack.setOnClickListener { finish() }
        binding.includeToolbar.toolbarTitleTv.text =getString(R.string. edit_user)
        // model must be set before the setText calls and the steps below. The name and email
        // watchers compare against it, and computeRoleStatus and classifyTerminals read its
        // tidList.
        model = userAccessModel
        binding.etUserName.setText(model.userName)
        binding.etMobileNumber.setText(model.mobile)
        binding.etEmailId.setText(model.email)
        binding.cvAddRole.visibility = View.GONE
        // Order matters. Classification feeds populateRoleLists, which sets the card visibility
        // that refreshRoleViews reads.
        roleStatus = computeRoleStatus(model)
        classifyTerminals()
        populateRoleLists()
        updateToolbarIcons()
        refreshRoleViews()
        markSelectedTerminals()
        // setText above fires the text watchers, and the mobile watcher enables submit whenever
        // all three fields are non-empty. refreshRoleViews can enable it as well, so the screen is
        // disabled last.
        setSubmitEnabled(false)
    }

    /**
     * Sends the sheet's selection to the apply method for the role. Any other role, null included,
     * is ignored.
     */
    private fun dispatchRoleLocations(
        role: String?,
        cidModel: CidLevelModel,
        dbaModel: List<DbaLevelModel>,
        cityModel: List<CityLevelModel>,
        midModel: List<MidLevelModel>,
        terminalModelSet: List<TerminalLevelModel>
    ) {
        if (role == "manager1") {
            applyManager1Selection(cidModel, dbaModel, cityModel, midModel, terminalModelSet)
        }
        if (role == "manager2") {
            applyManager2Selection(cidModel, dbaModel, cityModel, midModel, terminalModelSet)
        }
        if (role == "cashier") {
            applyCashierSelection(cidModel, dbaModel, cityModel, midModel, terminalModelSet)
        }
    }

    /**
     * Syncs the picked cashier terminals, which may send requests. It then shows counts taken
     * straight from the sheet's lists. A later S101 or S111 answer replaces them with counts built
     * from the successful tids.
     */
    private fun applyCashierSelection(
        cidModel: CidLevelModel,
        dbaModel: List<DbaLevelModel>,
        cityModel: List<CityLevelModel>,
        midModel: List<MidLevelModel>,
        terminalModelSet: List<TerminalLevelModel>
    ) {
        syncCashierTerminals(terminalModelSet)
        // These are list sizes, not distinct names. Two MIDs with one name show as 2 here but as 1
        // after a server-based recount.
        binding.tvLocationsL3.text = "" + midModel.size
        binding.tvCitiesL3.text = "" + cityModel.size
        binding.tvDBAsL3.text = "" + dbaModel.size
        binding.tvCIDsL3.text = "" + cidModel.cidName
    }

    /**
     * Fills the cashier card from buildTerminalSummary when the role is active, or writes "0" to
     * all four fields, the CID field included.
     */
    private fun showCashierSummary(cashierTerminals: List<TerminalLevelModel>, isVisible: Boolean) {
        if (isVisible) {
            val summary = buildTerminalSummary(cashierTerminals)
            binding.tvLocationsL3.text = summary[0]
            binding.tvCitiesL3.text = summary[1]
            binding.tvDBAsL3.text = summary[2]
            binding.tvCIDsL3.text = summary[3]
        } else {
            binding.tvLocationsL3.text = "0"
            binding.tvCitiesL3.text = "0"
            binding.tvDBAsL3.text = "0"
            binding.tvCIDsL3.text = "0"
        }
    }

    /**
     * Recounts the card for role using only the tids the server reported as successful. An empty
     * list gives zeros, and a role other than the three names changes nothing.
     */
    private fun updateRoleSummaries(role: String, successTids: List<String?>) {
        if (role == "manager1") {
            val summary = buildSummaryForTids(successTids)
            binding.tvLocationsL1.text = summary[0]
            binding.tvCitiesL1.text = summary[1]
            binding.tvDBAsL1.text = summary[2]
            binding.tvCIDsL1.text = summary[3]
        }
        if (role == "manager2") {
            val summary = buildSummaryForTids(successTids)
            binding.tvLocationsL2.text = summary[0]
            binding.tvCitiesL2.text = summary[1]
            binding.tvDBAsL2.text = summary[2]
            binding.tvCIDsL2.text = summary[3]
        }
        if (role == "cashier") {
            val summary = buildSummaryForTids(successTids)
            binding.tvLocationsL3.text = summary[0]
            binding.tvCitiesL3.text = summary[1]
            binding.tvDBAsL3.text = summary[2]
            binding.tvCIDsL3.text = summary[3]
        }
    }

    /**
     * Manager1 counterpart of showCashierSummary. With the flag false the list is not read.
     */
    private fun updateManager1Summary(manager1Terminals: List<TerminalLevelModel>, isVisible: Boolean) {
        if (isVisible) {
            val summary = buildTerminalSummary(manager1Terminals)
            binding.tvLocationsL1.text = summary[0]
            binding.tvCitiesL1.text = summary[1]
            binding.tvDBAsL1.text = summary[2]
            binding.tvCIDsL1.text = summary[3]
        } else {
            binding.tvLocationsL1.text = "0"
            binding.tvCitiesL1.text = "0"
            binding.tvDBAsL1.text = "0"
            binding.tvCIDsL1.text = "0"
        }
    }

    /**
     * Manager2 counterpart of showCashierSummary, writing to the L2 fields.
     */
    private fun updateManager2Summary(manager2Terminals: List<TerminalLevelModel>, isVisible: Boolean) {
        if (isVisible) {
            val summary = buildTerminalSummary(manager2Terminals)
            binding.tvLocationsL2.text = summary[0]
            binding.tvCitiesL2.text = summary[1]
            binding.tvDBAsL2.text = summary[2]
            binding.tvCIDsL2.text = summary[3]
        } else {
            binding.tvLocationsL2.text = "0"
            binding.tvCitiesL2.text = "0"
            binding.tvDBAsL2.text = "0"
            binding.tvCIDsL2.text = "0"
        }
    }

    /**
     * Manager1 counterpart of applyCashierSelection: sync first, then counts from the sheet.
     */
    private fun applyManager1Selection(
        cidModel: CidLevelModel,
        dbaModel: List<DbaLevelModel>,
        cityModel: List<CityLevelModel>,
        midModel: List<MidLevelModel>,
        terminalModelSet: List<TerminalLevelModel>
    ) {
        syncManager1Terminals(terminalModelSet)
        binding.tvLocationsL1.text = "" + midModel.size
        binding.tvCitiesL1.text = "" + cityModel.size
        binding.tvDBAsL1.text = "" + dbaModel.size
        binding.tvCIDsL1.text = "" + cidModel.cidName
    }

    /**
     * Manager2 counterpart of applyCashierSelection, writing to the L2 fields.
     */
    private fun applyManager2Selection(
        cidModel: CidLevelModel,
        dbaModel: List<DbaLevelModel>,
        cityModel: List<CityLevelModel>,
        midModel: List<MidLevelModel>,
        terminalModelSet: List<TerminalLevelModel>
    ) {
        syncManager2Terminals(terminalModelSet)
        binding.tvLocationsL2.text = "" + midModel.size
        binding.tvCitiesL2.text = "" + cityModel.size
        binding.tvDBAsL2.text = "" + dbaModel.size
        binding.tvCIDsL2.text = "" + cidModel.cidName
    }

    /**
     * Reloads roles only when no deactivate, add or modify batch is still waiting. Every caller in
     * this class passes true.
     */
    private fun fetchUserRolesIfIdle(checked: Boolean) {
        if (checked && !pendingDeactivate && !pendingAdd && !pendingModify) {
            fetchUserRoles()
        }
    }

    /**
     * When all five toolbar icons are GONE, plusIv becomes INVISIBLE. Unlike GONE, INVISIBLE still
     * takes up its layout space.
     */
    private fun updateToolbarIcons() {
        if (binding.includeToolbar.searchIv.visibility == View.GONE && binding.includeToolbar.plusIv.visibility == View.GONE
            && binding.includeToolbar.ivDelete.visibility == View.GONE && binding.includeToolbar.imageXSell.visibility == View.GONE && binding.includeToolbar.imageShare.visibility == View.GONE
        ) {
            binding.includeToolbar.plusIv.visibility = View.INVISIBLE
        }
    }

    /**
     * Sets up bindings, view models, the user from the intent and all listeners. It then runs the
     * same load sequence as populateUser.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView<ActivityEditUserBinding>(this, R.layout.activity_edit_user)
        context = this
        activity = this

        // The key view model supplies public keys to every request path. Each view model is
        // initialized with this context before use.
        roleViewModel = ViewModelProvider(this).get(PublicKeyViewModel::class.java)
        userAccessViewModel = ViewModelProvider(this).get(UserAccessViewModel::class.java)
        roleViewModel.initialize(context)
        userAccessViewModel.initialize(context)

        userDetailViewModel = ViewModelProvider(this).get(UserDetailViewModel::class.java)
        userDetailViewModel.initialize(context)
        // Loads the location tree that markSelectedTerminals marks and the location sheet copies.
        userAccessCidLevel = LocationFilterUtils.getUserAccessCIDList()
        binding.etMobileNumber.isEnabled = false
        binding.etMobileNumber.setTextColor(getColor(R.color.inactive))
        binding.etMobileNumber.clearFocus()
        if (LocationFilterUtils.userAccessCidLevel.isNullOrEmpty()) {
            LocationFilterUtils.getUserAccessCIDList()
        }
        val extras = intent.extras

        binding.includeToolbar.imageBack.setOnClickListener{ finish() }
        binding.includeToolbar.toolbarTitleTv.text = getString(R.string. edit_user)

        // The launching intent must carry a UserAccessModel under Constants.EXTRA_USER_MODEL. If
        // extras or the value is missing, casting null to the non-null type throws.
        model =
            extras?.getSerializable(Constants.EXTRA_USER_MODEL) as UserAccessModel
        binding.etUserName.setText(model.userName)
        binding.etMobileNumber.setText(model.mobile)
        binding.etEmailId.setText(model.email)
        binding.cvAddRole.visibility = View.GONE
        // Tapping a role row opens the removal sheet for that role. Tapping its location row
        // reopens the picker for the same role.
        binding.manager1RoleRow.setOnClickListener { v -> showRoleChooser("manager1") }
        binding.manager2RoleRow.setOnClickListener { v -> showRoleChooser("manager2") }
        binding.cashierRoleRow.setOnClickListener { v -> showRoleChooser("cashier") }
        binding.manager1LocationRow.setOnClickListener { v -> showLocationChooser("manager1") }
        binding.manager2LocationRow.setOnClickListener { v -> showLocationChooser("manager2") }
        binding.cashierLocationRow.setOnClickListener { v -> showLocationChooser("cashier") }
        // The delete icon goes through showRoleChooser with "user", which deactivates every role
        // and then submits the details.
        binding.includeToolbar.ivDelete.setOnClickListener { v -> showRoleChooser("user") }
        // Submit turns on only when all three fields are non-empty and the name differs from the
        // loaded model. Typing the original name back turns it off again.
        binding.etUserName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if ((s.length > 0) && (binding.etMobileNumber.text.toString().length > 0)
                    && (binding.etEmailId.text.toString().length > 0)
                ) {
                    if (binding.etUserName.text.toString() != model.userName) {
                        setSubmitEnabled(true)
                        binding.btnSubmit.text = getString(R.string.save)
                    } else {
                        setSubmitEnabled(false)
                    }
                } else {
                    setSubmitEnabled(false)
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // Unlike the name and email watchers, this one does not compare with the model, so any
        // non-empty mobile enables submit when the other fields are filled.
        binding.etMobileNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length > 0 && (binding.etUserName.text.toString().length > 0) && (binding.etEmailId.text.toString().length > 0)) {
                    setSubmitEnabled(true)
                    binding.btnSubmit.text = getString(R.string.save)
                } else {
                    setSubmitEnabled(false)
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // Same rule as the name watcher, comparing with model.email.
        binding.etEmailId.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if ((s.length > 0) && (binding.etUserName.text.toString().length > 0)
                    && (binding.etMobileNumber.text.toString().length > 0)
                ) {
                    if (binding.etEmailId.text.toString() != model.email) {
                        setSubmitEnabled(true)
                        binding.btnSubmit.text = getString(R.string.save)
                    } else {
                        setSubmitEnabled(false)
                    }
                } else {
                    setSubmitEnabled(false)
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        binding.includeToolbar.ivDelete.visibility = View.VISIBLE
        // When the signed-in user's "ROLE" preference is "manager1", the manager1 option is not
        // offered. Otherwise all three roles are offered.
        binding.cvAddRole.setOnClickListener {
            AppLogger.logDebug(TAG, AppPreferences().getValue(this, "ROLE"))
            if (AppPreferences().getValue(this, "ROLE") == "manager1") {
                showRoleOptions(false, true, true)
            } else {
                showRoleOptions(true, true, true)
            }
        }
        // Offers only roles whose card is GONE, so a role that is already shown cannot be added
        // twice. The same manager1 preference rule applies.
        binding.tvAddMoreRoles.setOnClickListener(View.OnClickListener { v: View? ->
            val canAddManager1: Boolean = (binding.cvRoleAddedL1.visibility == View.GONE)
            val canAddManager2: Boolean = (binding.cvRoleAddedL2.visibility == View.GONE)
            val canAddCashier: Boolean = (binding.cvRoleAddedL3.visibility == View.GONE)
            if (AppPreferences().getValue(this, "ROLE") == "manager1") {
                showRoleOptions(false, canAddManager2, canAddCashier)
            } else {
                showRoleOptions(canAddManager1, canAddManager2, canAddCashier)
            }
        })
        // The button text carries the state. R.string.saved finishes the screen, and any other
        // text validates and submits the form.
        binding.btnSubmit.setOnClickListener {
             if (binding.btnSubmit.text.toString() == getString(R.string.saved)) {
                 finish()
            } else {
                submitUserDetails()
            }
        }
        // Same order as in populateUser, ending with submit disabled so the load itself does not
        // count as an edit.
        roleStatus = computeRoleStatus(model)
        classifyTerminals()
        populateRoleLists()
        updateToolbarIcons()
        refreshRoleViews()
        markSelectedTerminals()
        setSubmitEnabled(false)
        // The share icon is shown only while at least one role card is visible; refreshRoleViews
        // handles that.
        binding.includeToolbar.imageShare.setOnClickListener {
            shareUserInfo()
        }
    }

}
