/*
 * Stand-in for FirebaseUI's sign-in screen (see AuthUI): the logo and an OK button that signs a
 * local user in through the FirebaseAuth stand-in and returns RESULT_OK. Back cancels.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class StandInSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this);
        logo.setImageResource(getIntent().getIntExtra(AuthUI.EXTRA_LOGO, 0));
        layout.addView(logo);
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAuth.getInstance().signInLocalUser();
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }
}
