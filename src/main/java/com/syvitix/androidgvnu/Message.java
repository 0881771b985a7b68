package com.syvitix.androidgvnu;

/**
 * A message of a dialog; DialogEntry keeps the last one.
 */
public class Message {
}
