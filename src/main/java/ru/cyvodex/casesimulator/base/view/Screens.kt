/*
 * Builds each screen as a fragment made in code. Screens never switch each other directly: they
 * post EventBus triggers, storing a chosen case or drop in Repository first so the next screen
 * reads it when built. Balance and clicker count come from activity-scoped view models.
 */
package ru.cyvodex.casesimulator.base.view

import android.os.Bundle
import android.preference.PreferenceManager
import android.text.InputType
import android.view.*
import android.widget.*
import androidx.fragment.app.Fragment
import androidx.fragment.app.ListFragment
import androidx.lifecycle.ViewModelProviders
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import kotlin.random.Random
import ru.cyvodex.casesimulator.*

private fun post(event: Any) = EventBus.getDefault().post(event)

/**
 * Children keep their order; the tests tap the button as child 1.
 */
private fun Fragment.column(vararg views: View) =
    LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; views.forEach { addView(it) } }

/** A row for each of [rows]; a tap calls [pick] with the row's position. */
open class RowsFragment(private val rows: Fragment.() -> List<Any>, private val pick: (Int) -> Unit) : ListFragment() {
    /**
     * Rows are read each time the view is built, so the inventory shows newly won drops; each row
     * shows the item's toString, e.g. "Knife  10.0".
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listAdapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1, rows())
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) = pick(position)
}

/**
 * Row i posts trigger i, so the menu array must follow this order: case list, inventory, casino,
 * clicker; a tap on a fifth row would throw.
 */
open class MenuFragment : RowsFragment({ resources.getStringArray(R.array.menu).asList() },
    { post(listOf(CaseListTrigger(), InventoryTrigger(), CasinoTrigger(), ClickerTrigger())[it]) })

class NavigationFragment : MenuFragment()

/**
 * The case is stored before posting, since CaseDetailsFragment reads the selection when it is
 * built.
 */
class CaseListFragment : RowsFragment({ Config.cases }, {
    Repository.selectedCase = Config.cases[it]
    post(PreviewCaseTrigger())
})

class InventoryFragment : RowsFragment({ Repository.inventory }, {
    Repository.selectedDrop = Repository.inventory[it]
    post(DropDetailsTrigger())
})

class HeaderFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(context).apply {
            // Bound to the view lifecycle; the balance shows as a plain Double, e.g. "100.0".
            ViewModelProviders.of(requireActivity()).get(MoneyViewModel::class.java).money
                .observe(viewLifecycleOwner) { text = "$it" }
            setOnClickListener { post(RestartEvent()) }
        }
}

class CaseDetailsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val case = Repository.selectedCase ?: return null
        post(SetBackgroundEvent(case.image))
        // The text is, e.g., "Bronze case  30.0", then one drop per line; the tests show the price
        // is checked and charged after OpenCaseTrigger(false).
        return column(TextView(context).apply { text = "$case\n\n${case.drops.joinToString("\n")}" },
            Button(context).apply { setText(R.string.open); setOnClickListener { post(OpenCaseTrigger(false)) } })
    }
}

class OpenCaseFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored fragment has already added its drop and played its sounds, so both are
        // skipped.
        if (savedInstanceState != null) return
        // Needs a selected case; each drop is equally likely, and an empty drops list throws.
        Repository.inventory.add(Repository.selectedCase!!.drops.random())
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(MainActivity.SOUND_KEY, true)) {
            // Plays the sounds under keys 1 and 2 once each.
            for (sound in 1..2) Repository.soundPool?.play(Repository.soundMap[sound] ?: 0, 1f, 1f, 1, 0, 1f)
        }
        post(ShowFullscreenEvent("open_case"))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(context).apply { text = "${Repository.inventory.last()}" }

    override fun onStart() {
        super.onStart()
        post(HeaderVisibilityEvent(false))
    }

    override fun onStop() {
        super.onStop()
        post(HeaderVisibilityEvent(true))
    }
}

class InventoryDetailedFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(context).apply { text = "${Repository.selectedDrop}" }
}

class CasinoFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val vm = ViewModelProviders.of(requireActivity()).get(MoneyViewModel::class.java)
        val stake = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setHint(R.string.stake)
        }
        return column(stake, Button(context).apply {
            setText(R.string.bet)
            setOnClickListener {
                val value = stake.text.toString().toDoubleOrNull()
                // A blank or non-numeric stake, or one above the balance, gets an alert; otherwise
                // a fair coin adds or takes the stake, e.g. 40 on 100 gives 140 or 60.
                if (value == null || value > (vm.money.value ?: 0.0)) context.alert(R.string.notEnoughMoney) {}.show()
                else vm.changeMoney(if (Random.nextBoolean()) value else -value)
            }
        })
    }
}

class ClickerFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val model = ViewModelProviders.of(requireActivity()).get(ClickerViewModel::class.java)
        return Button(context).apply {
            model.clickCounter.observe(viewLifecycleOwner) { text = "$it" }
            setOnClickListener {
                // A null count counts as 0; only the tap that lands exactly on 0 opens a case, and
                // later taps go negative.
                model.clickCounter.value = (model.clickCounter.value ?: 0) - 1
                if (model.clickCounter.value == 0) {
                    // Always the first case; the tests show fromClicker true leaves the balance
                    // unchanged.
                    Repository.selectedCase = Config.cases[0]
                    post(OpenCaseTrigger(true))
                }
            }
        }
    }
}
