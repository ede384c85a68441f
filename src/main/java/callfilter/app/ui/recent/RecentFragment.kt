/*
 * A fragment showing the recent calls list from RecentCallsDatabase, with an empty-list message,
 * swipe-to-refresh and a toolbar action that clears the whole RecentCalls table. onResume and the
 * refresh listener each build a RecentCallsAdapter from getRecentCalls and then call
 * updateEmptyState to switch between the list and the empty text. They pass 2 when the
 * "compactMode" flag in the "Settings" preferences is true and 1 otherwise. The host must be
 * MainActivity, because the adapter receives the activity cast to it.
 */
package callfilter.app.ui.recent

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import callfilter.app.MainActivity
import callfilter.app.R
import app.data.RecentCallsDatabase
import app.recents.RecentCallsAdapter
import app.recents.RecentTextViewModel

@Suppress("DEPRECATION")
class RecentFragment: Fragment() {
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.recent_list_toolbar_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }
    
    
     override fun onCreateView(
         inflater: LayoutInflater,
         container: ViewGroup?,
         savedInstanceState: Bundle?
    ): View? {
        val viewModel = ViewModelProvider(this).get(RecentTextViewModel::class.java)
        val tempView: View
	
        // Inflate the layout for this fragment
        tempView = inflater.inflate(R.layout.fragment_recent, container, false)
        // Without this call the system would not route the menu callbacks below to this fragment.
        setHasOptionsMenu(true)
        return tempView
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
    	if (item.itemId == R.id.clearAll) {
            AlertDialog.Builder(context)
                .setTitle(getString(R.string.recentClearTitle))
                .setMessage(getString(R.string.recentClearText))
                .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which -> 
                    val rcDatabase = context?.let { RecentCallsDatabase(it) }
		    rcDatabase?.writableDatabase?.delete("RecentCalls", null, null)
		    // onResume is called directly to reload the list and the empty state after the delete,
		    // since the fragment stays resumed while the dialog closes.
		    onResume()
		    Toast.makeText(activity, getString(R.string.recentHaveBeenDeleted), Toast.LENGTH_SHORT).show()
		})
                .setNegativeButton(android.R.string.cancel, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        }
        // Returning false for every item lets other handlers see it too; for clearAll the only
        // work here is showing the dialog.
        return false
    }
    
    override fun onResume() {
        super.onResume()
        val context = requireContext()
	val callsDatabase = RecentCallsDatabase(context)
	val sharedSettings = requireContext().getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // The setting is read again on every resume, so a change made on another screen applies
        // when the user comes back.
        var compactMode: Int = 1 // full number format by default
	if (sharedSettings?.getBoolean("compactMode", false) ?: false) // compact mode has been set in preferences
	    compactMode = 2
        requireView().findViewById<RecyclerView>(R.id.recentList).apply {
            // set a LinearLayoutManager to handle Android
            // RecyclerView behavior
            layoutManager = LinearLayoutManager(activity)
            val list = callsDatabase.getRecentCalls(compactMode)
            adapter = RecentCallsAdapter(list, activity as MainActivity)
	}
	updateEmptyState()
    }
     
     override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = requireContext()
	val callsDatabase = RecentCallsDatabase(context)
	val sharedSettings = requireContext().getSharedPreferences("Settings", Context.MODE_PRIVATE)
        var compactMode: Int = 1 // full number format by default
	if (sharedSettings?.getBoolean("compactMode", false) ?: false) // compact mode has been set in preferences
	    compactMode = 2
	val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
	
	// compactMode is captured when the view is created, so a refresh uses the setting from that
	// moment, while onResume reads it again.
	swipeRefreshLayout.setOnRefreshListener {
	    val recentList = requireView().findViewById<RecyclerView>(R.id.recentList)
	    val list = callsDatabase.getRecentCalls(compactMode)
	    recentList.adapter = RecentCallsAdapter(list, activity as MainActivity)
	    recentList.adapter?.notifyDataSetChanged()
	    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
	    updateEmptyState()
        }
	// No adapter is set yet at this point, so this call shows the list view and hides the empty
	// text until onResume fills the list.
	updateEmptyState()
    }
    
    fun updateEmptyState() {
        with(requireView()) {
        val listView = findViewById<RecyclerView>(R.id.recentList)
        val adapter = listView.adapter
        // A list with no adapter counts as not empty, so the empty text appears only once an
        // adapter is set and holds zero items.
        val listIsEmpty = adapter != null && adapter.itemCount == 0

        if (listIsEmpty) {
            listView.visibility                                     =   View.GONE
            findViewById<TextView>(R.id.textEmptyList).visibility   =   View.VISIBLE
        } else {
            listView.visibility                                     =   View.VISIBLE
            findViewById<TextView>(R.id.textEmptyList).visibility   =   View.GONE
        }
        }
    }
}
