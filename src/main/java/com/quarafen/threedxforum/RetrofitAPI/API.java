package com.quarafen.threedxforum.RetrofitAPI;

import com.quarafen.threedxforum.DataBase.EventIconsDB;
import com.quarafen.threedxforum.DataBase.EventsDB;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;

// The app's server, whose address is the string api_url
public interface API {

    class Settings {
        public String type;
        // comma-separated image names; the third is the splash background, " " for none
        public String urls;
    }

    /**
     * These calls are synchronous and block, so they belong on a worker thread.
     */
    @GET("/api/settings")
    Settings getSettings();

    @GET("/api/events")
    List<EventsDB> getEvents();

    @GET("/api/event_icons")
    List<EventIconsDB> getEventIcons();

    /**
     * A raw Response leaves the image body as bytes to stream to a file.
     */
    @GET("/images/{name}")
    Response getImage(@Path("name") String name);
}
