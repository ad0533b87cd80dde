// Stands in for the old native shop's API (ru.peldalor: /api/basket/, /api/order/, /api/client/,
// each act its screens send), answered by SiteServer. Baskets, orders and clients are kept in
// memory; entries are priced from the app's menu data file (res/raw/menu.json: its "tables", and
// its "shop" part: delivery price, coupons, gift promos, bonus rate). A client is registered by
// the first order of its phone. What the shop would send by SMS (an order's approval code, a new
// client's password, a restore PIN, each at the end of its text) is kept in sms. The payment
// provider is a host: an order is paid online only when a test puts its id in paid. Items that
// a test puts in stopped have run out: they can't be added, and entries of them are unavailable.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShopApi {
    public static final class Entry {
        public int bentry_id, item_id, attach_to, available = 1;
        public String cat_type;
        public double price, old_price;
    }

    public static final class Basket {
        public int basket_id, delivery_id = 1, client_id, payment_id = 3, desired_time_s, order_id, bonus, delivery_district, cash;
        public String customer_name = "", address_house = "", address_entr = "", address_floor = "", address_apart = "", phone = "", comment = "", coupon_code = "";
        public final transient List<Entry> entries = new ArrayList<>();
        final transient Set<Integer> promos = new HashSet<>();
    }

    public static final class Order {
        public int invoice_id, rejected, show_approval_code;
        public String payment_logic, added_on, deliver_on, delivery_logic, order_place, status, phone;
        public Map<String, String> paydata;
        public double to_pay;
        public List<Map<String, Object>> entries = new ArrayList<>();
        transient String code;
        /** The feedback form sent on the order (a photo as its bytes, one char each). */
        public transient Map<String, String> feedback;
    }

    public static final class Client {
        public int client_id, bonuses;
        public String phone, name, password;
        transient String token, pin;
        double sum;
        final List<Map<String, Object>> addresses = new ArrayList<>(), items = new ArrayList<>(), history = new ArrayList<>();
    }

    private static final Path MENU = Path.of("src/main/res/raw/menu.json");
    private static final int OFFSET = 3 * 3600; // the shop's clock: UTC+3
    private static final Map<String, String> CAT_TYPES = Map.of("items", "common", "options", "options", "constructor_items", "constructors");

    public final Map<Integer, Basket> baskets = new HashMap<>();
    public final Map<Integer, Order> orders = new HashMap<>();
    public final Map<Integer, Client> clients = new HashMap<>();
    public final List<String> sms = new CopyOnWriteArrayList<>();
    public final Set<Integer> paid = new HashSet<>();
    public final Set<Integer> stopped = new HashSet<>();

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, JsonObject> menu = new HashMap<>();
    private final Map<Integer, Integer> constructors = new HashMap<>(); // base item -> constructor category
    private final Map<Integer, String> districts = new HashMap<>();
    private final JsonObject shop, location;
    private int lastBasket, lastEntry, lastOrder = 1000, lastClient;

    ShopApi() throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(MENU)).getAsJsonObject();
        JsonObject tables = data.getAsJsonObject("tables");
        for (String table : CAT_TYPES.keySet()) {
            for (JsonElement row : tables.getAsJsonArray(table)) {
                row.getAsJsonObject().addProperty("table", table);
                menu.put(row.getAsJsonObject().get("item_id").getAsInt(), row.getAsJsonObject());
            }
        }
        for (JsonElement c : tables.getAsJsonArray("constructor_categories")) {
            constructors.put(c.getAsJsonObject().get("item_id").getAsInt(), c.getAsJsonObject().get("category_id").getAsInt());
        }
        for (JsonElement d : tables.getAsJsonArray("districts")) {
            districts.put(d.getAsJsonObject().get("district_id").getAsInt(), d.getAsJsonObject().get("address").getAsString());
        }
        location = tables.getAsJsonArray("channels").get(0).getAsJsonObject();
        shop = data.getAsJsonObject("shop");
    }

    /** The answer to a request of the shop's API, or null for another path. */
    synchronized String answer(String path, Map<String, String> p) {
        String act = p.getOrDefault("act", "");
        switch (path) {
            case "/api/basket/": return basket(act, p).toString();
            case "/api/order/": return order(act, p).toString();
            case "/api/client/": return client(act, p).toString();
            default: return null;
        }
    }

    private JsonObject basket(String act, Map<String, String> p) {
        Basket b = act.equals("create") ? new Basket() : baskets.get(number(p, "basket_id"));
        if (b == null) return object("success", false, "fatal_error", "basket_isnt_found");
        if (b.basket_id == 0) baskets.put(b.basket_id = ++lastBasket, b);
        List<JsonObject> errors = new ArrayList<>();
        boolean success = true;
        switch (act) {
            case "create", "change" -> change(b, p, errors);
            case "remove" -> {
                for (String id : list(p.get("bentry_ids"))) b.entries.removeIf(e -> e.bentry_id == Integer.parseInt(id) || e.attach_to == Integer.parseInt(id));
            }
            case "add" -> success = add(b, list(p.get("item_ids")), errors);
            case "addall" -> {
                List<String> ids = list(p.get("item_ids"));
                ids.add(0, p.get("base_item_id"));
                success = add(b, ids, errors);
            }
            case "addgift" -> success = addGift(b, p);
            case "save" -> success = save(b);
            default -> success = false;
        }
        return reply(b, success, errors);
    }

    private void change(Basket b, Map<String, String> p, List<JsonObject> errors) {
        for (Map.Entry<String, String> field : p.entrySet()) {
            String v = field.getValue();
            switch (field.getKey()) {
                case "address_house" -> b.address_house = v;
                case "address_apart" -> b.address_apart = v;
                case "address_entr" -> b.address_entr = v;
                case "address_floor" -> b.address_floor = v;
                case "phone" -> b.phone = v.replaceAll("\\D", "");
                case "customer_name" -> b.customer_name = v;
                case "comment" -> b.comment = v;
                case "cash" -> b.cash = number(p, "cash");
                case "desired_time" -> b.desired_time_s = number(p, "desired_time");
                case "delivery_id" -> b.delivery_id = number(p, "delivery_id") > 0 ? number(p, "delivery_id") : b.delivery_id;
                case "payment_id" -> b.payment_id = number(p, "payment_id") > 0 ? number(p, "payment_id") : b.payment_id;
                case "delivery_district" -> b.delivery_district = number(p, "delivery_district");
                case "bonus" -> b.bonus = number(p, "bonus");
                case "client_id" -> b.client_id = signedIn(p) != null ? number(p, "client_id") : b.client_id;
                case "coupon_code" -> {
                    b.coupon_code = v.isEmpty() || shop.getAsJsonObject("coupons").has(v) ? v : "";
                    if (!v.equals(b.coupon_code)) errors.add(error("coupon_code", "coupon_code_is_inactive", false, "Промокод неактивен"));
                }
                default -> { }
            }
        }
    }

    /** The first id is the item put in, the others (options, constructor parts) are attached to it. */
    private boolean add(Basket b, List<String> ids, List<JsonObject> errors) {
        List<JsonObject> rows = new ArrayList<>();
        for (String id : ids) rows.add(menu.get(Integer.valueOf(id)));
        if (rows.contains(null) || !rows.get(0).get("table").getAsString().equals("items") || ids.stream().anyMatch(id -> stopped.contains(Integer.valueOf(id)))) {
            errors.add(error("entries", "some_items_are_not_available", false, "Некоторых товаров нет в наличии"));
            return false;
        }
        int base = 0;
        for (JsonObject row : rows) {
            Entry e = entry(b, row.get("item_id").getAsInt(), row.get("price").getAsDouble(), base);
            e.cat_type = CAT_TYPES.get(row.get("table").getAsString());
            e.old_price = row.has("old_price") ? row.get("old_price").getAsDouble() : 0;
            if (base == 0) base = e.bentry_id;
        }
        return true;
    }

    /** A gift offered to the basket, free, with its free option if one was chosen. */
    private boolean addGift(Basket b, Map<String, String> p) {
        for (JsonObject gift : gifts(b)) {
            if (gift.get("promo_id").getAsInt() != number(p, "promo_id") || gift.get("item_id").getAsInt() != number(p, "item_id")) continue;
            b.promos.add(number(p, "promo_id"));
            Entry e = entry(b, number(p, "item_id"), 0, 0);
            if (number(p, "item_ids") != 0) entry(b, number(p, "item_ids"), 0, e.bentry_id).cat_type = "options";
            return true;
        }
        return false;
    }

    private Entry entry(Basket b, int itemId, double price, int attachTo) {
        Entry e = new Entry();
        e.bentry_id = ++lastEntry;
        e.item_id = itemId;
        e.price = price;
        e.attach_to = attachTo;
        e.cat_type = "common";
        b.entries.add(e);
        return e;
    }

    private List<JsonObject> gifts(Basket b) {
        List<JsonObject> gifts = new ArrayList<>();
        for (JsonElement promo : shop.getAsJsonArray("promos")) {
            JsonObject o = promo.getAsJsonObject();
            if (!b.promos.contains(o.get("promo_id").getAsInt()) && itemsSum(b) >= o.get("min_sum").getAsDouble()) {
                gifts.add(object("promo_id", o.get("promo_id"), "item_id", o.get("item_id")));
            }
        }
        return gifts;
    }

    private static double itemsSum(Basket b) {
        return b.entries.stream().mapToDouble(e -> e.price).sum();
    }

    /** The basket as the app reads it: its sums, errors, gifts, time bounds and bonus. */
    private JsonObject reply(Basket b, boolean success, List<JsonObject> errors) {
        double items = itemsSum(b), itemDiscount = 0;
        for (Entry e : b.entries) {
            itemDiscount += Math.max(0, e.old_price - e.price);
            e.available = stopped.contains(e.item_id) ? 0 : 1;
        }
        JsonObject coupons = shop.getAsJsonObject("coupons");
        double coupon = b.coupon_code.isEmpty() ? 0 : Math.round(items * coupons.get(b.coupon_code).getAsDouble() / 100);
        Client c = clients.get(b.client_id);
        int balance = c == null ? 0 : c.bonuses, usable = (int) Math.min(balance, items - coupon), used = b.bonus == 1 ? usable : 0;
        double delivery = b.delivery_id == 1 && items > 0 && items < shop.get("free_delivery_from").getAsDouble() ? shop.get("delivery_price").getAsDouble() : 0;
        if (b.delivery_district == 0) errors.add(error("district_id", "district_id_cannot_be_set_automatically", true, "Выберите район доставки"));
        if (b.delivery_id == 1 && !b.address_house.matches(".*\\d.*")) {
            errors.add(b.address_house.isEmpty() ? error("address_house", "address_house_is_empty", true, "Укажите адрес доставки")
                    : error("address_house", "address_isnt_found", true, "Адрес не найден"));
        }
        if (b.phone.length() != 11) errors.add(error("phone", "phone_is_incorrect", true, "Укажите номер телефона"));
        if (b.entries.isEmpty()) errors.add(error("entries", "basket_is_empty", true, "Корзина пуста"));
        long min = (System.currentTimeMillis() / 1000 + 3600 + 599) / 600 * 600;
        return object("success", success, "fatal_error", "",
                "sum", object("total_discount", coupon + used, "total_sum", items - coupon - used + delivery, "polygon_price", delivery, "item_discount", itemDiscount),
                "basket", b, "entries", b.entries, "errors", errors, "gifts", gifts(b),
                "time", object("min_desired_time", time(min).substring(11, 16), "min_desired_time_s", min, "max_desired_time_s", min + 6 * 3600, "offset", OFFSET),
                "bonus", object("count", usable, "use", b.bonus, "balance", balance));
    }

    /** Places the basket's order when it has no crucial error; the phone's client gets it. */
    private boolean save(Basket b) {
        JsonObject state = reply(b, true, new ArrayList<>());
        for (JsonElement e : state.getAsJsonArray("errors")) if (e.getAsJsonObject().get("crucial").getAsBoolean()) return false;
        Order o = new Order();
        o.invoice_id = b.order_id = ++lastOrder;
        o.payment_logic = new String[]{"", "card", "online", "cash"}[b.payment_id];
        o.delivery_logic = b.delivery_id == 2 ? "selfdelivery" : "delivery";
        o.order_place = b.delivery_id == 2 ? districts.get(b.delivery_district) : b.address_house + (b.address_apart.isEmpty() ? "" : ", кв. " + b.address_apart);
        long now = System.currentTimeMillis() / 1000;
        o.added_on = time(now);
        o.deliver_on = time(b.desired_time_s != 0 ? b.desired_time_s : now + 3600);
        o.phone = b.phone;
        o.to_pay = state.getAsJsonObject("sum").get("total_sum").getAsDouble();
        for (Entry e : b.entries) {
            o.entries.add(Map.of("entry_id", e.bentry_id, "item_id", e.item_id, "cat_type", e.cat_type, "attach_to", e.attach_to, "price", e.price, "old_price", e.old_price));
        }
        Client c = clients.get(b.client_id);
        if (b.payment_id == 2) {
            o.status = "pay_online";
            o.paydata = Map.of("pay_page", "https://pay.shop.example/?order=" + o.invoice_id);
        } else if (c != null) {
            o.status = "logisting";
        } else {
            o.status = "wait_approve";
            o.show_approval_code = 1;
            o.code = code(4);
            sms.add(b.phone + ": Код подтверждения заказа " + o.code);
        }
        orders.put(o.invoice_id, o);
        keep(c != null ? c : byPhone(b.phone), b, o, b.bonus == 1 ? state.getAsJsonObject("bonus").get("count").getAsInt() : 0);
        return true;
    }

    /** The client's record of the order: bonuses paid and earned, its items and its address. */
    private void keep(Client c, Basket b, Order o, int bonusUsed) {
        if (c == null) {
            c = new Client();
            clients.put(c.client_id = ++lastClient, c);
            c.phone = b.phone;
            c.password = code(6);
            sms.add(c.phone + ": Ваш пароль для входа " + c.password);
        }
        if (c.name == null || c.name.isEmpty()) c.name = b.customer_name;
        c.sum += o.to_pay;
        int earned = (int) (o.to_pay * shop.get("bonus_rate").getAsInt() / 100);
        c.bonuses += earned - bonusUsed;
        String reason = "Заказ № " + o.invoice_id;
        if (bonusUsed > 0) c.history.add(Map.of("date", o.added_on, "reason", reason, "value", -bonusUsed, "type", "write-off", "channel", "app", "opens_on", o.added_on));
        c.history.add(Map.of("date", o.added_on, "reason", reason, "value", earned, "type", "accrual", "channel", "app", "opens_on", o.added_on));
        for (Entry e : b.entries) {
            if (!e.cat_type.equals("common") || e.price == 0 && !constructors.containsKey(e.item_id)) continue;
            List<String> parts = new ArrayList<>();
            for (Entry a : b.entries) if (a.attach_to == e.bentry_id && a.cat_type.equals("constructors")) parts.add(String.valueOf(a.item_id));
            String components = String.join(", ", parts);
            Map<String, Object> item = c.items.stream().filter(i -> i.get("item_id").equals(e.item_id) && i.get("components").equals(components)).findFirst().orElse(null);
            if (item == null) {
                JsonObject row = menu.get(e.item_id);
                c.items.add(item = new LinkedHashMap<>(Map.of("item_id", e.item_id, "components", components, "constructor_cat_id", constructors.getOrDefault(e.item_id, 0),
                        "title", row.get("title").getAsString(), "description", row.get("desc").getAsString(), "img", row.get("image_url").getAsString(), "like_id", 0, "count", 0)));
            }
            item.put("count", (int) item.get("count") + 1);
        }
        int split = b.address_house.lastIndexOf(", ");
        if (b.delivery_id == 1 && split > 0 && c.addresses.stream().noneMatch(a -> a.get("street_name").equals(b.address_house.substring(0, split)) && a.get("house_name").equals(b.address_house.substring(split + 2)))) {
            c.addresses.add(Map.of("id", c.addresses.size() + 1, "location_id", location.get("location_id").getAsInt(), "location_name", location.get("location_name").getAsString(),
                    "street_name", b.address_house.substring(0, split), "house_name", b.address_house.substring(split + 2),
                    "address_apart", b.address_apart, "address_entr", b.address_entr, "address_floor", b.address_floor, "default", c.addresses.isEmpty() ? 1 : 0));
        }
    }

    private JsonObject order(String act, Map<String, String> p) {
        Order o = orders.get(number(p, "order_id"));
        if (o == null) return act.equals("load") ? object("invoice_id", 0) : object("success", false);
        switch (act) {
            case "load" -> { return gson.toJsonTree(o).getAsJsonObject(); }
            case "paycheck" -> o.status = paid.contains(o.invoice_id) && o.status.equals("pay_online") ? "logisting" : o.status;
            case "approve" -> {
                if (!p.getOrDefault("code", "").equals(o.code)) return object("success", false, "message", "Неверный код подтверждения");
                o.show_approval_code = 0;
                o.status = "logisting";
            }
            case "cancel" -> {
                o.rejected = 1;
                o.show_approval_code = 0;
            }
            case "feedback" -> o.feedback = new HashMap<>(p);
            default -> { return object("success", false); }
        }
        return object("success", true);
    }

    private JsonObject client(String act, Map<String, String> p) {
        Client c = clients.get(number(p, "client_id"));
        switch (act) {
            case "auth" -> {
                c = byPhone(p.getOrDefault("phone", ""));
                if (c == null || !c.password.equals(p.get("password"))) return object("success", false);
                c.token = UUID.randomUUID().toString();
                return object("success", true, "client_id", c.client_id, "client_token", c.token);
            }
            case "confirm_restore" -> {
                c = byPhone(p.getOrDefault("phone", ""));
                if (c == null) return object("success", false, "errors", List.of(Map.of("msg", "Клиент с таким телефоном не найден")));
                c.pin = code(4);
                sms.add(c.phone + ": PIN для смены пароля " + c.pin);
                return object("success", true, "client_id", c.client_id);
            }
            case "restore_pass" -> {
                if (c == null || c.pin == null || !c.pin.equals(p.get("pin"))) return object("success", false, "errors", List.of(Map.of("msg", "Неверный PIN")));
                c.password = p.get("password");
                c.pin = null;
                return object("success", true);
            }
            case "load" -> {
                if ((c = signedIn(p)) == null) return object("success", false);
                return object("success", true, "addresses", c.addresses, "items", c.items, "bonuses", c.history,
                        "info", object("phone", c.phone, "name", c.name, "sex", "", "birthday", "", "banned", 0, "sum", (int) c.sum, "bonuses", c.bonuses,
                                "bonus_rate", shop.get("bonus_rate").getAsInt() + "%", "client_id", c.client_id));
            }
            case "addresses" -> {
                if ((c = signedIn(p)) == null) return object("success", false);
                return object("success", true, "addresses", c.addresses);
            }
            default -> { return object("success", false); }
        }
    }

    private Client signedIn(Map<String, String> p) {
        Client c = clients.get(number(p, "client_id"));
        return c != null && c.token != null && c.token.equals(p.get("client_token")) ? c : null;
    }

    private Client byPhone(String phone) {
        String digits = phone.replaceAll("\\D", "");
        return clients.values().stream().filter(c -> c.phone.equals(digits)).findFirst().orElse(null);
    }

    private String code(int digits) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) code.append(random.nextInt(10));
        return code.toString();
    }

    private static String time(long epochSecond) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.ofTotalSeconds(OFFSET)).format(java.time.Instant.ofEpochSecond(epochSecond));
    }

    private JsonObject error(String field, String caption, boolean crucial, String text) {
        return object("field", field, "caption", caption, "crucial", crucial, "text", text, "level", crucial ? "error" : "warning");
    }

    private JsonObject object(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], gson.toJsonTree(pairs[i + 1]));
        return o;
    }

    private static int number(Map<String, String> p, String key) {
        String v = p.getOrDefault(key, "").trim();
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    private static List<String> list(String ids) {
        List<String> list = new ArrayList<>();
        for (String id : (ids == null ? "" : ids).split("\\s*,\\s*")) if (!id.isEmpty()) list.add(id);
        return list;
    }

    /** The parts of a multipart form: text as UTF-8, a file as its bytes (one char each). */
    static void parseMultipart(byte[] body, String contentType, Map<String, String> into) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !name.find() || name.start() > head) continue;
            String value = part.substring(head + 4, part.length() - 2);
            into.put(name.group(1), part.substring(0, head).contains("filename=") ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }
}
