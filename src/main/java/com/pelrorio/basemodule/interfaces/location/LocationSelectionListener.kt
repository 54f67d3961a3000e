package com.pelrorio.basemodule.interfaces.location

import com.pelrorio.basemodule.filter.model.CidLevelModel
import com.pelrorio.basemodule.filter.model.CityLevelModel
import com.pelrorio.basemodule.filter.model.DbaLevelModel
import com.pelrorio.basemodule.filter.model.MidLevelModel
import com.pelrorio.basemodule.filter.model.TerminalLevelModel

/** Receives the CID and the DBAs, cities, MIDs and terminals chosen in the location sheet. */
interface LocationSelectionListener {
    /**
     * Shares its name with the listener in location.listener but has a different method, so
     * imports must pick the right package.
     */
    fun onLocationSelected(cidModel: CidLevelModel,
                           dbaModel: List<DbaLevelModel>,
                           cityModel: List<CityLevelModel>,
                           midModel: List<MidLevelModel>,
                           terminalModel: List<TerminalLevelModel>)
}
