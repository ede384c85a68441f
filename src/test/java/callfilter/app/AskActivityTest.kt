/*
 * Checks the ask screen. The number is shown, and Block opens the negative review carrying that
 * number. Don't block puts the number on the white list and shows the white-list toast.
 */
package callfilter.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.data.BwDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AskActivityTest : AppTest() {
    private fun ask() = Robolectric.buildActivity(AskActivity::class.java,
        Intent(app, AskActivity::class.java).putExtra("phone", "+12125550199")).setup().get()

    @Test
    fun blockOpensTheNegativeReviewAndDontBlockWhiteListsTheNumber() {
        val screen = ask()
        assertEquals("+12125550199", screen.findViewById<TextView>(R.id.askPhone).text.toString())
        screen.findViewById<View>(R.id.askBlock).performClick()
        val review = shadowOf(app).nextStartedActivity
        assertEquals(addReview_negative::class.java.name, review.component!!.className)
        assertEquals("+12125550199", review.getStringExtra("phone"))
        // A fresh screen is needed, since Block already finished the first one.
        ask().findViewById<View>(R.id.askNotBlock).performClick()
        idle()
        // Status 2 is the white list; with masks off, only an exact entry counts.
        assertEquals(2, BwDatabase(app).findEntry("+12125550199", app, false).status)
        assertEquals(app.getString(R.string.sBwAddedWhiteToast, "+12125550199"), ShadowToast.getTextOfLatestToast())
    }
}
