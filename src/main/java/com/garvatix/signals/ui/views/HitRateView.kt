/*
 * Draws a round hit-rate indicator: a sweep-gradient disc under an opaque foreground layer with
 * holes cut into it, plus the percentage text in the middle. onSizeChanged sets the center, the
 * radius and a 270-degree rotation about the center. The gradient and the hole layer both use that
 * rotation. Setting percents triggers a redraw. onDraw paints the disc, covers it with a bitmap
 * that has one transparent dot cleared per 10 degrees covered, and draws the text last. At 0
 * percent only the text is drawn.
 */
package com.garvatix.signals.ui.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.garvatix.ifx.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class HitRateView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
  companion object {
    /**
     * One dot every 10 degrees, so 36 dots span a full 360 degrees.
     */
    private const val NUMBER_OF_SMALL_CIRCLES = 36
    private const val START_POINT = 0f
  }

  private val colorfulRingPaint = Paint().apply {
    style = Paint.Style.FILL
  }

  private val foregroundPaint = Paint()

  private val bitmapPaint = Paint()

  private val transparentPaint = Paint().apply {
    isAntiAlias = true
    color = Color.TRANSPARENT
    xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
  }

  private val textPaint: Paint = Paint().apply {
    isAntiAlias = true
  }

  private val rotationMatrix = Matrix()

  private val colorOne = Color.parseColor("#10AFCB")
  private val colorTwo = Color.parseColor("#C808BE")
  private val colorThree = Color.parseColor("#E52169")
  private val colorArray = intArrayOf(colorOne, colorTwo, colorThree)

  /**
   * A quarter of the text size, which moves the baseline below the center so the digits look
   * roughly centered. It stays 0 when the view is built without attributes.
   */
  private var textYOffset: Float = 0f
  /**
   * Center x, center y and radius, filled in by onSizeChanged. All three are zero until the first
   * layout.
   */
  private var circle = arrayOf(0f, 0f, 0f)

  init {
    attrs?.let {
      val defaultColorBackgroundValue = TypedValue()
      context.theme.resolveAttribute(
        R.attr.listItemBG,
        defaultColorBackgroundValue,
        true
      )
      val defaultTextColorValue = TypedValue()
      context.theme.resolveAttribute(
        R.attr.hit_rate_view_value_text_color,
        defaultTextColorValue,
        true
      )
      val defaultTextSizeValue = TypedValue()
      context.theme.resolveAttribute(
        R.attr.hitRateViewValueTextSize,
        defaultTextSizeValue,
        true
      )
      val typedArray = context.theme.obtainStyledAttributes(
        it,
        R.styleable.HitRateView,
        0,
        0
      )
      // Each styled value falls back to the matching theme attribute resolved above.
      foregroundPaint.color =
        typedArray.getColor(
          0,
          defaultColorBackgroundValue.data
        )
      textPaint.color =
        typedArray.getColor(
          1,
          defaultTextColorValue.data
        )
      textPaint.textSize = typedArray.getDimension(
        2,
        defaultTextSizeValue.getDimension(context.resources.displayMetrics)
      ).also { textSize ->
        textYOffset = textSize / 4
      }
      typedArray.recycle()
    }
  }

  /**
   * Not clamped. Values above 100 give more than 360 degrees, so the row of dots wraps past its
   * own start.
   */
  var percents: Int = 0
    set(value) {
      field = value
      invalidate()
    }
  private val centerX get() = circle[0]
  private val centerY get() = circle[1]
  private val radius get() = circle[2]
  private val text get() = "$percents%"
  private val textX get() = circle[0] - textPaint.measureText(text) / 2f
  private val textY get() = circle[1] + textYOffset
  /**
   * The dot radius is radius·π/70. For a radius of 100 px that is about 4.5 px.
   */
  private val smallRadius get() = (radius * PI / 70).toFloat()
  /**
   * Uses integer maths. 50 gives 180 degrees, and 33 gives 1188/10 = 118 after truncation.
   */
  private val degreeWithPercents get() = percents * NUMBER_OF_SMALL_CIRCLES / 10

  override fun onDraw(canvas: Canvas?) {
    super.onDraw(canvas)
    if (percents > 0) {
      drawColorfulRing(canvas)
      drawForeground(canvas)
    }
    drawText(canvas)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // The radius is half the shorter side, so the disc fits a view that is not square.
    with(Pair(w / 2f, h / 2f)) {
      circle = arrayOf(first, second, min(first, second))
    }
    // Rotating by 270 degrees about the center moves angle zero from the right-hand side to the
    // top.
    rotationMatrix.setRotate(270f, centerX, centerY)
  }

  private fun drawColorfulRing(canvas: Canvas?) {
    // Stops at 0, 0.5 and 1 spread the three colors evenly around the circle, starting at the top
    // once the matrix is applied.
    colorfulRingPaint.shader = SweepGradient(
      centerX,
      centerY,
      colorArray,
      floatArrayOf(0.0f, 0.5f, 1.0f)
    ).apply {
      setLocalMatrix(rotationMatrix)
    }
    canvas?.drawCircle(
      centerX,
      centerY,
      radius,
      colorfulRingPaint
    )
  }

  private fun drawForeground(canvas: Canvas?) {
    // A separate bitmap means the CLEAR dots remove pixels only from this layer and not from the
    // disc already drawn.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvasBitmap = Canvas(bitmap).apply {
      drawRect(
        0f,
        0f,
        width.toFloat(),
        height.toFloat(),
        foregroundPaint
      )
      setMatrix(rotationMatrix)
    }

    // Cut transparent dots into the foreground so the ring shows through for the covered degrees
    (-degreeWithPercents until START_POINT.toInt() step 10).forEach { degree ->
      with(provideCoordinates(degree)) {
        // For 50 percent the degrees are -180, -170, … -10, which gives 18 dots. The last dot
        // always falls less than 10 degrees before angle zero.
        canvasBitmap.drawCircle(first, second, smallRadius, transparentPaint)
      }
    }
    // The layer covers the disc, so the gradient shows only through the cleared dots.
    canvas?.drawBitmap(bitmap, 0f, 0f, bitmapPaint)
  }

  private fun drawText(canvas: Canvas?) {
    canvas?.run {
      drawText(
        text,
        textX,
        textY,
        textPaint
      )
    }
  }

  private fun provideCoordinates(degree: Int): Pair<Float, Float> {
    // Converts degrees to radians. The dot center is moved one dot radius in from the half-width
    // and half-height, so the dots sit just inside the outer edge.
    val xPosition = centerX + (centerX - smallRadius) * cos(degree * PI / 180)
    val yPosition = centerY + (centerY - smallRadius) * sin(degree * PI / 180)
    return Pair(xPosition.toFloat(), yPosition.toFloat())
  }
}
