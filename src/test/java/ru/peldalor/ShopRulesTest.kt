/*
 * Checks the shop's pure rules under Robolectric, with no server involved: how basket and order
 * rows are built from raw entries, how basket errors are recognised, the phone mask and Russian
 * plural forms. Each test builds its input with Gson from inline JSON. It then compares the output
 * as one joined string or list, so a single assertEquals shows every field at once.
 */
package ru.peldalor

import android.widget.EditText
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.peldalor.models.BasketJsonModel
import ru.peldalor.models.OrderJsonModel
import ru.peldalor.utils.Helper
import ru.peldalor.utils.MaskTextWatcher

/** The rules that the old shop's screens rest on, over the menu tables that the app loaded. */
@RunWith(RobolectricTestRunner::class)
class ShopRulesTest {

    @Test
    fun basketRowsMergeEqualEntriesAndPriceTheirParts() {
        // One basket entry as JSON; the defaults old = 0 and to = 0 give an entry without an old
        // price that is attached to nothing, and every entry is available.
        fun entry(id: Int, type: String, item: Int, price: Int, old: Int = 0, to: Int = 0) =
            """{"bentry_id":$id,"cat_type":"$type","item_id":$item,"price":$price,"old_price":$old,"attach_to":$to,"available":1}"""
        // Entries 1 and 3 are the same pizza 103 with the same topping 201, entry 5 is that pizza
        // bare, entry 6 carries two toppings, and entry 9 is a constructor base 900 with parts 801
        // and 803.
        val basket = Gson().fromJson("""{"entries":[${listOf(
            entry(1, "common", 103, 550, 600), entry(2, "options", 201, 50, to = 1),
            entry(3, "common", 103, 550, 600), entry(4, "options", 201, 50, to = 3),
            entry(5, "common", 103, 550, 600),
            entry(6, "common", 101, 450), entry(7, "options", 202, 70, to = 6), entry(8, "options", 203, 40, to = 6),
            entry(9, "common", 900, 100), entry(10, "constructors", 801, 150, to = 9), entry(11, "constructors", 803, 100, to = 9),
        ).joinToString(",")}],
            "sum":{"total_sum":2400,"total_discount":30},"basket":{"bonus":1},"bonus":{"count":30}}""", BasketJsonModel::class.java)
        // Entries 1 and 3 merge into one row with count 2 under the first bentry_id 1, priced 550
        // + 50 = 600 (old 600 + 50 = 650); entry 5 stays its own row; entry 6 costs 450 + 70 + 40
        // = 560; entry 9 costs 100 + 150 + 100 = 350. dropLast drops the closing summary row.
        assertEquals(listOf("Пепперони 30 см | Сыр | 201 | 600.0 | 650.0 | 2 | 1", "Пепперони 30 см |  |  | 550.0 | 600.0 | 1 | 5",
            "Маргарита 30 см | Бекон, Грибы | 202, 203 | 560.0 | 0.0 | 1 | 6", "Своя пицца | Тесто, Моцарелла | 801, 803 | 350.0 | 0.0 | 1 | 9"),
            BasketJsonModel.renderBasket(basket).dropLast(1).map { listOf(it.title, it.options, it.item_ids, it.price, it.old_price, it.count, it.bentry_id).joinToString(" | ") })
        // The closing row takes sum and discount from "sum", useBonus from basket.bonus = 1, and
        // bonusAvailable and bonusCount from bonus.count = 30.
        assertEquals(listOf(2400.0, 30.0, true, true, 30), BasketJsonModel.renderBasket(basket).last().let { listOf(it.sum, it.discount, it.useBonus, it.bonusAvailable, it.bonusCount) })
    }

