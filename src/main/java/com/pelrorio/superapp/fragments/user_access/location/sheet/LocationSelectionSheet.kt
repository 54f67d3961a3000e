/*
 * Builds a list of indented location headings and terminal check boxes from the CID tree, then
 * writes the boxes' states back onto that same tree as selection flags. onViewCreated walks the
 * tree in nesting order and records each terminal's box in boxes. confirm walks the tree again and
 * rolls the choice upward: a MID is selected when any of its terminals is, and a city when any of
 * its MIDs is. The model objects in cidLevels are changed in place, so whoever holds that tree
 * sees the new flags.
 */
package com.pelrorio.superapp.fragments.user_access.location.sheet

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.pelrorio.basemodule.filter.model.CidLevelModel
import com.pelrorio.basemodule.filter.model.CityLevelModel
import com.pelrorio.basemodule.filter.model.DbaLevelModel
import com.pelrorio.basemodule.filter.model.MidLevelModel
import com.pelrorio.basemodule.filter.model.TerminalLevelModel
import com.pelrorio.basemodule.interfaces.location.LocationSelectionListener
import com.pelrorio.superapp.R
import com.pelrorio.superapp.dialogs.LayoutBottomSheet
import java.util.IdentityHashMap

/**
 * Shows the location tree (CID, DBA only when showDba, city, MID) with a box per terminal,
 * ticked where the tree marks it selected. On confirmation it marks the tree with the choice and
 * hands the listener the CID and the DBAs, cities, MIDs and terminals chosen, each terminal
 * carrying levelType as its type.
 */
class LocationSelectionSheet(
    private val cidLevels: ArrayList<CidLevelModel>,
    private val listener: LocationSelectionListener,
    private val showDba: Boolean,
    private val levelType: Int
) : LayoutBottomSheet(R.layout.sheet_location_selection) {
    /**
     * Keyed by object identity rather than equals, so terminals that compare equal still keep
     * separate boxes; confirm looks each one up by the same instance.
     */
    private val boxes = IdentityHashMap<TerminalLevelModel, CheckBox>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<LinearLayout>(R.id.locationList)
        for (cid in cidLevels) {
            // The CID heading has no indent and reads as the count_cid string, a colon and the CID
            // name.
            list.addView(heading(getString(R.string.count_cid) + ": " + cid.cidName, 0))
            for (dba in cid.dbaLevelModels) {
                // Without showDba the DBA level adds no heading, but its cities are still listed
                // at depth 2.
                if (showDba) list.addView(heading(dba.dbaName, 1))
                for (city in dba.cityLevelList) {
                    list.addView(heading(city.cityName, 2))
                    for (mid in city.midLevelModels) {
                        list.addView(heading(mid.midName, 3))
                        for (terminal in mid.terminalLevelModels) {
                            val box = CheckBox(requireContext())
                            box.text = terminal.tid + " " + terminal.terminalName
                            box.tag = terminal.tid
                            // Starts from the tree's own flag, so a tree already marked by an
                            // earlier confirm opens with those boxes ticked.
                            box.isChecked = terminal.selected
                            // Terminals sit one level below MIDs, at 4 × 16 dp.
                            box.setPadding(indent(4), 0, 0, 0)
                            boxes[terminal] = box
                            list.addView(box)
                        }
                    }
                }
            }
        }
        view.findViewById<View>(R.id.locationConfirm).setOnClickListener { confirm() }
    }

    /**
     * A heading is a TextView indented by depth, with a half-step (8 dp) gap above it.
     */
    private fun heading(text: String?, depth: Int) = TextView(requireContext()).apply {
        this.text = text
        setPadding(indent(depth), indent(1) / 2, 0, 0)
    }

    /**
     * Converts depth steps of 16 dp to whole pixels, dropping any fraction; for example, depth 3
     * at density 2.0 gives 3 × 16 × 2 = 96 px.
     */
    private fun indent(depth: Int) = (depth * 16 * resources.displayMetrics.density).toInt()

    private fun confirm() {
        var chosenCid: CidLevelModel? = null
        val dbas = ArrayList<DbaLevelModel>()
        val cities = ArrayList<CityLevelModel>()
        val mids = ArrayList<MidLevelModel>()
        val terminals = ArrayList<TerminalLevelModel>()
        // Walks the tree in the same order as onViewCreated, so each list comes out in display
        // order.
        for (cid in cidLevels) for (dba in cid.dbaLevelModels) for (city in dba.cityLevelList) {
            for (mid in city.midLevelModels) {
                for (terminal in mid.terminalLevelModels) {
                    // A terminal with no recorded box counts as unticked, because null == true is
                    // false.
                    terminal.selected = boxes[terminal]?.isChecked == true
                    if (terminal.selected) {
                        // Only chosen terminals take levelType; unticked ones keep the type they
                        // had.
                        terminal.type = levelType
                        terminals.add(terminal)
                    }
                }
                // Set after its terminals, so the roll-up sees the choices made in this confirm.
                mid.selected = mid.terminalLevelModels.any { it.selected }
                if (mid.selected) mids.add(mid)
            }
            city.selected = city.midLevelModels.any { it.selected }
            if (city.selected) cities.add(city)
            // A DBA with several selected cities is added only once; the membership check uses
            // equals.
            if (city.selected && dba !in dbas) dbas.add(dba)
            // Only the first CID that has a selected city is handed back, even when the choices
            // span several CIDs.
            if (city.selected && chosenCid == null) chosenCid = cid
        }
        // The sheet is dismissed before the listener is called.
        dismiss()
        // With nothing chosen, falls back to the first CID, or to a new empty CidLevelModel when
        // the tree is empty.
        listener.onLocationSelected(chosenCid ?: cidLevels.firstOrNull() ?: CidLevelModel(), dbas, cities, mids, terminals)
    }
}
