package com.quarafen.threedxforum.Login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.quarafen.threedxforum.R;

// A screen the fetch screen hands on to; its content belongs to the rest of the app
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }
}
