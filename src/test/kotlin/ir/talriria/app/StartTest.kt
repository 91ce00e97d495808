package ir.talriria.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity through TalririaApp shows the sign-in screen; leaves target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnSignIn() {
        assertTrue(ui.activity.application is TalririaApp)
        ui.await("ورود به حساب")
        ui.await("شماره موبایل")
        val root = ui.activity.window.decorView
        // createBitmap throws on a zero width or height, which a decor view that was never laid
        // out has; coerceAtLeast(1) keeps the screenshot from failing the test.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A relative path, so the file lands under the test's working directory.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
