/*
 * Models fetched from the activity, so all fragments share one balance and one clicker count; a
 * null balance counts as 0.
 */
package ru.cyvodex.casesimulator

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MoneyViewModel : ViewModel() {
    val money = MutableLiveData<Double>(Config.startMoney)

    fun changeMoney(delta: Double) {
        money.value = (money.value ?: 0.0) + delta
    }
}

class ClickerViewModel : ViewModel() {
    val clickCounter = MutableLiveData<Int>()
}
