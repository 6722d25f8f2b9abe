/*
 * Three fixed states an account can be in, with no attached data.
 */
package com.example.kayaliott.models

enum class AccountStatus {
    ACTIVE,
    SUSPENDED,
    EXPIRED
}
