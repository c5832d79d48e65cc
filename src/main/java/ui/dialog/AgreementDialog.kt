/*
 * A consent dialog that shows a title and body text and reports the user's choice through an
 * optional Boolean callback. The agree button reports true and the disagree button reports false,
 * and each then dismisses the dialog. cancel() also reports false. setContentText can turn given
 * substrings of the body into bold links that open a URL with ACTION_VIEW. If the listener is
 * null, the result is dropped.
 */
package ui.dialog

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatDialog
import databinding.AgreementDialogBinding
import com.taltato.hearthstone.common.AppLogger

class AgreementDialog constructor(context: Context, theme: Int) :
    AppCompatDialog(context, theme) {

    private val binding: AgreementDialogBinding = AgreementDialogBinding.inflate(
        LayoutInflater.from(context),
        null,
        false,
    )

    /**
     * Receives true for agree, and false for disagree or cancel.
     */
    private var callback: ((Boolean) -> Unit)? = null

    init {
        setContentView(binding.root)
        binding.agreeButton.setOnClickListener(::onAgreeClick)
        binding.disagreeButton.setOnClickListener(::onDisagreeClick)
    }

    private fun onAgreeClick(view: View) {
        finishWithResult(true)
    }

    private fun onDisagreeClick(view: View) {
        finishWithResult(false)
    }

    private fun createLinkSpan(url: String): ClickableSpan =
        object : ClickableSpan() {
            override fun onClick(widget: View) {
                runCatching {
                    // The new-task flag lets startActivity work from a context that may not be an
                    // Activity. runCatching turns a missing handler or a bad URL into a log line
                    // instead of a crash.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    })
                }.onFailure {
                    AppLogger.logTagged(TAG, "Open $url failed, ${it.message}")
                }
            }
        }

    private fun finishWithResult(result: Boolean) {
        // The callback runs before dismiss, while the dialog is still showing.
        callback?.invoke(result)
        dismiss()
    }

    override fun cancel() {
        // Dismissal happens in super.cancel(), and the false result is delivered afterwards.
        super.cancel()
        callback?.invoke(false)
    }

    fun setContentText(
        content: String,
        vararg linkPairs: Pair<String, String>,
    ) {
        // With no links, the plain string is shown and the movement method is left unchanged.
        if (linkPairs.isEmpty()) {
            binding.contentText.text = content
            return
        }
        val builder = SpannableStringBuilder(content)
        for (pair in linkPairs) {
            // Only the first occurrence of each link text is marked, and texts not found are
            // skipped. Offsets from content match the builder because nothing is inserted. For
            // example, content "Read the Terms now" with ("Terms", url) spans characters 9 to 14.
            content.indexOf(pair.first).takeIf { it >= 0 }?.let { begin ->
                val end = begin + pair.first.length
                builder.setSpan(
                    StyleSpan(Typeface.BOLD),
                    begin,
                    end,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE,
                )
                builder.setSpan(
                    createLinkSpan(pair.second),
                    begin,
                    end,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE,
                )
            }
        }
        binding.contentText.apply {
            text = SpannableString.valueOf(builder)
            // Without LinkMovementMethod, taps on the ClickableSpans would not be delivered.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    fun setTitleResId(id: Int) {
        binding.titleText.setText(id)
    }

    fun setResultListener(callback: ((Boolean) -> Unit)?) {
        this.callback = callback
    }

    companion object {
        private const val TAG = "TAPADialog"
    }
}
