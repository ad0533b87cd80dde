/*
 * Maps the channels table through ActiveAndroid; channel_id is unique and indexed, and saving a
 * duplicate channel_id replaces the earlier row.
 */
package ru.peldalor.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Таблица каналов
 */

@Table(name = "channels")
public class ChannelModel extends Model {
    @Column(name = "channel_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true, index = true)
    public int channel_id;

    @Column(name = "location_id")
    public int location_id;
    @Column(name = "location_name")
    public String location_name;


    /**
     * Needed by ActiveAndroid to instantiate loaded rows; the three-argument constructor fills
     * every column.
     */
    public ChannelModel() {}

    public ChannelModel(int channel_id, int location_id, String location_name) {
        this.channel_id = channel_id;
        this.location_id = location_id;
        this.location_name = location_name;
    }

}