    @Test
    fun rowsKeepAnItemThatTheMenuNoLongerHasAndLeaveOutSuchParts() {
        // Item 999 and part 899 are not on the menu: the row keeps the entry with an empty title,
        // names only the known part, and prices 300 + 150 = 450 with the unknown part's 50 left
        // out.
        val order = Gson().fromJson<List<OrderJsonModel.Entry>>("""[{"entry_id":1,"cat_type":"common","item_id":999,"price":300},
            {"entry_id":2,"cat_type":"constructors","item_id":899,"price":50,"attach_to":1},
            {"entry_id":3,"cat_type":"constructors","item_id":801,"price":150,"attach_to":1}]""", object : TypeToken<List<OrderJsonModel.Entry>>() {}.type)
        assertEquals(listOf(" | Тесто | 450.0"), OrderJsonModel.renderEntries(order).map { "${it.title} | ${it.options} | ${it.price}" })
        // In the basket too the unknown part is left out of both the options and the price, which
        // stays 300.
        val basket = Gson().fromJson("""{"entries":[{"bentry_id":1,"cat_type":"common","item_id":999,"price":300,"available":1},
            {"bentry_id":2,"cat_type":"constructors","item_id":899,"price":50,"attach_to":1}],"sum":{},"basket":{},"bonus":{}}""", BasketJsonModel::class.java)
        assertEquals(" |  | 300.0", BasketJsonModel.renderBasket(basket).first().let { "${it.title} | ${it.options} | ${it.price}" })
    }

    @Test
    fun basketErrorsAreToldByFieldAndCaption() {
        // Turns strings of the form "field caption crucial" into errors whose text equals their
        // caption.
        fun errors(vararg e: String): List<BasketJsonModel.Error> = Gson().fromJson(e.joinToString(",", "[", "]") {
            val (field, caption, crucial) = it.split(' ')
            """{"field":"$field","caption":"$caption","crucial":$crucial,"text":"$caption"}"""
        }, object : TypeToken<List<BasketJsonModel.Error>>() {}.type)
        // Each check needs both the field and the caption to match. An address_house error counts
        // only with address_isnt_found, and coupon_code counts only with its own caption.
        // isDeliverySelected is false while a district_id error is present.
        val some = errors("district_id district_id_cannot_be_set_automatically true", "address_house address_isnt_found true",
            "coupon_code coupon_code_is_inactive false", "entries some_items_are_not_available false")
        val others = errors("address_house address_house_is_empty true", "coupon_code address_isnt_found true", "entries basket_is_empty true")
        assertEquals(listOf(false, true, true, true), listOf(BasketJsonModel.isDeliverySelected(some), BasketJsonModel.isAddressHouseError(some),
            BasketJsonModel.isPromoCouponError(some), BasketJsonModel.isAddBasketError(some)))
        assertEquals(listOf(true, false, false, false), listOf(BasketJsonModel.isDeliverySelected(others), BasketJsonModel.isAddressHouseError(others),
            BasketJsonModel.isPromoCouponError(others), BasketJsonModel.isAddBasketError(others)))
        // Only the crucial errors' texts are joined, each followed by a carriage return.
        assertEquals("district_id_cannot_be_set_automatically\raddress_isnt_found\r", BasketJsonModel.getAllErrors(some))
    }

    @Test
    fun phoneMaskPutsTheDigitsInItsPlaces() {
        // Each # in the mask takes one digit; the other characters are put in by the watcher as
        // the text changes.
        val phone = EditText(RuntimeEnvironment.getApplication()).apply { addTextChangedListener(MaskTextWatcher("8 (###) ###-##-##")) }
        // "890012" fills the leading 8 and then the digits 900 and 12 in order. A number typed
        // without the 8 comes out the same as one typed with it. A digit beyond the mask's length
        // is dropped.
        assertEquals(listOf("8", "8 (900) 12", "8 (900) 123-45-67", "8 (900) 123-45-67", "8 (900) 123-45-67"),
            listOf("8", "890012", "89001234567", "9001234567", "8 (900) 123-45-678").map { phone.setText(it); phone.text.toString() })
    }

    @Test
    fun bonusesAreCountedInRussian() {
        // The arguments are the stem and then the endings for one, a few and many. 1 and 21 take
        // the first ending, 3 and 102 the second, and 5, 11 and 112 the third, so the teens take
        // "many" whatever their last digit.
        assertEquals(listOf("бонус", "бонуса", "бонусов", "бонусов", "бонус", "бонуса", "бонусов"),
            listOf(1, 3, 5, 11, 21, 102, 112).map { Helper.pluralString("бонус", "", "а", "ов", it) })
    }
}
