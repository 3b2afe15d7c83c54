/*
 * The layout is made in code, with no layout file: a padded TextView inside a ScrollView, so long
 * policy text scrolls.
 */
package com.telnovia.starmakdown

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ScrollView
import android.widget.TextView

/** Shows the privacy policy text. */
class PolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        text.setText(R.string.policy)
        // setPadding takes raw pixels, not dp.
        text.setPadding(32, 32, 32, 32)
        val scroll = ScrollView(this)
        scroll.addView(text)
        setContentView(scroll)
    }
}
