package clock.city

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.clock.model.WorldClockSetting
import app.clock.repo.ClockSettingRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CityViewModel : ViewModel() {

    /**
     * Observers see system time until the repository first emits.
     */
    private val mutableStateFlow = MutableStateFlow(
        WorldClockSetting(
            isSystemTime = true,
            null
        )
    )

    val stateFlow = mutableStateFlow.asStateFlow()

    private var collectJob: Job? = null

    fun refresh(
        context: Context,
        widgetId: Int,
    ) {
        // Each call replaces the previous collector with a new one; it stops when viewModelScope is cancelled
        // as the ViewModel is cleared.
        collectJob?.cancel()
        collectJob = viewModelScope.launch {
            ClockSettingRepository.observeWorldClockSetting(
                context,
                widgetId
            ).collect { worldClockSetting ->
                mutableStateFlow.value = worldClockSetting
            }
        }
    }
}
