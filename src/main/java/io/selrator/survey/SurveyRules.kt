/*
 * The rules SurveyContent applies on Next and when it lists choices: the first logic rule whose
 * condition the answer meets, and the choice order for a question.
 */
package io.selrator.survey

import kotlin.random.Random

/** The first rule whose condition the answer meets, or null; an unanswered question meets none. */
fun evaluateLogicRules(rules: List<SurveyLogicRule>, answer: SurveyAnswer?): SurveyLogicRule? {
    if (answer == null) return null
    return rules.firstOrNull { it.matches(answer) }
}

private fun SurveyLogicRule.matches(answer: SurveyAnswer): Boolean {
    val texts = listOfNotNull(answer.choice_id, answer.answer_text) + answer.choice_ids.orEmpty()
    val number = answer.answer_number
    val target = value?.toDoubleOrNull()
    val equal = value in texts || (number != null && number == target)
    return when (condition) {
        "equals" -> equal
        "not_equals" -> !equal
        "contains" -> value != null && texts.any { it.contains(value, ignoreCase = true) }
        "greater_than" -> number != null && target != null && number > target
        "less_than" -> number != null && target != null && number < target
        else -> false
    }
}

/**
 * The choices as given, or shuffled with the question id as seed, so a question keeps one order
 * on every recomposition (as SurveyContent shuffles questions per page id).
 */
fun orderChoices(choices: List<SurveyChoiceConfig>, questionId: String, shuffle: Boolean): List<SurveyChoiceConfig> =
    if (shuffle) choices.shuffled(Random(questionId.hashCode())) else choices
