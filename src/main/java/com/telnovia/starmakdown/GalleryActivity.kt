/*
 * Builds its whole screen in onCreate from one sorted snapshot of the folder. That same list backs
 * both the adapter's names and the click handler, so a row's position always picks its own file.
 */
package com.telnovia.starmakdown

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.ListView
import java.io.File

/** Lists the files saved in <external storage>/<folderName>, newest first; a tap plays one. */
class GalleryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val folder = File(Environment.getExternalStorageDirectory(), getString(R.string.folderName))
        // listFiles gives null when the folder does not exist or cannot be read; that becomes an
        // empty list, so the screen shows no rows.
        val files = folder.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() } ?: emptyList()
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, files.map { it.name })
        // position indexes files directly, which works because the adapter was filled from files
        // in the same order.
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, VideoPlayerActivity::class.java).putExtra("uri", files[position].path))
        }
        setContentView(list)
    }
}
