/*
 * The answer widgets SurveyQuestionRenderer picks by question type. Each one shows the value it is
 * handed and reports a change as a new SurveyAnswer for its question; ranges, labels, rows and
 * links come from the question's `properties` where it gives them, and fixed labels come from
 * SurveyLocalization in the survey's locale. A choice with the id "other" opens a text field whose
 * text travels in the answer's answer_text.
 */
package io.selrator.survey.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.selrator.survey.SurveyAnswer
import io.selrator.survey.SurveyChoiceConfig
import io.selrator.survey.SurveyLocalization
import io.selrator.survey.SurveyQuestionConfig

import kotlin.math.roundToInt

/**
 * Compared exactly and case-sensitively with choice ids. Only a choice whose id is this string
 * gets the free-text field and carries answer_text.
 */
private const val OTHER_CHOICE_ID = "other"

/**
 * Reads a numeric entry of the question's properties. When the question has no properties object,
 * null is passed on, and callers supply their own default after ?:.
 */
private fun SurveyQuestionConfig.number(key: String) = PropertyResolver.toNumber(properties?.get(key))

/**
 * Reads a text entry of the question's properties the same way, for labels and the link address.
 * Callers fall back with ?: when the result is null.
 */
private fun SurveyQuestionConfig.label(key: String) = PropertyResolver.toString(properties?.get(key))

/** 3.0 reads "3", 2.5 reads "2.5". */
private fun formatNumber(value: Double) =
    if (value == Math.floor(value)) value.toLong().toString() else value.toString()

/**
 * The field is controlled by the caller: it shows only `value`, and each keystroke sends a fresh
 * answer holding just answer_text. Typed text therefore appears only after the caller passes the
 * new value back. Clearing the field sends "" rather than null.
 */
@Composable
internal fun TextRenderer(
    question: SurveyQuestionConfig,
    value: String,
    onAnswer: (SurveyAnswer) -> Unit,
    txtColor: Color?,
    radius: Double,
    locale: String?
) {
    OutlinedTextField(
        value = value,
        onValueChange = { onAnswer(SurveyAnswer(question.id, answer_text = it)) },
        placeholder = { Text(SurveyLocalization.string("survey.type_answer", locale)) },
        textStyle = LocalTextStyle.current.copy(color = txtColor ?: MaterialTheme.colorScheme.onSurface),
        shape = RoundedCornerShape(radius.dp),
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * A single choice, stored in choice_id. The "other" text is held by the caller and handed in as
 * otherText, so it survives switching choices.
 */
@Composable
internal fun MultipleChoiceRenderer(
    question: SurveyQuestionConfig,
    selectedId: String?,
    onAnswer: (SurveyAnswer) -> Unit,
    choices: List<SurveyChoiceConfig>,
    accentColor: Color,
    txtColor: Color?,
    radius: Double,
    otherText: String,
    onOtherTextChanged: ((String) -> Unit)?,
    locale: String?
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        choices.forEach { choice ->
            ChoiceTile(choice, choice.id == selectedId, accentColor, txtColor, radius) {
                // The held text is attached only when the tapped tile is "other" and the text is
                // not empty. For example, with "Blue" typed, tapping "red" sends choice_id red
                // with answer_text null, and tapping "other" again sends answer_text "Blue".
                val other = otherText.takeIf { choice.id == OTHER_CHOICE_ID && it.isNotEmpty() }
                onAnswer(SurveyAnswer(question.id, choice_id = choice.id, answer_text = other))
            }
        }
        // Driven by the caller's selectedId, so the field appears once the caller re-renders with
        // the new answer, not at the tap itself.
        if (selectedId == OTHER_CHOICE_ID) {
            OtherTextField(otherText, onOtherTextChanged, txtColor, radius, locale) {
                // Each keystroke re-sends the "other" choice with the raw text; unlike the tile
                // path, an emptied field sends "" rather than null.
                onAnswer(SurveyAnswer(question.id, choice_id = OTHER_CHOICE_ID, answer_text = it))
            }
        }
    }
}

/**
 * Several choices, stored as the choice_ids list. The "other" text is handled as in
 * MultipleChoiceRenderer.
 */
@Composable
internal fun MultiSelectRenderer(
    question: SurveyQuestionConfig,
    answer: SurveyAnswer?,
    onAnswer: (SurveyAnswer) -> Unit,
    choices: List<SurveyChoiceConfig>,
    accentColor: Color,
    txtColor: Color?,
    radius: Double,
    otherText: String,
    onOtherTextChanged: ((String) -> Unit)?,
    locale: String?
) {
    // A missing answer, or one without choice_ids, starts as no selection.
    val selected = answer?.choice_ids.orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        choices.forEach { choice ->
            val isSelected = choice.id in selected
            ChoiceTile(choice, isSelected, accentColor, txtColor, radius) {
                // Toggles the tapped id. Adding appends, so the list keeps tap order: [a] tapping
                // b gives [a, b], then tapping a gives [b].
                val ids = if (isSelected) selected - choice.id else selected + choice.id
                // The text rides along only while "other" is still in the new set, so deselecting
                // "other" drops the text from the answer.
                val other = otherText.takeIf { OTHER_CHOICE_ID in ids && it.isNotEmpty() }
                onAnswer(SurveyAnswer(question.id, choice_ids = ids, answer_text = other))
            }
        }
        if (OTHER_CHOICE_ID in selected) {
            OtherTextField(otherText, onOtherTextChanged, txtColor, radius, locale) {
                // Sends the current selection unchanged, together with the new text.
                onAnswer(SurveyAnswer(question.id, choice_ids = selected, answer_text = it))
            }
        }
    }
}

