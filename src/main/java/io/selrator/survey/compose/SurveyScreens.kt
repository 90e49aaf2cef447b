/*
 * The screens around the pages: the welcome screen that SurveyContent shows before the first page
 * while settings define one, and the thank-you screen after a submit.
 */
package io.selrator.survey.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.selrator.survey.SurveyLocalization
import io.selrator.survey.SurveyScreenConfig
import io.selrator.survey.SurveySettingsHelper

/**
 * A null title or description is left out by ScreenTexts rather than replaced. Only the button is
 * always drawn.
 */
@Composable
fun WelcomeScreenContent(
    screen: SurveyScreenConfig,
    textColor: Color?,
    accentColor: Color,
    onStart: () -> Unit
) {
    ScreenTexts(screen.title, screen.description, textColor) {
        // The settings helper already put the localized "Start" in place of a missing label.
        Button(
            onClick = onStart,
            colors = ButtonDefaults.buttonColors(containerColor = accentColor)
        ) {
            Text(text = screen.buttonText ?: "")
        }
    }
}

/**
 * Each text falls back on its own: a thank-you screen with only a title still gets the localized
 * message. Its buttonText is not used, and no button is drawn.
 */
@Composable
fun ThankYouContent(
    settings: SurveySettingsHelper,
    textColor: Color?,
    accentColor: Color,
    locale: String?
) {
    ScreenTexts(
        title = settings.thankYouScreen?.title ?: SurveyLocalization.string("survey.thank_you", locale),
        description = settings.thankYouScreen?.description ?: SurveyLocalization.string("survey.thank_you_message", locale),
        textColor = textColor ?: accentColor
    ) {}
}

/**
 * Items are stacked and centred. The 16 dp gap appears only between items that are present.
 */
@Composable
private fun ScreenTexts(title: String?, description: String?, textColor: Color?, footer: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        title?.let {
            // The title is 20 sp semibold, in the given colour or onSurface.
            Text(
                text = it,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                color = textColor ?: MaterialTheme.colorScheme.onSurface
            )
        }
        description?.let {
            // The description is drawn at 80% alpha of the given colour, or of onSurfaceVariant.
            Text(
                text = it,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                color = (textColor ?: MaterialTheme.colorScheme.onSurfaceVariant).copy(alpha = 0.8f)
            )
        }
        // The footer is always drawn last, below whichever texts were present.
        footer()
    }
}
