package com.renvivex.swstclient.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renvivex.swstclient.R;

/**
 * The main screen: hosts the connect screen and, once connected, the function menu.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