/**
 * Single choice in choice_id. There is no text field here, even for a choice with the id "other".
 */
@Composable
internal fun DropdownRenderer(
    question: SurveyQuestionConfig,
    selectedId: String?,
    onAnswer: (SurveyAnswer) -> Unit,
    choices: List<SurveyChoiceConfig>,
    txtColor: Color?,
    radius: Double,
    locale: String?
) {
    // Only the open or closed state is local and remembered. The selection itself comes from
    // selectedId.
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { expanded = true },
            shape = RoundedCornerShape(radius.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            // Shows the selected choice's label. When nothing is selected, or the id matches none
            // of the given choices, it shows the localized "Select an option".
            Text(
                text = choices.find { it.id == selectedId }?.label ?: SurveyLocalization.string("survey.select", locale),
                color = txtColor ?: MaterialTheme.colorScheme.onSurface
            )
        }
        // Dismissing by tapping outside or pressing back closes the menu without sending an
        // answer.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item closes the menu before reporting its choice.
            choices.forEach { choice ->
                DropdownMenuItem(
                    text = { Text(choice.label) },
                    onClick = {
                        expanded = false
                        onAnswer(SurveyAnswer(question.id, choice_id = choice.id))
                    }
                )
            }
        }
    }
}

/** Stores "true" or "false" in answer_text. */
@Composable
internal fun BooleanRenderer(
    question: SurveyQuestionConfig,
    value: String?,
    onAnswer: (SurveyAnswer) -> Unit,
    accentColor: Color,
    txtColor: Color?,
    radius: Double,
    locale: String?
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each pair is the stored answer text and its label key. Only the exact strings "true" or
        // "false" highlight a button.
        listOf("true" to "survey.yes", "false" to "survey.no").forEach { (option, key) ->
            OptionButton(SurveyLocalization.string(key, locale), value == option, accentColor, txtColor, radius, Modifier.weight(1f)) {
                onAnswer(SurveyAnswer(question.id, answer_text = option))
            }
        }
    }
}

