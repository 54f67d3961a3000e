/*
 * Runs the login screen as a visible activity against the local backend. It prints what the
 * visible text views show and writes the rendered window to target/screenshot.png.
 */
package example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelrorio.superapp.idleUntil
import com.pelrorio.superapp.modules.register_login.activity.LoginActivity
import com.pelrorio.superapp.startBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the program as README.md describes: the backend stand-in on localhost and the launcher
 * screen under Robolectric, its host here. Prints the texts on the screen and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = startBackend()
        println("Backend stand-in at ${server.url()}")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().visible().get()
        idleUntil { true }
        val root = activity.window.decorView
        printTexts(root)
        // createBitmap rejects a width or height of zero, which an unmeasured view can have, so
        // both are raised to at least 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and writing fails if target does not
        // exist there.
        val file = File("target/screenshot.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot saved to ${file.absolutePath}")
        server.stop()
    }

    /**
     * Walks the tree depth-first, skipping an invisible or gone view together with all its
     * children. A TextView prints its text, or its hint in brackets when the text is empty; for
     * example, an empty field with the hint Mobile prints [Mobile].
     */
    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotEmpty() || view.hint != null)) {
            println(if (view.text.isNotEmpty()) view.text else "[${view.hint}]")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
