/*
 * Fills a guide panel, inflated once from dialog_hotspot_guide in init, with either Ethernet
 * instructions or a hotspot name and password. The name is shown with a red highlight. Both
 * setters return the view itself, so calls can be chained right after construction.
 */
package com.renvivex.swstclient.view

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView

import com.renvivex.swstclient.R

class HotspotGuideView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Set once in initView and used by setHotspotInfo; setEthernetGuide looks the same views up
     * again by id instead.
     */
    private lateinit var hotspotContentView: TextView
    private lateinit var hotspotPasswordView: TextView

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.dialog_hotspot_guide, this, true)
        hotspotContentView = findViewById(R.id.hotspot_content)
        hotspotPasswordView = findViewById(R.id.hotspot_password)
        // Replaces any layout params given at inflation time so the panel asks to fill its parent
        // in both directions.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /**
     * Hides the password row and its tip and shows the given image and message instead. Nothing in
     * this class makes those rows visible again, so a panel used for Ethernet keeps them hidden.
     */
    fun setEthernetGuide(@DrawableRes imageRes: Int, @StringRes contentRes: Int) : HotspotGuideView{
        findViewById<TextView>(R.id.hotspot_password).visibility = GONE
        findViewById<TextView>(R.id.hotspot_password_tip).visibility = GONE
        findViewById<AppCompatImageView>(R.id.image).setImageResource(imageRes)
        findViewById<TextView>(R.id.hotspot_content).setText(contentRes)
        return this
    }

    /**
     * Formats both strings with the given values, then colours the SSID written in braces. For
     * example, ssid "Office" makes the search text "{Office}", and the span covers its 8
     * characters starting at the found index.
     */
    fun setHotspotInfo(ssid: String, password: String) : HotspotGuideView{
        val content = resources.getString(R.string.dialog_guide_connect_hotspot, ssid)
        // The password parameter is shadowed here, so the formatted text, not the raw password, is
        // shown below.
        val password = resources.getString(R.string.dialog_guide_connect_hotspot_password, password)
        // Highlight the "{ssid}" part of the formatted text
        val wifiIndex = content.indexOf("{$ssid}", ignoreCase = false)
        val spannableString = SpannableString(content)
        // No match (-1) or a match at index 0 leaves the text without a span.
        if (wifiIndex > 0) {
            spannableString.setSpan(
                ForegroundColorSpan(context.resources.getColor(R.color.common_red_lighter)),
                wifiIndex, (wifiIndex + "{$ssid}".length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        hotspotContentView.text = spannableString
        hotspotPasswordView.text = password
        return this
    }

}
