/*
 * Draws one answer tile as a function object: the class implements a composable lambda type, so
 * callers can pass an instance wherever such a lambda is accepted, and Compose runs invoke. All
 * inputs are fixed at construction, so showing a changed selection takes a new instance with a
 * different isSelected.
 */
package io.selrator.survey.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import io.selrator.survey.SurveyChoiceConfig

/**
 * The content of a single option tile in a multiple-choice question: an optional image above
 * the label, and a check mark in the accent color when the option is selected.
 */
internal class MultipleChoiceItemContent(
    private val choice: SurveyChoiceConfig,
    private val radius: Double,
    private val txtColor: Color?,
    private val isSelected: Boolean,
    private val accentColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(12.dp)) {
            // The image and its spacer appear only when image_url is non-null, so tiles without an
            // image start directly with the label row.
            choice.image_url?.let { imageUrl ->
                val context = LocalContext.current
                AsyncImage(
                    model =
                        ImageRequest.Builder(context)
                            .data(imageUrl)
                            .crossfade(true)
                            .build(),
                    contentDescription = choice.label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(80.dp)
                        .clip(RoundedCornerShape((radius / 2).toFloat().dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(modifier = Modifier.height(8.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = choice.label,
                    color = txtColor ?: MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                )
                // The weighted spacer takes all leftover row width, which pushes the check mark to
                // the right edge.
                Spacer(modifier = Modifier.weight(1f))
                // When the tile is unselected, nothing is drawn in the check mark's place.
                if (isSelected) {
                    Text(
                        text = "\u2713",
                        color = accentColor,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
