/*
 * Hosts the home screen: it inflates the dashboard layout, keeps the drawer in a public field
 * where tests reach it, and places HomeFragment in the container.
 */
package com.mivador.school.students;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mivador.school.R;
import com.mivador.school.fragments.HomeFragment;

public class NewDashboard extends AppCompatActivity {

    public DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_dashboard);
        drawer = findViewById(R.id.drawer);
        // On recreation the fragment manager restores HomeFragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new HomeFragment()).commit();
        }
    }
}
