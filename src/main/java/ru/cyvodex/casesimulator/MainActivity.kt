/*
 * Hosts every screen of the app in one activity and switches between them in response to EventBus
 * events. onCreate registers with the bus. On first creation only, it starts the SDK, installs the
 * starting fragments chosen by Config.menuType and starts MusicService. It also builds the
 * process-wide Repository.soundPool once and loads two effects into Repository.soundMap. The
 * main-thread subscribers either reset the back stack and reinstall the start screens, or push a
 * new fragment into the container through showFragment. onPause and onResume pause and resume
 * sound and post music events, and the bus registration lasts until onDestroy.
 */
package ru.cyvodex.casesimulator

import android.content.Intent
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.appsgeyser.sdk.AppsgeyserSDK

import java.io.IOException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert

import ru.cyvodex.casesimulator.base.view.CaseDetailsFragment
import ru.cyvodex.casesimulator.base.view.CaseListFragment
import ru.cyvodex.casesimulator.base.view.CasinoFragment
import ru.cyvodex.casesimulator.base.view.ClickerFragment
import ru.cyvodex.casesimulator.base.view.HeaderFragment
import ru.cyvodex.casesimulator.base.view.InventoryDetailedFragment
import ru.cyvodex.casesimulator.base.view.InventoryFragment
import ru.cyvodex.casesimulator.base.view.MenuFragment
import ru.cyvodex.casesimulator.base.view.NavigationFragment
import ru.cyvodex.casesimulator.base.view.OpenCaseFragment

class MainActivity : AppCompatActivity() {
    companion object {
        const val SOUND_KEY = "play_sound"
        const val MUSIC_KEY = "play_music"
        /**
         * Minimum gap between fullscreen ads in milliseconds: 2*60*1000 = 120000, so two minutes.
         */
        const val FULLSCREEN_DELAY = 2*60*1000
    }

    /**
     * Set asynchronously by the SDK callback registered at the end of onCreate, and stays false
     * until that callback arrives.
     */
    var aboutDialogEnabled: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Registered before any fragment is added, so events posted while the first fragments
        // start reach the subscribers below.
        EventBus.getDefault().register(this)
        // Null only on first creation. After a configuration change the fragment manager restores
        // the fragments, so the replacements, service start and SDK start are skipped.
        if  (savedInstanceState == null) {
            AppsgeyserSDK.takeOff(this, getString(R.string.widgetID), getString(R.string.app_metrica_on_start_event), getString(R.string.template_version))
            Log.w("sdk", "takeoff")
            val fm = supportFragmentManager.beginTransaction()
            // None of these starting transactions is added to the back stack, so Back from here
            // leaves the activity. Side-menu mode also fills navigationContainer and starts on the
            // case list.
            if (Config.menuType == MenuType.mainMenu) {
                fm.replace(R.id.container, MenuFragment())
                fm.replace(R.id.headerContainer, HeaderFragment()).commit()
            } else {
                fm.replace(R.id.navigationContainer, NavigationFragment())
                fm.replace(R.id.container, CaseListFragment())
                fm.replace(R.id.headerContainer, HeaderFragment()).commit()
            }
            startService(Intent(this, MusicService::class.java))
        }

        // The pool is kept in Repository, so it outlives a recreated activity and is built and
        // loaded only once per process.
        if (Repository.soundPool == null) {
            Repository.soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SoundPool.Builder().setMaxStreams(10).build()
            } else {
                SoundPool(10, AudioManager.STREAM_MUSIC, 5)
            }

