/*
 * The tests run against a local SiteServer, whose shop state they read and change directly:
 * baskets, orders, clients, sent SMS, stopped items and paid orders. Helpers build state through
 * the same API calls the screens make. guestBasket fills a basket, placedOrder saves it as the
 * current order, and clientBasket signs in that order's client with the texted password.
 * App.basket and Preference carry that state into each screen. open replaces the shown screen.
 * View.shown flattens the visible texts into one string joined by " | ", so a whole row or screen
 * is compared at once.
 */
package ru.peldalor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.query.Select
import com.google.gson.Gson
import com.selrimex.peldalor.android.AndroidHost
import com.selrimex.peldalor.android.App
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.peldalor.events.SelectItemEvent
import ru.peldalor.models.BasketJsonModel
import ru.peldalor.models.DialogOptionModel
import ru.peldalor.models.ItemModel
import ru.peldalor.utils.Preference
import server.SiteServer
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.TimeZone

/**
 * The old shop's screens, each opened by the intent its caller sends, with the shop API's
 * replacement answering from the menu data that the app loaded into its tables too. The user
 * taps the real views; screens that other screens start are checked by the intents they send.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class ScreensTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own server and the
     * site.url property points at it. stop closes the server and clears the property.
     */
    private val server = SiteServer().also { System.setProperty("site.url", it.url()) }
    private val app = RuntimeEnvironment.getApplication() as App
    private val pref = Preference(app)
    /**
     * The controller of the screen opened last, kept so that open and stop can pause and stop it.
     */
    private var shown: ActivityController<out Activity>? = null

    init {
        // a spinner calls its listener on the layout after a new selection, as Android's does
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    @After
    fun stop() {
        // The shown screen is paused and stopped before its server is closed.
        shown?.pause()?.stop()
        AndroidHost.forgetFileRoots()
        server.close()
        System.clearProperty("site.url")
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    @Test
    fun basketShowsItsRowsAndChangesThem() {
        guestBasket()
        val basket = open(BasketActivity::class.java)
        val rows = basket.findViewById<RecyclerView>(R.id.itemsList)
        // Rows come from the RecyclerView's holders by adapter position. The !! fails the test
        // when a row is not laid out, which the h800dp height in the config leaves room for.
        fun row(i: Int) = rows.findViewHolderForAdapterPosition(i)!!.itemView
        // Rows 0 to 2 are the three entries guestBasket added, each with its − and + buttons. Row
        // 3 is the total.
        assertEquals(listOf("МАРГАРИТА 30 СМ | Сыр | 500 руб. | 1 | − | +", "КОЛА | 100 руб. | 130 руб. | 2 | − | +",
            "СВОЯ ПИЦЦА | Тесто, Томатный соус, Моцарелла | 300 руб. | 1 | − | +", "Итого | 1000 руб."), (0..3).map { row(it).shown() })

        val promo = basket.findViewById<EditText>(R.id.editPromo)
        promo.setText("NOPE")
        basket.click(R.id.btnCoupon)
        until { ShadowToast.getTextOfLatestToast() == "Промокод неверен или недействителен" }
        // A refused code leaves the promo field empty for the next try.
        assertEquals("", promo.text.toString())
        // A valid code changes only the total row: 1000 less a discount of 100 gives 900.
        promo.setText("SALE10")
        basket.click(R.id.btnCoupon)
        until { row(3).shown() == "Итого | 900 руб. | Скидка | 100 руб." }

        // Adding a cola raises that row's count from 2 to 3 once the server has answered.
        row(1).click(R.id.btnAdd)
        until { row(1).shown() == "КОЛА | 100 руб. | 130 руб. | 3 | − | +" }
        // a tap on a row while the list is being refreshed is dropped
        val add = row(1).findViewById<View>(R.id.btnAdd)
        // notifyDataSetChanged marks the held views stale, while add is still the button captured
        // before it.
        rows.adapter!!.notifyDataSetChanged()
        add.performClick()
        settle()
        assertEquals("КОЛА | 100 руб. | 130 руб. | 3 | − | +", row(1).shown())

        basket.click(R.id.btnGifts)
        val gifts = shadowOf(basket).nextStartedActivityForResult
        // The gifts screen is expected to be started for a result under request code 100.
        assertEquals(GiftsActivity::class.java.name to 100, gifts.intent.component!!.className to gifts.requestCode)
        // the gifts screen adds a gift and returns 200: the basket shows it
        app.basket = basketOf(ask("/basket/", "act" to "addgift", "promo_id" to "1", "item_id" to "401", "basket_id" to "${app.basket!!.basket.basket_id}"))
        // The custom result code 200 makes the basket redraw from App.basket, now holding the free
        // gift. The gift becomes row 3 and the gifts button is hidden.
        shadowOf(basket).receiveResult(gifts.intent, 200, null)
        settle()
        assertEquals("КАРТОФЕЛЬ ФРИ | Бесплатно | 1 | −", row(3).shown())
        assertEquals(View.GONE, basket.findViewById<View>(R.id.btnGifts).visibility)

        basket.click(R.id.btnOrder)
        // Ordering starts OrderActivity with request code 0.
        assertEquals(OrderActivity::class.java.name to 0, shadowOf(basket).nextStartedActivityForResult.let { it.intent.component!!.className to it.requestCode })

        // The first row is deleted until the screen finishes. Each pass waits for App.basket to
        // become a new object, so one deletion is counted per server answer. The loop ends when
        // the empty basket closes the screen.
        while (!basket.isFinishing) {
            val before = app.basket
            row(0).click(R.id.btnDelete)
            until { app.basket !== before }
        }
        assertEquals(0, app.basket!!.entries.size)
    }

    @Test
    fun basketMarksRunOutItemsAndShowsCountsOnReusedRows() {
        val id = guestBasket().basket.basket_id
        // Item 302 is stopped on the server and the basket is fetched again. The cola row then
        // shows as out of stock, with no + button.
        server.shop.stopped += 302
        app.basket = basketOf(ask("/basket/", "act" to "change", "basket_id" to "$id"))
        val basket = open(BasketActivity::class.java)
        val rows = basket.findViewById<RecyclerView>(R.id.itemsList)
        fun row(i: Int) = rows.findViewHolderForAdapterPosition(i)!!.itemView
        assertEquals("КОЛА | 130 руб. | Нет в наличии | −", row(1).shown())

        // With the stop cleared, the + on row 0 rebuilds the list from reused holders. Every row
        // must show its own count and buttons, with nothing left over from the out-of-stock
        // layout.
        server.shop.stopped.clear()
        row(0).click(R.id.btnAdd)
        until { row(0).shown().contains("| 2 |") }
        assertEquals(listOf("МАРГАРИТА 30 СМ | Сыр | 500 руб. | 2 | − | +", "КОЛА | 100 руб. | 130 руб. | 2 | − | +",
            "СВОЯ ПИЦЦА | Тесто, Томатный соус, Моцарелла | 300 руб. | 1 | − | +"), (0..2).map { row(it).shown() })
    }

    @Test
    fun basketUsesBonusesOnlyWhenAsked() {
        val id = clientBasket()
        // The basket is fetched with bonus=1, so the screen opens with 50 bonuses spent: 650 less
        // 50 gives 600.
        app.basket = basketOf(ask("/basket/", "act" to "change", "bonus" to "1", "basket_id" to "$id"))
        // Calls made before the screen opens are skipped, so only the two toggles' change requests
        // are compared: first bonus=0, then bonus=1.
        val calls = server.calls.size
        val basket = open(BasketActivity::class.java)
        // The client basket has one entry, so position 1 is the summary row.
        val summary = basket.findViewById<RecyclerView>(R.id.itemsList).findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Итого | 600 руб. | Скидка | 50 руб. | Оплатить бонусами | Бонусов:  | 50", summary.shown())

        summary.click(R.id.useBonus)
        until { summary.shown() == "Итого | 650 руб. | Оплатить бонусами" }
        summary.click(R.id.useBonus)
        until { summary.shown().startsWith("Итого | 600 руб.") }
        assertEquals(listOf("0", "1"), server.calls.drop(calls).filter { it.params["act"] == "change" }.map { it.params["bonus"] })
    }

    @Test
    fun giftsAddThePickedGiftWithItsSauceOrNone() {
        // Each pass starts from a fresh guest basket. The first picks the sauce at list position
        // 1, the second the no-sauce option at position 0.
        for (sauce in listOf(1, 0)) {
            guestBasket()
            val gifts = open(GiftsActivity::class.java)
            val card = gifts.findViewById<RecyclerView>(R.id.itemsList).findViewHolderForAdapterPosition(0)!!.itemView
            assertEquals("КАРТОФЕЛЬ ФРИ", card.text(R.id.textViewTitle))

            card.click(R.id.itemOptionSelector)
            val sauces = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            // The dialog's list holds DialogOptionModel items, and the no-sauce option comes
            // first.
            assertEquals(listOf("СОУС НЕ НУЖЕН", "Кетчуп", "Сырный"), (0 until sauces.count).map { (sauces.getItemAtPosition(it) as DialogOptionModel).title })
            sauces.performItemClick(null, sauce, 0)
            card.click(R.id.buttonSelect)
            until { gifts.isFinishing }
            assertEquals("Подарок добавлен в корзину", ShadowToast.getTextOfLatestToast())
            assertEquals(200, shadowOf(gifts).resultCode)
            val gift = app.basket!!.entries.single { it.item_id == 401 }.bentry_id
            val entries = app.basket!!.entries.filter { it.bentry_id == gift || it.attach_to == gift }
            // With a sauce, the gift has one attached entry, item 501; without one, it has none.
            // take(1 + sauce) gives the expected ids, and together they cost 0.
            assertEquals(listOf(401, 501).take(1 + sauce) to 0.0, entries.map { it.item_id } to entries.sumOf { it.price })
        }
    }

    @Test
    fun orderSavesEachFieldAndPlacesTheOrder() {
        guestBasket()
        val order = open(OrderActivity::class.java)
        // The form opens filled from the basket guestBasket created, and delivery is free.
        assertEquals(listOf("ул. Ленина, 5", "8 (900) 123-45-67", "1000 руб.", "БЕСПЛАТНО"),
            listOf(R.id.editAddress, R.id.editPhone, R.id.textValueSum, R.id.textValueDelivery).map { order.text(it) })

        order.type(R.id.editName, "Борис")
        // Leaving the name field saves it both to the server's basket and to Preference.
        assertEquals("Борис" to "Борис", server.basket().customer_name to pref.orderName)
        order.type(R.id.editAddress, "Ленина")
        // An address the server cannot match brings up a dialog with this message.
        assertEquals("Адрес не найден", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        order.type(R.id.editAddress, "ул. Ленина, 7")

        order.click(R.id.deliverySelf)
        until { server.basket().delivery_id == 2 }
        order.saved()
        assertEquals(View.GONE, order.findViewById<View>(R.id.wrapAddress).visibility)
        // Choosing the second pickup point sets delivery_district to 2 on the server. The
        // spinner's listener fires because of the real-selection property set in init.
        order.findViewById<Spinner>(R.id.selfDeliverySpinner).setSelection(1)
        until { server.basket().delivery_district == 2 }
        order.saved()

        order.click(R.id.payCard)
        until { server.basket().payment_id == 1 }
        order.saved()
        // The change amount is hidden while paying by card.
        assertEquals(View.GONE, order.findViewById<View>(R.id.wrapAmount).visibility)
        order.click(R.id.payMoney)
        until { server.basket().payment_id == 3 }
        order.saved()
        // Change of 20000 is over the 10 000 limit and is refused with a toast. Then an empty
        // phone is refused with a dialog.
        order.findViewById<EditText>(R.id.editAmount).setText("20000")
        order.click(R.id.btnSendOrder)
        assertEquals("Поле Сдача не может быть больше 10 000 руб", ShadowToast.getTextOfLatestToast())
        order.findViewById<EditText>(R.id.editAmount).setText("5000")
        order.findViewById<EditText>(R.id.editPhone).setText("")
        order.click(R.id.btnSendOrder)
        // The dialog's message ends with a carriage return, so the comparison includes it.
        until { ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)?.text == "Укажите номер телефона\r" }

        order.findViewById<EditText>(R.id.editPhone).setText("89001234567")
        order.click(R.id.btnSendOrder)
        // Placing the order starts the status screen. The server records self-delivery, cash and
        // the chosen point's address as the order's place.
        until { shadowOf(order).peekNextStartedActivity() != null }
        val status = shadowOf(order).nextStartedActivity
        assertEquals(OrderStatusActivity::class.java.name, status.component!!.className)
        val placed = server.shop.orders.getValue(pref.orderId)
        assertEquals(listOf("selfdelivery", "cash", "пр. Мира, 15"), listOf(placed.delivery_logic, placed.payment_logic, placed.order_place))
        // App ends up with an empty basket whose id matches Preference. It keeps delivery_id 2
        // from the order's self-delivery.
        assertEquals(listOf(0, pref.basketId, 2), app.basket!!.let { listOf(it.entries.size, it.basket.basket_id, it.basket.delivery_id) })
    }

    @Test
    fun orderOfASignedInClientTakesASavedAddressAndPaysOnline() {
        clientBasket()
        val order = open(OrderActivity::class.java)
        val suggestions = order.findViewById<android.widget.AutoCompleteTextView>(R.id.editAddress).adapter as android.widget.ArrayAdapter<*>
        // Typing is stood in for by filtering the address adapter directly. The client's saved
        // address is the only match for the fragment.
        suggestions.filter.filter("лен")
        until { suggestions.count == 1 }
        assertEquals("ул. Ленина, 5", suggestions.getItem(0))

        order.click(R.id.myAddress)
        // The address list sits in a dialog that appears after a server answer, so it is looked up
        // once shown. settle lets its rows lay out before the first one is tapped.
        until { ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.addressList) != null }
        val addresses = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.addressList)
        settle()
        addresses.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        until { order.text(R.id.editAddress) == "ул. Ленина, 5" }

        order.click(R.id.payOnline)
        until { server.basket().payment_id == 2 }
        order.click(R.id.btnSendOrder)
        until { shadowOf(order).peekNextStartedActivity() != null }
        val pay = shadowOf(order).nextStartedActivity
        assertEquals(OnlinePaymentActivity::class.java.name, pay.component!!.className)
        // Online payment opens the payment screen with a url extra that ends in the id saved in
        // Preference.
        assertEquals("https://pay.shop.example/?order=${pref.orderId}", pay.getStringExtra("url"))
    }

    @Test
    fun orderTimeIsPickedInTheShopsClock() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00")) // the phone two hours east of the shop
        try {
            val id = guestBasket().basket.basket_id
            val min = app.basket!!.time.min_desired_time_s
            val max = app.basket!!.time.max_desired_time_s
            // hour is min rounded down to a whole hour, and desired is 2 h 20 min after it. With
            // min at 10:30 shop time, hour is 10:00 and desired is 12:20. Rounding in epoch
            // seconds agrees with the shop's clock because GMT+03:00 is a whole-hour offset.
            val hour = min - min % 3600
            val desired = hour + 2 * 3600 + 1200
            app.basket = basketOf(ask("/basket/", "act" to "change", "desired_time" to "$desired", "basket_id" to "$id"))
            // Expected texts are formatted in GMT+03:00 whatever the phone's zone, so they show
            // the shop's clock.
            val shop = SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("GMT+03:00") }
            fun at(s: Long) = shop.format(Date(s * 1000))
            val order = open(OrderActivity::class.java)
            assertEquals(at(desired), order.text(R.id.textTime))

            order.click(R.id.btnSelectTime)
            val dialog = ShadowDialog.getLatestDialog()
            val hours = dialog.findViewById<Spinner>(R.id.hours)
            val minutes = dialog.findViewById<Spinner>(R.id.minutes)
            settle()
            // hours: the first slot, then each full hour before the last slot; minutes: 10 apart
            assertEquals((listOf(min) + generateSequence(hour + 3600) { it + 3600 }.takeWhile { it < max }).map { at(it).take(2) }, hours.texts())
            // The hour spinner opens on the desired hour, and the minute spinner below on its
            // minute, 20.
            assertEquals(at(desired).take(2), hours.selected())
            assertEquals(listOf("00", "10", "20", "30", "40", "50"), minutes.texts())
            assertEquals("20", minutes.selected())

            // The first hour offers minutes in 10-minute steps from min up to 50 past the hour.
            // With min at 10:30 that gives 30, 40 and 50.
            hours.setSelection(0)
            settle()
            assertEquals((min..hour + 3000 step 600).map { at(it).takeLast(2) }, minutes.texts())
            minutes.setSelection(minutes.count - 1)
            settle()
            dialog.findViewById<View>(R.id.primaryButton).performClick()
            // The last minute of the first hour is hour + 3000 s, which the server must receive as
            // the desired time.
            until { server.basket().desired_time_s.toLong() == hour + 3000 }

            // The now option stores 0 as the desired time.
            order.click(R.id.deliveryNow)
            until { server.basket().desired_time_s == 0 }
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun statusFollowsAGuestOrderFromItsCodeToItsDelivery() {
        val orderId = placedOrder()
        val status = open(OrderStatusActivity::class.java)
        // The status screen fills in from a server answer after opening, so the test waits for the
        // status text.
        until { status.text(R.id.textStatus).isNotEmpty() }
        val placed = server.shop.orders.getValue(orderId)
        // Times and the date come from the server's order strings. Characters 11 to 15 are HH:mm,
        // and the first ten, yyyy-MM-dd, are split on dashes and reversed into dd.MM.yyyy.
        assertEquals(listOf("НА ПРОВЕРКЕ", "Ваш заказ ожидает подтверждения", "$orderId", "Будет доставлен к:", placed.deliver_on.substring(11, 16),
            "Создан в " + placed.added_on.substring(11, 16) + " (" + placed.added_on.substring(0, 10).split("-").reversed().joinToString(".") + ")",
            "ул. Ленина, 5", "8 (900) 123-45-67", "Наличными", "К ОПЛАТЕ: 1000 руб."),
            listOf(R.id.textStatus, R.id.textDesc, R.id.textOrderId, R.id.textDeliveryTo, R.id.textDeliveryTime, R.id.textTimeFull,
                R.id.textAddress, R.id.textPhone, R.id.textPayType, R.id.textSum).map { status.text(it) })
        assertEquals("МАРГАРИТА 30 СМ | Сыр | 500 руб. | КОЛА | 100 руб. | КОЛА | 100 руб. | СВОЯ ПИЦЦА | Тесто, Томатный соус, Моцарелла | 300 руб.",
            status.findViewById<View>(R.id.wrapItems).shown())

        // The approval-code dialog is open on arrival. A wrong code gives a toast, and the last
        // word of the texted message accepts the order and closes the dialog.
        val code = ShadowDialog.getLatestDialog()
        code.findViewById<EditText>(R.id.editCode).setText("0")
        code.findViewById<View>(R.id.primaryButton).performClick()
        until { ShadowToast.getTextOfLatestToast() == "Неверный код подтверждения" }
        code.findViewById<EditText>(R.id.editCode).setText(server.shop.sms[0].substringAfterLast(' '))
        code.findViewById<View>(R.id.primaryButton).performClick()
        until { status.text(R.id.textStatus) == "ПРИНЯТ В РАБОТУ" }
        assertTrue(!code.isShowing)

        placed.status = "delivering"
        // Advancing the main looper by 10 s lets the screen pick up the status changed on the
        // server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        until { status.text(R.id.textStatus) == "ДОСТАВЛЯЕТСЯ" }
        placed.status = "delivered"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        until { status.text(R.id.textStatus) == "ДОСТАВЛЕН" }
        assertEquals(0, pref.orderId)

        // Going back from the status screen starts MainActivity.
        status.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(status).nextStartedActivity.component!!.className)
    }

    @Test
    fun statusOfAnOrderToPayOnlineAndOfOneWithoutItsCode() {
        val id = guestBasket().basket.basket_id
        ask("/basket/", "act" to "change", "payment_id" to "2", "basket_id" to "$id")
        // Saving a basket with payment_id 2 places an order that waits for online payment.
        val paid = ask("/basket/", "act" to "save", "basket_id" to "$id").getJSONObject("basket").getInt("order_id")
        pref.orderId = paid
        var status = open(OrderStatusActivity::class.java)
        until { status.text(R.id.textStatus) == "ОЖИДАЕТ ОПЛАТЫ" }
        status.click(R.id.btnOnlinePay)
        val pay = shadowOf(status).nextStartedActivity
        assertEquals(OnlinePaymentActivity::class.java.name, pay.component!!.className)
        assertEquals("https://pay.shop.example/?order=$paid", pay.getStringExtra("url"))
        // The order is marked paid on the server and the screen is reopened with payOnline set.
        // The order then shows as accepted.
        server.shop.paid += paid
        status = open(OrderStatusActivity::class.java, Intent().putExtra("payOnline", true))
        until { status.text(R.id.textStatus) == "ПРИНЯТ В РАБОТУ" }

        placedOrder()
        // The order time is set to now. The no-SMS button stays hidden until 181 s of looper time
        // pass, and pressing it then cancels the order.
        pref.orderTime = System.currentTimeMillis() / 1000
        status = open(OrderStatusActivity::class.java)
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val code = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, code.findViewById<View>(R.id.btnNoSms).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181))
        code.findViewById<View>(R.id.btnNoSms).performClick()
        until { status.text(R.id.textStatus) == "ОТМЕНЕН" }
        assertEquals(0, pref.orderId)

        // With no current order left, the status screen sends the user to MainActivity.
        status = open(OrderStatusActivity::class.java)
        assertEquals(MainActivity::class.java.name, shadowOf(status).nextStartedActivity.component!!.className)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, to tell the icons apart
    fun statusShowsEachStateOfTheOrder() {
        val orderId = placedOrder()
        // show_approval_code is cleared once, for all the states below.
        val placed = server.shop.orders.getValue(orderId).apply { show_approval_code = 0 }
        // each status icon is one colour: an icon is named by the colour at its centre
        fun colour(icon: Drawable) = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).also { icon.setBounds(0, 0, 96, 96); icon.draw(Canvas(it)) }.getPixel(48, 48)
        // Every ico_ drawable is drawn at 96 by 96 and keyed by its centre pixel. Two icons of the
        // same colour would fold into one entry.
        val icons = R.drawable::class.java.fields.filter { it.name.startsWith("ico_") }.associateBy({ colour(app.getDrawable(it.getInt(null))!!) }, { it.name })
        val shown = listOf("wait_approve", "not_approved", "pay_online", "wait_prepaid", "wait_logisting", "logisting", "wait_assembling",
            "assembling", "wait_delivering", "delivering", "delivered", "wait_delivering/selfdelivery", "delivered/selfdelivery",
            "not_approved/online", "logisting/rejected").map { state ->
            placed.status = state.substringBefore('/')
            placed.delivery_logic = if (state.endsWith("selfdelivery")) "selfdelivery" else "delivery"
            placed.payment_logic = if (state.endsWith("online")) "online" else "cash"
            placed.rejected = if (state.endsWith("rejected")) 1 else 0
            // The order id is set again on every pass, since a delivered order clears it.
            pref.orderId = orderId
            val status = open(OrderStatusActivity::class.java)
            val icon = status.findViewById<ImageView>(R.id.imageViewIcon)
            until { status.text(R.id.textStatus).isNotEmpty() && icon.drawable != null }
            "${status.text(R.id.textStatus)}: ${status.text(R.id.textDesc)} (${icons[colour(icon.drawable)]})"
        }
        assertEquals(listOf("НА ПРОВЕРКЕ: Ваш заказ ожидает подтверждения (ico_wait_approve)", "НЕ ПОДТВЕРЖДЕН: " + app.getString(R.string.not_approved) + " (ico_not_approved)",
            "ОЖИДАЕТ ОПЛАТЫ: Ваш заказ ожидает онлайн оплаты (ico_pay_online)", "ОЖИДАЕТ ОПЛАТЫ: К вам выехал курьер за предоплатой (ico_pay_online)",
            "ПРИНЯТ В РАБОТУ: Ваш заказ начнет готовиться к указанному времени (ico_logisting)", "ПРИНЯТ В РАБОТУ: Скоро мы начнем его готовить (ico_logisting)",
            "ГОТОВИТСЯ: Ваш заказ начал готовиться (ico_wait_assembling)", "ГОТОВИТСЯ: Ваш заказ готовится (ico_assembling)",
            "ГОТОВИТСЯ: Ваш заказ комплектуется (ico_wait_delivering)", "ДОСТАВЛЯЕТСЯ: К вам едет курьер (ico_delivering)",
            "ДОСТАВЛЕН: Приятного аппетита! (ico_delivered)", "ГОТОВ: Вы можете забрать ваш заказ (ico_wait_delivering)", "ВЫДАН: Приятного аппетита! (ico_delivered)",
            "НЕ ПОДТВЕРЖДЕН: " + app.getString(R.string.not_approved_online) + " (ico_pay_online_fail)", "ОТМЕНЕН: Ваш заказ отменен (ico_not_approved)"), shown)
    }

    @Test
    fun personalSignsInAndActsOnItemsOfTheProfile() {
        placedOrder()
        // The client's password is the last word of the last SMS the server recorded.
        val password = server.shop.sms.last().substringAfterLast(' ')
        val personal = open(PersonalActivity::class.java)
        personal.click(R.id.howReg)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.startsWith("Чтобы зарегистрироватся"))
        // append types into the masked phone field. Nine digits are refused as too few, and the
        // tenth completes the formatted number.
        personal.findViewById<EditText>(R.id.editPhone).append("900123456")
        personal.click(R.id.btnAuth)
        assertEquals("Укажите корректный номер телефона", ShadowToast.getTextOfLatestToast())
        personal.findViewById<EditText>(R.id.editPhone).append("7")
        assertEquals("8 (900) 123-45-67", personal.text(R.id.editPhone))
        personal.findViewById<EditText>(R.id.editPassword).setText(password)
        personal.click(R.id.btnAuth)
        until { personal.findViewById<View>(R.id.bonusCount).visibility == View.VISIBLE }
        assertEquals("Доступно: 50 бонусов", personal.text(R.id.bonusCount))
        assertEquals(View.GONE, personal.findViewById<View>(R.id.wrapAuth).visibility)
        assertEquals("4", personal.text(R.id.cardCount))
        personal.click(R.id.basket)
        assertEquals(BasketActivity::class.java.name, shadowOf(personal).nextStartedActivity.component!!.className)

        // Items are read from the table that holds the loaded menu.
        fun item(id: Int) = Select().from(ItemModel::class.java).where("item_id = ?", id).executeSingle<ItemModel>()
        // An event for a plain item adds it straight to the basket and raises the count to 5. For
        // an item stopped on the server, a toast says it is unavailable.
        EventBus.getDefault().post(SelectItemEvent(item(302), "", 0))
        until { personal.text(R.id.cardCount) == "5" }
        assertEquals("Товар добавлен в корзину", ShadowToast.getTextOfLatestToast())
        server.shop.stopped += 301
        EventBus.getDefault().post(SelectItemEvent(item(301), "", 0))
        until { ShadowToast.getTextOfLatestToast() == "Товар временно отсутствует" }

        // Item 101 opens the item screen for a result, with the item's row id. An event carrying
        // selected items and a category opens the constructor with both.
        EventBus.getDefault().post(SelectItemEvent(item(101), "", 0))
        val view = shadowOf(personal).nextStartedActivityForResult
        assertEquals(listOf(ItemViewActivity::class.java.name, 1, item(101).id), listOf(view.intent.component!!.className, view.requestCode, view.intent.getSerializableExtra("item_id")))
        EventBus.getDefault().post(SelectItemEvent(item(900), "801, 802, 803", 7))
        val constructor = shadowOf(personal).nextStartedActivityForResult
        assertEquals(listOf(ConstructorActivity::class.java.name, 1, 7, "801, 802, 803"), constructor.intent.let {
            listOf(it.component!!.className, constructor.requestCode, it.getIntExtra("category_id", 0), it.getStringExtra("selected_items"))
        })
    }

    @Test
    fun personalRestoresThePassword() {
        placedOrder()
        val personal = open(PersonalActivity::class.java)
        personal.click(R.id.restorePassword)
        val restore = ShadowDialog.getLatestDialog()
        restore.findViewById<EditText>(R.id.editPhone).setText("89001234567")
        restore.findViewById<View>(R.id.primaryButton).performClick()
        until { ShadowDialog.getLatestDialog().findViewById<View>(R.id.editPin) != null }
        val change = ShadowDialog.getLatestDialog()
        fun save(pin: String, password: String, again: String): String? {
            change.findViewById<EditText>(R.id.editPin).setText(pin)
            change.findViewById<EditText>(R.id.editPassword).setText(password)
            change.findViewById<EditText>(R.id.editRePassword).setText(again)
            // The toast is reset so that the wait below sees only the answer to this press.
            ShadowToast.reset()
            change.findViewById<View>(R.id.primaryButton).performClick()
            until { ShadowToast.getTextOfLatestToast() != null }
            return ShadowToast.getTextOfLatestToast()
        }
        val pin = server.shop.sms.last().substringAfterLast(' ')
        // The saves run in order. An empty PIN, a short password, a mismatch and a wrong PIN are
        // each refused, and only the last save changes the password on the server.
        assertEquals(listOf("Введите PIN код из СМС", "Пароль должен быть длиннее 5 символов", "Введенные пароли не совпадают", "Неверный PIN", "Пароль успешно изменен"),
            listOf(save("", "secret", "secret"), save(pin, "1234", "1234"), save(pin, "secret", "secrets"), save("x", "secret", "secret"), save(pin, "secret", "secret")))
        assertEquals("secret", server.shop.clients.values.single().password)
    }

    @Test
    fun feedbackSendsStarsCommentAndPhoto() {
        val orderId = placedOrder()
        val feedback = open(FeedbackActivity::class.java, Intent().putExtra("order_id", orderId))
        feedback.click(R.id.btnSend)
        // Sending without stars is refused with a toast.
        assertEquals("Оцените заказ", ShadowToast.getTextOfLatestToast())

        feedback.pickPhoto(R.id.selectCamera) { intent ->
            // the camera writes the file that the app's file provider hands it (external Pictures/)
            val file = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!.substringAfter("/pictures/")
            File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), file).outputStream().use { photo(it) }
            // The camera's answer has no data, because the photo travels in the file.
            null
        }
        assertEquals(View.VISIBLE, feedback.findViewById<View>(R.id.imageWrap).visibility)
        feedback.click(R.id.removeImg)
        assertEquals(View.GONE, feedback.findViewById<View>(R.id.imageWrap).visibility)
        // The gallery's answer is a file Uri pointing at a PNG in the cache directory.
        feedback.pickPhoto(R.id.selectGallery) {
            Intent().setData(Uri.fromFile(File(app.cacheDir, "picked.png").also { file -> file.outputStream().use { photo(it) } }))
        }
        assertEquals(View.VISIBLE, feedback.findViewById<View>(R.id.imageWrap).visibility)

        feedback.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        feedback.findViewById<EditText>(R.id.editComment).setText("Вкусно")
        feedback.click(R.id.btnSend)
        until { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "Ваш отзыв принят" }
        val sent = server.shop.orders.getValue(orderId).feedback
        // The sent fields are compared as strings, as the server stored them.
        assertEquals(listOf("$orderId", "4", "Вкусно"), listOf("order_id", "rate", "feedback").map { sent.getValue(it) })
        assertTrue(sent.getValue("photo").startsWith("\u00ff\u00d8")) // a JPEG
        ShadowDialog.getLatestDialog().dismiss()
        settle()
        assertTrue(feedback.isFinishing)

        // With the server closed, a second send ends in the error toast.
        server.close()
        val again = open(FeedbackActivity::class.java, Intent().putExtra("order_id", orderId))
        again.findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        again.click(R.id.btnSend)
        until { ShadowToast.getTextOfLatestToast() == "Ошибка отправки отзыва" }
    }

    /**
     * A guest's basket in App, filled as the screens would: a Margherita with cheese, two colas
     * and a constructor pizza of three parts.
     */
    private fun guestBasket(): BasketJsonModel {
        // A guest basket is created with district, address, phone and name, and the item groups
        // are then added one call at a time.
        val id = ask("/basket/", "act" to "create", "delivery_district" to "1", "address_house" to "ул. Ленина, 5",
            "phone" to "89001234567", "customer_name" to "Анна").getJSONObject("basket").getInt("basket_id")
        for (items in listOf("101, 201", "302", "302")) ask("/basket/", "act" to "add", "item_ids" to items, "basket_id" to "$id")
        // Only the last add's answer is parsed, because it holds the whole basket. It also becomes
        // App.basket.
        return basketOf(ask("/basket/", "act" to "add", "item_ids" to "900, 801, 802, 803", "basket_id" to "$id")).also { app.basket = it }
    }

    /** The guest basket ordered (its client registered by it): the order is the app's current one. */
    private fun placedOrder(): Int {
        val id = guestBasket().basket.basket_id
        // The new order id also becomes pref.orderId, the order the status screens open.
        return ask("/basket/", "act" to "save", "basket_id" to "$id").getJSONObject("basket").getInt("order_id").also { pref.orderId = it }
    }

    /** A first order's client signed in, and its new basket (a Margherita with cheese) in App. */
    private fun clientBasket(): Int {
        placedOrder()
        // Signs in with the password texted when the order was saved. The id and token go into
        // Preference so that the screens act as this client.
        val auth = ask("/client/", "act" to "auth", "phone" to "89001234567", "password" to server.shop.sms.last().substringAfterLast(' '))
        pref.clientId = auth.getInt("client_id")
        pref.clientToken = auth.getString("client_token")
        val id = ask("/basket/", "act" to "create", "client_id" to "${pref.clientId}", "client_token" to pref.clientToken, "delivery_district" to "1",
            "phone" to "89001234567").getJSONObject("basket").getInt("basket_id")
        app.basket = basketOf(ask("/basket/", "act" to "add", "item_ids" to "101, 201", "basket_id" to "$id"))
        return id
    }

    /**
     * The answer's full JSON is parsed, whatever the action, into the model App holds.
     */
    private fun basketOf(answer: JSONObject) = Gson().fromJson(answer.toString(), BasketJsonModel::class.java)

    /** The server's copy of the basket that App holds. */
    private fun SiteServer.basket() = shop.baskets.getValue(app.basket!!.basket.basket_id)


    /** The screen started by the intent, shown and laid out, over the screen shown before. */
    private fun <T : Activity> open(screen: Class<T>, intent: Intent = Intent()): T {
        // The earlier screen is paused and stopped first, so only one screen stays resumed.
        shown?.pause()?.stop()
        // setClass keeps any extras of the passed intent while aiming it at screen. The controller
        // is kept for the next open or for stop.
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().also { shown = it; settle() }.get()
    }



    /** Types into a field of the order form and leaves it, which saves it. */
    private fun Activity.type(field: Int, text: String) {
        // Gaining and then losing focus is what saves the field. The wait after focusing lets any
        // save that focus starts finish before the text changes.
        findViewById<View>(field).requestFocus()
        saved()
        findViewById<EditText>(field).setText(text)
        findViewById<View>(field).clearFocus()
        saved()
    }

    /** Waits for the order form's saves, and for the one that a redraw may start. */
    private fun Activity.saved() = repeat(2) {
        until { findViewById<View>(R.id.progressBar).visibility == View.GONE }
        settle()
    }

    /** Attaches a photo through the chooser dialog: the picker started gives back what it answers. */
    private fun Activity.pickPhoto(source: Int, answer: (Intent) -> Intent?) {
        // The file roots are forgotten before each pick, so the picker's file comes from the
        // current state.
        AndroidHost.forgetFileRoots()
        click(R.id.btnCamera)
        ShadowDialog.getLatestDialog().findViewById<View>(source).performClick()
        // The chooser's choice starts the picker for a result, and that result is delivered
        // straight back with answer's intent.
        val picker = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, answer(picker.intent))
    }

    /**
     * Writes a small 40 by 30 PNG to stand in for any photo.
     */
    private fun photo(out: java.io.OutputStream) = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)

    /**
     * Spinner texts are taken from the adapter's views, so they are the labels the user sees.
     */
    private fun Spinner.texts() = (0 until count).map { (adapter.getView(it, null, this) as TextView).text.toString() }

    /**
     * selectedItemPosition indexes the same list.
     */
    private fun Spinner.selected() = texts()[selectedItemPosition]

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The texts that the view shows, in order. */
    private fun View.shown(): String = when {
        // Hidden views add nothing, and empty texts are dropped, so hidden buttons and blank
        // labels leave no gaps between the separators.
        visibility != View.VISIBLE -> ""
        this is ViewGroup -> (0 until childCount).map { getChildAt(it).shown() }.filter { it.isNotEmpty() }.joinToString(" | ")
        // Only TextView leaves contribute, and buttons that are TextViews give their labels, such
        // as − and +.
        this is TextView -> text.toString()
        else -> ""
    }
}
