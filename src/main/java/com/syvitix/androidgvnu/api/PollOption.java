/*
 * Holds one poll answer: its id, title, vote count and percent share.
 */
package com.syvitix.androidgvnu.api;

public class PollOption {
    public int id;
    public float percent;
    public String title;
    public int numVotes;
}
