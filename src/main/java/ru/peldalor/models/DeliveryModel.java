/*
 * Stores delivery and pickup methods as rows of the deliveries table through ActiveAndroid, with
 * one row per delivery_id. Saving a row whose delivery_id already exists replaces the old row
 * rather than failing. getDeliveriesList reads every stored row back, with no filter or ordering.
 */
package ru.peldalor.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Используется для доставки и / или самовывоза
 */
@Table(name = "deliveries")
public class DeliveryModel extends Model {

    /**
     * Номер доставки
     */
    @Column(name = "delivery_id", unique = true, index = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int delivery_id;

    /**
     * Название доставки
     */
    @Column(name = "delivery_name")
    public String delivery_name;

    /**
     * Логика доставки
     */
    @Column(name = "delivery_logic")
    public String delivery_logic;

    public DeliveryModel() {
        super();
    }

    /**
     * Fills the three columns without saving them; the row reaches the table only when save() is
     * called on the instance.
     */
    public DeliveryModel(int delivery_id, String delivery_name, String delivery_logic) {
        this.delivery_id = delivery_id;
        this.delivery_name = delivery_name;
        this.delivery_logic = delivery_logic;
    }

    public static List<DeliveryModel> getDeliveriesList() {
        return new Select()
                .from(DeliveryModel.class)
                .execute();
    }

}
