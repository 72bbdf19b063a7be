/*
 * Shows how long a signal has left, using remaining time, total length in hours and a two-part
 * progress bar, or an expired state. setupSignal stores the start and expiry times, decides
 * whether the signal is already expired, refreshes the views and starts a one-second countdown.
 * Each tick refreshes the text and progress. When the countdown finishes, the view switches to the
 * expired layout. Detaching cancels the countdown, and reattaching starts a new one if a signal
 * was set.
 */
package com.garvatix.signals.ui.views

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garvatix.ifx.R
import com.garvatix.signals.ui.entities.UISignal
import com.garvatix.signals.utils.isActive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class SignalRemainingView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

  companion object {
    const val UTC = "UTC"
    /**
     * The share of the bar, in percent, held in primary progress. The rest of the remaining share
     * goes to secondary progress.
     */
    const val RED_PART_OF_PROGRESS = 10
  }

  private var timer: CountDownTimer? = null
  /**
   * Decides which texts are visible and whether a countdown runs. It is set from the signal, and
   * the timer's finish flips it to true.
   */
  private var isExpired = false

  private lateinit var textExpired: TextView
  private lateinit var textRemaining: TextView
  private lateinit var staticTextOf: TextView
  private lateinit var textWholeTime: TextView
  private lateinit var textDetails: TextView
  private lateinit var progressSignal: ProgressBar

  private lateinit var expirationDateTime: Date
  private lateinit var startDateTime: Date

  init {
    inflate(context, R.layout.view_signal_remaining, this)
    textExpired = findViewById(R.id.textExpired)
    textRemaining = findViewById(R.id.textRemaining)
    staticTextOf = findViewById(R.id.staticTextOf)
    textWholeTime = findViewById(R.id.textWholeTime)
    textDetails = findViewById(R.id.textDetails)
    progressSignal = findViewById(R.id.progressSignal)
    progressSignal.isEnabled = false
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // setupSignal may not have run yet, and reading the uninitialized lateinit date would throw.
    if (::expirationDateTime.isInitialized) {
      setupTimer()
    }
  }

  override fun onDetachedFromWindow() {
    timer?.cancel()
    super.onDetachedFromWindow()
  }

  fun setupSignal(signal: UISignal) {
    expirationDateTime = signal.expirationDateTime
    startDateTime = signal.startDateTime
    isExpired = !signal.isActive()
    setupView()
    setupTimer()
  }

  private fun setupView() {
    textDetails.visibility = if (isExpired) View.VISIBLE else View.INVISIBLE
    textExpired.visibility = if (isExpired) View.VISIBLE else View.GONE
    textRemaining.visibility = if (isExpired) View.GONE else View.VISIBLE
    staticTextOf.visibility = if (isExpired) View.GONE else View.VISIBLE
    textWholeTime.visibility = if (isExpired) View.GONE else View.VISIBLE
    setupRemainingTime()
  }

  /**
   * Cancels any earlier countdown first, so only one timer drives the view. An expired signal gets
   * no timer.
   */
  private fun setupTimer() {
    if (!isExpired) {
      timer?.cancel()
      timer = object : CountDownTimer(expirationDateTime.time - System.currentTimeMillis(), 1000) {
        override fun onFinish() {
          isExpired = true
          setupView()
        }

        override fun onTick(millisUntilFinished: Long) {
          setupRemainingTime()
        }
      }
      timer?.start()
    }
  }

  private fun setupRemainingTime() {
    val format =
      SimpleDateFormat(resources.getString(R.string.signal_remaining_time_template), Locale.ENGLISH)
    // In UTC, the formatted remaining milliseconds read as the duration itself, not shifted by the
    // device time zone.
    format.timeZone = TimeZone.getTimeZone(UTC)
    var totalTime = TimeUnit.MILLISECONDS.toHours(expirationDateTime.time - startDateTime.time)
    // Round a partial hour up
    if (TimeUnit.MILLISECONDS.toSeconds(expirationDateTime.time - startDateTime.time) > TimeUnit.HOURS.toSeconds(totalTime)) {
      // For a 90-minute signal, toHours gives 1 and 5400 s exceeds 3600 s, so the total becomes 2.
      // Exactly 2 hours stays 2.
      totalTime += 1
    }
    textExpired.text = resources.getString(R.string.signal_expired)
    textRemaining.text = format.format(expirationDateTime.time - System.currentTimeMillis())
    textWholeTime.text = resources.getString(R.string.signal_hours_remaining, totalTime.toString())
    textDetails.text = resources.getString(R.string.signal_hours_signal, totalTime.toString())
    setupProgress()
  }

  private fun setupProgress() {
    if (isExpired) {
      progressSignal.progress = 0
      progressSignal.secondaryProgress = 0
    } else {
      // The share of the whole span still left. For example, start 0 h, expiry 10 h and now 8 h
      // gives 20.
      val percents =
        (expirationDateTime.time.toFloat() - System.currentTimeMillis()) / (expirationDateTime.time.toFloat() - startDateTime.time) * 100
      // At 20 the primary bar shows 10 and the secondary shows 20. At 5 the primary shows 5 and
      // the secondary is cleared.
      if (percents > RED_PART_OF_PROGRESS) {
        progressSignal.progress = RED_PART_OF_PROGRESS
        progressSignal.secondaryProgress = percents.toInt()
      } else {
        progressSignal.progress = percents.toInt()
        progressSignal.secondaryProgress = 0
      }
    }
  }
}
