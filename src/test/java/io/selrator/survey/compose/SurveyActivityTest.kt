package io.selrator.survey.compose

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import io.selrator.survey.launchSurvey
import io.selrator.survey.startHost
import io.selrator.survey.twoPageSurvey
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SurveyActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launchedSurveySubmitsThenThankYouDismissesOnceAfterFiveSeconds() {
        val host = startHost(twoPageSurvey())
        val scenario = launchSurvey(host)
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Coffee").performClick()
        rule.onNodeWithText("Continue").performClick()
        rule.mainClock.advanceTimeBy(1000)
        rule.onNodeWithText("Anything else?").assertExists()
        rule.onNodeWithText("Submit").performClick()
        rule.mainClock.advanceTimeBy(1000)
        assertEquals(listOf("coffee"), host.submitted.single().map { it.choice_id })
        rule.onNodeWithText("Thank you!").assertExists()
        assertEquals(0, host.dismissCount)
        rule.mainClock.advanceTimeBy(5000)
        rule.waitForIdle()
        assertEquals(1, host.dismissCount)
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
