package com.renveno.meghavani.ui;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/** SKELETON: filled by the chants work. */
public class ScheduleEditorActivity extends AppCompatActivity {
    public static Intent intent(Context c, String id, String name, boolean isPublic) { return new Intent(c, ScheduleEditorActivity.class); }
}
