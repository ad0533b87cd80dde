/*
 * Stores payment methods in the payments table, one row per payment_id, and saving a duplicate
 * payment_id replaces the earlier row. getPaymentsList returns every stored method with no filter
 * or ordering.
 */
package ru.peldalor.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Используется для выбора способа оплаты
 */
@Table(name = "payments")
public class PaymentsModel extends Model {

    /**
     * Номер способа оплаты
     */
    @Column(name = "payment_id", unique = true, index = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int payment_id;

    /**
     * Название способа оплаты
     */
    @Column(name = "payment_name")
    public String payment_name;

    /**
     * Логика способа оплаты
     */
    @Column(name = "payment_logic")
    public String payment_logic;

    public PaymentsModel() {
        super();
    }

    /**
     * Fills the fields without saving them; the row is written only when save() is called.
     */
    public PaymentsModel(int payment_id, String payment_name, String payment_logic) {
        this.payment_id = payment_id;
        this.payment_name = payment_name;
        this.payment_logic = payment_logic;
    }

    public static List<PaymentsModel> getPaymentsList() {
        return new Select()
                .from(PaymentsModel.class)
                .execute();
    }

}
