package com.ralterel.najvasdk.Class;

/**
 * Listener for received json data in notifications
 * */
public interface RalterelJsonDataListener {
    /**
     * An abstract method which is being called by Ralterel SDK when a notification with json data is received.
     * The data is raw, you may need to parse it by yourself.
     * @param jsonData The data that is stored in "json-data" key
     * */
    void onReceiveJson(String jsonData);
}
