/*
 * Names three sort orders: by when an item was added, and by name A to Z or Z to A.
 */
package com.example.kayaliott.ui.screens

enum class SortOption {
    RECENTLY_ADDED,
    NAME_AZ,
    NAME_ZA
}
