package com.alrarix.ovey.android;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens with an AppCompat action bar. Fragments hosted by these screens cast
 * their activity to this type to reach getSupportActionBar().
 */
public class OveyActionBarActivity extends AppCompatActivity {
}
