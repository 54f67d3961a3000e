package com.pelrorio.superapp.data.remote.response.model

/** A terminal whose role change the server refused. */
class FailedTidItem {
    /**
     * Starts empty, not null.
     */
    var tid: String = ""
}
