package com.alsarix.client.ui.stats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Кнопка подтверждения: очищает историю и закрывает диалог подтверждения. */
@Composable
internal fun ClearHistoryButton(
    model: StatsViewModel,
    state: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    // Обработчик пересоздаётся только при смене экземпляра модели.
    val onClick: () -> Unit = remember(model) {
        { model.clearHistory(); state.value = false }
    }
    // Each click clears the history first, then sets the shared flag to false, which closes the
    // confirmation dialog.
    TextButton(onClick = onClick, content = content)
}
