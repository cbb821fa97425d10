/*
 * Builds the post list for a fresh launch: one PostListFragment made from the intent's category
 * extras fills the screen's content.
 */
package com.pelvaren.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelvaren.app.fragment.PostListFragment;

/**
 * The launcher: shows the posts of the category in the intent's extras, all posts without them.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped on recreation, because the fragment manager restores the existing fragment and
        // adding another would stack a second list.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // With no extras, catId is 0 and catName and catSlug are null.
            PostListFragment fragment = PostListFragment.newInstance(intent.getLongExtra("catId", 0),
                    intent.getStringExtra("catName"), intent.getStringExtra("catSlug"));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
