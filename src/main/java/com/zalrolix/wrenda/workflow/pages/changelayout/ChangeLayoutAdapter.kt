/*
 * Lists background choices for the current photo book as circular buttons, led by a "none" cell
 * that stands for plain white. Each bind rebuilds the cell's children and outlines the choice
 * equal to the first page's colorOption. It also installs a click handler that writes the choice
 * to LinkedThemesHelper.currentTheme and to the current book. The handler then clicks layoutView
 * with a Boolean "changed" flag in its tag. The tag is reset to false right after performClick, so
 * the flag can only be read inside layoutView's click handling as it runs.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.mode.PhotoBookManager
import com.zalrolix.wrenda.view.WDPageView
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackgroundOption
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBackground
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternOption
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCircleBgColorButton
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCircleButton
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCirclePatternButton
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCircleThemeButton
import com.zalrolix.wrenda.workflow.pages.changelayout.themefilter.LinkedThemesHelper
import com.zalrolix.wrendafr.R

class ChangeLayoutAdapter(private val activity: WDSelectLayoutActivity,
                          private val backgrounds: List<MenuItem2>,
                          private val layoutView: View, private val pageView: WDPageView) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is the page width minus four and a half 60 dp buttons, split into 4 gaps, and it is
     * recomputed on every read. For example, with a 1080 px page and 60 dp = 180 px, (1080 − 810)
     * / 4 = 67.5, which becomes 67 px once truncated.
     */
    private val itemSpacing: Float
        get() = (pageView.getPageWidth() - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(),60.0f) * 4.5f) / 4

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The cell is a bare FrameLayout, and onBindViewHolder adds all of its content.
        val view = FrameLayout(parent.context)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The count is the backgrounds plus one "none" cell at position 0. An empty list shows
        // nothing at all, not even the "none" cell.
        return if (backgrounds.isEmpty()) {
            0
        } else {
            backgrounds.size + 1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val book = PhotoBookManager.getInstance().currentBook
        val page = book.firstPage
        // Only the first page's colorOption decides which cell is outlined. The click handler also
        // captures it as the "before" value.
        val currentBackground = page.colorOption
        var item: MenuItem2? = null

        // Buttons are 60 dp squares, and the outline container is 43 dp. Both are centred in the
        // cell.
        val singleWidth = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(),60.0f)
        val innerSize = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(),43.0f)

        val buttonParam = FrameLayout.LayoutParams(singleWidth, singleWidth)
        val colorBtnParam = FrameLayout.LayoutParams(innerSize,
            innerSize)
        buttonParam.gravity = Gravity.CENTER
        colorBtnParam.gravity = Gravity.CENTER
        colorBtnParam.leftMargin = 0

        (holder.itemView as FrameLayout).removeAllViews()
        // This container is added after the button, so it draws on top. It shows the
        // theme_container outline when selected and is transparent otherwise.
        val backgroundContainer = FrameLayout(activity)

        if (position == 0) {
            val nothing = ImageView(activity)
            val padding = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(),13.0f)
            nothing.setPadding(padding, padding, padding, padding)
            nothing.setImageResource(R.drawable.theme_container_none)
            (holder.itemView as FrameLayout).addView(nothing, buttonParam)
            val codeWhite = DisplayUtils.hexStringForColor(Color.WHITE)
            // The "none" cell counts as selected when the current background equals a white
            // ColorBackgroundOption.
            if (currentBackground == ColorBackgroundOption(codeWhite)) {
                backgroundContainer.setBackgroundResource(R.drawable.theme_container)
            } else {
                backgroundContainer.setBackgroundColor(0)
            }
        } else {
            // Position n shows backgrounds[n − 1], because position 0 belongs to "none".
            val menuBackground = backgrounds[position - 1]
            item = menuBackground

            // Any type other than COLOR or PATTERN is built as a theme button, with the item cast
            // to MenuBackground.
            val button: WDCircleButton? = when (menuBackground.backgroundType) {
                MenuItem2.BackgroundType.COLOR -> {
                    WDCircleBgColorButton(activity, menuBackground as ColorBackgroundOption);
                }
                MenuItem2.BackgroundType.PATTERN -> {
                    WDCirclePatternButton(activity, menuBackground as PatternOption)
                }
                MenuItem2.BackgroundType.THEME -> {
                    WDCircleThemeButton(activity, menuBackground as MenuBackground)
                }
                else -> {
                    WDCircleThemeButton(activity, menuBackground as MenuBackground)
                }
            }

            button?.let {
                // The button is made non-clickable so that taps fall through to the listener set
                // on itemView.
                it.isClickable = false;
                if (currentBackground == button.wdBackground) {
                    backgroundContainer.setBackgroundResource(R.drawable.theme_container)
                } else {
                    backgroundContainer.setBackgroundColor(0)
                }
                (holder.itemView as FrameLayout).addView(button, buttonParam)
            }
        }
        (holder.itemView as FrameLayout).addView(backgroundContainer, colorBtnParam)
        val layoutParam2 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        // The last position equals backgrounds.size, so only the last cell gets no end margin.
        // With 3 backgrounds, positions 0 to 3 exist and position 3 has no margin.
        if (position != backgrounds.size) {
            layoutParam2.marginEnd = itemSpacing.toInt()
        }
        (holder.itemView as FrameLayout).layoutParams = layoutParam2

        holder.itemView.setOnClickListener {
            val book = PhotoBookManager.getInstance()
            if (book.currentBook != null) {
                val changed: Boolean
                // A null item means the "none" cell was tapped, and white is applied.
                if (item != null) {
                    changed = currentBackground != item
                    LinkedThemesHelper.currentTheme = item
                } else {
                    val codeWhite = DisplayUtils.hexStringForColor(Color.WHITE)
                    changed = currentBackground != ColorBackgroundOption(codeWhite)
                    LinkedThemesHelper.currentTheme = ColorBackgroundOption(codeWhite)
                }
                // The new background is set on the book before resetCoverColor runs.
                PhotoBookManager.getInstance().currentBook.setBackgroundColor(LinkedThemesHelper.currentTheme)
                PhotoBookManager.getInstance().currentBook.resetCoverColor()
                layoutView.tag = changed
                layoutView.performClick()
                layoutView.tag = false
            }
        }
    }

    inner class ItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

}
