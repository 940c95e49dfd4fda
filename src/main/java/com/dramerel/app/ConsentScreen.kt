/*
 * Shows a full-screen, scrollable guardian consent page with a header, a rounded card for every
 * entry of PrivacyPolicy.sections, a confirmation checkbox and two buttons. The checkbox writes a
 * local confirmed flag, which is also the agree button's enabled flag, so onAgree can only fire
 * after ticking. Declining calls onDecline at any time. The screen does no navigation itself: what
 * happens next is left to the caller's callbacks.
 */
package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.privacy.PrivacyPolicy
import kotlin.system.exitProcess

/**
 * onDecline defaults to ending the whole process with exit status 0, so a caller that wants to go
 * back to another screen must pass its own lambda.
 */
@Composable
fun ConsentScreen(
    onAgree: () -> Unit,
    onDecline: () -> Unit = { exitProcess(0) },
) {
    // The flag is kept with remember, not rememberSaveable, so an activity recreation such as a
    // rotation clears the tick and disables the agree button again.
    var confirmed by remember { mutableStateOf(false) }
    Box(
        Modifier
            .fillMaxSize()
            .background(warmBackground)
            .padding(20.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // verticalScroll makes the header, all policy cards and both buttons scroll as one, so the
        // buttons follow the last section instead of being pinned to the bottom.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text("昊昊大师", fontSize = 34.sp, fontWeight = FontWeight.Bold, color = inkText, modifier = Modifier.padding(top = 48.dp))
            Text("儿童围棋启蒙", fontSize = 15.sp, color = secondaryText)
            Text("监护人须知 · 隐私政策", fontSize = 16.sp, fontWeight = FontWeight.Medium, color = inkText, modifier = Modifier.padding(top = 28.dp, bottom = 4.dp))
            Text("生效日期：2026年8月30日 · 版本 v1", fontSize = 12.sp, color = secondaryText, modifier = Modifier.padding(bottom = 16.dp))
            // Sections render in list order, and an empty list leaves only the header, checkbox
            // and buttons. In each card the padding before background gives 6dp of spacing outside
            // the white shape, and the padding after it gives 14dp of inset inside.
            PrivacyPolicy.sections.forEach { sec ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .background(white92, shape = RoundedCornerShape(12.dp))
                        .padding(14.dp),
                ) {
                    Text(sec.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = inkText)
                    Text(sec.body, fontSize = 13.sp, color = inkText.copy(alpha = 0.85f), lineHeight = 20.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Only the checkbox toggles confirmed, because the Row and the label text have no
                // click handler.
                Checkbox(
                    checked = confirmed,
                    onCheckedChange = { confirmed = it },
                    colors = CheckboxDefaults.colors(checkedColor = accentOrange),
                )
                Text("我是孩子的家长 / 监护人，已阅读并同意上述隐私政策", fontSize = 13.sp, color = inkText)
            }
            // Agreeing is only possible once the guardian has ticked the confirmation box
            Button(
                onClick = onAgree,
                enabled = confirmed,
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 8.dp).height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accentOrange),
            ) { Text("同意并继续", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            // Unlike the agree button, this one ignores confirmed and is always enabled.
            OutlinedButton(
                onClick = onDecline,
                modifier = Modifier.fillMaxWidth().padding(bottom = 32.dp).height(46.dp),
            ) { Text("不同意，退出", color = secondaryText) }
        }
    }
}
