package com.mivador.school;

import androidx.appcompat.app.AppCompatActivity;

public class AttendenceActivity extends AppCompatActivity {
}
