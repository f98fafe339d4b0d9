/*
 * App-wide settings and the case catalog: each case has a price, an asset image and the drops it
 * can give. menuType, the only variable, is set before the activity is built to pick the menu
 * layout.
 */
package ru.cyvodex.casesimulator

import android.graphics.BitmapFactory
import android.widget.ImageView

enum class MenuType { mainMenu, sideMenu }

class Drop(val name: String, val price: Double) {
    override fun toString() = "$name  $price"
}

class Case(val name: String, val price: Double?, val image: String, val drops: List<Drop>) {
    /**
     * A case with a null price prints as "name  0.0".
     */
    override fun toString() = "$name  ${price ?: 0.0}"
}

object Config {
    var menuType = MenuType.mainMenu
    // Asset paths; empty means the default sound.
    val spinSound = ""
    val dropSound = ""
    val enableEconomic = true
    val clickerCounter = 10
    val startMoney = 100.0
    val cases = listOf(
        Case("Bronze case", 30.0, "uploaded_data/bronze_case.png", listOf(Drop("Knife", 10.0), Drop("Gloves", 45.0))),
        Case("Gold case", 150.0, "uploaded_data/gold_case.png", listOf(Drop("Rifle", 90.0), Drop("Dragon", 400.0))))

    fun getImage(image: String, view: ImageView) {
        view.context.assets.open(image).use { view.setImageBitmap(BitmapFactory.decodeStream(it)) }
    }
}
