package fr.calnofen.allexi

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import fr.calnofen.allexi.main.BaseActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start in its host: the stand-in server, then BaseActivity launched from the manifest
 * (MainApplication first) under Robolectric, as Android would. Prints the visible texts of the
 * screen that is up and saves a picture of it in target/start.png. `-Dposition=lat,lng` gives the
 * device a position. Run: mvn -B -q test -Dtest=Start -Dposition=43.6045,1.4440
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    companion object {
        @BeforeClass @JvmStatic
        fun server() {
            println("Stand-in server: ${StandIn.server.url()}")
        }
    }

    @Test
    fun start() {
        System.getProperty("position")?.split(",")?.let { (lat, lng) ->
            Host.position(lat.toDouble(), lng.toDouble())
            println("Device position: $lat,$lng")
        }
        var activity: Activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        // The launch screen's delayed steps, and the answers of the server on its own threads
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(50)
            val next = shadowOf(activity).nextStartedActivity
            if (next?.component != null) {
                activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            }
        }
        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        Host.texts(root).forEach { println("  ${it.replace("\n", " ")}") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/start.png")
    }
}
