/*
 * Outcome callback that authenticateWithBiometric answers with onSuccess or onFailure.
 */
package com.pelrorio.superapp.utils

interface ConfirmationCallback {
    fun onSuccess()
    fun onFailure()
}
