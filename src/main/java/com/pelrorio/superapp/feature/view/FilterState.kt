package com.pelrorio.superapp.feature.view

/** The location filter's current choice: the level chosen and its value. */
object FilterState {
    /**
     * Both are shared by the whole process and are "" until a choice is stored.
     */
    var selectedKey = ""
    var selectedValue = ""
}
