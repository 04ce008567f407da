package pt.aldalor.cascaiscidade.main_menu

import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.BuildConfig
import pt.aldalor.cascaiscidade.R

/** J24: the itinerary planner from the home screen, filtered by duration. */
@RunWith(RobolectricTestRunner::class)
class RoteiroTest : AppJobTest() {

    /** A route as the back office would store it; the stand-in's data has no POI of the routes theme. */
    private fun route(id: Int, title: String, minutes: Int) = App.instance.database.interestPointsDao.create(InterestPoint().apply {
        setId(id); setTitle(title); categoryName = BuildConfig.THEMES_ARRAY_NOT_PARSED[8]; duration = minutes; setOrderValue(1)
        latitude = "38.6975"; longitude = "-9.4195"
    })

    @Test
    fun homeButtonOpensTheRoutesAndTheSliderFiltersThemByHours() {
        sync()
        route(901, "Roteiro curto", 120)
        route(902, "Roteiro longo", 420)
        main().findViewById<View>(R.id.roteiro_button).performClick()
        idle()
        val view = (shown() as Roteiro).requireView()
        val list = view.findViewById<RecyclerView>(R.id.roteiro_list)
        assertEquals(2, list.adapter!!.itemCount)

        view.findViewById<View>(R.id.roteiro_filter_btn).performClick()
        val seekBar = view.findViewById<SeekBar>(R.id.roteiro_seekbar)
        seekBar.progress = 2
        idle()
        assertEquals(listOf("Roteiro curto"), titles(list))
        seekBar.progress = 1
        idle()
        assertEquals(View.GONE, list.visibility)
        seekBar.progress = 6
        idle()
        assertEquals(listOf("Roteiro curto", "Roteiro longo"), titles(list).sorted())
        App.instance.database.interestPointsDao.deleteIds(listOf(901, 902)) // the database outlives the test
    }

    private fun titles(list: RecyclerView) = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<android.widget.TextView>(R.id.essencial_title_bottom).text.toString()
    }
}
