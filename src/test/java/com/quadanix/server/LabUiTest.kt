package com.quadanix.server

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LabUiTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as ServerApplication

    private fun text(id: Int) = rule.activity.getString(id)

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // Types into the Devices page's add form; the address is only checked, never contacted.
    private fun add(label: String, host: String) {
        rule.onNodeWithTag("device_label").performScrollTo().performTextInput(label)
        rule.onNodeWithTag("device_host").performScrollTo().performTextInput(host)
        rule.onNodeWithTag("device_port").performScrollTo().performTextInput("5555")
        rule.onNodeWithTag("add_device").performScrollTo().performClick()
    }

    @Test fun startsWithTheFivePagesInTheBar() {
        Page.entries.forEach { rule.onNode(hasText(text(it.title)) and isSelectable()).assertIsDisplayed() }
    }

    @Test fun savedDeviceIsListedAgainByANewViewModel() {
        add("Bench phone", "192.168.1.20")
        waitFor("Bench phone")
        // A new LabViewModel reads the store when the activity comes back.
        app.viewModelStore.clear()
        rule.activityRule.scenario.recreate()
        waitFor("Bench phone")
        assertEquals(listOf("192.168.1.20:5555"), app.lab.state.value.targets.map { "${it.host}:${it.port}" })
    }

    @Test fun publicAddressShowsItsMeaningUntilDismissed() {
        add("Outside", "8.8.8.8")
        waitFor(text(R.string.error_address))
        assertEquals(emptyList<Any>(), app.lab.state.value.targets)
        rule.onNodeWithText(text(R.string.dismiss)).performClick()
        rule.waitForIdle()
        rule.onAllNodesWithText(text(R.string.error_address)).assertCountEquals(0)
    }
}
