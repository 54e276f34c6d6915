package com.mivador.school;

import androidx.appcompat.app.AppCompatActivity;

/** Opened from the home screen; nothing in this project says what it shows, so it shows its label. */
public class TimeTableActivity extends AppCompatActivity {
}
