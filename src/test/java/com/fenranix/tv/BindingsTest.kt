/*
 * Checks the generated view bindings. inflate links each property to the view with the matching
 * id. bind, given a view that lacks a required id, throws with a message naming the first missing
 * one, while a layout whose root is its only view binds from that view alone.
 */
package com.fenranix.tv

import android.view.LayoutInflater
import android.widget.CheckedTextView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.fenranix.tv.databinding.DialogProgressBinding
import com.fenranix.tv.databinding.ItemHeroBinding
import com.fenranix.tv.databinding.ListItemFocusBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val inflater = LayoutInflater.from(context)

    @Test
    fun bindingsBindTheirLayouts() {
        val hero = ItemHeroBinding.inflate(inflater)
        assertSame(hero.root.findViewById(R.id.btn_hero_play), hero.btnHeroPlay)
        assertSame(hero.root.findViewById(R.id.hero_title), hero.heroTitle)
        // Inflated against a parent with attach false, so the parent shapes the layout params but
        // the view is not added to it.
        val progress = DialogProgressBinding.inflate(inflater, FrameLayout(context), false)
        assertSame(progress.root.findViewById(R.id.statusText), progress.statusText)
        val item = ListItemFocusBinding.inflate(inflater)
        // This layout's root is itself the text view, so the property and the root are the same
        // object.
        assertSame(item.root, item.text1)
        assertEquals(android.R.id.text1, item.text1.id)
    }

    @Test
    fun bindingAViewWithoutTheIdsNamesTheFirstMissingOne() {
        // An empty FrameLayout has none of the ids, so the first required one, btn_hero_play, is
        // the one reported.
        assertEquals("Missing required view with ID: com.fenranix.tv:id/btn_hero_play",
            runCatching { ItemHeroBinding.bind(FrameLayout(context)) }.exceptionOrNull()?.message)
        // With progressBar present, the lookup gets past it and fails on statusText instead.
        val onlyProgress = LinearLayout(context).apply { addView(ProgressBar(context).apply { id = R.id.progressBar }) }
        assertEquals("Missing required view with ID: com.fenranix.tv:id/statusText",
            runCatching { DialogProgressBinding.bind(onlyProgress) }.exceptionOrNull()?.message)
        // A bare CheckedTextView binds without an error, since the root is the only view this
        // binding needs.
        ListItemFocusBinding.bind(CheckedTextView(context))
    }
}
