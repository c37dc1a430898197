package com.quarafen.threedxforum.BCCMEvent;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.quarafen.threedxforum.R;

// A screen the fetch screen hands on to; its content belongs to the rest of the app
public class HighlightActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only sets its layout; the extras it is opened with are not read here.
        setContentView(R.layout.activity_highlight);
    }
}
