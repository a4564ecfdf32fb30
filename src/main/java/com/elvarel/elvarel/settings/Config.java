/*
 * Holds mutable static player settings; RADIO_URL starts at the first station, and skip in
 * RadioService reassigns it.
 */
package com.elvarel.elvarel.settings;

public class Config {
    public static String PLAYER_TITLE = "Elvarel";
    public static String PLAYER_SUBTITLE = "Radio";
    public static boolean PLAYER_PREV_NEXT = true;

    public static String[] RADIO_URLS = {
            "http://localhost:8000/station1",
            "http://localhost:8000/station2"
    };
    public static String RADIO_URL = RADIO_URLS[0];
}