/** From `min` to `max` (0 to 10 unless given) in steps of `step` (1 unless given). */
@Composable
internal fun SliderRenderer(
    question: SurveyQuestionConfig,
    value: Double?,
    onAnswer: (SurveyAnswer) -> Unit,
    accentColor: Color,
    txtColor: Color?,
    locale: String?
) {
    // A missing min, max or step falls back to 0, 10 and 1. Fractional values are kept as given.
    val min = question.number("min") ?: 0.0
    val max = question.number("max") ?: 10.0
    val step = question.number("step") ?: 1.0
    val color = txtColor ?: MaterialTheme.colorScheme.onSurface
    Column {
        // Shows min before the thumb is ever moved, even though the answer stays null until then.
        Text(text = formatNumber(value ?: min), color = color, fontSize = 16.sp)
        // The raw position is snapped to the nearest step from min. For example, with min 0 and
        // step 2.5, a raw value of 6.3 gives 6.3 / 2.5 = 2.52, which rounds to 3, so 7.5 is
        // stored. The steps count is the number of stops between the ends: 10 / 2.5 − 1 = 3, or 9
        // with the defaults, giving 11 positions. A step larger than the range is coerced to 0,
        // leaving only the two ends.
        Slider(
            value = (value ?: min).toFloat(),
            onValueChange = {
                val snapped = min + ((it - min) / step).roundToInt() * step
                onAnswer(SurveyAnswer(question.id, answer_number = snapped))
            },
            valueRange = min.toFloat()..max.toFloat(),
            steps = (((max - min) / step).toInt() - 1).coerceAtLeast(0),
            colors = SliderDefaults.colors(thumbColor = accentColor, activeTrackColor = accentColor)
        )
        // End labels come from minLabel and maxLabel, or else from the formatted min and max
        // numbers.
        ScaleLabels(question.label("minLabel") ?: formatNumber(min), question.label("maxLabel") ?: formatNumber(max), color)
    }
}

/** Stars from 1 to `max` (5 unless given). */
@Composable
internal fun RatingRenderer(
    question: SurveyQuestionConfig,
    value: Double?,
    onAnswer: (SurveyAnswer) -> Unit,
    accentColor: Color
) {
    // A fractional max is truncated, so 4.9 gives 4 stars. A max below 1 gives an empty row.
    val max = question.number("max")?.toInt() ?: 5
    Row {
        (1..max).forEach { stars ->
            Text(
                text = "\u2605",
                fontSize = 28.sp,
                color = if (value != null && stars <= value) accentColor else accentColor.copy(alpha = 0.25f),
                modifier = Modifier
                    .clickable { onAnswer(SurveyAnswer(question.id, answer_number = stars.toDouble())) }
                    .padding(4.dp)
            )
        }
    }
}

/**
 * A fixed 0–10 scale that ignores any min or max in properties. The score is stored as a Double in
 * answer_number.
 */
@Composable
internal fun NPSRenderer(
    question: SurveyQuestionConfig,
    value: Double?,
    onAnswer: (SurveyAnswer) -> Unit,
    accentColor: Color,
    txtColor: Color?,
    locale: String?
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            (0..10).forEach { score ->
                OptionButton(score.toString(), value == score.toDouble(), accentColor, txtColor, 4.0, Modifier.weight(1f)) {
                    onAnswer(SurveyAnswer(question.id, answer_number = score.toDouble()))
                }
            }
        }
        // Uses the question's end labels if given, else the localized "Not likely" and "Very
        // likely".
        ScaleLabels(
            question.label("minLabel") ?: SurveyLocalization.string("survey.not_likely", locale),
            question.label("maxLabel") ?: SurveyLocalization.string("survey.very_likely", locale),
            txtColor ?: MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/** Thumbs up stores 1, thumbs down 0. */
@Composable
internal fun ThumbsRenderer(
    question: SurveyQuestionConfig,
    value: Double?,
    onAnswer: (SurveyAnswer) -> Unit,
    accentColor: Color,
    radius: Double
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each pair is a face and the number it stores. Only an exact 1.0 or 0.0 highlights a
        // button.
        listOf("\uD83D\uDC4D" to 1.0, "\uD83D\uDC4E" to 0.0).forEach { (thumb, number) ->
            OptionButton(thumb, value == number, accentColor, null, radius, Modifier.weight(1f)) {
                onAnswer(SurveyAnswer(question.id, answer_number = number))
            }
        }
    }
}

