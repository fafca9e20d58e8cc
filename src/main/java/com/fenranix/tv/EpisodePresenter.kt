/*
 * Renders EpisodeData as Leanback ImageCardViews with a small episode-number badge laid over the
 * top-left corner. Creating a view loads the colors, adds the badge and installs focus handling
 * that scales the card and sets its selected state, which in turn recolors it. Binding finds the
 * badge by its tag, sets the texts and margins, and loads the episode still or a gray fill. The
 * selection override and the focus listener share the two color fields.
 */
package com.fenranix.tv

import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide

/**
 * Presenter for TV series episodes
 * Features:
 * - Episode number badge overlay
 * - Focus scaling (1.1x)
 * - Focus highlight (red background)
 */
class EpisodePresenter : Presenter() {

    /**
     * These fallbacks are kept only if the resource lookup below throws; otherwise each new view
     * holder overwrites both.
     */
    private var sSelectedBackgroundColor = Color.parseColor("#E50914")
    private var sDefaultBackgroundColor = Color.parseColor("#2A2A2A")

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val context = parent.context
        
        try {
            sDefaultBackgroundColor = ContextCompat.getColor(context, R.color.default_background)
            sSelectedBackgroundColor = ContextCompat.getColor(context, R.color.selected_background)
        } catch (e: Exception) {
            Log.w("EpisodePresenter", "Could not load colors")
        }

        // Create episode card using ImageCardView with overlay
        val cardView = object : ImageCardView(context) {
            // Every selection change, including the one the focus listener sets, recolors both the
            // card and its info area.
            override fun setSelected(selected: Boolean) {
                val color = if (selected) sSelectedBackgroundColor else sDefaultBackgroundColor
                setBackgroundColor(color)
                setInfoAreaBackgroundColor(color)
                super.setSelected(selected)
            }
        }
        
        // Add episode badge overlay
        val badgeView = TextView(context).apply {
        
            // The tag, not this generated id, is what onBindViewHolder uses to find the badge
            // again in a recycled card.
            id = View.generateViewId()
            setTag("episode_badge")
            setTextColor(Color.WHITE)
            textSize = 14f
            // Padding and margins here are raw pixel values, since these setters take px.
            setPadding(16, 8, 16, 8)
            setBackgroundColor(Color.parseColor("#CC000000"))
            typeface = Typeface.DEFAULT_BOLD
            
            // Position in top-left corner
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.START or Gravity.TOP
                setMargins(8, 8, 0, 0)
            }
        }
        // Added as a direct child of the card, which places it with the FrameLayout params above.
        cardView.addView(badgeView)
        
        // Focus effects
        cardView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start()
                view.z = 12f
                // This literal red is replaced at once: setting isSelected below runs the
                // setSelected override, which sets the background again from the loaded colors.
                view.setBackgroundColor(Color.parseColor("#E50914"))
            } else {
                view.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
                view.z = 0f
                view.setBackgroundColor(sDefaultBackgroundColor)
            }
            // Keeps selection in step with focus, so the highlight color follows D-pad movement.
            cardView.isSelected = hasFocus
        }
        
        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true
        // Puts the title and content text below the image instead of over it.
        cardView.cardType = ImageCardView.CARD_TYPE_INFO_UNDER
        cardView.setMainImageDimensions(176, 264)
        // Margin-capable params so spacing can be set when binding
        cardView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val episode = item as EpisodeData
        val cardView = viewHolder.view as ImageCardView
        
        Log.d("EpisodePresenter", "Binding episode ${episode.episodeNumber}: ${episode.name}")
        
        // Update episode badge
        val badge = cardView.findViewWithTag<TextView>("episode_badge")
        // The badge shows only the number, e.g. "4". The ?. skips the update if no child carries
        // the tag.
        badge?.text = "${episode.episodeNumber}"
        
        // Set episode title
        cardView.titleText = episode.name
        cardView.contentText = "Episode ${episode.episodeNumber}"
        
        // Proper spacing between cards
        val params = cardView.layoutParams
        // The params set at creation pass this check; any other params type is left without
        // spacing.
        if (params is ViewGroup.MarginLayoutParams) {
            params.setMargins(0, 0, 48, 80) 
            // Assigning the params again makes the view lay out anew with the 48 px right and 80
            // px bottom margins.
            cardView.layoutParams = params
        }
        
        val stillPath = episode.stillPath
        if (!stillPath.isNullOrEmpty()) {
            // stillPath is appended as is to a fixed w300 base URL, so it must carry its own
            // leading slash.
            Glide.with(cardView.context)
                .load("https://image.tmdb.org/t/p/w300${episode.stillPath}")
                .centerCrop()
                .into(cardView.mainImageView)
        } else {
            // Clears the previous episode's still, and any load still under way, from a recycled card.
            Glide.with(cardView.context).clear(cardView.mainImageView)
            cardView.mainImageView.setImageDrawable(null)
            // Gray fills the image area when there is no still to show.
            cardView.mainImageView.setBackgroundColor(Color.DKGRAY) 
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        // Releases the image reference when the card leaves its row, so a reused card starts
        // blank.
        cardView.mainImage = null
    }

}
