package com.mivador.school.students;

import androidx.appcompat.app.AppCompatActivity;

public class StudentProfileDetailsNew extends AppCompatActivity {
}
