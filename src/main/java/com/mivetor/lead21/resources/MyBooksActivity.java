package com.mivetor.lead21.resources;

/**
 * The downloaded books screen under its other name.
 */
public class MyBooksActivity extends LocalBooksActivity {
}