/** Five faces from unhappy (1) to happy (5). */
@Composable
internal fun EmojiRenderer(
    question: SurveyQuestionConfig,
    value: Double?,
    onAnswer: (SurveyAnswer) -> Unit,
    accentColor: Color,
    txtColor: Color?
) {
    // The list index plus one is the stored value, so reordering the list changes what each face
    // stores.
    val faces = listOf("\uD83D\uDE1E", "\uD83D\uDE41", "\uD83D\uDE10", "\uD83D\uDE42", "\uD83D\uDE04")
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        faces.forEachIndexed { index, face ->
            val number = (index + 1).toDouble()
            OptionButton(face, value == number, accentColor, txtColor, 8.0, Modifier.weight(1f)) {
                onAnswer(SurveyAnswer(question.id, answer_number = number))
            }
        }
    }
}

/** Opens `url` and records it as the answer; `buttonText` labels the button. */
@Composable
internal fun LinkRenderer(
    question: SurveyQuestionConfig,
    answer: SurveyAnswer?,
    onAnswer: (SurveyAnswer) -> Unit,
    accentColor: Color
) {
    // A null url still renders the button; a tap then records an answer whose answer_text is null.
    val url = question.label("url")
    val uriHandler = LocalUriHandler.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The link is opened only when a url exists, but the answer is sent on every tap. That
        // makes the answer non-null, so the check mark shows even without a url.
        Button(
            onClick = {
                url?.let { uriHandler.openUri(it) }
                onAnswer(SurveyAnswer(question.id, answer_text = url))
            },
            colors = ButtonDefaults.buttonColors(containerColor = accentColor)
        ) {
            Text(question.label("buttonText") ?: SurveyLocalization.string("survey.open_link", null))
        }
        // Any stored answer for this question shows the check mark, whatever its fields hold.
        if (answer != null) {
            Text(text = "\u2713", color = accentColor, modifier = Modifier.padding(start = 8.dp))
        }
    }
}

/** One column per row from `rows` × `columns` (the choices' labels unless given). */
@Composable
internal fun MatrixRenderer(
    question: SurveyQuestionConfig,
    answer: SurveyAnswer?,
    onAnswer: (SurveyAnswer) -> Unit,
    accentColor: Color,
    txtColor: Color?,
    locale: String?
) {
    // Without a rows list in properties, nothing is drawn.
    val rows = PropertyResolver.toStringList(question.properties?.get("rows")).orEmpty()
    // Columns fall back to the choice labels only when properties have no columns list at all.
    val columns = PropertyResolver.toStringList(question.properties?.get("columns")) ?: question.choices.map { it.label }
    // The map is keyed by row text, with column text as values; these are labels, not ids. Two
    // rows with the same text share one entry.
    val selected = answer?.matrix_answers.orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        rows.forEach { row ->
            Text(text = row, fontSize = 13.sp, color = txtColor ?: MaterialTheme.colorScheme.onSurface)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                columns.forEach { column ->
                    OptionButton(column, selected[row] == column, accentColor, txtColor, 8.0, Modifier.weight(1f)) {
                        // Adding a pair replaces that row's entry and keeps the others. For
                        // example, {"Speed": "Good"} plus tapping Price/Poor gives {"Speed":
                        // "Good", "Price": "Poor"}.
                        onAnswer(SurveyAnswer(question.id, matrix_answers = selected + (row to column)))
                    }
                }
            }
        }
    }
}

