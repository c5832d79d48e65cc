/*
 * Activity result contract that launches the caller's Intent unchanged and wraps the returned
 * result code and data Intent in an ActivityResult.
 */
package intent.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract

class PassThroughIntentContract : ActivityResultContract<Intent, ActivityResult>() {
  override fun createIntent(context: Context, input: Intent): Intent {
    return buildIntent(context, input)
  }

  /**
   * Ignores the context, which may be null, and returns the same Intent instance it was given.
   */
  fun buildIntent(context: Context?, input: Intent): Intent {
    return input
  }

  override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
    return ActivityResult(resultCode, intent)
  }

  companion object
}
