package intent.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult

class PassThroughIntentContract : IntentResultContract() {
  override fun createIntent(context: Context?, input: Any?): Intent {
    // Any input that is not an Intent throws ClassCastException.
    return buildIntent(context, input as Intent)
  }

  fun buildIntent(context: Context?, input: Intent): Intent {
    // The intent is returned unchanged, and context is ignored.
    return input
  }

  override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
    // The code and intent are passed through without inspection.
    return ActivityResult(resultCode, intent)
  }

  companion object
}
