package com.obtavik.obtavik01.Screen;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obtavik.obtavik01.R;

/**
 * Opened by MainActivity when a refresh, a link or a page load finds no network.
 */
public class NoInternetActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
    }
}
