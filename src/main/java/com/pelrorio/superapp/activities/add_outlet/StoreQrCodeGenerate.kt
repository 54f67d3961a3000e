package com.pelrorio.superapp.activities.add_outlet

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import com.pelrorio.superapp.base.BaseActivity

/** The screen that submitting a new outlet opens: it shows the outlet name it is given. */
class StoreQrCodeGenerate : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 20f
            // With no location_name extra this is null, and the view shows no text.
            text = intent.getStringExtra("location_name")
        })
    }
}
