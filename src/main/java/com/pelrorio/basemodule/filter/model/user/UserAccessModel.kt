package com.pelrorio.basemodule.filter.model.user

import java.io.Serializable

/** A user of the merchant with the roles held per terminal; handed to the edit screen as an extra. */
class UserAccessModel : Serializable {
    var mobile: String = ""
    var userName: String? = null
    var email: String? = null
    /**
     * Its elements are Serializable too, which the extra needs.
     */
    var tidList: List<TerminalRoleModel> = ArrayList()
}
