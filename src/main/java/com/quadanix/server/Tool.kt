package com.quadanix.server

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Declaration order fixes ordinal and entries order; Launch and Install share the package icon.
 */
enum class Tool(@StringRes val title: Int, @StringRes val subtitle: Int, @DrawableRes val icon: Int) {
    Status(R.string.refresh_status, R.string.status_tool_detail, R.drawable.ic_device),
    Launch(R.string.launch_app, R.string.launch_tool_detail, R.drawable.ic_package),
    Input(R.string.device_input, R.string.input_tool_detail, R.drawable.ic_touch),
    Capture(R.string.screen_tools, R.string.screen_tool_detail, R.drawable.ic_gallery),
    Install(R.string.install_apk, R.string.install_tool_detail, R.drawable.ic_package),
}
