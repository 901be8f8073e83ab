/*
 * Places 45 dp undo and redo buttons in the bottom corners. A click is reported to the listener as
 * an action code, and the whole view hides after a period of no use. show and each click restart a
 * single 6-second hide timer. hideNow cancels that timer and hides the view at once.
 */
package com.zalrolix.wrenda.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils
import com.zalrolix.wrendafr.R

class UndoRedoView : FrameLayout{
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
    setupButtons()
  }

  private lateinit var undoView : AppCompatButton
  private lateinit var redoView : AppCompatButton
  /**
   * Must be set before either button is clicked, or the click throws.
   */
  lateinit var redoUnoCallBack: OnUndoRedoListener

  private var autoHideDelay : Long = 6000

  private val hideRunnable = Runnable {
    hide()
  }

  fun setupButtons() {
    undoView = AppCompatButton(context)
    addView(undoView)
    undoView.setBackgroundResource(R.drawable.design_book_undo)
    val undoViewLayoutParams = undoView.layoutParams as LayoutParams
    undoViewLayoutParams.width = DisplayUtils.dipToPixels(context, 45f)
    undoViewLayoutParams.height = undoViewLayoutParams.width
    undoViewLayoutParams.gravity = Gravity.BOTTOM or Gravity.START
    undoView.setOnClickListener {
      // The listener gets code 1 for undo and code 2 for redo.
      redoUnoCallBack.onAction(1)
      // Removing first leaves only one pending hide, so the 6 s count starts again from the last
      // click.
      removeCallbacks(hideRunnable)
      postDelayed(hideRunnable, autoHideDelay)
    }

    redoView = AppCompatButton(context)
    addView(redoView)
    redoView.setBackgroundResource(R.drawable.design_book_redo)
    val redoViewLayoutParams = redoView.layoutParams as LayoutParams
    redoViewLayoutParams.width = DisplayUtils.dipToPixels(context, 45f)
    redoViewLayoutParams.height = redoViewLayoutParams.width
    redoViewLayoutParams.gravity = Gravity.BOTTOM or Gravity.END
    redoView.setOnClickListener {
      redoUnoCallBack.onAction(2)
      removeCallbacks(hideRunnable)
      postDelayed(hideRunnable, autoHideDelay)
    }
  }

  /**
   * GONE takes a button out of the layout; this does not change the visibility of the whole view.
   */
  fun setButtonsVisible(isUndoVisible : Boolean, isRedoVisible : Boolean){
    undoView.visibility = if (isUndoVisible) View.VISIBLE else View.GONE
    redoView.visibility = if (isRedoVisible) View.VISIBLE else View.GONE
  }

  fun show() {
    visibility = View.VISIBLE
    removeCallbacks(hideRunnable)
    postDelayed(hideRunnable, autoHideDelay)
  }

  private fun hide() {
    visibility = View.GONE
  }

  fun hideNow() {
    removeCallbacks(hideRunnable)
    visibility = View.GONE
  }

  interface OnUndoRedoListener {
    fun onAction(type : Int)
  }
}
