/*
 * Drives the shop's activities under Robolectric against a local SiteServer, whose url goes into
 * the site.url property. Tests set up baskets, orders and logins over the API with ask, and put
 * the results into App and Preference. They then open a screen with open and wait with until or
 * idle for its asynchronous answers before reading views. Assertions check both the views and the
 * server's own records in server.shop (baskets, orders, sms, paid). Pager pages are found through
 * the tag that FragmentPagerAdapter gives them.
 */
package ru.peldalor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.query.Select
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.selrimex.peldalor.android.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.peldalor.adapters.ConstructorListAdapter
import ru.peldalor.adapters.GiftsAdapter
import ru.peldalor.adapters.ItemsListAdapter
import ru.peldalor.adapters.PromoItemsAdapter
import ru.peldalor.models.BasketJsonModel
import ru.peldalor.models.ConstructorCategoryModel
import ru.peldalor.models.GiftModel
import ru.peldalor.models.ItemModel
import ru.peldalor.models.PromoJsonModel
import ru.peldalor.utils.Preference
import ru.peldalor.utils.SectorDrawable
import server.SiteServer
import java.io.File

/**
 * The old shop's menu, item, constructor, document and payment screens and the profile's pages,
 * each started by the intent (or the event) its caller sends, with the shop API's replacement
 * answering.
 */
@RunWith(RobolectricTestRunner::class)
class ShopScreensTest {
    /**
     * JUnit makes a fresh instance for each test, so each test gets its own server and a property
     * pointing at it.
     */
    private val server = SiteServer().also { System.setProperty("site.url", it.url()) }
    private val app = RuntimeEnvironment.getApplication() as App

    @After
    fun stop() {
        // Closing the server and clearing the property after each test keeps the next test from
        // reaching a stale server.
        server.close()
        System.clearProperty("site.url")
    }

    @Test
    @Config(qualifiers = "large")
    fun menuStartsABasketAndShowsEachCategorysItemsWithAGroupAsOneRow() {
        // On a fresh server the menu's new basket gets id 1.
        val menu = openMenu()
        assertEquals(1, Preference(app).basketId)
        val tabs = menu.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Пицца", "Закуски", "Напитки"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // A group of sizes shows as one row priced "from" its cheapest item.
        assertEquals(listOf("Маргарита от 450 руб.", "Пепперони 550 руб."), rows(page(menu, 0)))
        assertEquals(listOf("Морс 120 руб.", "Кола 100 руб."), rows(page(menu, 2)))
        // The large qualifier gives the pizza page a two-column grid, while the drinks page stays
        // a plain list.
        assertEquals(2, (page(menu, 0).layoutManager as GridLayoutManager).spanCount)
        assertTrue(page(menu, 2).layoutManager !is GridLayoutManager)
    }

    @Test
    fun menuShowsItsPagesInTheScreenMadeAgain() {
        // setup runs the screen to resumed. The test waits for all three pages and then recreates
        // it, so fragments restored by the system must attach to the new pager.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        until { pageOrNull(controller.get(), 2) != null }
        controller.recreate()
        val menu = controller.get()
        until { (0..2).all { (pageOrNull(menu, it)?.findViewById<RecyclerView>(R.id.itemList)?.childCount ?: 0) > 0 } }
        // A page still attached to the destroyed screen's pager would fail this identity check.
        assertTrue((0..2).all { pageView(menu, it).parent === menu.findViewById(R.id.viewPager) })
    }

