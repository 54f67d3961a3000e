package com.pelrorio.superapp.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelrorio.superapp.R

/** A bottom sheet in the app's sheet theme that shows one layout. */
abstract class LayoutBottomSheet(private val layout: Int) : BottomSheetDialogFragment() {

    /**
     * Every sheet built on this class uses the app's sheet theme, whatever layout it shows.
     */
    override fun getTheme() = R.style.CustomBottomSheetDialogTheme

    /**
     * Inflated with attachToRoot false, because the dialog fragment adds the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layout, container, false)
}
