/*
 * Keeps delivery addresses in the districts table, one row per district_id, and saving a duplicate
 * district_id replaces the earlier row. getAddressList returns all rows unfiltered, and
 * getDistrictById looks one up by its id.
 */
package ru.peldalor.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Список адресов
 */
@Table(name = "districts")
public class DistrictModel extends Model {

    @Column(name = "district_id", unique = true, index = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int district_id;

    @Column(name = "address")
    public String address;

    public DistrictModel() {
        super();
    }

    public DistrictModel(int districtId, String address) {
        this.district_id = districtId;
        this.address = address;
    }

    public static List<DistrictModel> getAddressList() {
        return new Select()
                .from(DistrictModel.class)
                .execute();
    }

    /**
     * executeSingle gives the first matching row, or null when no district has this id, so callers
     * must handle null.
     */
    public static DistrictModel getDistrictById(int districtId) {
        return new Select()
                .from(DistrictModel.class)
                .where("district_id = ?", districtId)
                .executeSingle();
    }

}
