package com.pelrorio.superapp.modules.register_login.model.appupdate

/** The backend's answer with the address of the latest app package. */
class ResponseApkUrlApi {
    /**
     * Both stay null unless filled, so a reply without apkUrl leaves it null.
     */
    var statusCode: String? = null
    var apkUrl: String? = null
}
