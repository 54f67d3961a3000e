/*
 * Creates the screen through BaseActivity first, then sets activity_main as its whole content; it
 * adds no behavior of its own.
 */
package com.pelrorio.superapp.modules.home

import android.os.Bundle
import com.pelrorio.superapp.R
import com.pelrorio.superapp.base.BaseActivity

/** The landing screen after login. */
class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
