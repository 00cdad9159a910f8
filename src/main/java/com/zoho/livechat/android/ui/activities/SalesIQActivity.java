package com.zoho.livechat.android.ui.activities;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zoho.livechat.android.R;

import app.chatui.ChatHostFragment;

/**
 * The main screen: a toolbar over the container that the help articles fill.
 */
public class SalesIQActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // host, and replacing it again would drop that restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new ChatHostFragment()).commit();
        }
        // Back first goes back through the opened categories, then leaves.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ChatHostFragment host = getChatHost();
                // No host in the container, or a host that did not take the back press, means
                // nothing is left to go back through, so the activity closes.
                if (host == null || !host.onBackPressed()) {
                    finish();
                }
            }
        });
    }

    /**
     * The articles host's back stack changed: the toolbar shows the title of the list on top,
     * with the up arrow while a category is open.
     */
    public void updateToolbar() {
        ChatHostFragment host = getChatHost();
        ActionBar actionBar = getSupportActionBar();
        // This may run before the host is in the container or without an action bar. In either
        // case the toolbar is left as it is.
        if (host == null || actionBar == null) {
            return;
        }
        actionBar.setTitle(host.getArticlesTitle());
        actionBar.setDisplayHomeAsUpEnabled(host.isCategoryOpen());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through the same dispatcher as the back key, so it closes an open category first
        // instead of leaving the screen.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    private ChatHostFragment getChatHost() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Any other fragment in the container counts as no host.
        return fragment instanceof ChatHostFragment ? (ChatHostFragment) fragment : null;
    }
}
