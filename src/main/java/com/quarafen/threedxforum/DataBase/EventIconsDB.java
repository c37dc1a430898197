package com.quarafen.threedxforum.DataBase;

import com.orm.SugarRecord;
import com.orm.dsl.Column;

// An icon (section) of an event, as the server lists it
public class EventIconsDB extends SugarRecord {

    // the column keeps the field's name, as the queries on this table name it
    @Column(name = "event_id")
    public int event_id;
    public String name;
    public String status;

    /**
     * Sugar builds rows from queries through this no-argument constructor.
     */
    public EventIconsDB() {
    }
}
