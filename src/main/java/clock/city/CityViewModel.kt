package clock.city

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.clock.model.WorldClockSetting
import app.clock.repo.ClockSettingRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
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

    fun refresh(
        context: Context,
        widgetId: Int,
    ) {
        // Each call launches another collector; all of them stop when viewModelScope is cancelled
        // as the ViewModel is cleared.
        viewModelScope.launch {
            ClockSettingRepository.observeWorldClockSetting(
                context,
                widgetId
            ).collect { worldClockSetting ->
                mutableStateFlow.value = worldClockSetting
            }
        }
    }
}
