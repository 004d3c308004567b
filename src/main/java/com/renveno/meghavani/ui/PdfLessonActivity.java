package com.renveno.meghavani.ui;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/** SKELETON: filled by the courses work. */
public class PdfLessonActivity extends AppCompatActivity {
    public static Intent intent(Context c, String title, String url) { return new Intent(c, PdfLessonActivity.class); }
}
