package com.fenranix.tv

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import java.net.URLEncoder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Search screen: the typed query is looked up among TMDB's films and series, and the results are
 * shown as card rows that open like any other card.
 */
class SearchActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        val results = supportFragmentManager.findFragmentById(R.id.search_results) as? SearchResultsFragment
            ?: SearchResultsFragment().also {
                supportFragmentManager.beginTransaction().replace(R.id.search_results, it).commitNow()
            }

        val queryView = findViewById<EditText>(R.id.search_query)
        queryView.setOnEditorActionListener { view, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return@setOnEditorActionListener false
            results.search(view.text.toString())
            true
        }
        queryView.requestFocus()
    }

    /**
     * The home screen's rows fragment without its categories: rows come only from a search.
     */
    class SearchResultsFragment : MainBrowseFragment() {
        private var searchJob: Job? = null

        init {
            isDataLoaded = true
        }

        fun search(query: String) {
            searchJob?.cancel()
            mRowsAdapter.clear()
            if (query.isBlank()) return
            val encoded = URLEncoder.encode(query.trim(), "UTF-8")
            searchJob = lifecycleScope.launch {
                listOf("Movies" to "/search/movie?query=$encoded", "TV Series" to "/search/tv?query=$encoded")
                    .forEach { (title, endpoint) ->
                        val found = fetchTmdb(endpoint)
                        if (found.isNotEmpty() && isAdded) mRowsAdapter.add(createRow(title, found))
                    }
            }
        }
    }
}
