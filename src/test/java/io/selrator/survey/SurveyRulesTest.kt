/*
 * Checks the survey's pure helpers without any UI. It covers how logic rules are evaluated against
 * an answer and how choices are ordered for a question. It also covers six-digit hex colour
 * parsing, localized label lookup with fallbacks, and reading settings and theme from a JSON
 * settings object with defaults. Each test builds its inputs inline and checks only the returned
 * values, so the tests share no state and can run in any order.
 */
package io.selrator.survey

import androidx.compose.ui.graphics.toArgb
import io.selrator.survey.compose.parseHexColor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SurveyRulesTest {
    /**
     * Every rule built here carries the "end_survey" action and a null fourth argument, so a test
     * varies only the condition and the compared value.
     */
    private fun rule(condition: String, value: String) = SurveyLogicRule(condition, value, "end_survey", null)

    @Test
    fun logicRulesMatchEachConditionAndReturnTheFirstMatch() {
        val choice = SurveyAnswer("q", choice_id = "tea")
        val number = SurveyAnswer("q", answer_number = 7.0)
        // The coffee rule fails and the tea rule matches, so its "skip_to_page" is returned and
        // the later tea rule with "end_survey" is never reached; the order of rules decides.
        assertEquals("skip_to_page", evaluateLogicRules(listOf(rule("equals", "coffee"), SurveyLogicRule("equals", "tea", "skip_to_page", "p3"), rule("equals", "tea")), choice)?.action)
        assertTrue(evaluateLogicRules(listOf(rule("not_equals", "coffee")), choice) != null)
        // "TE" matches the choice "tea", so contains ignores case here.
        assertTrue(evaluateLogicRules(listOf(rule("contains", "TE")), choice) != null)
        assertTrue(evaluateLogicRules(listOf(rule("greater_than", "6")), number) != null)
        // Seven is not less than seven, so less_than is strict and gives no match.
        assertNull(evaluateLogicRules(listOf(rule("less_than", "7")), number))
        // A null answer matches nothing, even a not_equals rule that any choice other than coffee
        // would satisfy.
        assertNull(evaluateLogicRules(listOf(rule("not_equals", "coffee")), null))
    }

    @Test
    fun choicesShuffleOnlyWhenAskedAndTheSameWayPerQuestion() {
        // Eight choices make it unlikely that a shuffle keeps the input order, and the repeat
        // check below shows the result for q1 is fixed.
        val choices = (1..8).map { SurveyChoiceConfig("c$it", "C$it", choice_order = it) }
        assertEquals(choices, orderChoices(choices, "q1", false))
        val shuffled = orderChoices(choices, "q1", true)
        assertNotEquals(choices, shuffled)
        // The same question id gives the same order on each call, so the shuffle is repeatable per
        // question.
        assertEquals(shuffled, orderChoices(choices, "q1", true))
        // Compared as sets, the shuffle only reorders and neither drops nor duplicates a choice.
        assertEquals(choices.toSet(), shuffled.toSet())
    }

    @Test
    fun hexColoursParseSixDigitsOnly() {
        // Six digits parse with full alpha added, so "#FF8000" becomes ARGB 0xFFFF8000.
        assertEquals(0xFFFF8000.toInt(), parseHexColor("#FF8000")!!.toArgb())
        assertNull(parseHexColor("#FF800080"))
        assertNull(parseHexColor("#GG8000"))
        assertNull(parseHexColor(null))
    }

    @Test
    fun labelsFollowTheLocaleAndFallBack() {
        assertEquals("Enviar", SurveyLocalization.string("survey.submit", "es-MX"))
        // An unknown locale falls back to the English label, while an unknown key comes back
        // unchanged.
        assertEquals("Submit", SurveyLocalization.string("survey.submit", "xx"))
        assertEquals("survey.unknown", SurveyLocalization.string("survey.unknown", "fr"))
    }

    @Test
    fun settingsAndThemeAreReadWithDefaults() {
        // borderRadius is given as the string "12" and is still read as the number 12.0.
        val json = Json.parseToJsonElement("""{"locale": "de", "shuffleOptions": true, "showProgressBar": false,
            "welcomeScreen": {"title": "Hi"}, "primaryColor": "#112233", "borderRadius": "12"}""") as JsonObject
        val settings = SurveySettingsHelper.fromSettings(json)
        assertTrue(settings.shuffleOptions)
        assertFalse(settings.showProgressBar)
        assertFalse(settings.shuffleQuestions)
        // A welcome screen without buttonText gets the "survey.start" label in the settings' own
        // locale, here "de".
        assertEquals(SurveyScreenConfig("Hi", null, SurveyLocalization.string("survey.start", "de")), settings.welcomeScreen)
        assertNull(settings.thankYouScreen)
        assertEquals(SurveyThemeConfig("#112233", null, null, 12.0), SurveyThemeConfig.fromSettings(json))
        // With no settings object at all, showProgressBar defaults to true.
        assertTrue(SurveySettingsHelper.fromSettings(null).showProgressBar)
    }
}
