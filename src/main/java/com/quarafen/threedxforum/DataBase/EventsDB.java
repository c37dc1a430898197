package com.quarafen.threedxforum.DataBase;

import com.orm.SugarRecord;

// An event of the app, as the server lists it
public class EventsDB extends SugarRecord {

    public int pId;
    public int theme_id;
    /**
     * Routing compares this with "After Splash" and "Before Login".
     */
    public String loginAt;

    public EventsDB() {
    }
}
