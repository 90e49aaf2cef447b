/*
 * Typed views of a survey's `settings` object: the behaviour flags and screens
 * (SurveySettingsHelper) and the theme (SurveyThemeConfig). Values are read with PropertyResolver;
 * a missing or unreadable value takes the default.
 */
package io.selrator.survey

import io.selrator.survey.compose.PropertyResolver
import kotlinx.serialization.json.JsonObject

/** Texts of the welcome or thank-you screen; null texts fall back to localized labels. */
data class SurveyScreenConfig(
    val title: String?,
    val description: String?,
    val buttonText: String?,
)

data class SurveySettingsHelper(
    val locale: String?,
    /** Shown before the first page when the settings hold a `welcomeScreen` object. */
    val welcomeScreen: SurveyScreenConfig?,
    val thankYouScreen: SurveyScreenConfig?,
    val shuffleQuestions: Boolean,
    val shuffleOptions: Boolean,
    val showProgressBar: Boolean,
    val animateTransitions: Boolean,
    val oneQuestionAtATime: Boolean,
) {
    companion object {
        fun fromSettings(settings: JsonObject?): SurveySettingsHelper {
            fun flag(key: String, default: Boolean) =
                PropertyResolver.toString(settings?.get(key))?.toBooleanStrictOrNull() ?: default
            val locale = PropertyResolver.toString(settings?.get("locale"))
            fun screen(key: String) = (settings?.get(key) as? JsonObject)?.let {
                SurveyScreenConfig(
                    title = PropertyResolver.toString(it["title"]),
                    description = PropertyResolver.toString(it["description"]),
                    buttonText = PropertyResolver.toString(it["buttonText"]) ?: SurveyLocalization.string("survey.start", locale),
                )
            }
            return SurveySettingsHelper(
                locale = locale,
                welcomeScreen = screen("welcomeScreen"),
                thankYouScreen = screen("thankYouScreen"),
                shuffleQuestions = flag("shuffleQuestions", false),
                shuffleOptions = flag("shuffleOptions", false),
                showProgressBar = flag("showProgressBar", true),
                animateTransitions = flag("animateTransitions", false),
                oneQuestionAtATime = flag("oneQuestionAtATime", false),
            )
        }
    }
}

/** Hex colour strings for parseHexColor, and the corner radius in dp. */
data class SurveyThemeConfig(
    val primaryColor: String?,
    val backgroundColor: String?,
    val textColor: String?,
    val borderRadius: Double?,
) {
    companion object {
        fun fromSettings(settings: JsonObject?) = SurveyThemeConfig(
            primaryColor = PropertyResolver.toString(settings?.get("primaryColor")),
            backgroundColor = PropertyResolver.toString(settings?.get("backgroundColor")),
            textColor = PropertyResolver.toString(settings?.get("textColor")),
            borderRadius = PropertyResolver.toNumber(settings?.get("borderRadius")),
        )
    }
}
