package com.telriro.movindo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telriro.movindo.core.model.SupportGoal
import java.util.Locale

private fun rupiah(amount: Long): String = "Rp " + String.format(Locale.forLanguageTag("id-ID"), "%,d", amount)

/**
 * Support dialog with the current fundraising goal and its progress, or a plain thanks when no
 * goal is known.
 */
@Composable
fun SupportDialog(goal: SupportGoal?, onDismiss: () -> Unit, onViewSupporters: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Dukung Movindo") },
        text = {
            if (goal != null) {
                // A goal without a target shows an empty bar.
                val progress = if (goal.targetAmount > 0) {
                    (goal.collectedAmount.toFloat() / goal.targetAmount).coerceIn(0f, 1f)
                } else 0f
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(goal.title, fontWeight = FontWeight.SemiBold)
                    Text("${rupiah(goal.collectedAmount)} / ${rupiah(goal.targetAmount)}")
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                    )
                }
            } else {
                Text("Terima kasih telah menggunakan Movindo! Dukungan Anda membantu aplikasi ini tetap berjalan.")
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onViewSupporters()
                onDismiss()
            }) { Text("Lihat Pendukung") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Tutup") }
        }
    )
}
