package com.ralterel.najvasdk.Class;

/**
 * Subclass to receive the Ralterel user id after subscription.
 */
public abstract class RalterelUserHandler {
    /**
     * A method to get the subscribed user id
     * @param userId ralterel user id
     * */
    public abstract void ralterelUserSubscribed(String userId);
}
