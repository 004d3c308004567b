package com.renveno.meghavani.ui;

import androidx.appcompat.app.AppCompatActivity;

/** SKELETON: filled by the account work. */
public class MainActivity extends AppCompatActivity {
}