    @Test
    fun filterNarrowsThePizzasAndItsButtonShowsWhetherOneIsOn() {
        val menu = openMenu()
        val filter = pageView(menu, 0).findViewById<View>(R.id.btnFilter)
        // White marks the filter as off; the snacks page on the next line has no filter button at
        // all.
        assertEquals(Color.WHITE, colour(filter))
        assertEquals(View.GONE, pageView(menu, 1).findViewById<View>(R.id.btnFilter).visibility)

        filter.performClick()
        // The second filter choice leaves only Pepperoni and turns the button the primary colour;
        // the first choice below resets the list to both pizzas and the button to white.
        pick(1)
        assertEquals(listOf("Пепперони 550 руб."), rows(page(menu, 0)))
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), colour(filter))

        filter.performClick()
        pick(0)
        assertEquals(2, rows(page(menu, 0)).size)
        assertEquals(Color.WHITE, colour(filter))
    }

    @Test
    fun anItemTapAsksForTheDistrictFirstThenAddsTheItemOrOpensItsDetails() {
        val menu = openMenu()
        // With no district chosen, the drink's button first shows a district dialog; choosing its
        // second row stores district 2 in both the basket and Preference, and only then is item
        // 301 added.
        page(menu, 2).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.buttonSelect).performClick()
        pick(1)
        until { app.basket!!.entries.isNotEmpty() }
        assertEquals(2, basket().delivery_district)
        assertEquals(2, Preference(app).districtID)
        assertEquals(listOf(301), basket().entries.map { it.item_id })
        assertEquals("Товар добавлен в корзину", ShadowToast.getTextOfLatestToast())

        // A pizza row opens the item screen instead, passing item_id as a Long.
        page(menu, 0).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.buttonSelect).performClick()
        val details = shadowOf(menu).nextStartedActivity
        assertEquals(ItemViewActivity::class.java.name, details.component!!.className)
        assertEquals(1L, details.getSerializableExtra("item_id"))
    }

    @Test
    @Config(qualifiers = "h800dp")
    fun itemViewAddsTheItemWithAtMostThreeToppingsAndReturns() {
        guestBasket()
        val item = open(ItemViewActivity::class.java, Intent().putExtra("item_id", 1L))
        assertEquals("Маргарита 30 см", item.text(R.id.textViewTitle))
        assertEquals("450 руб.", item.text(R.id.textViewPrice))
        val options = item.findViewById<RecyclerView>(R.id.itemsList)
        // The fourth tap is refused with a toast, so the price is 450 + 50 + 70 + 40 = 610 for
        // toppings 201, 202 and 203.
        for (i in 0..3) {
            options.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
            idle()
        }
        assertEquals("Нельзя выбрать больше 3 топпингов", ShadowToast.getTextOfLatestToast())
        assertEquals("610 руб.", item.text(R.id.textViewPrice))

        item.findViewById<View>(R.id.buttonSelect).performClick()
        until { item.isFinishing }
        // The item goes in first, followed by its three toppings.
        assertEquals(listOf(101, 201, 202, 203), basket().entries.map { it.item_id })
    }

    @Test
    fun constructorShowsTheGivenCompositionAndItsPictureAndPutsItIntoTheBasket() {
        guestBasket()
        // selected_items is a list of part ids separated by a comma and a space; each listed part
        // gets count 1, and the fifth part, which is not listed, gets 0.
        val constructor = open(ConstructorActivity::class.java,
            Intent().putExtra("category_id", 7).putExtra("selected_items", "801, 802, 803, 804"))
        assertEquals(listOf("1", "1", "1", "1", "0"), counts(constructor))
        assertEquals("390 руб.", constructor.text(R.id.textSum))
        val image = constructor.findViewById<ImageView>(R.id.image)
        until { image.drawable != null }
        // The picture stacks one layer per part; the last one is a SectorDrawable.
        val picture = image.drawable as LayerDrawable
        assertEquals(5, picture.numberOfLayers)
        assertTrue(picture.getDrawable(4) is SectorDrawable)

        constructor.findViewById<View>(R.id.buttonSelect).performClick()
        until { constructor.isFinishing }
        // The basket receives the base 900 ahead of the parts.
        assertEquals(listOf(900, 801, 802, 803, 804), basket().entries.map { it.item_id })

        // An empty selection leaves every count at zero.
        val none = open(ConstructorActivity::class.java, Intent().putExtra("category_id", 7).putExtra("selected_items", ""))
        assertEquals(listOf("0", "0", "0", "0", "0"), counts(none))
    }

    @Test
    fun constructorKeepsEachCountAndTheirSumWithinTheLimitsAndPricesThem() {
        guestBasket()
        // The first constructor category is read from the ActiveAndroid table, and tapping its row
        // yields the intent under test.
        val category = Select().from(ConstructorCategoryModel::class.java).executeSingle<ConstructorCategoryModel>()
        val opened = tapFirstRow { ConstructorListAdapter(it, listOf(category)) }
        assertEquals(7, opened.getIntExtra("category_id", 0))
        val constructor = open(ConstructorActivity::class.java, opened)
        // Without selected_items the screen starts from the category's default composition, worth
        // 300.
        assertEquals(listOf("1", "1", "1", "0", "0"), counts(constructor))
        assertEquals("300 руб.", constructor.text(R.id.textSum))

        tap(constructor, 0, R.id.btnDelete) // required
        tap(constructor, 0, R.id.btnAdd) // at most one
        tap(constructor, 2, R.id.btnDelete) // fewer than the category's 3
        assertEquals("Можно выбрать от 3 до 6 ингредиентов", ShadowToast.getTextOfLatestToast())
        // Each of the three refused taps leaves the counts unchanged.
        assertEquals(listOf("1", "1", "1", "0", "0"), counts(constructor))

        // The third add on part 3 is refused. On part 4, the first add brings the total to 6 and
        // the second is refused, so the sum rises by 240 to 540.
        repeat(3) { tap(constructor, 3, R.id.btnAdd) } // at most two
        repeat(2) { tap(constructor, 4, R.id.btnAdd) } // more than the category's 6
        assertEquals(listOf("1", "1", "1", "2", "1"), counts(constructor))
        assertEquals("540 руб.", constructor.text(R.id.textSum))
        tap(constructor, 2, R.id.btnDelete)
        assertEquals(listOf("1", "1", "0", "2", "1"), counts(constructor))
        // Removing part 2 lowers the sum by 100, its price.
        assertEquals("440 руб.", constructor.text(R.id.textSum))
    }

    @Test
    fun aPromoOpensItsDocument() {
        // A promo of type "promo" opens the document screen with its title and caption.
        val promo = Gson().fromJson("""{"title":"Скидка 10%","preview":"По промокоду","caption":"Промокод SALE10: скидка 10% на заказ.","type":"promo"}""", PromoJsonModel::class.java)
        val doc = open(DocActivity::class.java, tapFirstRow { PromoItemsAdapter(it, listOf(promo)) })
        assertEquals("Скидка 10%", doc.text(R.id.textTitle))
        assertEquals("Промокод SALE10: скидка 10% на заказ.", doc.text(R.id.textDesc))
    }

    @Test
    fun aRowBoundAgainToOneWithoutAPictureShowsNoneAndAnUnknownNationalityNoMark() {
        guestBasket()
        // An 8×8 PNG in the cache serves as a picture with a local file path.
        val picture = File(app.cacheDir, "picture.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.path
        // The item is read from the menu table and only its in-memory url and nationality are
        // changed.
        fun item(id: Int, url: String, nationality: String) =
            Select().from(ItemModel::class.java).where("item_id = ?", id).executeSingle<ItemModel>().apply { image_url = url; this.nationality = nationality }
        // The second row has an empty url and a nationality that matches nothing.
        reboundRowShowsNoPicture(R.id.imageViewItem) { ItemsListAdapter(it, listOf(item(301, picture, "italy"), item(302, "", "nowhere"))) }
        val gifts = listOf(picture, "").map { Gson().fromJson("""{"title":"Подарок","url":"$it"}""", GiftModel::class.java) }
        reboundRowShowsNoPicture(R.id.imageViewItem) { GiftsAdapter(it, gifts) }
        val promos = listOf(picture, "").map { Gson().fromJson("""{"title":"Акция","preview":"","img":"$it"}""", PromoJsonModel::class.java) }
        reboundRowShowsNoPicture(R.id.image) { PromoItemsAdapter(it, promos) }
    }

    /** A row bound to the adapter's first item shows its picture; bound to the second, the picture goes. */
    private fun reboundRowShowsNoPicture(image: Int, adapter: (Activity) -> RecyclerView.Adapter<*>) {
        // The row is set as the screen's content so that it is attached while its picture loads.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        @Suppress("UNCHECKED_CAST") val rows = adapter(host) as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val row = rows.onCreateViewHolder(FrameLayout(host), rows.getItemViewType(0))
        host.setContentView(row.itemView)
        rows.onBindViewHolder(row, 0)
        val view = row.itemView.findViewById<ImageView>(image)
        // The first binding must finish loading its picture; rebinding to an item without one must
        // then clear it rather than keep the old picture.
        until { view.drawable != null }
        rows.onBindViewHolder(row, 1)
        assertNull(view.drawable)
    }

    @Test
    fun paymentPageReturnsToTheStatusThatAsksWhetherTheOrderIsPaid() {
        // The basket is switched to payment 2 and saved, which makes an order; the order id is
        // stored in Preference, and the pay page url is read from the server's order record.
        val basketId = guestBasket("101, 201").basket.basket_id
        ask("/basket/", "act" to "change", "payment_id" to "2", "basket_id" to "$basketId")
        val orderId = ask("/basket/", "act" to "save", "basket_id" to "$basketId").getJSONObject("basket").getInt("order_id")
        Preference(app).setOrderId(orderId)
        val url = server.shop.orders[orderId]!!.paydata["pay_page"]
        val payment = open(OnlinePaymentActivity::class.java, Intent().putExtra("url", url).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        // The payment screen's only content is a WebView, which must have loaded the pay page.
        val page = payment.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(url, shadowOf(page).lastLoadedUrl)

        // The order is marked paid before going back, so the status screen that the back intent
        // opens (with payOnline set) shows it as accepted.
        server.shop.paid.add(orderId)
        payment.onBackPressed()
        val back = shadowOf(payment).nextStartedActivity
        assertTrue(payment.isFinishing)
        assertTrue(back.getBooleanExtra("payOnline", false))
        val status = open(OrderStatusActivity::class.java, back)
        until { status.text(R.id.textStatus).isNotEmpty() }
        assertEquals("ПРИНЯТ В РАБОТУ", status.text(R.id.textStatus))
    }

    @Test
    fun profilePagesListTheClientsItemsBonusesAndAddressesAndAnItemTapOpensIt() {
        // Saving the basket makes the server send an sms whose last word is the password.
        // Authenticating with it stores the client id and token, which the profile screen uses for
        // its requests.
        val basketId = guestBasket("101, 201", "900, 801, 802, 803").basket.basket_id
        ask("/basket/", "act" to "save", "basket_id" to "$basketId")
        val password = server.shop.sms.first { it.contains("пароль") }.substringAfterLast(' ')
        val auth = ask("/client/", "act" to "auth", "phone" to "89001234567", "password" to password)
        Preference(app).setClientId(auth.getInt("client_id"))
        Preference(app).setClientToken(auth.getString("client_token"))

        val personal = open(PersonalActivity::class.java)
        until { ((pageOrNull(personal, 0) as ListView?)?.childCount ?: 0) > 0 }
        val items = pageView(personal, 0) as ListView
        // Each item is listed with its count; the constructor order shows under its own title.
        assertEquals(listOf("Маргарита 30 см — 1 шт.", "Своя пицца — 1 шт."), (0 until items.count).map { items.getItemAtPosition(it) })
        assertTrue((pageView(personal, 1) as ListView).getItemAtPosition(0).toString().endsWith("Заказ № 1001: 47"))
        // The addresses page is shown first so that its rows get laid out.
        personal.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).currentItem = 2
        idle()
        val addresses = pageView(personal, 2) as RecyclerView
        assertEquals("ул. Ленина, 5", addresses.findViewHolderForAdapterPosition(0)!!.itemView.text(R.id.textAddress).trim())

        // Tapping the constructor row opens the constructor with its category and its parts,
        // leaving out the base 900.
        items.performItemClick(items.getChildAt(1), 1, 1)
        val opened = shadowOf(personal).nextStartedActivity
        assertEquals(ConstructorActivity::class.java.name, opened.component!!.className)
        assertEquals(7, opened.getIntExtra("category_id", 0))
        assertEquals("801, 802, 803", opened.getStringExtra("selected_items"))
    }

    /** The menu screen as OrderStatusActivity starts it, once its basket has come. */
    private fun openMenu(): MainActivity {
        // CLEAR_TOP matches the intent the status screen sends; the wait lasts until each of the
        // three pages has laid-out rows.
        val menu = open(MainActivity::class.java, Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        until { (0..2).all { (pageOrNull(menu, it)?.findViewById<RecyclerView>(R.id.itemList)?.childCount ?: 0) > 0 } }
        return menu
    }

    /** The page in the screen's pager or in a pager of one of its fragments. */
    private fun pageOrNull(activity: FragmentActivity, position: Int) =
        (listOf(activity.supportFragmentManager) + activity.supportFragmentManager.fragments.map { it.childFragmentManager })
            .firstNotNullOfOrNull { it.findFragmentByTag("android:switcher:${R.id.viewPager}:$position")?.view }

    private fun pageView(activity: FragmentActivity, position: Int): View = pageOrNull(activity, position)!!

    private fun page(menu: MainActivity, position: Int): RecyclerView = pageView(menu, position).findViewById(R.id.itemList)

    /**
     * Only laid-out rows have holders, so a list longer than the screen fails at !!.
     */
    private fun rows(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        val row = list.findViewHolderForAdapterPosition(it)!!.itemView
        row.text(R.id.textViewTitle) + " " + row.text(R.id.textViewPrice)
    }

    /** The normal colour of the filter button. */
    private fun colour(button: View) = (((button.background as RippleDrawable).getDrawable(0) as StateListDrawable).current as ShapeDrawable).paint.color

    /** Picks a row of the dialog on top. */
    private fun pick(position: Int) {
        idle()
        // The latest dialog's list is clicked with its position passed as the id.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.getChildAt(position), position, position.toLong())
        idle()
    }

    /**
     * The first five parts in the constructor's wrapItems, each read as its count text.
     */
    private fun counts(constructor: Activity) = (0 until 5).map { constructor.findViewById<ViewGroup>(R.id.wrapItems).getChildAt(it).text(R.id.textViewCount) }

    private fun tap(constructor: Activity, part: Int, button: Int) {
        constructor.findViewById<ViewGroup>(R.id.wrapItems).getChildAt(part).findViewById<View>(button).performClick()
    }

    /** The intent that a tap on the adapter's first row starts, the adapter shown in a screen. */
    private fun tapFirstRow(adapter: (Activity) -> RecyclerView.Adapter<*>): Intent {
        // The list needs a layout manager, and idle must run before the first row has a holder.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(host).apply { layoutManager = LinearLayoutManager(host) }
        list.adapter = adapter(host)
        host.setContentView(list)
        idle()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return shadowOf(host).nextStartedActivity
    }

    /** The shop's record of the basket in App. */
    private fun basket() = server.shop.baskets[app.basket!!.basket.basket_id]!!

    /** A guest's basket in App, delivered to a district, with the items (ids of each as added). */
    private fun guestBasket(vararg items: String): BasketJsonModel {
        // The basket is created for district 1 with an address, phone and name. The plain change
        // call returns the full basket when no items are added, and each vararg string becomes one
        // add call.
        val id = ask("/basket/", "act" to "create", "delivery_district" to "1", "address_house" to "ул. Ленина, 5",
            "phone" to "89001234567", "customer_name" to "Анна").getJSONObject("basket").getInt("basket_id")
        var answer = ask("/basket/", "act" to "change", "basket_id" to "$id")
        for (ids in items) answer = ask("/basket/", "act" to "add", "item_ids" to ids, "basket_id" to "$id")
        // The basket is stored in App, so the screens opened afterwards use it.
        return Gson().fromJson(answer.toString(), BasketJsonModel::class.java).also { app.basket = it }
    }


    /**
     * setClass points the caller's intent at the screen, and idle runs the work the screen posted
     * while starting.
     */
    private fun <T : Activity> open(screen: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get().also { idle() }


    /**
     * Runs only what is already due, without moving the clock forward as settle does.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