/** The choices in the answer's order (as given until the first move); arrows move one up or down. */
@Composable
internal fun RankingRenderer(
    question: SurveyQuestionConfig,
    answer: SurveyAnswer?,
    onAnswer: (SurveyAnswer) -> Unit,
    choices: List<SurveyChoiceConfig>,
    accentColor: Color,
    txtColor: Color?,
    radius: Double,
    locale: String?
) {
    // Stored ids are turned back into choices, and ids matching no choice are dropped. An answer
    // without choice_ids falls back to the given order.
    val order = answer?.choice_ids?.mapNotNull { id -> choices.find { it.id == id } } ?: choices
    fun move(from: Int, to: Int) {
        // Removes the item before inserting it. For example, [a, b, c] with move(2, 1) becomes [a,
        // b], then [a, c, b]. The whole new order is sent each time.
        val ids = order.map { it.id }.toMutableList().apply { add(to, removeAt(from)) }
        onAnswer(SurveyAnswer(question.id, choice_ids = ids))
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        order.forEachIndexed { index, choice ->
            Surface(
                shape = RoundedCornerShape(radius.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 12.dp)) {
                    Text(
                        text = "${index + 1}. ${choice.label}",
                        color = txtColor ?: MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(1f)
                    )
                    // Disabled on the first row, so `to` never drops below 0.
                    IconButton(onClick = { move(index, index - 1) }, enabled = index > 0) {
                        Icon(Icons.Default.KeyboardArrowUp, SurveyLocalization.string("survey.move_up", locale), tint = accentColor)
                    }
                    // Disabled on the last row, so `to` never passes the last index.
                    IconButton(onClick = { move(index, index + 1) }, enabled = index < order.lastIndex) {
                        Icon(Icons.Default.KeyboardArrowDown, SurveyLocalization.string("survey.move_down", locale), tint = accentColor)
                    }
                }
            }
        }
    }
}

@Composable
private fun ChoiceTile(
    choice: SurveyChoiceConfig,
    isSelected: Boolean,
    accentColor: Color,
    txtColor: Color?,
    radius: Double,
    onClick: () -> Unit
) {
    // One shape serves the clip, the surface and the border, so the tap area follows the rounded
    // corners.
    val shape = RoundedCornerShape(radius.dp)
    // The selected state shows as a 10% accent tint with an accent border, and otherwise as the
    // surface colour with an outline.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .clickable(onClick = onClick),
        shape = shape,
        color = if (isSelected) accentColor.copy(alpha = 0.1f) else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, if (isSelected) accentColor else MaterialTheme.colorScheme.outlineVariant),
        content = { MultipleChoiceItemContent(choice, radius, txtColor, isSelected, accentColor)() }
    )
}

@Composable
private fun OtherTextField(
    otherText: String,
    onOtherTextChanged: ((String) -> Unit)?,
    txtColor: Color?,
    radius: Double,
    locale: String?,
    onText: (String) -> Unit
) {
    // The caller's optional callback stores the text first; onText then sends it as the answer.
    OutlinedTextField(
        value = otherText,
        onValueChange = {
            onOtherTextChanged?.invoke(it)
            onText(it)
        },
        placeholder = { Text(SurveyLocalization.string("survey.other", locale)) },
        textStyle = LocalTextStyle.current.copy(color = txtColor ?: MaterialTheme.colorScheme.onSurface),
        shape = RoundedCornerShape(radius.dp),
        modifier = Modifier.fillMaxWidth()
    )
}

/** A filled button in the accent colour when selected, an outlined one otherwise. */
@Composable
private fun OptionButton(
    label: String,
    selected: Boolean,
    accentColor: Color,
    txtColor: Color?,
    radius: Double,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(radius.dp)
    // A selected button is filled in the accent colour with white text. Both buttons use 2 dp
    // padding and a single line.
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier,
            shape = shape,
            colors = ButtonDefaults.buttonColors(containerColor = accentColor, contentColor = Color.White),
            contentPadding = PaddingValues(2.dp)
        ) {
            Text(label, maxLines = 1)
        }
    } else {
        // An unselected button's label uses the text colour, or onSurface when none is given.
        OutlinedButton(onClick = onClick, modifier = modifier, shape = shape, contentPadding = PaddingValues(2.dp)) {
            Text(label, maxLines = 1, color = txtColor ?: MaterialTheme.colorScheme.onSurface)
        }
    }
}

@Composable
private fun ScaleLabels(start: String, end: String, color: Color) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(text = start, fontSize = 11.sp, color = color)
        // The weighted spacer pushes the end label to the right edge.
        Spacer(modifier = Modifier.weight(1f))
        Text(text = end, fontSize = 11.sp, color = color)
    }
}
