/*
 * Drives the full-screen path under Robolectric. The example host is started with a config, and
 * the SurveyActivity it asks for is launched through ActivityScenario. The empty compose rule then
 * attaches to that activity's content, because the rule does not create the activity itself. The
 * assertions read what reached the host through its onSubmit and onDismiss callbacks (submitted
 * and dismissCount), along with the activity's finishing state and window flags. Several tests
 * start more than one host in turn and close each scenario before the next.
 */
package io.selrator.survey.compose

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import android.view.WindowManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import io.selrator.survey.SurveyAnswer
import io.selrator.survey.launchSurvey
import io.selrator.survey.startHost
import io.selrator.survey.twoPageSurvey
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SurveyActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launchedSurveySubmitsThenThankYouDismissesOnceAfterFiveSeconds() {
        val host = startHost(twoPageSurvey())
        val scenario = launchSurvey(host)
        // A manual clock makes page changes and the thank-you timer move only when the test
        // advances time; the 1000 ms steps let the transitions settle.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Coffee").performClick()
        rule.onNodeWithText("Continue").performClick()
        rule.mainClock.advanceTimeBy(1000)
        rule.onNodeWithText("Anything else?").assertExists()
        rule.onNodeWithText("Submit").performClick()
        rule.mainClock.advanceTimeBy(1000)
        // Only q1 was answered and the optional q2 was left empty, so the single submission holds
        // just the coffee choice.
        assertEquals(listOf("coffee"), host.submitted.single().map { it.choice_id })
        rule.onNodeWithText("Thank you!").assertExists()
        // The thank-you screen does not dismiss at once; only after another 5000 ms does the host
        // see exactly one dismiss.
        assertEquals(0, host.dismissCount)
        rule.mainClock.advanceTimeBy(5000)
        rule.waitForIdle()
        assertEquals(1, host.dismissCount)
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    /**
     * Back goes through the activity's dispatcher so the survey's back handling receives it;
     * waitForIdle lets the resulting callbacks run before the assertions.
     */
    private fun pressBack(scenario: ActivityScenario<SurveyActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test
    fun displayStylesShowTheSurveyInTheirContainer() {
        for (style in listOf("sheet", "overlay_popup", "side_drawer", "push_navigation")) {
            val host = startHost(twoPageSurvey(display = """{"displayStyle": "$style", "popupConfig": {"widthPercent": 90}}"""))
            val scenario = launchSurvey(host)
            rule.onNodeWithText("Favourite drink?").assertExists()
            scenario.onActivity {
                val dimmed = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0
                // Only side_drawer leaves the window without dimming behind; the style is the
                // failure message, so a failing case names itself.
                assertEquals(style, style == "side_drawer", dimmed)
            }
            // Each activity is closed before the next style, so the text lookups find only one
            // survey on screen.
            scenario.close()
        }
    }

    @Test
    fun closeAndBackDismissOnceUnlessBackIsKept() {
        val closed = startHost(twoPageSurvey())
        val closedScenario = launchSurvey(closed)
        rule.onNodeWithContentDescription("Close").performClick()
        // Back after Close must not report a second dismiss.
        pressBack(closedScenario)
        assertEquals(1, closed.dismissCount)
        closedScenario.onActivity { assertTrue(it.isFinishing) }
        closedScenario.close()

        val rotated = startHost(twoPageSurvey())
        val rotatedScenario = launchSurvey(rotated)
        // Recreation stands in for a configuration change; the later Close still reaches the
        // original host exactly once.
        rotatedScenario.recreate()
        rule.onNodeWithContentDescription("Close").performClick()
        assertEquals(1, rotated.dismissCount)
        rotatedScenario.close()

        val back = startHost(twoPageSurvey())
        val backScenario = launchSurvey(back)
        pressBack(backScenario)
        // A second Back after the dismissing one is not counted again.
        pressBack(backScenario)
        assertEquals(1, back.dismissCount)
        backScenario.close()

        // Either restricted access or interceptBackButton makes Back neither dismiss nor finish
        // the activity.
        for (display in listOf("""{"accessControl": "restricted"}""", """{"interceptBackButton": true}""")) {
            val kept = startHost(twoPageSurvey(display = display))
            val keptScenario = launchSurvey(kept)
            pressBack(keptScenario)
            assertEquals(0, kept.dismissCount)
            keptScenario.onActivity { assertTrue(!it.isFinishing) }
            keptScenario.close()
        }
    }

    @Test
    fun hostCallbacksReportAndTheDraftResumes() {
        val events = mutableListOf<String>()
        // The pending callbacks and draft are set before startHost, so they are in place when the
        // host launches the activity.
        SurveyActivity.setPendingOnPageViewed { page, index -> events += "viewed $page $index" }
        SurveyActivity.setPendingOnAnswerChanged { events += "changed ${it.question_id}" }
        SurveyActivity.setPendingOnQuestionAnswered { id, type, ms -> events += "answered $id $type ${ms >= 0}" }
        SurveyActivity.setPendingOnDraftChanged { answers, index -> events += "draft ${answers.keys.sorted()} $index" }
        SurveyActivity.setPendingInitialAnswers(mapOf("q1" to SurveyAnswer("q1", choice_id = "tea")))
        // Resuming at index 1 with q1 already answered opens on page 2, and Submit is enabled at
        // once.
        SurveyActivity.setPendingInitialPageIndex(1)
        val host = startHost(twoPageSurvey())
        launchSurvey(host)
        rule.onNodeWithText("Anything else?").assertExists()
        rule.onNodeWithText("Submit").assertIsEnabled()
        rule.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("More milk")
        // distinct and take(4) allow callbacks to repeat while still fixing the order of the first
        // of each kind: page viewed, question answered with a non-negative time, answer changed,
        // and draft with both keys on page 1.
        assertEquals(listOf("viewed p2 1", "answered q2 text true", "changed q2", "draft [q1, q2] 1"), events.distinct().take(4))
        rule.onNodeWithText("Submit").performClick()
        rule.waitForIdle()
        // The preset tea answer and the typed text are submitted together in one call.
        assertEquals(setOf("tea", "More milk"), host.submitted.single().map { it.choice_id ?: it.answer_text }.toSet())
    }

    @Test
    fun missingOrMalformedConfigFinishesWithoutContent() {
        for (json in listOf("{not json", """{"name": "no id"}""")) {
            val host = startHost("""{"id": "ok"}""")
            // The host's launch intent is reused with its "survey_config" extra replaced by bad
            // JSON or by JSON without an id.
            val intent = org.robolectric.Shadows.shadowOf(host).nextStartedActivity.putExtra("survey_config", json)
            assertTrue(Robolectric.buildActivity(SurveyActivity::class.java, intent).setup().get().isFinishing)
        }
        // An intent with no config at all also finishes the activity at once.
        val bare = android.content.Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), SurveyActivity::class.java)
        assertTrue(Robolectric.buildActivity(SurveyActivity::class.java, bare).setup().get().isFinishing)
    }
}
