/*
 * Shows one of the user's lists in a RecyclerView, chosen by the "type" extra: 1 gives the
 * black-list title, and any other value gives the white-list title. The add button opens
 * addBWActivity with the same type. onResume re-reads the entries from BwDatabase, so anything
 * added there appears on return.
 */
package callfilter.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.BwDatabase
import app.ui.melsanix.BwAdapter
import callfilter.app.ui.melsanix.addBWActivity

/**
 * The black list ("type" 1) or the white list ("type" 2), reloaded whenever it is shown.
 */
class BlackList : ToolbarActivity(R.layout.activity_black_list) {
    private val adapter = BwAdapter(listOf())
    private var type = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = intent.getIntExtra("type", 1)
        title = getString(if (type == 1) R.string.bwTitleBlack else R.string.bwTitleWhite)
        with(findViewById<RecyclerView>(R.id.bwList)) {
            layoutManager = LinearLayoutManager(this@BlackList)
            adapter = this@BlackList.adapter
        }
        findViewById<Button>(R.id.buttonAddBw).setOnClickListener {
            startActivity(Intent(this, addBWActivity::class.java).putExtra("type", type))
        }
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate refreshes the list each time the user comes back
        // from addBWActivity.
        adapter.items = BwDatabase(this).getEntriesByType(type)
        adapter.notifyDataSetChanged()
    }
}
