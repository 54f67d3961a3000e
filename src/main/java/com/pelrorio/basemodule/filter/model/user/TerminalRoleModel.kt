package com.pelrorio.basemodule.filter.model.user

import java.io.Serializable

/** A user's role on one terminal, as the user roles answer gives it. */
class TerminalRoleModel : Serializable {
    /**
     * tid starts empty and is never null; roleName and roleStatus may be null.
     */
    var tid: String = ""
    var roleName: String? = null
    var roleStatus: String? = null
}
