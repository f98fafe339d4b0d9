/*
 * Process-wide state the screens share: selections, won drops and loaded sound ids.
 */
package ru.cyvodex.casesimulator

import android.media.SoundPool

object Repository {
    var soundPool: SoundPool? = null
    val soundMap = HashMap<Int, Int>()
    var selectedCase: Case? = null
    var selectedDrop: Drop? = null
    val inventory = ArrayList<Drop>()
}
