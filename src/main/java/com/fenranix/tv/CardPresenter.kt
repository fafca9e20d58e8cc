/*
 * Turns MovieData items into focusable Leanback ImageCardViews for browse rows. Creating a view
 * sets up its colors, a focus zoom and a selection hook that recolors the card. Binding fills the
 * title, the type label and the poster, and wires a click that records history and then opens
 * either series details or the player. The color and placeholder fields are rewritten each time a
 * view is created, and later binds and selection changes read them.
 */
package com.fenranix.tv

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class CardPresenter : Presenter() {

    /**
     * Poster size in pixels, passed to setMainImageDimensions on every bind (176×264, a 2:3
     * portrait ratio).
     */
    companion object {
        private const val CARD_WIDTH = 176
        private const val CARD_HEIGHT = 264
    }

    /**
     * These fallbacks stay in use only when the color resources below cannot be read.
     */
    private var sSelectedBackgroundColor = Color.parseColor("#E50914")
    private var sDefaultBackgroundColor = Color.parseColor("#1A1A1A")
    private var mDefaultCardImage: Drawable? = null

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val context = parent.context
        // Runs for every new view holder, so the latest resource values replace the fields for all
        // cards of this presenter.
        try {
            sDefaultBackgroundColor = ContextCompat.getColor(context, R.color.default_background)
            sSelectedBackgroundColor = ContextCompat.getColor(context, R.color.selected_background)
        } catch (e: Exception) {
            Log.w("CardPresenter", "Could not load colors, using defaults")
        }
        // Built after the colors load so that it matches the card background. It is shown for an
        // empty poster path and when a load fails.
        mDefaultCardImage = ColorDrawable(sDefaultBackgroundColor)

        val cardView = object : ImageCardView(context) {
            // Recolors before delegating, so the card's background follows Leanback's selection
            // state.
            override fun setSelected(selected: Boolean) {
                updateCardBackgroundColor(this, selected)
                super.setSelected(selected)
            }
        }

        cardView.apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            mainImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            isFocusable = true
            isFocusableInTouchMode = true
            nextFocusLeftId = R.id.btn_sidebar_search // Left shortcut to sidebar
            
            // On focus the card grows to 110% over 200 ms and its z is raised so it draws over the
            // neighbors it now overlaps. Both are reset when focus leaves.
            setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start()
                    v.z = 10f
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
                    v.z = 0f
                }
            }
        }
        // The override above fires only on a later selection change, so the first unselected color
        // is applied here.
        updateCardBackgroundColor(cardView, false)
        return ViewHolder(cardView)
    }

    internal fun updateCardBackgroundColor(view: ImageCardView, selected: Boolean) {
        val color = if (selected) sSelectedBackgroundColor else sDefaultBackgroundColor
        view.setBackgroundColor(color)
        view.setInfoAreaBackgroundColor(color)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val movie = item as MovieData
        val cardView = viewHolder.view as ImageCardView

        cardView.titleText = movie.title
        cardView.contentText = if (movie.isTvSeries) "TV Series" else "Movie"
        cardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)

        if (movie.posterPath.isNotEmpty()) {
            // Derives a small thumbnail by swapping the size segment, e.g. "/w500/x.jpg" becomes
            // "/w92/x.jpg". A path without "/w500/" gives the same URL for both requests.
            val lowResUrl = movie.posterPath.replace("/w500/", "/w92/")
            
            // Low-res thumbnail while the full poster loads, both disk-cached
            Glide.with(viewHolder.view.context)
                .load(movie.posterPath)
                .thumbnail(
                    Glide.with(viewHolder.view.context)
                        .load(lowResUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .error(mDefaultCardImage)
                .into(cardView.mainImageView)
        } else {
            cardView.mainImageView.setImageDrawable(mDefaultCardImage)
        }

        // Set on each bind so a recycled card opens its current movie. History is saved before
        // either screen starts.
        cardView.setOnClickListener {
            HistoryManager.saveLastPlayed(cardView.context, movie)
            if (movie.isTvSeries) {
                val intent = Intent(cardView.context, SeriesDetailActivity::class.java)
                // A series goes to the detail screen with the whole MovieData as one extra. A
                // movie goes straight to the player with only its two ids, its title and IS_TV
                // false.
                intent.putExtra("MOVIE_DATA", movie)
                cardView.context.startActivity(intent)
            } else {
                val intent = Intent(cardView.context, PlayerActivity::class.java)
                intent.putExtra("TMDB_ID", movie.tmdbId)
                intent.putExtra("IMDB_ID", movie.imdbId)
                intent.putExtra("TITLE", movie.title)
                intent.putExtra("IS_TV", false)
                cardView.context.startActivity(intent)
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        // Drops the card's image so a recycled view does not keep showing or holding the last
        // poster.
        cardView.mainImage = null
    }
}
