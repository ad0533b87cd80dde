package ru.peldalor

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.loopj.android.http.RequestParams
import com.selrimex.peldalor.android.App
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
import org.robolectric.annotation.Config
import ru.peldalor.api.ApiClient
import ru.peldalor.api.ApiCore
import ru.peldalor.api.ApiJSONObjectResponse
import ru.peldalor.models.BasketJsonModel
import ru.peldalor.utils.Preference
import server.SiteServer

/**
 * The old shop's screens, each opened by the intent its caller sends, with the shop API's
 * replacement answering from the menu data that the app loaded into its tables too.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val server = SiteServer().also { System.setProperty("site.url", it.url()) }
    private val app = RuntimeEnvironment.getApplication() as App

    @After
    fun stop() {
        server.close()
        System.clearProperty("site.url")
    }

    @Test
    @Config(qualifiers = "h800dp")
    fun basketAndGiftsShowTheBasketThatTheServerPriced() {
        guestBasket()
        val basket = open(BasketActivity::class.java)
        val rows = basket.findViewById<RecyclerView>(R.id.itemsList)
        assertEquals(listOf("МАРГАРИТА 30 СМ 500 руб. 1", "КОЛА 100 руб. 2", "СВОЯ ПИЦЦА 300 руб. 1"), (0..2).map {
            val row = rows.findViewHolderForAdapterPosition(it)!!.itemView
            listOf(R.id.textViewTitle, R.id.textViewPrice, R.id.textViewCount).joinToString(" ") { id -> row.text(id) }
        })
        assertEquals("1000 руб.", rows.findViewHolderForAdapterPosition(3)!!.itemView.text(R.id.textValueSum))
        assertEquals(View.VISIBLE, basket.findViewById<View>(R.id.btnGifts).visibility)

        val gifts = open(GiftsActivity::class.java)
        val gift = gifts.findViewById<RecyclerView>(R.id.itemsList).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("КАРТОФЕЛЬ ФРИ", gift.text(R.id.textViewTitle))
    }

    @Test
    fun orderShowsTheBasketsFieldsAndTotals() {
        guestBasket()
        val order = open(OrderActivity::class.java)
        assertEquals("ул. Ленина, 5", order.text(R.id.editAddress))
        assertEquals("8 (900) 123-45-67", order.text(R.id.editPhone))
        assertEquals("1000 руб.", order.text(R.id.textValueSum))
        assertEquals("БЕСПЛАТНО", order.text(R.id.textValueDelivery))
    }

    @Test
    fun statusShowsThePlacedOrderAndPersonalAndFeedbackOpen() {
        val basketId = guestBasket().basket.basket_id
        val orderId = ask("/basket/", "act" to "save", "basket_id" to "$basketId").getJSONObject("basket").getInt("order_id")
        Preference(app).setOrderId(orderId)
        val status = open(OrderStatusActivity::class.java)
        until { status.text(R.id.textStatus).isNotEmpty() }
        assertEquals("НА ПРОВЕРКЕ", status.text(R.id.textStatus))
        assertEquals("$orderId", status.text(R.id.textOrderId))
        assertEquals("8 (900) 123-45-67", status.text(R.id.textPhone))
        assertTrue(server.shop.sms[0].startsWith("89001234567: Код подтверждения заказа "))

        val personal = open(PersonalActivity::class.java)
        assertEquals("4", personal.text(R.id.cardCount))
        assertEquals(View.VISIBLE, personal.findViewById<View>(R.id.wrapAuth).visibility)
        val feedback = open(FeedbackActivity::class.java, Intent().putExtra("order_id", orderId))
        assertEquals(View.GONE, feedback.findViewById<View>(R.id.imageWrap).visibility)
    }

    /**
     * A guest's basket in App, filled as the screens would: a Margherita with cheese, two colas
     * and a constructor pizza of three parts.
     */
    private fun guestBasket(): BasketJsonModel {
        val id = ask("/basket/", "act" to "create", "delivery_district" to "1", "address_house" to "ул. Ленина, 5",
            "phone" to "89001234567", "customer_name" to "Анна").getJSONObject("basket").getInt("basket_id")
        for (items in listOf("101, 201", "302", "302")) ask("/basket/", "act" to "add", "item_ids" to items, "basket_id" to "$id")
        val answer = ask("/basket/", "act" to "add", "item_ids" to "900, 801, 802, 803", "basket_id" to "$id")
        return Gson().fromJson(answer.toString(), BasketJsonModel::class.java).also { app.basket = it }
    }

    /** A request through the old code's API client, and its answer once it has come. */
    private fun ask(path: String, vararg params: Pair<String, String>): JSONObject {
        var answer: JSONObject? = null
        ApiClient().create(app).getJsonObject(ApiCore.getApiUrl(path), RequestParams(mapOf(*params)), object : ApiJSONObjectResponse {
            override fun onSuccess(response: JSONObject) {
                answer = response
            }

            override fun onFailure(throwable: Throwable) = throw throwable
        })
        until { answer != null }
        return answer!!
    }

    /** The screen started by the intent, shown and laid out. */
    private fun <T : android.app.Activity> open(screen: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no answer" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
