package com.pelrorio.superapp

/** The ids of the views that the screens look up by id. */
object ViewIds {
    val editLocationAddress = R.id.editLocationAddress
}
