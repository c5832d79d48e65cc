package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.taltato.hearthstone.countdown.bean.CountdownData
import com.taltato.hearthstone.countdown.database.CountdownRepo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The countdown of the widget being edited: the stored one (original, null for a new countdown) and
 * the copy the settings screen edits (temp), saved back through CountdownRepo.
 */
class CountdownViewModel(application: Application) : AndroidViewModel(application) {

    var originalCountdownData: CountdownData? = null
    var tempCountdownData: CountdownData? = null

    private val _countdownFlow = MutableStateFlow<CountdownData?>(null)
    val countdownFlow: StateFlow<CountdownData?> = _countdownFlow.asStateFlow()

    fun loadWidget(widgetId: Int) {
        viewModelScope.launch {
            val stored = CountdownRepo.getCountdownById(getApplication(), widgetId).first()
            originalCountdownData = stored?.copy()
            tempCountdownData = stored?.copy() ?: CountdownData(widgetId = widgetId)
            _countdownFlow.value = stored
        }
    }

    suspend fun createCountdown(countdown: CountdownData) {
        CountdownRepo.insertCountdown(getApplication(), countdown)
        // From now on the widget has a stored countdown (with its row id), so later saves update it.
        originalCountdownData = CountdownRepo.getCountdownById(getApplication(), countdown.widgetId).first()?.copy()
        tempCountdownData?.id = originalCountdownData?.id
    }

    suspend fun updateCountdown(countdown: CountdownData) {
        CountdownRepo.updateCountdown(getApplication(), countdown)
        originalCountdownData = countdown.copy()
    }
}
