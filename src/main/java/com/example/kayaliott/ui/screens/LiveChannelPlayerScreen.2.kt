package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.models.Category
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.utils.QuickPingUpdater

// State accessors: each property reads or writes the value of one MutableState
// holder used by the live channel player screen.

private var MutableState<Boolean>.isLoadingStream: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Each accessor forwards to the holder's value, so a read inside a composable subscribes it to
 * that holder and a write recomposes every such reader, the same as using value directly.
 */
private var MutableState<String?>.workingUrl: String?
    get() = value
    set(value) { this.value = value }

/**
 * workingUrl, errorMessage, selectedCategoryId and currentChannelTitle share the receiver type
 * MutableState<String?>, so any of these names resolves on any of those holders.
 */
private var MutableState<String?>.errorMessage: String?
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.currentServerInfo: String
    get() = value
    set(value) { this.value = value }

/**
 * Extension names do not bind to one holder. Every MutableState<Boolean> in this file exposes all
 * the Boolean accessors, so the compiler cannot catch showServerDialog being read from the wrong
 * holder.
 */
private var MutableState<Boolean>.showServerDialog: Boolean
    get() = value
    set(value) { this.value = value }

// Variables for server testing and selection
private var MutableState<List<TestedServerOption>>.allTestedServers: List<TestedServerOption>
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.rememberChoice: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isTestingForDialog: Boolean
    get() = value
    set(value) { this.value = value }

// Auto mode state
private var MutableState<Boolean>.userAutoModePreference: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<TestedServerOption?>.lastSelectedServer: TestedServerOption?
    get() = value
    set(value) { this.value = value }

// Quick ping popup variables
private var MutableState<Boolean>.showQuickPopup: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<QuickPingUpdater?>.quickPingUpdater: QuickPingUpdater?
    get() = value
    set(value) { this.value = value }

private var MutableState<Int?>.currentQuickPing: Int?
    get() = value
    set(value) { this.value = value }

// Animation state for icons
private var MutableState<Boolean>.showIcons: Boolean
    get() = value
    set(value) { this.value = value }

// Channel navigator variables
private var MutableState<Boolean>.showQuickNavigator: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * A null passes through unchanged in both directions; the accessor adds no default and no check.
 */
private var MutableState<Long?>.quickNavManualCloseUntil: Long?
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isMenuLocked: Boolean
    get() = value
    set(value) { this.value = value }

// Analytics state
private var MutableState<Boolean>.showAnalyticsPopup: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<UnifiedAnalyticsTracker?>.analyticsTracker: UnifiedAnalyticsTracker?
    get() = value
    set(value) { this.value = value }

// Report dialog states
private var MutableState<Boolean>.showReportDialog: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isSubmittingReport: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.showReportResultDialog: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.reportResultTitle: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.reportResultMessage: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.reportResultIcon: String
    get() = value
    set(value) { this.value = value }

private var MutableState<Color>.reportResultColor: Color
    get() = value
    set(value) { this.value = value }

/**
 * The accessor replaces the list reference. Readers are notified only when a different list is
 * assigned, not when an existing list's contents change.
 */
private var MutableState<List<Category>>.allCategories: List<Category>
    get() = value
    set(value) { this.value = value }

// Variables for channels in the selected category
private var MutableState<List<StreamItem>>.channelsInCategory: List<StreamItem>
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.selectedCategoryId: String?
    get() = value
    set(value) { this.value = value }

// Loading states
private var MutableState<Boolean>.isLoadingCategories: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isLoadingChannels: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * currentChannelId and currentPage both extend MutableState<Int>, so either name works on either
 * holder; only the call site decides which state changes.
 */
private var MutableState<Int>.currentChannelId: Int
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.currentChannelTitle: String?
    get() = value
    set(value) { this.value = value }

// Pagination variables
private var MutableState<Int>.currentPage: Int
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.hasMoreChannels: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.showChannelSwitcher: Boolean
    get() = value
    set(value) { this.value = value }
