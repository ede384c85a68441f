/*
 * Starts the app as a launcher would, against a local NumbersServer, and prints the visible text.
 * The server URL is saved in the "Settings" preferences before the activity is built, so the app's
 * requests reach it. The launcher activity class is looked up through the package manager instead
 * of being named, and the main looper is run so posted work appears on screen before the view
 * walk.
 */
package callfilter.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import callfilter.stubs.NumbersServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start example: with the stand-in numbers server running, starts the launcher activity the
 * way Android's launcher does and prints what the screen shows. Run it with
 * `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = NumbersServer().start()
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the setting is in place before the activity reads it.
        app.getSharedPreferences("Settings", 0).edit().putString("server", server.url).commit()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(app.packageName)
        // resolveActivity returns null when no launcher activity matches, which the !! turns into
        // a failure.
        val name = app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>,
            launch.setClassName(app, name)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Started $name; the screen shows:")
        show(activity.window.decorView)
        server.stop()
    }

    /**
     * Walks the view tree depth first, skipping any view that is not VISIBLE together with all its
     * children, and prints the non-empty text of every TextView, buttons included.
     */
    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
