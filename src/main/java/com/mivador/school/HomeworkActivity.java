package com.mivador.school;

import androidx.appcompat.app.AppCompatActivity;

public class HomeworkActivity extends AppCompatActivity {
}
