/*
 * A callback that LocationFilterUtils.loadLocationHierarchy calls once for each CID of its cached
 * tree.
 */
package com.pelrorio.basemodule.location.listener

import com.pelrorio.basemodule.filter.model.CidLevelModel
import com.pelrorio.basemodule.filter.model.CityLevelModel
import com.pelrorio.basemodule.filter.model.DbaLevelModel
import com.pelrorio.basemodule.filter.model.MidLevelModel
import com.pelrorio.basemodule.filter.model.TerminalLevelModel

/** Receives the location tree of one CID, with its levels also as flat lists. */
interface LocationSelectionListener {
    /**
     * dbaLevelModelList is the CID's own live list. The city, MID and terminal lists are new flat
     * lists in tree order.
     */
    fun onHierarchyLoaded(cidLevelModel: CidLevelModel,
                          dbaLevelModelList: List<DbaLevelModel>,
                          cityLevelModelList: List<CityLevelModel>,
                          midLevelModelList: List<MidLevelModel>,
                          terminalLevelModelList: List<TerminalLevelModel>)
}
