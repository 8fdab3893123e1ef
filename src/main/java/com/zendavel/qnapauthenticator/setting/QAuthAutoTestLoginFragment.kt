/*
 * Extends the base auto-test login screen with a header naming the server and account under test.
 * newInstance wraps the server in an Intent stored in the fragment arguments. init lets the base
 * class build its views first, then addTestTargetHeader unpacks the server, finds the first
 * ScrollView and inserts a text view at the top of its LinearLayout child. A missing argument or
 * an unexpected layout means the header is silently skipped.
 */
package com.zendavel.qnapauthenticator.setting

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat
import androidx.core.widget.TextViewCompat
import com.zendavel.qnapauthenticator.R
import com.lanmetro.base.wrapper.autotest.QBW_AutoTestLoginFragment
import com.lanmetro.common.library.datastruct.QCL_Server
import com.lanmetro.debugtools.DebugLog

class QAuthAutoTestLoginFragment : QBW_AutoTestLoginFragment() {

    companion object {
        private const val ARG_INTENT = "Intent"
        private const val EXTRA_SERVER = "server"

        fun newInstance(server: QCL_Server): QAuthAutoTestLoginFragment {
            val fragment = QAuthAutoTestLoginFragment()
            val args = Bundle()
            // The server is stored as an extra on an Intent, and addTestTargetHeader unwraps it in
            // the same two steps.
            args.putParcelable(ARG_INTENT, Intent().putExtra(EXTRA_SERVER, server))
            fragment.arguments = args
            return fragment
        }
    }

    override fun init(containerView: ViewGroup): Boolean {
        // The base views must exist before a header can be inserted into them.
        val result = super.init(containerView)
        try {
            addTestTargetHeader(containerView)
        } catch (e: Exception) {
            DebugLog.log(e)
        }
        return result
    }

    private fun addTestTargetHeader(containerView: ViewGroup) {
        val arguments = this.arguments ?: return
        // The compat getters read typed Parcelables on every API level.
        val intent = BundleCompat.getParcelable(arguments, ARG_INTENT, Intent::class.java) ?: return
        val server = IntentCompat.getParcelableExtra(intent, EXTRA_SERVER, QCL_Server::class.java)
            ?: return

        val scrollView = findFirstScrollView(containerView) ?: return
        // Only the scroll view's first child is used, and only when it is a LinearLayout.
        val linearLayout = scrollView.getChildAt(0) as? LinearLayout ?: return

        val paddingSide = resources.getDimensionPixelSize(R.dimen.preference_item_padding_side)
        val textView = TextView(containerView.context).apply {
            TextViewCompat.setTextAppearance(
                this,
                R.style.general_text_appearance_primary_medium
            )
            // Bottom padding is half the side padding, so the header sits closer to the content
            // below it.
            setPadding(paddingSide, paddingSide, paddingSide, paddingSide / 2)
            text = "NAS: ${server.name}\nAccount: ${server.username}"
        }
        // Index 0 places the header above all content the base class added.
        linearLayout.addView(textView, 0, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
    }

    private fun findFirstScrollView(viewGroup: ViewGroup): ScrollView? {
        // Depth-first in child order: a child is checked, then its descendants are searched,
        // before the next sibling is looked at. The search returns null when no ScrollView exists.
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            if (child is ScrollView) return child
            if (child is ViewGroup) {
                val found = findFirstScrollView(child)
                if (found != null) return found
            }
        }
        return null
    }
}
