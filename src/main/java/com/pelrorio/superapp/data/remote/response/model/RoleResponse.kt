package com.pelrorio.superapp.data.remote.response.model

/** The answer to adding or modifying roles: the tids done and those that failed. */
class RoleResponse {
    var status: String = ""
    var respMessage: String? = null
    var statusCode: String = ""
    /**
     * Both lists start empty rather than null.
     */
    var successtid: List<String> = ArrayList()
    var failedTids: List<FailedTidItem> = ArrayList()
}
