package com.pelrorio.basemodule.utils

import com.pelrorio.basemodule.filter.model.CidLevelModel
import com.pelrorio.basemodule.filter.model.CityLevelModel
import com.pelrorio.basemodule.filter.model.DbaLevelModel
import com.pelrorio.basemodule.filter.model.MidLevelModel
import com.pelrorio.basemodule.filter.model.TerminalInfo
import com.pelrorio.basemodule.filter.model.TerminalLevelModel
import com.pelrorio.basemodule.location.listener.LocationSelectionListener
import org.json.JSONObject

/**
 * The merchant's locations as a CID → DBA → city → MID → terminal tree, built from the status
 * answer (its `terminalInfo`) that the PIN login keeps here, and the caches of the last tree.
 */
object LocationFilterUtils {
    /**
     * Empty until the status answer is stored; an empty value is read as an answer with no
     * terminals.
     */
    var terminalInfoResponse = ""
    val cachedCidLevels = ArrayList<CidLevelModel>()
    val cachedDbaLevels = ArrayList<DbaLevelModel>()
    val cachedCityLevels = ArrayList<CityLevelModel>()
    val cachedMidLevels = ArrayList<MidLevelModel>()
    /**
     * A var, unlike the other caches, because a rebuild assigns a new list; a list taken earlier
     * keeps the old terminals.
     */
    var cachedTerminalLevels = ArrayList<TerminalLevelModel>()
    /** The filter's chosen level name to the chosen value. */
    val cachedSelections = HashMap<String, String>()
    /** The tree that user access works on; its nodes carry the flags of the user being edited. */
    var userAccessCidLevel: ArrayList<CidLevelModel>? = null

    /**
     * Hands the listener each CID of the tree, built once and then taken from the caches; it is
     * built again when a caller has dropped the cached terminals.
     */
    fun loadLocationHierarchy(listener: LocationSelectionListener) {
        // A merchant with no terminals leaves both caches empty, so every call builds the tree
        // again.
        if (cachedCidLevels.isEmpty() || cachedTerminalLevels.isEmpty()) {
            // The flat caches are refilled from the new tree, so they hold the same node objects
            // as it.
            cachedCidLevels.clear()
            cachedCidLevels.addAll(buildTree())
            cachedDbaLevels.clear()
            cachedCityLevels.clear()
            cachedMidLevels.clear()
            cachedTerminalLevels = ArrayList()
            for (cid in cachedCidLevels) {
                for (dba in cid.dbaLevelModels) {
                    cachedDbaLevels.add(dba)
                    for (city in dba.cityLevelList) {
                        cachedCityLevels.add(city)
                        for (mid in city.midLevelModels) {
                            cachedMidLevels.add(mid)
                            cachedTerminalLevels.addAll(mid.terminalLevelModels)
                        }
                    }
                }
            }
        }
        // One callback per CID, with that CID's own lists rather than the cached lists that span
        // every CID.
        for (cid in cachedCidLevels) {
            val dbas = cid.dbaLevelModels
            val cities = dbas.flatMap { it.cityLevelList }
            val mids = cities.flatMap { it.midLevelModels }
            listener.onHierarchyLoaded(cid, dbas, cities, mids, mids.flatMap { it.terminalLevelModels })
        }
    }

    /** A fresh tree of the merchant's terminals, kept as [userAccessCidLevel]. */
    fun getUserAccessCIDList(): ArrayList<CidLevelModel> {
        // Each call builds a new tree, so flags set on the previous userAccessCidLevel are
        // dropped.
        val tree = buildTree()
        userAccessCidLevel = tree
        return tree
    }

    /** The terminals of the status answer (the first element of its terminalInfo, keyed by tid). */
    private fun terminals(): List<TerminalInfo> {
        val list = ArrayList<TerminalInfo>()
        // An empty answer is read as {}; text that is not a JSON object makes JSONObject throw.
        val info = JSONObject(terminalInfoResponse.ifEmpty { "{}" }).optJSONArray("terminalInfo")
        // Only the first element of terminalInfo is read; with no array, or no object at index 0,
        // the list is empty.
        val byTid = info?.optJSONObject(0) ?: return list
        for (tid in byTid.keys()) {
            // Throws when a tid's value is not an object; a missing field reads as an empty
            // string.
            val value = byTid.getJSONObject(tid)
            val terminal = TerminalInfo()
            terminal.setTid(tid)
            terminal.setCid(value.optString("cid"))
            terminal.setDba(value.optString("dba"))
            terminal.setCity(value.optString("city"))
            terminal.setMid(value.optString("mid"))
            terminal.setLocation(value.optString("location"))
            list.add(terminal)
        }
        return list
    }

    private fun buildTree(): ArrayList<CidLevelModel> {
        // LinkedHashMap keeps CIDs in first-seen order; DBAs, cities and MIDs keep first-seen
        // order in their lists.
        val cids = LinkedHashMap<String, CidLevelModel>()
        // Example: T1 and T2 with the same cid, dba, city and mid give one node on each level and
        // one MID holding both terminals.
        for (terminal in terminals()) {
            val cid = cids.getOrPut(terminal.cid) { CidLevelModel().apply { cidName = terminal.cid } }
            // Each level is searched linearly by name, so every terminal costs a scan of its
            // parent's children.
            val dba = cid.dbaLevelModels.find { it.dbaName == terminal.dba }
                ?: DbaLevelModel().apply { dbaName = terminal.dba }.also { cid.dbaLevelModels.add(it) }
            val city = dba.cityLevelList.find { it.cityName == terminal.city }
                ?: CityLevelModel().apply { cityName = terminal.city }.also { dba.cityLevelList.add(it) }
            val mid = city.midLevelModels.find { it.midName == terminal.mid }
                ?: MidLevelModel().apply { midName = terminal.mid }.also { city.midLevelModels.add(it) }
            // Only tid and terminalName are set; type and level stay 0 and role stays null.
            mid.terminalLevelModels.add(TerminalLevelModel().apply {
                tid = terminal.tid
                terminalName = terminal.location
            })
        }
        return ArrayList(cids.values)
    }
}
