package com.zalrolix.fplib.workflow.selectphoto

/**
 * A rectangle in fractions of the picture it lies on: left and top edge, width and height, each
 * from 0 to 1.
 */
data class NormalizedRect(
  val left: Float,
  val top: Float,
  val width: Float,
  val height: Float
)
