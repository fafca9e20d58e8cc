/*
 * Leanback presenter for the large banner row. It sizes each card from the screen width, fills it
 * from a MovieData item, and wires its play button to record the item in HistoryManager before
 * opening either the series detail screen or the player. Glide loads the image on bind and is
 * cleared on unbind, so a recycled card drops its old request.
 */
package com.fenranix.tv

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide

class HeroPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_hero, parent, false)
        // Explicit size: full screen width, height 40% of that width
        val width = parent.context.resources.displayMetrics.widthPixels
        // Height is 40% of the width, so a display 1920 px wide gives a 1920 x 768 card.
        val height = (width * 0.4).toInt()
        view.layoutParams = ViewGroup.LayoutParams(width, height)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val movie = item as MovieData
        val view = viewHolder.view
        
        val backdrop = view.findViewById<ImageView>(R.id.hero_backdrop)
        val title = view.findViewById<TextView>(R.id.hero_title)
        val overview = view.findViewById<TextView>(R.id.hero_overview)
        val playBtn = view.findViewById<Button>(R.id.btn_hero_play)

        title.text = movie.title
        overview.text = movie.overview
        
        // Explicitly link focus back to the Sidebar when pressing Left
        playBtn.nextFocusLeftId = R.id.btn_sidebar_search

        // Prefer the backdrop, fall back to the poster
        val img = if (movie.backdropPath.isNotEmpty()) movie.backdropPath else movie.posterPath
        Glide.with(view.context).load(img).centerCrop().into(backdrop)

        playBtn.setOnClickListener {
            // History is saved before either screen is started, which puts this item at the front
            // of the recent list.
            HistoryManager.saveLastPlayed(view.context, movie)
            // Series open their detail screen with the whole object, while movies go straight to
            // the player with only the IDs, the title and IS_TV set to false.
            if (movie.isTvSeries) {
                val intent = Intent(view.context, SeriesDetailActivity::class.java)
                intent.putExtra("MOVIE_DATA", movie)
                view.context.startActivity(intent)
            } else {
                val intent = Intent(view.context, PlayerActivity::class.java)
                intent.putExtra("TMDB_ID", movie.tmdbId)
                intent.putExtra("IMDB_ID", movie.imdbId)
                intent.putExtra("TITLE", movie.title)
                intent.putExtra("IS_TV", false)
                view.context.startActivity(intent)
            }
        }
        
        // Scales the whole card, not just the button, by 2% while the button has focus and back to
        // 1.0 when it loses focus.
        playBtn.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) view.animate().scaleX(1.02f).scaleY(1.02f).setDuration(200).start()
            else view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val backdrop = viewHolder.view.findViewById<ImageView>(R.id.hero_backdrop)
        Glide.with(viewHolder.view.context).clear(backdrop)
    }
}
