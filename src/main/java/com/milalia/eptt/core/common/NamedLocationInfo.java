package com.milalia.eptt.core.common;

/**
 * The location of one user, with the user's name, customer and groups.
 */
public class NamedLocationInfo extends LocationInfo {
    public int userId;
    public String username;
    public String customer;
    public int[] gids;
}
