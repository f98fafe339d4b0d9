/*
 * Robolectric tests drive MainActivity through its real screens by tapping rows and views. They
 * idle the main looper before each lookup so that posted events and fragment transactions have
 * run. Each test builds a fresh activity, but Config and Repository are process-wide objects, so
 * menuType and the inventory carry over between tests.
 */
package ru.cyvodex.casesimulator

import android.os.Looper.getMainLooper
import android.preference.PreferenceManager
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.ListFragment
import androidx.lifecycle.ViewModelProviders
import org.greenrobot.eventbus.EventBus
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import ru.cyvodex.casesimulator.base.view.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val money get() = ViewModelProviders.of(activity).get(MoneyViewModel::class.java).money.value

    private fun start(menuType: MenuType = MenuType.mainMenu) {
        Config.menuType = menuType
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun screen(id: Int = R.id.container) =
        shadowOf(getMainLooper()).idle().let { activity.supportFragmentManager.findFragmentById(id) }

    private fun tapRow(row: Int) = (screen() as ListFragment).listView.let { it.performItemClick(it.adapter.getView(row, null, it), row, 0) }

    private fun tap(child: Int) = (screen()!!.view as ViewGroup).getChildAt(child).performClick()

    @After
    fun finish() {
        // Also called inside startsInEitherMenuMode before its second start, so each activity is
        // torn down once.
        controller.pause().stop().destroy()
    }

    @Test
    fun startsInEitherMenuMode() {
        start()
        assertTrue(screen() is MenuFragment && screen(R.id.headerContainer) is HeaderFragment)
        assertEquals(MusicService::class.java.name, shadowOf(activity).nextStartedService.component?.className)
        assertTrue(Repository.soundMap.keys.containsAll(listOf(1, 2)))
        finish()
        start(MenuType.sideMenu)
        assertTrue(screen(R.id.navigationContainer) is NavigationFragment)
        tapRow(0)
        // The header tap posts RestartEvent; afterwards the case list is shown with an empty back
        // stack.
        screen(R.id.headerContainer)!!.view!!.performClick()
        assertTrue(screen() is CaseListFragment)
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun musicFollowsTheActivityAndThePreference() {
        // Gives every data source a 1000 ms duration and no preparation delay, so the service's
        // prepare() succeeds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Created before the activity; its onCreate already calls resume, so music plays from the
        // start.
        val service = Robolectric.buildService(MusicService::class.java).create()
        val player = service.get().player
        start()
        assertTrue(player.isPlaying)
        controller.pause()
        assertFalse(player.isPlaying)
        controller.resume()
        assertTrue(player.isPlaying)
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(MainActivity.MUSIC_KEY, false).commit()
        controller.pause().resume()
        assertFalse(player.isPlaying)
        service.destroy()
    }

    @Test
    fun fullscreenAtMostOnceInTwoMinutes() {
        start()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // Posts a fullscreen request and returns the stored "fullscreen" time, 0 while none has
        // been shown.
        val shown = { EventBus.getDefault().post(ShowFullscreenEvent("test")).let { prefs.getLong("fullscreen", 0) } }
        val first = shown()
        assertTrue(first > 0 && shown() == first)
        // Backdates the last show past FULLSCREEN_DELAY. If the next request is shown, the stored
        // time becomes now, at least first; if it were refused, the time would stay below first.
        prefs.edit().putLong("fullscreen", first - MainActivity.FULLSCREEN_DELAY - 1).commit()
        assertTrue(shown() >= first)
    }

    @Test
    fun menuRowsOpenTheirScreens() {
        start()
        listOf(CaseListFragment::class, InventoryFragment::class, CasinoFragment::class, ClickerFragment::class)
            .forEachIndexed { row, screenClass ->
                tapRow(row)
                assertEquals(screenClass, screen()!!::class)
                activity.onBackPressed()
            }
    }

    @Test
    fun openingACaseChargesItsPriceOrRefuses() {
        start()
        // Row 0 opens the case list, row 1 picks the 150 gold case and child 1 is its open button;
        // 150 exceeds the 100 start money, so an alert shows and nothing is charged.
        tapRow(0)
        tapRow(1)
        tap(1)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing && money == 100.0)
        // Leaves the gold case details, so row 0 on the case list is the 30 bronze case.
        activity.onBackPressed()
        val won = Repository.inventory.size
        tapRow(0)
        tap(1)
        assertTrue(screen() is OpenCaseFragment && money == 70.0 && Repository.inventory.size == won + 1)
        assertFalse(screen(R.id.headerContainer)!!.view!!.isShown)
        // Pops the open-case, details and case-list screens back to the menu; OpenCaseFragment's
        // onStop shows the header again.
        repeat(3) { activity.onBackPressed() }
        assertTrue(screen(R.id.headerContainer)!!.view!!.isShown)
        tapRow(1)
        tapRow(won)
        assertTrue(screen() is InventoryDetailedFragment && Repository.selectedDrop === Repository.inventory[won])
    }

    @Test
    fun clickerAtZeroOpensAFreeCase() {
        start()
        tapRow(3)
        // Config.clickerCounter taps bring the count to 0, which opens a case without charging.
        repeat(Config.clickerCounter) { screen()!!.view!!.performClick() }
        assertTrue(screen() is OpenCaseFragment && money == 100.0)
    }

    @Test
    fun casinoRefusesAnEmptyStakeAndMovesTheMoneyByTheStake() {
        start()
        tapRow(2)
        tap(1)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing && money == 100.0)
        ((screen()!!.view as ViewGroup).getChildAt(0) as EditText).setText("40")
        tap(1)
        // A won or lost stake of 40 leaves 140 or 60, both 40 away from 100.
        assertEquals(40.0, Math.abs(money!! - 100.0), 0.0)
    }
}
