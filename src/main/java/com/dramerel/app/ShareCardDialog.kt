/*
 * Shows a dialog that previews a rendered share card and saves it as a PNG under the user's home
 * Pictures folder. The card is turned into a bitmap once per card and shown scaled to a fixed
 * width. The saved file is kept in state. The first button press writes the image through
 * saveToPictures and opens its folder. Later presses reuse that file and only reopen the folder.
 * Errors while saving or opening are swallowed, so the dialog simply stays as it was.
 */
package com.dramerel.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.dramerel.sharecard.ShareCardData

import java.awt.Desktop
import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

/**
 * Desktop 端「成长喜报」分享卡弹窗：预览渲染好的喜报图片，可保存为 PNG 并打开所在文件夹。
 */
@Composable
fun ShareCardDialog(card: ShareCardData, onDismiss: () -> Unit) {
    // Keyed on card, so rendering runs again only when a different card is passed, not on
    // recompositions such as the one after savedFile changes.
    val img = remember(card) { DesktopShareCardRenderer.render(card) }
    // Stays null until the first successful save, and it controls both the saved-path line and the
    // button label.
    var savedFile by remember { mutableStateOf<File?>(null) }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .background(Color.White, RoundedCornerShape(20.dp))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("成长喜报 · ${card.headline}", color = inkText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Image(
                bitmap = img.toComposeImageBitmap(),
                contentDescription = "昊昊大师成长喜报",
                modifier = Modifier
                    .width(220.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.FillWidth,
            )
            Spacer(Modifier.height(12.dp))
            // Shows the containing folder rather than the file name, since that is what the button
            // opens.
            savedFile?.let { f ->
                Text("已保存：${f.parent}", color = secondaryText, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
            }
            // Because of the elvis, a second press reuses the stored file instead of writing
            // another timestamped PNG. If saving returns null, the state is unchanged and nothing
            // opens.
            Button(
                onClick = {
                    val f = savedFile ?: saveToPictures(img)
                    if (f != null) {
                        // State is set before opening, so the label switches even if opening the
                        // folder fails.
                        savedFile = f
                        // 保存成功后打开所在文件夹
                        runCatching { Desktop.getDesktop().open(f.parentFile) }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accentOrange),
            ) { Text(if (savedFile == null) "保存喜报图片" else "打开所在文件夹", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            TextButton(onClick = onDismiss) { Text("关闭", color = secondaryText) }
        }
    }
}

/**
 * Any exception from creating the directory or writing the image becomes null through getOrNull.
 * The return inside the inline lambda exits saveToPictures with null when user.home is missing.
 */
private fun saveToPictures(img: BufferedImage): File? = runCatching {
    val home = System.getProperty("user.home") ?: return null
    val dir = File(home, "Pictures/DrameRel"); dir.mkdirs()
    // The millisecond timestamp gives each save its own file unless two saves fall in the same
    // millisecond.
    val f = File(dir, "haohao_sharecard_${System.currentTimeMillis()}.png")
    ImageIO.write(img, "png", f)
    f
}.getOrNull()