            // Sound map keys: 1 is the item scroll sound, 2 is the case open sound
            try {
                // A blank configured path falls back to the bundled asset, for both sounds.
                if (Config.spinSound.isNotEmpty() ) {
                    val sfx = resources.assets.openFd(Config.spinSound)
                    // The second argument of load is the priority: the scroll sound gets 2 and the
                    // open sound gets 3. The descriptor is closed once load returns.
                    Repository.soundMap.put(1, Repository.soundPool!!.load(sfx, 2))
                    sfx.close()
                } else {
                    val sfx = resources.assets.openFd("uploaded_data/crate_item_scroll.ogg")
                    Repository.soundMap.put(1, Repository.soundPool!!.load(sfx, 2))
                    sfx.close()
                }
                if (Config.dropSound.isNotEmpty()) {
                    val sfx = resources.assets.openFd(Config.dropSound)
                    Repository.soundMap.put(2, Repository.soundPool!!.load(sfx, 3))
                    sfx.close()
                } else {
                    val sfx = resources.assets.openFd("uploaded_data/crate_open.ogg")
                    Repository.soundMap.put(2, Repository.soundPool!!.load(sfx, 3))
                    sfx.close()
                }
            } catch (e: IOException) {
                Log.w("Sound", "Failed to load sound")
            }
        }

       AppsgeyserSDK.isAboutDialogEnabled(this, object : AppsgeyserSDK.OnAboutDialogEnableListener{
            override fun onDialogEnableReceived(value: Boolean) {
                aboutDialogEnabled = value
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Pauses streams that are playing and asks, through the bus, for the music to pause.
        // onResume reverses both steps.
        Repository.soundPool?.autoPause()
        EventBus.getDefault().post(PauseMusic())
        AppsgeyserSDK.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        Repository.soundPool?.autoResume()
        EventBus.getDefault().post(ResumeMusic())
        AppsgeyserSDK.onResume(this)
        // The banner container is reattached on every resume, not only on creation.
        AppsgeyserSDK.getFastTrackAdsController().setBannerViewContainer(findViewById(R.id.adView), "main_activity_small")
    }

    /**
     * Clears the selected case and reinstalls the same fragments as a first start. In side-menu
     * mode, one pop is first queued for each back-stack entry counted beforehand, because
     * popBackStack is asynchronous.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun restart(restartEvent: RestartEvent) {
        Repository.selectedCase = null
        if (Config.menuType == MenuType.sideMenu) {
            val count = supportFragmentManager.backStackEntryCount
            for(i in 0 until count){
                supportFragmentManager.popBackStack()
            }
        }
        val fm = supportFragmentManager.beginTransaction()
        if (Config.menuType == MenuType.mainMenu) {
            fm.replace(R.id.container, MenuFragment())
            fm.replace(R.id.headerContainer, HeaderFragment()).commit()
        } else {
            fm.replace(R.id.navigationContainer, NavigationFragment())
            fm.replace(R.id.container, CaseListFragment())
            fm.replace(R.id.headerContainer, HeaderFragment()).commit()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showFullscreen(fullscreenEvent: ShowFullscreenEvent) {
        val prefManager = PreferenceManager.getDefaultSharedPreferences(this)
        val lastShownFullscreen = prefManager.getLong("fullscreen", 0)
        // Example: if the last ad was shown 90000 ms ago, 90000 > 120000 is false and the event is
        // dropped. At 130000 ms the ad is requested.
        if (System.currentTimeMillis() - lastShownFullscreen > FULLSCREEN_DELAY) {
            AppsgeyserSDK.getFastTrackAdsController().showFullscreen("on_start", this, fullscreenEvent.placement)
            // The timestamp is stored only when the ad is requested. Events inside the window are
            // discarded, not deferred.
            prefManager.edit().putLong("fullscreen", System.currentTimeMillis()).apply()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun headerVisibility(visibilityEvent: HeaderVisibilityEvent) {
        // Header and navigation are toggled together. GONE also frees their layout space.
        val view = findViewById<FrameLayout>(R.id.headerContainer)
        view.visibility = if (visibilityEvent.visible) View.VISIBLE else View.GONE
        val navigationView = findViewById<FrameLayout>(R.id.navigationContainer)
        navigationView.visibility = if (visibilityEvent.visible) View.VISIBLE else View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun openCase(openCaseTrigger: OpenCaseTrigger) {
        // Without a selected case the trigger does nothing.
        val case = Repository.selectedCase
        if (case != null) {
            if (openCaseTrigger.fromClicker) {
                // Coming from the clicker, the clicker screen is popped first so the opening
                // screen takes its place. No money is charged on this path.
                supportFragmentManager.popBackStackImmediate()
                showFragment(OpenCaseFragment(), "OpenCaseFragment")
            } else {
                val vm = ViewModelProviders.of(this).get(MoneyViewModel::class.java)
                // A missing balance or price counts as 0. Example: a balance of 100 and a price of
                // 30 give 70, so the case opens. A price of 150 gives -50, so the alert shows.
                val money = (vm.money.value ?: 0.0) - (case.price ?: 0.0)

                if (Config.enableEconomic) {
                    if (money < 0) {
                        alert(R.string.notEnoughMoney) {}.show()
                    } else {
                        // The price is deducted before the opening screen is shown.
                        vm.changeMoney(-(case.price ?: 0.0))
                        showFragment(OpenCaseFragment(), "OpenCaseFragment")
                    }
                } else {
                    showFragment(OpenCaseFragment(), "OpenCaseFragment")
                }

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setBackground(setBackground: SetBackgroundEvent) {
        Config.getImage(setBackground.image, findViewById(R.id.backgroundView))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun openDropDetails(detailsTrigger: DropDetailsTrigger) {
        showFragment(InventoryDetailedFragment(), "InventoryDetailedFragment")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun previewCase(previewCaseTrigger: PreviewCaseTrigger) {
        showFragment(CaseDetailsFragment(), "CaseDetailsFragment")

    }

    /**
     * Returns to the case list from anywhere. The selected case is cleared, and in side-menu mode
     * the stack is emptied before the list is pushed on top.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun caseList(caseListTrigger: CaseListTrigger) {
        Repository.selectedCase = null
        if (Config.menuType == MenuType.sideMenu) {
            val count = supportFragmentManager.backStackEntryCount
            for(i in 0 until count){
                supportFragmentManager.popBackStack()
            }
        }
        showFragment(CaseListFragment(), "CaseListFragment")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun openInventory(openInventoryTrigger: InventoryTrigger) {
        showFragment(InventoryFragment(), "ClickerFragment")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun openCasino(openCasinoTrigger: CasinoTrigger) {
        showFragment(CasinoFragment(), "CasinoFragment")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun openClicker(openClickerTrigger: ClickerTrigger) {
        val model = ViewModelProviders.of(this).get(ClickerViewModel::class.java)
        // Loads the configured counter into the view model. postValue delivers it later on the
        // main thread.
        model.clickCounter.postValue(Config.clickerCounter)
        showFragment(ClickerFragment(), "ClickerFragment")
    }

    /**
     * Every screen opened here is pushed onto the back stack under its tag, so Back restores the
     * previous content of the container. The header and navigation containers are not touched.
     */
    private fun showFragment(fragment: Fragment, tag: String) {
        supportFragmentManager.beginTransaction()
                .addToBackStack(tag)
                .replace(R.id.container, fragment)
                .commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate, so a destroyed activity no longer receives
        // events.
        EventBus.getDefault().unregister(this)
    }
}
