package com.pelrorio.superapp.activities.enterpin

/** A PIN as submitted; valid when it is 4 digits. */
class EnterPinModel(pin: String?) {
    /**
     * A null PIN becomes empty, so it is invalid. isDigit accepts any Unicode digit, not only 0–9.
     */
    val pin: String = pin ?: ""
    val isValid: Boolean
        get() = pin.length == 4 && pin.all { it.isDigit() }
}
